/*
 * Sends a favourite change to the server and mirrors it in the local database, or only records it
 * locally when offline. params[0] is the request URL and params[1] the favourite data, sent
 * form-encoded as INPUT_DATA. When a row view is given, its progress bar replaces the favourite
 * icon until the call ends. The context must implement ActivityCallback and be a VaultActivity so
 * errors can be shown.
 */
package com.zoho.vault.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.NetworkUtil;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FavoritesTask extends AsyncTask<String, Void, String> {
	private View view;
	/**
	 * The new favourite state passed in by the caller; true marks the item as a favourite.
	 */
	private boolean val;
	ActivityCallback mCallback;
	Context con;
	String message = "";
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	
	public interface ActivityCallback {
		public void onFavFinishTask();
	}
	
	public FavoritesTask(View v, boolean bool, Context con) {
		this.view = v;
		this.con = con;
		val = bool;
		mCallback = (ActivityCallback) con;
	}

	@Override
	protected void onPreExecute() {
		if (view != null) {
			view.findViewById(R.id.sec_bar).setVisibility(View.VISIBLE);
			view.findViewById(R.id.secret_fav_image).setVisibility(View.GONE);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String response = null;
		try {
			if(vaultUtil.checkNetworkConnection() && vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
				// UTF-8 is always supported by the platform, so the UnsupportedEncodingException
				// branch is not reached in practice.
				response = NetworkUtil.getResponse(params[0], vaultUtil.getAuthToken(), "POST", "INPUT_DATA=" + URLEncoder.encode(params[1], "UTF-8"));
				if(response != null) {
					message = JsonParser.getStatusMessage(response);
		            if(message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
		            	// Only a favourite set to true updates a single row. A replay of the
		            	// pending changed favourites (no row view) clears them.
		            	if(val)
		            		DBUtil.INSTANCE.updateFav(params[1], true);
		            	if(!val || view == null) DBUtil.INSTANCE.updateChangedFav();
		            } else response = VaultDelegate.dINSTANCE.getResources().getString(R.string.failed_text);
				}
			}
			else DBUtil.INSTANCE.updateFav(params[1], false);
		}catch (ResponseFailureException e) {
	       	e.printStackTrace();
	    }catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		if(view != null) {
			view.findViewById(R.id.sec_bar).setVisibility(View.GONE);
   			view.findViewById(R.id.secret_fav_image).setVisibility(View.VISIBLE);
    	}
		
		// A null result counts as an error only while still online. The offline path's null falls
		// through to onFavFinishTask.
		if(result == null && VaultUtil.INSTANCE.checkNetworkConnection() && vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			((VaultActivity)mCallback).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.fav_prob));
		} else if(result != null && result.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.failed_text))) {
			((VaultActivity)mCallback).showErrorAlert(message);
		} else mCallback.onFavFinishTask();
		super.onPostExecute(result);
	}
}

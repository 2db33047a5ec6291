/*
 * Loads one page of password access requests from the server into the local request tables, either
 * the requests the user made or the ones the user received, then tells the fragment to reload from
 * those tables. The constructor resolves the swipe layout, list, loading view and footer widgets.
 * onPreExecute picks one of three loading indicators from isRefresh and isLoadMore, and
 * onPostExecute clears it. The fragment must implement ActivityCallBack.
 */
package com.zoho.vault.asynctasks;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.fragments.AccessRequestFragment;
import com.zoho.vault.fragments.RequestsMadeFragment;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.ActionBarRefreshLayout;

import java.util.ArrayList;
import java.util.Properties;

public class GetAccessAdminRequestsTask extends AsyncTask<Void, Void, String>{

	Fragment fg;
	ActionBarRefreshLayout pullToRefreshListView;
	View view = null;
	View loadingView = null;
	boolean isRefresh = false;
	ListView listView;
	View footerView;
	TextView footerText;
	ProgressBar loadMorebar;
	boolean isLoadMore;
	String message = "";
	/**
	 * Number of requests parsed from the page; stays 0 on any failure and is passed to
	 * onFinishLoad.
	 */
	int resourceCount = 0;
	ActivityCallBack mCallback;
	int pageNum;
	/**
	 * When true, selects the requests-made endpoint and table; when false, the received-requests
	 * ones.
	 */
	boolean isRequestMade = false;

	/**
	 * view must contain the swipe layout and page loading view, and footerView the load-more bar
	 * and text. fg must implement ActivityCallBack.
	 */
	public GetAccessAdminRequestsTask(Fragment fg, View view, boolean isRefresh, int pageNum, boolean isLoadMore, View footerView, boolean isRequestMade) {
		this.view = view;
		this.isRequestMade = isRequestMade;
		this.isRefresh = isRefresh;
		this.isLoadMore = isLoadMore;
		this.fg = fg;
		pullToRefreshListView = (ActionBarRefreshLayout) view.findViewById(R.id.request_pass_swipelayout);
		listView	= (ListView) pullToRefreshListView.findViewById(R.id.layoutlistview);
		this.footerView = footerView;
		loadMorebar = (ProgressBar) footerView.findViewById(R.id.secrets_load_more_progress);
		footerText = (TextView) footerView.findViewById(R.id.footer_text);
		mCallback = (ActivityCallBack) fg;
		loadingView = view.findViewById(R.id.pageLoadingView);
		this.pageNum = pageNum;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Marks the root view with a true tag as a load starts.
		view.setTag(true);
		
		// A refresh keeps the swipe gesture and shows its spinner. Load-more and first loads
		// disable swipe until onPostExecute re-enables it.
		if(isRefresh) {
			pullToRefreshListView.setRefreshing(true);
		} else if(isLoadMore) {
			pullToRefreshListView.setEnabled(false);
			// The footer text switches to loading only if the bar was hidden, so a repeated
			// load-more leaves it as it is.
			if(loadMorebar != null && loadMorebar.getVisibility() == View.GONE){
				loadMorebar.setVisibility(View.VISIBLE);
				footerText.setText(fg.getString(R.string.loading_text));
			}
		} else {
			pullToRefreshListView.setEnabled(false);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		
		String result = null;
		try {
			// In offline mode no request is made, and the null result leads to the try-again
			// alert.
			if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
				String url = UrlUtility.INSTANCE.getAccessRequestOperationUrl(isRequestMade, pageNum);
				result = VaultUtil.INSTANCE.getResponse(url, VaultUtil.INSTANCE.getAuthToken(), "GET", "");
				if(result != null) {
					message = JsonParser.getStatus(result);
					if(message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
						ArrayList<Properties> passwordList = JsonParser.parsePasswordRequestsList(result);
						resourceCount = passwordList.size();
						// A first load or a refresh clears the online-tagged rows, so the new page
						// replaces them; load-more appends. The list is then written twice, tagged
						// online and offline.
						if(!isLoadMore ){
							if(isRequestMade)
								DBUtil.INSTANCE.deleteMappings(DBContract.PWD_REQUEST_MADE_URI, "tag", "online");
							else DBUtil.INSTANCE.deleteMappings(DBContract.PWD_REQUEST_URI, "tag", "online");
						}
						DBUtil.INSTANCE.insertPasswordRequest(passwordList, isRequestMade, "online");
						DBUtil.INSTANCE.insertPasswordRequest(passwordList, isRequestMade, "offline");
					}
				}
			}
        } catch(ResponseFailureException e) {
        	e.printStackTrace();
        	result = null;
        }catch(Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
	    // Once the fragment is detached, all UI work is skipped, including the callback and the
	    // loader restart.
	    if(fg != null && fg.isAdded()) {
	    	pullToRefreshListView.setEnabled(true);
			if (s == null) {
				((VaultActivity) fg.getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
			} else {
				// If the status message is not success, it is shown to the user as is.
				String message = JsonParser.getStatusMessage(s);
				if (!message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
					((VaultActivity) fg.getActivity()).showErrorAlert(message);
				}
			}
			if(fg.getActivity() != null) {
				pullToRefreshListView.setRefreshing(false);
				loadingView.setVisibility(View.INVISIBLE);
				if(loadMorebar != null && loadMorebar.getVisibility() == View.VISIBLE && isLoadMore) {
					loadMorebar.setVisibility(View.GONE);
				}
				// Receives 0 when the load failed, because resourceCount is set only on success.
				mCallback.onFinishLoad(resourceCount);
				// Restarting loader 1 makes the fragment re-query the tables just written.
				if(fg instanceof AccessRequestFragment) 
					fg.getLoaderManager().restartLoader(1, null, (AccessRequestFragment)fg);
				else if(fg instanceof RequestsMadeFragment) fg.getLoaderManager().restartLoader(1, null, (RequestsMadeFragment)fg);
			}
		}
	}
    
    public interface ActivityCallBack {
		public void onFinishLoad(int count);
	}
}

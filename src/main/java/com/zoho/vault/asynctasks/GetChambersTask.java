/*
 * Fetches the chambers through VaultUtil in the background and reports the result's returnValue
 * and message to the context, which must implement ActivityCallback.
 */
package com.zoho.vault.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetChambersTask extends AsyncTask <String, Void, Integer> {

	Context con;
	ActivityCallback mCallback;
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	VaultDelegate delegate = VaultDelegate.dINSTANCE;
	String message = "";
	
	public GetChambersTask(Context con) {
		this.con = con;
		mCallback = (ActivityCallback) con;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		Integer integer;
		try
		{
			JSONObject jObj = vaultUtil.getChambers();
			message = jObj.getString("message");
			integer = jObj.getInt("returnValue");
		}
		catch(JSONException e)
		{
			// A JSON error yields 1, and message stays empty unless it was read before the error.
			integer = 1;
		}
		return integer;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		mCallback.onFinishChambersTask(result, message);
	}
	
	public interface ActivityCallback {
		public void onFinishChambersTask(int returnValue, String message);
	}
}

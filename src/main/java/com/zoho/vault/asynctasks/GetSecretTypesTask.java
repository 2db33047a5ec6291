/*
 * Loads secret types from the server and, when started from AddSecret, also loads chambers, then
 * reports a single status code and message to the fragment. The class of the starting fragment
 * decides whether a progress dialog is shown and whether the chambers call runs.
 */
package com.zoho.vault.asynctasks;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.R;
import com.zoho.vault.fragments.AddSecret;
import com.zoho.vault.fragments.SecretsFragment;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSecretTypesTask extends
		AsyncTask<String, Void, Integer> {
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	VaultDelegate delegate = VaultDelegate.dINSTANCE;
	Fragment fg;
	ActivityCallback mCallback;
	String message = "";
	boolean isAdd;

	public interface ActivityCallback {
		void onFinishSecretTypesTask(int returnValue, String message);
	}

	public GetSecretTypesTask(Fragment fg) {
		this.fg = fg;
		mCallback = (ActivityCallback) fg;
		// Any other fragment type leaves isAdd false, the same as SecretsFragment.
		if (fg instanceof AddSecret)
			isAdd = true;
		else if (fg instanceof SecretsFragment)
			isAdd = false;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isAdd)
			VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), null, VaultDelegate.dINSTANCE.getResources().getString(
					R.string.please_wait_message));
	}

	@Override
	protected Integer doInBackground(String... params) {
		int i = 0;
		try {
			JSONObject jObj = vaultUtil.getSecretTypes();
			if (isAdd) {
				// getChambers runs before the secret-types status is checked, so it is called even
				// when that call failed.
				JSONObject jChambers = vaultUtil.getChambers();
				// If secret types succeeded (0), the chambers result is reported; otherwise the
				// secret-types failure is. For example, types 0 and chambers 2 give 2, and types 3
				// gives 3.
				if (jObj.getInt("returnValue") == 0) {
					message = jChambers.getString("message");
					i = jChambers.getInt("returnValue");
				} else {
					message = jObj.getString("message");
					i = jObj.getInt("returnValue");
				}
			} else {
				message = jObj.getString("message");
				i = jObj.getInt("returnValue");
			}
		} catch (JSONException e) {
			// Missing keys in either JSON object are reported as status 1.
			i = 1;
		}
		return i;

	}

	@Override
	protected void onPostExecute(Integer result) {
		if (isAdd)
			VaultAlert.INSTANCE.dismissProgressDialog();
		if (fg != null && fg.isAdded()) {
			mCallback.onFinishSecretTypesTask(result, message);
		}
	}
}

/*
 * Fetches a secret's sharing details from the URL passed as the first argument, behind a progress
 * dialog, and saves them locally on a success status. A null result, from a failed request or a
 * null response, shows a generic error alert. Any other response, including one with a non-success
 * status, goes to finishGetSharedDetails with the secret id.
 */
package com.zoho.vault.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

public class GetShareDetailsTask extends AsyncTask<String, Void, String> {

	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	String message = "";
	/**
	 * Must be a VaultActivity, because it is cast to that type in both onPreExecute and
	 * onPostExecute.
	 */
	Context con;
	Activity act;
	long secId;

	public GetShareDetailsTask(Context context, long secId) {
		con = context;
		this.secId = secId;
	}

	@Override
	protected void onPreExecute() {
		VaultAlert.INSTANCE.showProgressDialog((VaultActivity) con, null, VaultDelegate.dINSTANCE.getResources().getString(
				R.string.sharing_details_dialog));
	}

	@Override
	protected String doInBackground(String... urls) {
		String response = null;
		try {
			response = vaultUtil.getResponse(urls[0], vaultUtil.getAuthToken(), "GET", "");
			if (response != null) {
				message = JsonParser.getStatus(response);
				if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
					// Stores the full response against secId only when the status matches the
					// success text, compared ignoring case.
					DBUtil.INSTANCE.updateSharedDetails(response, secId);
				}
			}

		} catch (ResponseFailureException e) {
			response = null;
		}
		return response;
	}

	@Override
	protected void onPostExecute(String resp) {
		// Dismissed first, so the dialog is gone before either the error alert or the result
		// handler runs.
		VaultAlert.INSTANCE.dismissProgressDialog();
		if (resp == null)
			((VaultActivity) con).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
		else
			((VaultActivity) con).finishGetSharedDetails(resp, secId);

	}
}

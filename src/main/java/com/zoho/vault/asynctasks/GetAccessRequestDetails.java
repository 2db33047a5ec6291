/*
 * Fetches the details of one access request by id and writes its status, approvals, request-later
 * settings, reason and secret id into the matching local row. The row is in the requests-made
 * table when isReqMade is true and the received-requests table otherwise. A progress dialog covers
 * the call, and the raw response, or null on failure, goes to the fragment, which must implement
 * ActivityCallBack.
 */
package com.zoho.vault.asynctasks;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.R;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

public class GetAccessRequestDetails extends AsyncTask<String, Void, String> {

	Fragment fg;
	ActivityCallBack mCallback;
	ProgressDialog pd;
	Long reqId;
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	String message = "";
	boolean isReqMade = false;

	
	public interface ActivityCallBack {
		public void onFinishGetAccessRequestDetailsTask(String s);
	}
	
	public GetAccessRequestDetails(Fragment fg, Long reqId, boolean isReqMade) {
		this.reqId = reqId;
		this.fg = fg;
		this.isReqMade = isReqMade;
		mCallback = (ActivityCallBack)fg ;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is shown only while the fragment is attached, but onPostExecute dismisses it
		// in every case.
		if(fg.isAdded())
		VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), null, VaultDelegate.dINSTANCE.getResources().getString(R.string.view_request_dialog));
	}

	@Override
	protected String doInBackground(String... params) {
		String url = UrlUtility.INSTANCE.getViewRequestOperationUrl(reqId);
		String response = null;
		Uri uri;
		if(isReqMade)  uri = DBContract.PWD_REQUEST_MADE_URI;
		else uri = DBContract.PWD_REQUEST_URI;
		try {
			response = vaultUtil.getResponse(url, vaultUtil.getAuthToken(), "GET", "");	
			if(response !=null) {
				message = JsonParser.getStatus(response);
				// The local row is updated only on a success status; other responses still reach
				// the callback unchanged.
				if(message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
					DBUtil.INSTANCE.updateAccessRequestDetails(JsonParser.getRequestStatusFromDetails(response), JsonParser.getApprovalListJson(response), JsonParser.getRequestLaterFromJson(response), JsonParser.getRequestLaterTimeFromJson(response), 
							reqId, JsonParser.getRequestReasonFromDetails(response),JsonParser.getSecIdFromDetails(response), uri);
				}
			}
		}catch(ResponseFailureException e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		VaultAlert.INSTANCE.dismissProgressDialog();
		if(fg != null && fg.isAdded())
		mCallback.onFinishGetAccessRequestDetailsTask(s);
	}
}

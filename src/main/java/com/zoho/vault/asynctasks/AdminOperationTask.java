/*
 * Runs one administrator action on an access request (approve, reject or force check-in, chosen by
 * type) as a background task tied to a fragment that also serves as its callback. onPreExecute
 * shows a progress dialog. doInBackground sends a PUT for the action and, on success, stores the
 * new status locally. It then fetches the full request details with a GET to refresh the stored
 * row. onPostExecute dismisses the dialog and reports the outcome of the action's response to the
 * fragment.
 */
package com.zoho.vault.asynctasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.net.URLEncoder;

public class AdminOperationTask extends AsyncTask<String, Void, String> {
	String comments;
	Long requestId;
	/**
	 * Selects the action; the default -1 matches no branch, so doInBackground then only runs the
	 * detail fetch and returns an empty string.
	 */
	int type = -1;
	Fragment fg;
	ActivityCallBack mCallback;
	/**
	 * Holds the status parsed from the last response read in doInBackground; the detail fetch
	 * overwrites the action's status.
	 */
	String message = "";

	public interface ActivityCallBack {
        void onFinishTask(int requestStatus);
    }
	
	public AdminOperationTask(Fragment fg, int type,long requestId) {
		this.type = type;
		this.requestId = requestId;
		this.comments = comments;
		this.fg = fg;
		// The cast throws ClassCastException at construction if the fragment does not implement
		// ActivityCallBack.
		mCallback = (ActivityCallBack) fg;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// type: 0 = approve, 1 = reject, 2 = force check-in
		if (type == 0) {
			VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.approving_dialog), VaultDelegate.dINSTANCE.getResources()
					.getString(R.string.please_wait_message));
		} else if (type == 1) {
			VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.rejected_dialog), VaultDelegate.dINSTANCE.getResources()
					.getString(R.string.please_wait_message));
		} else if (type == 2) {
			VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.checkin_dialog), VaultDelegate.dINSTANCE.getResources()
					.getString(R.string.please_wait_message));
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String response = "";
		try {
			if (type == 0) {
				// Outside online mode no action is sent and response stays empty, yet the detail
				// fetch below still runs.
				if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
					String url = UrlUtility.INSTANCE.getApproveRequestOperationUrl(requestId);
					String requestMethodType = "PUT";
					// params[0] must exist. An empty string sends an empty body; otherwise the
					// text goes URL-encoded in a form field, so "needs review" is sent as
					// INPUT_DATA=needs+review.
					response = VaultUtil.INSTANCE.getResponse(url, VaultUtil.INSTANCE.getAuthToken(), requestMethodType, params[0].equals("") ? "" : "INPUT_DATA=" + URLEncoder.encode(params[0]));
					if (response != null) {
						message = JsonParser.getStatus(response);
						if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
						    // The local row changes only when the status matches the success text,
						    // ignoring case, and takes the status from the server's reply.
						    DBUtil.INSTANCE.updateAccessRequest(requestId, JsonParser.getRequestStatus(response), DBContract.PWD_REQUEST_URI);
						}
					}
				}
			} else if (type == 1) {
				if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
					String url = UrlUtility.INSTANCE.getRejectRequestOperationUrl(requestId);
					String requestMethodType = "PUT";
					response = VaultUtil.INSTANCE.getResponse(url, VaultUtil.INSTANCE.getAuthToken(), requestMethodType, params[0].equals("") ? "" : "INPUT_DATA=" + URLEncoder.encode(params[0]));
					if (response != null) {
						message = JsonParser.getStatus(response);
						if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
						    DBUtil.INSTANCE.updateAccessRequest(requestId, JsonParser.getRequestStatus(response), DBContract.PWD_REQUEST_URI);
						}
					}
				}
			} else if (type == 2) {
				if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
					String url = UrlUtility.INSTANCE.getForceCheckInOperationUrl(requestId);
					String requestMethodType = "PUT";
					response = VaultUtil.INSTANCE.getResponse(url, VaultUtil.INSTANCE.getAuthToken(), requestMethodType, "");
					if (response != null) {
						message = JsonParser.getStatus(response);
						if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
						    // Force check-in stores the fixed status 5 rather than one parsed from
						    // the response.
						    DBUtil.INSTANCE.updateAccessRequest(requestId, 5, DBContract.PWD_REQUEST_URI);
						}
					}
				}
			}
			
			// Refreshes the whole request row after every action, even a failed one, so local
			// details follow the server.
			Uri uri = DBContract.PWD_REQUEST_URI;
        	String fetch_url = UrlUtility.INSTANCE.getViewRequestOperationUrl(requestId);
        	String resp = VaultUtil.INSTANCE.getResponse(fetch_url, VaultUtil.INSTANCE.getAuthToken(), "GET", "");
            if(resp!=null ) { 
                message = JsonParser.getStatus(resp);
                if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                    DBUtil.INSTANCE.updateAccessRequestDetails(JsonParser.getRequestStatusFromDetails(resp), JsonParser.getApprovalListJson(resp)
                            , JsonParser.getRequestLaterFromJson(resp),JsonParser.getRequestLaterTimeFromJson(resp) ,requestId,JsonParser.getRequestReasonFromDetails(resp), JsonParser.getSecIdFromDetails(resp),uri);                 
                }
            }
		} catch (ResponseFailureException e) {
			e.printStackTrace();
			// Any failure, including one in the detail fetch after a successful action, returns
			// null so the fragment shows an error.
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Dismissed before the attachment check so the dialog never stays up after the fragment
		// has gone.
		VaultAlert.INSTANCE.dismissProgressDialog();
		 // A detached fragment has no activity, so all UI and callback work is skipped and the
		 // result is dropped.
		 if(fg.isAdded()){
		 if (result==null) {
             ((VaultActivity) fg.getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
         } else {
             String resMessage = JsonParser.getStatusMessage(result);
             // On success a short toast shows the server's operation message and the parsed status
             // goes to the fragment; any other status text is shown as the error.
             if (resMessage.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                 VaultAlert.INSTANCE.showMessage(JsonParser.getOperationMessage(result), Toast.LENGTH_SHORT);
                 mCallback.onFinishTask(JsonParser.getRequestStatus(result));
             } else {
                 ((VaultActivity) fg.getActivity()).showErrorAlert(resMessage);
             }
         }
	 }
	}

}

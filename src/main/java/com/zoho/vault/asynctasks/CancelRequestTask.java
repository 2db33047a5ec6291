/*
 * Cancels an access request the user made, then brings the local store in line, as a background
 * task bound to a fragment that also acts as its callback. After a successful PUT, the local
 * update depends on which fragment started the task. A detail screen refreshes the row from a GET
 * of the request details and resets its status by request id. The view-request screen resets the
 * secret's status and stores the status from the cancel reply. The raw cancel response is handed
 * to the fragment.
 */
package com.zoho.vault.asynctasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.fragments.AccessControlViewRequestFragment;
import com.zoho.vault.fragments.AccessRequestDetailFragment;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

public class CancelRequestTask extends AsyncTask<String, Void, String> {
    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    String message = "";
    Long reqId;
    Long secretId;
    ActivityCallBack mCallback;
    Fragment fg;

    public interface ActivityCallBack {
        void onFinishCancelRequestTask(String response);
    }

    public CancelRequestTask(Fragment fg, Long reqId,Long secretId) {
        this.reqId = reqId;
        this.secretId = secretId;
        this.fg = fg;
        // The cast throws ClassCastException if the fragment does not implement ActivityCallBack.
        this.mCallback = (ActivityCallBack) fg;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), null, VaultDelegate.dINSTANCE.getResources().getString(R.string.cancel_request_dialog));
    }

    @Override
    protected String doInBackground(String... params) {
        String url = UrlUtility.INSTANCE.getCancelRequestOperationUrl(reqId);
        String requestMethodType =  "PUT";
        try {
            String response = vaultUtil.getResponse(url, vaultUtil.getAuthToken(), requestMethodType, "");
            if (response != null) {
                message = JsonParser.getStatus(response);
                // Compares with the literal "success", ignoring case, not with the resource text
                // the detail check below uses.
                if (message.equalsIgnoreCase("success")) {
                    // Only these two fragment types lead to local updates; any other fragment just
                    // receives the response.
                    if(fg instanceof AccessRequestDetailFragment){
                    Uri uri = DBContract.PWD_REQUEST_MADE_URI;
                    String fetch_url = UrlUtility.INSTANCE.getViewRequestOperationUrl(reqId);
                    String resp = VaultUtil.INSTANCE.getResponse(fetch_url,VaultUtil.INSTANCE.getAuthToken(), "GET", "");
                     // A missing or unsuccessful detail fetch skips the detail update, but the
                     // status reset below still runs.
                     if(resp!=null ){ 
                        message = JsonParser.getStatus(resp);
                        if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                            DBUtil.INSTANCE.updateAccessRequestDetails(JsonParser.getRequestStatusFromDetails(resp), JsonParser.getApprovalListJson(resp)
                              , JsonParser.getRequestLaterFromJson(resp),JsonParser.getRequestLaterTimeFromJson(resp) ,reqId, JsonParser.getRequestReasonFromDetails(resp),JsonParser.getSecIdFromDetails(resp),uri);                 
                          }
                        }
                    // Writes -1 as the status for this request id whatever the detail fetch
                    // returned.
                    DBUtil.INSTANCE.updateRequestStatusByReqId(reqId, -1);
                    } else if(fg instanceof AccessControlViewRequestFragment){
                         DBUtil.INSTANCE.updateRequestStatus(-1,secretId);
                         DBUtil.INSTANCE.updateAccessRequest(reqId, JsonParser.getRequestStatus(response), DBContract.PWD_REQUEST_MADE_URI);
                    }
                }
            }
            // A non-null response is returned even when its status is not success, so the fragment
            // must read the status itself.
            return response;
        } catch (ResponseFailureException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        VaultAlert.INSTANCE.dismissProgressDialog();
        // Dismissal comes first; the fragment is touched only while attached, since getActivity()
        // returns null after detachment.
        if(fg!=null && fg.isAdded()){
        if (s == null) {
            ((VaultActivity) fg.getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
        } else {
            mCallback.onFinishCancelRequestTask(s);
         }
        } 
    }
}

/*
 * Checks in a secret the user has checked out, then updates the local store, as a background task
 * whose starting fragment is also its callback. A successful PUT leads to a fragment-specific
 * update. From the request detail screen the made-request row is refreshed from a GET of the
 * request details; from the secret details screen that row's status is set directly. Both cases
 * then reset the secret itself. The raw check-in response goes to the fragment, or an error alert
 * appears when the call failed.
 */
package com.zoho.vault.asynctasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.fragments.AccessRequestDetailFragment;
import com.zoho.vault.fragments.SecretDetailsFragment;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

public class CheckInRequestTask extends AsyncTask<String, Void, String> {
    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    String message = "";
    Long secId;
    Long reqId;
    ActivityCallBack mCallback;
    Fragment fg;

    public interface ActivityCallBack {
        void onFinishCheckInRequestTask(String response);
    }

    public CheckInRequestTask(Fragment fg, Long secId,Long reqId) {
        this.secId = secId;
        this.reqId = reqId;
        this.fg = fg;
        // The cast throws ClassCastException if the fragment does not implement ActivityCallBack.
        this.mCallback = (ActivityCallBack) fg;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), null, VaultDelegate.dINSTANCE.getResources().getString(R.string.check_in_request_dialog));
    }

    @Override
    protected String doInBackground(String... params) {
        // The check-in URL uses the secret id, while the detail refresh below uses the request id.
        String url = UrlUtility.INSTANCE.getCheckInRequestOperationUrl(secId);
        String requestMethodType =  "PUT";
        try {
            String response = vaultUtil.getResponse(url, vaultUtil.getAuthToken(), requestMethodType, "");
            if (response != null) {
                message = JsonParser.getStatus(response);
                if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                    if(fg instanceof AccessRequestDetailFragment){
                       Uri uri = DBContract.PWD_REQUEST_MADE_URI;
                       String fetch_url = UrlUtility.INSTANCE.getViewRequestOperationUrl(reqId);
                       String resp = VaultUtil.INSTANCE.getResponse(fetch_url,VaultUtil.INSTANCE.getAuthToken(), "GET", "");
                        // A missing or unsuccessful detail fetch leaves the row unchanged, but the
                        // secret reset below still runs.
                        if(resp!=null ){
                            message = JsonParser.getStatus(resp);
                            if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                                DBUtil.INSTANCE.updateAccessRequestDetails(JsonParser.getRequestStatusFromDetails(resp), JsonParser.getApprovalListJson(resp)
                                    , JsonParser.getRequestLaterFromJson(resp),JsonParser.getRequestLaterTimeFromJson(resp) ,reqId,JsonParser.getRequestReasonFromDetails(resp), JsonParser.getSecIdFromDetails(resp),uri);
                               }
                            }
                   }else if(fg instanceof SecretDetailsFragment){
                          // Sets the made-request row to -1 directly, with no detail fetch.
                          DBUtil.INSTANCE.updateAccessRequest(reqId, -1, DBContract.PWD_REQUEST_MADE_URI); 
                   }
                    // Runs for every successful check-in whatever the fragment type, writing -1
                    // for the secret.
                    DBUtil.INSTANCE.updateAfterCheckIn(-1,secId);
                }
            }
            // Returned even when its status is not success; the fragment reads the status.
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
        // The fragment is touched only while attached, since getActivity() returns null after
        // detachment.
        if(fg!=null && fg.isAdded()){
        if (s == null) {
            ((VaultActivity) fg.getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
        } else {
            mCallback.onFinishCheckInRequestTask(s);
          }
        }
    }
}

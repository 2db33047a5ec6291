/*
 * Fetches the details of an access request from the server behind a progress dialog. On a success
 * status it writes the request status, approval list and timeout into the local record of the
 * given secret. doInBackground returns the raw response, or null on a request failure.
 * onPostExecute passes that response to the fragment only while the fragment is still added, so
 * the fragment must implement ActivityCallBack.
 */
package com.zoho.vault.asynctasks;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.R;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

public class GetRequestDetailsTask extends AsyncTask<String, Void, String> {

    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    ActivityCallBack mCallback;
    String message = "";
    Fragment fg;
    /**
     * reqId builds the request URL, while secretId keys the local database update.
     */
    Long reqId, secretId;

    public interface ActivityCallBack {
        void onFinishViewRequestTask(String response);
    }

    public GetRequestDetailsTask(Fragment fg, Long reqId, Long secId) {
        this.reqId = reqId;
        this.fg = fg;
        mCallback = (ActivityCallBack) fg;
        secretId = secId;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), null,
                VaultDelegate.dINSTANCE.getResources().getString(R.string.view_request_dialog));
    }

    @Override
    protected String doInBackground(String... params) {
        String response = null;
        String getRequestDetailsUrl = UrlUtility.INSTANCE.getViewRequestOperationUrl(reqId);
        try {
            response = vaultUtil.getResponse(getRequestDetailsUrl, vaultUtil.getAuthToken(), "GET", "");
            // A null response skips parsing and is passed on unchanged as null.
            if (response != null) {
                message = JsonParser.getStatus(response);
                // The status is compared with the localized success text ignoring case; any other
                // status still returns the response but leaves the database unchanged.
                if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                    DBUtil.INSTANCE.updateRequestDetails(JsonParser.getRequestStatusFromDetails(response), JsonParser.getApprovalListJson(response),
                            JsonParser.getTimeOutFromDetailsJson(response), secretId);
                }
            }
        } catch (ResponseFailureException e) {
            e.printStackTrace();
            // A null result tells the callback that the request failed.
            response = null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Dismissed before the fragment check, so the dialog closes even when the fragment has
        // been detached.
        VaultAlert.INSTANCE.dismissProgressDialog();
        if (fg != null && fg.isAdded()) {
            mCallback.onFinishViewRequestTask(s);
        }
    }
}

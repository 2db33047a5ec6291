/*
 * Checks out a secret for an approved request and caches the returned secret data locally, as a
 * background task whose fragment is also its callback. onPreExecute shows a progress dialog.
 * doInBackground sends a PUT and, on success, stores the reply's status, secret data and custom
 * columns against the secret together with the timeout. onPostExecute closes the dialog and hands
 * the raw response to the fragment.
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

public class CheckoutRequestTask extends AsyncTask<String, Void, String> {

    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    String message = "";
    Long reqId;
    Long secretId;
    ActivityCallBack mCallback;
    Fragment fg;
    /**
     * Not used in the request; it is only stored with the secret data after a successful checkout.
     */
    Long timeout;

    public interface ActivityCallBack {
        void onFinishCheckOutRequestTask(String response);
    }

    public CheckoutRequestTask(Fragment fg, Long reqId, Long secretId, Long timeOut) {
        this.reqId = reqId;
        this.secretId = secretId;
        this.fg = fg;
        this.timeout = timeOut;
        // The cast throws ClassCastException if the fragment does not implement ActivityCallBack.
        this.mCallback = (ActivityCallBack) fg;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), null, VaultDelegate.dINSTANCE.getResources().getString(R.string.check_out_request_dialog));
    }

    @Override
    protected String doInBackground(String... params) {
        String url = UrlUtility.INSTANCE.getCheckOutRequestOperationUrl(reqId);
        String requestMethodType = "PUT";
        try {
            String response = vaultUtil.getResponse(url, vaultUtil.getAuthToken(), requestMethodType, "");
            if (response != null) {
                message = JsonParser.getStatus(response);
                if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                   
                    // Runs only when the status matches the success text, ignoring case; other
                    // replies leave the store untouched.
                    DBUtil.INSTANCE.updateSecretData(JsonParser.getRequestStatus(response),JsonParser.getSecretData(response),JsonParser.getCustomColData(response) ,secretId, timeout);

                }
            }
            return response;
        } catch (ResponseFailureException e) {
            e.printStackTrace();
            // A failed call yields null, which reaches the callback unchanged.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        VaultAlert.INSTANCE.dismissProgressDialog();
        if (fg != null && fg.isAdded()) {
            // The callback receives null when the request failed, so the fragment must handle
            // errors itself; no error alert is shown here.
            mCallback.onFinishCheckOutRequestTask(s);
        }
    }
}

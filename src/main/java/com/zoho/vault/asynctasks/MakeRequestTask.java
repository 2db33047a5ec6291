/*
 * Submits an access request for a secret to the server behind a progress dialog. On a success
 * status it stores the returned request status, request id and timeout in the secret's local
 * record. The fragment must implement ActivityCallBack. A null result shows an error alert in the
 * hosting VaultActivity, and any other response, including a non-success status, goes to
 * onFinishRequestTask. Neither happens once the fragment is detached.
 */
package com.zoho.vault.asynctasks;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MakeRequestTask extends AsyncTask<String, Void, String> {

    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    ActivityCallBack mCallback;
    String message = "";
    Fragment fg;
    Long secretId;

    public interface ActivityCallBack {
        void onFinishRequestTask(String response);
    }

    public MakeRequestTask(Fragment fg, Long secretId) {
        this.secretId = secretId;
        this.fg = fg;
        mCallback = (ActivityCallBack) fg;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), null,
                VaultDelegate.dINSTANCE.getResources().getString(R.string.make_request_dialog));
    }

    @Override
    protected String doInBackground(String... params) {
        String response = null;

        String makeRequestUrl = UrlUtility.INSTANCE.getMakeRequestOperationUrl(secretId);

        try {
            // params[0] is URL-encoded as UTF-8 and sent as the INPUT_DATA form field of a PUT;
            // e.g. "a b" is sent as INPUT_DATA=a+b.
            response = vaultUtil.getResponse(makeRequestUrl, vaultUtil.getAuthToken(), "PUT", "INPUT_DATA=" + URLEncoder.encode(params[0], "UTF-8"));
            if (response != null) {
                message = JsonParser.getStatus(response);

                // Only a status equal to the success text, ignoring case, updates the database.
                if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                    DBUtil.INSTANCE.updateRequest(JsonParser.getRequestStatus(response), JsonParser.getRequestId(response), JsonParser.getTimeOutFromJson(response),
                            secretId);
                }
            }
        } catch (ResponseFailureException e) {
            e.printStackTrace();
            response = null;
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so encode does not throw here; if it did, getResponse
            // would not run and response would stay null.
            e.printStackTrace();
        }
        return response;
    }


    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        VaultAlert.INSTANCE.dismissProgressDialog();

        if (fg != null && fg.isAdded()) {
            // The hosting activity must be a VaultActivity, because the error alert is shown
            // through it.
            if (s == null) {
                ((VaultActivity) fg.getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
            } else {
                mCallback.onFinishRequestTask(s);
            }
        }
    }

}

/*
 * Fetches password policies from the server in the background, optionally behind a progress
 * dialog, and reports the server's status code and message to the owning fragment. onPreExecute
 * shows the dialog only when requested. doInBackground stores the message and returns returnValue.
 * onPostExecute dismisses the dialog and calls back only while the fragment is still added.
 */
package com.zoho.vault.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPwdPolicyTask extends AsyncTask<String, Void, Integer> {

    Fragment fg;
    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    ActivityCallback mCallback;
    String message = "";
    VaultDelegate delegate = VaultDelegate.dINSTANCE;
    Context con;
    /**
     * Controls both showing and dismissing the dialog, and is echoed to the callback.
     */
    boolean dialogToShow;

    public interface ActivityCallback {
        void onFinishPwdPolicyTask(int returnValue, String message, boolean dialogToShow);
    }

    public GetPwdPolicyTask(Fragment fg, boolean showDialog) {
        con = fg.getActivity();
        dialogToShow = showDialog;
        mCallback = (ActivityCallback) fg;
        this.fg = fg;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dialogToShow) {
            VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(),
                    delegate.getResources().getString(R.string.refresh_pwd_policy_dialog),
                    delegate.getResources().getString(R.string.please_wait_message));
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        int i = 0;
        try {
            JSONObject jObj = vaultUtil.getPwdPolicy();
            message = jObj.getString("message");
            i = jObj.getInt("returnValue");
        } catch (JSONException e) {
            // A response missing message or returnValue is reported as 1; message keeps anything
            // parsed before the failure, e.g. the server text when only returnValue is absent.
            i = 1;
        }
        return i;

    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dialogToShow) {
            VaultAlert.INSTANCE.dismissProgressDialog();
        }
        // When the fragment is detached the callback is skipped, but the dialog above has already
        // been dismissed.
        if (fg != null && fg.isAdded()) {
            mCallback.onFinishPwdPolicyTask(result, message, dialogToShow);
        }
    }
}

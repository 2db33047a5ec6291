/*
 * Refreshes the secret types in the background and reads the returnValue code and message from the
 * result. A code of 0 shows a refresh-complete message, and every run passes the code and message
 * to the activity through ActivityCallback.
 */
package com.zoho.vault.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.zoho.vault.R;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshSecretTypesTask extends AsyncTask<String, Void, Integer> {

    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    VaultDelegate delegate = VaultDelegate.dINSTANCE;
    String message = "";
    Context con;
    ActivityCallback mCallback;

    public RefreshSecretTypesTask(Activity con) {
        this.con = con;
        // The activity must implement ActivityCallback, or this cast fails when the task is
        // constructed.
        mCallback = (ActivityCallback) con;
    }


    @Override
    protected Integer doInBackground(String... params) {
        int i = 1;
        JSONObject jObj;
        try {
            jObj = vaultUtil.getSecretTypes();
            message = jObj.getString("message");
            i = jObj.getInt("returnValue");
        } catch (JSONException e) {
            // A reply lacking message or returnValue gives 1; message keeps any value already
            // read.
            i = 1;
        }
        return i;
    }


    @Override
    protected void onPostExecute(Integer result) {
        if (result == 0) {
            VaultAlert.INSTANCE.displayMessage(con.getResources().getString(R.string.refresh_complete));
        }
        // Called for failures too, so the activity always learns that the refresh ended.
        mCallback.onFinishRefreshTypesTask(result, message);
    }

    public interface ActivityCallback {
        void onFinishRefreshTypesTask(int result, String message);
    }

}

/*
 * Calls the logout URL behind a progress dialog. Then, whatever the outcome, it clears the stored
 * session, deletes the local database, opens LoginActivity and finishes the current activity. The
 * context must be an Activity for the dialog and an ActionBarActivity for finishing.
 */
package com.zoho.vault.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;

import com.zoho.vault.R;
import com.zoho.vault.activities.LoginActivity;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

public class LogOutTask extends AsyncTask<Void, Void, String> {

    VaultDelegate delegate = VaultDelegate.dINSTANCE;
    Context con;

    public LogOutTask(Context context) {
        con = context;
    }

    @Override
    protected void onPreExecute() {
        VaultAlert.INSTANCE.showProgressDialog((Activity) con, null,
                VaultDelegate.dINSTANCE.getResources().getString(R.string.logging_out_message));
    }

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        try {
            // The request is sent with a null token rather than the stored one.
            response = VaultUtil.INSTANCE.getResponse(UrlUtility.INSTANCE.getLogOutUrl(), null, "GET", "");
        } catch (ResponseFailureException e) {
            // A failed request leaves response null, which sends onPostExecute to the else branch.
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String resp) {
        VaultAlert.INSTANCE.dismissProgressDialog();
        // Runs before the session is cleared, whichever branch follows.
        VaultUtil.INSTANCE.changeServer(VaultDelegate.dINSTANCE.getServerString());
        // A response containing TRUE or FALSE counts as a server reply. Both branches clear the
        // same state, except that only this branch resets the account id to 0.
        if (!(resp == null) && (resp.contains("TRUE") || resp.contains("FALSE"))) {
            delegate.setIsSaml(false);
            delegate.setLoggedIn(false);
            delegate.setUserEmailId(null);
            delegate.setUserAccountId(0L);
            delegate.setAuthToken(null);
            VaultUtil.INSTANCE.setAuthToken(null);
            // Removes the app's vault.db, so cached data is gone before the login screen opens.
            VaultDelegate.dINSTANCE.deleteDatabase("vault.db");
            con.startActivity(new Intent(con, LoginActivity.class));
            ((ActionBarActivity) con).finish();

        } else {
            delegate.setIsSaml(false);
            delegate.setLoggedIn(false);
            delegate.setUserEmailId(null);
            delegate.setAuthToken(null);
            VaultUtil.INSTANCE.setAuthToken(null);
            VaultDelegate.dINSTANCE.deleteDatabase("vault.db");
            con.startActivity(new Intent(con, LoginActivity.class));
            ((ActionBarActivity) con).finish();
        }
    }
}

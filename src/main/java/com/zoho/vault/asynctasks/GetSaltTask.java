/*
 * Fetches the response for the URL given as the first argument, using the current auth token, and
 * hands it to PassphraseActivity.finishGetSalt. A failed request yields null, which is still
 * passed on.
 */
package com.zoho.vault.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.zoho.vault.activities.PassphraseActivity;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.VaultUtil;

public class GetSaltTask extends AsyncTask<String, Void, String> {
    Context con;
    VaultUtil vaultUtil = VaultUtil.INSTANCE;

    public GetSaltTask(Context context) {
        // Must be a PassphraseActivity, because onPostExecute casts it to that type.
        con = context;
    }

    @Override
    protected String doInBackground(String... urls) {
        String response = null;
        try {
            // Only urls[0] is used; calling execute with no arguments throws.
            response = vaultUtil.getResponse(urls[0], vaultUtil.getAuthToken(), "GET", "");
        } catch (ResponseFailureException e) {
        }
        return response;
    }

    @Override
    protected void onPostExecute(String resp) {
        ((PassphraseActivity) con).finishGetSalt(resp);
    }
}

/*
 * Runs the open-vault request in the background and turns the JSON reply into an integer result
 * code, which onPostExecute maps to a screen action on the PassphraseActivity. On success it
 * rebuilds local state in a fixed order: it sets the passphrase and reinitialises the database
 * when the stored hash no longer matches. It then parses keys, plan, user details and secrets,
 * opens encryption, stores the keys, revokes other tokens and replaces the stored secrets. Last it
 * fetches secret types, chambers and password policy, stopping at the first non-zero code. The
 * message field is shared: status parsing and each follow-up fetch overwrite it, and codes 2 and 4
 * display it. Every activity call casts the context, so it must be a PassphraseActivity.
 */
package com.zoho.vault.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.PassphraseActivity;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.model.Secret;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.Encryptor;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask to send a call in the event of open vault.
 * Executes the open vault api call in background and processes the action based on the response obtained.
 * <p>
 * On successful login (when right passphrase is entered), reinitialises database,
 * saves the details into SQLite database after encrypting them on reponse success condition.
 */

public class OpenVaultTask extends AsyncTask<String, Void, Integer> {

    /**
     * message holds the text from the most recent server reply that had one; it stays empty if
     * parsing failed before the message key was read.
     */
    String enteredPhrase, message = "";
    Context con;

    /**
     * Filled by processOpenVaultResponse and then written both to the secrets table and to the
     * filter mapper.
     */
    ArrayList<Secret> mSecrets = new ArrayList<Secret>();
    VaultDelegate delegate = VaultDelegate.dINSTANCE;
    VaultUtil vaultUtil = VaultUtil.INSTANCE;

    /**
     * Initialize the passphrase and context.
     *
     * @param con
     * @param passphraseEntered
     */
    public OpenVaultTask(Context con, String passphraseEntered) {
        this.con = con;
        enteredPhrase = passphraseEntered;
    }

    /**
     * Check whether the response obtained from open vault api call contains the status or not and return the case.
     *
     * @param response
     */
    private int getPassphraseStatus(String response) {
        // Starts at 2 (failure) and keeps it when a key is missing or the status is neither
        // success nor failed. A failed status becomes 7 only when the message contains the
        // subscribe text. For example, failed with any other message stays 2.
        int i = 2;
        JSONObject mResponse, returnValObj, resultJsonObject;
        try {
            mResponse = new JSONObject(response);
            returnValObj = mResponse.getJSONObject("operation");
            resultJsonObject = returnValObj.getJSONObject("result");
            String status = resultJsonObject.getString("status");
            // Read before the status is compared, so message is replaced on success too; on code 2
            // this server text is what the error dialog shows.
            message = resultJsonObject.getString("message");
            if (status.equalsIgnoreCase(delegate.getResources().getString(R.string.success_response_text))) {
                i = 3;
            } else if (status.equalsIgnoreCase(delegate.getResources().getString(R.string.failed_response_text))) {
                if (message != null && message.contains(delegate.getResources().getString(R.string.please_subscribe))) {
                    i = 7;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Deletes tokens for logged out users.
     */
    private void clearUnusedTokens()
    {
        String[] projection = {"_id", "token"};
        // Reads every stored token row, including the one for the current auth token.
        Cursor c = ((PassphraseActivity) con).getContentResolver().query(DBContract.TOKENS_URI, projection, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String auth = c.getString(c.getColumnIndex("token"));
            String st = vaultUtil.getAuthToken();
            // Only tokens that differ from the current auth token get a delete request. A failed
            // request is logged and the loop goes on to the next row.
            if (!auth.equals(st)) {
                try {
                    vaultUtil.getResponse(VaultDelegate.dINSTANCE.getAccountsUrl() + String.format(delegate.getResources().getString(R.string.delete_authtoken_url), auth), null, "GET", "");
                } catch (ResponseFailureException e) {
                    e.printStackTrace();
                }
            }
            c.moveToNext();
        }
        // The cursor is closed before the delete that follows, which removes every token row, the
        // current token's row included.
        c.close();
        ((PassphraseActivity) con).getContentResolver().delete(DBContract.TOKENS_URI, null, null);
    }

    /* (non-Javadoc)
    * @see android.os.AsyncTask#doInBackground(Params[])
    */
    @Override
    protected Integer doInBackground(String... params) {
        String response;
        Integer code;
        int mCode = 1;

        // Get the appropriate response for the open vault api call
        try {
            // params[0] is the open-vault URL, sent as a GET with the current auth token. A null
            // reply gives 6, and any exception below gives 1.
            response = vaultUtil.getResponse(params[0], vaultUtil.getAuthToken(), "GET", "");
            if (response == null) {
                mCode = 6;
            } else {
                // Login status code: 3 on success, 2 on failure, 7 on restricted login
                mCode = getPassphraseStatus(response);

                // Only code 3 triggers the state rebuild. Codes 2 and 7 go straight to
                // onPostExecute.
                if (mCode == 3) {

                    // set the given passphrase
                    vaultUtil.setPassphrase(enteredPhrase);

                    // The passphrase is stored first. reinitDatabase runs only when a stored hash
                    // exists and does not match the entered passphrase.
                    if (hasPassphraseChanged(enteredPhrase)) {
                        // If passphrase changed, reinitilize the database.
                        ((PassphraseActivity) con).reinitDatabase();
                    }

                    // Process the response obtained from the call.
                    processOpenVaultResponse(response);

                    // set up encryption algorithm
                    Encryptor.INSTANCE.openEncryption(vaultUtil.getPassphrase(), vaultUtil.getSalt(), true, true);

                    // insert salt, passphrase, sharing and private keys into encrypted database
                    DBUtil.INSTANCE.insertIntoZeroTables(vaultUtil.getPassphrase(), vaultUtil.getSalt(), vaultUtil.getPrivateKey(), vaultUtil.getSharingKey(), true, vaultUtil.getIteration(), vaultUtil.getLoginType());
                    // Runs after processOpenVaultResponse, openEncryption and
                    // insertIntoZeroTables. The response must be parsed first because it sets the
                    // sharing and private keys those calls read.
                    clearUnusedTokens();
                    DBUtil.INSTANCE.storeTicket();

                    // delete previous secrets
                    DBUtil.INSTANCE.delete(DBContract.SECRETS_URI, null, null);
                    // insert new secret values into the database
                    vaultUtil.insertSecretsIntoDB(mSecrets);
                    // Old secret rows were deleted just above, so the table and mapper hold only
                    // this response's secrets.
                    vaultUtil.insertSecretsIntoFilterMapper(mSecrets);

                    // Each fetch runs only if the previous one returned 0, so the first non-zero
                    // code becomes the result. For example, chambers returning 1 skips the policy
                    // fetch and shows a toast.
                    mCode = getSecretTypes();
                    if (mCode == 0) {
                        mCode = getChambers();
                        if (mCode == 0) {
                            mCode = getPwdPolicy();
                        }
                    }


                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            // Any exception on the success path, from network or database alike, reports 1.
            mCode = 1;
        }
        code = mCode;
        return code;
    }

    /* (non-Javadoc)
    * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
    */
    @Override
    protected void onPostExecute(Integer result) {
        ((PassphraseActivity) con).setProgress(false);
        ((PassphraseActivity) con).toggleLogoutSelection(true);
        // The success path never ends on 3, because code 3 is always replaced by the secret-types
        // code. A result not listed here only hides the progress and re-enables logout.
        if (result == 6) {
            ((PassphraseActivity) con).showErrorAlert(R.string.error, con.getResources().getString(R.string.problem_try_again), true);
        } else if (result == 2) {
            ((PassphraseActivity) con).showErrorAlert(R.string.error, message, true);
        } else if (result == 7) {
            ((PassphraseActivity) con).showErrorAlert(R.string.access_restricted_title, con.getResources().getString(R.string.access_restricted_message), true);
        } else if (result == 1) {
            // Code 1 shows only a short toast, not a dialog.
            Toast.makeText(con, con.getResources().getString(R.string.problem_try_again), Toast.LENGTH_SHORT).show();
        } else if (result == 4) {
            ((PassphraseActivity) con).showRestrictedErrorAlert(R.string.error, message, true, false);
        } else if (result == 0) {
            ((PassphraseActivity) con).startVaultActivity();
        }
    }

    /**
     * Checks whether the passphrase has been changed or not
     *
     * @param passphrase
     */
    private boolean hasPassphraseChanged(String passphrase) {
        // Starts true and turns false when the utility table has no row or the stored hash
        // matches. A SQLiteException leaves it true, so the database is reinitialised.
        boolean changePassphrase = true;
        String[] projection = {"column_1"};
        Cursor cursor = null;
        try {

            cursor = ((PassphraseActivity) con).getContentResolver().query(DBContract.UTILITY_URI, projection, null, null, null);
            // With no stored hash, as on a first login, the result counts as unchanged and no
            // reinit happens.
            if (cursor.getCount() == 0) {
                changePassphrase = false;
            } else if (cursor.moveToFirst()) {
                String phraseHash = cursor.getString(cursor.getColumnIndex("column_1"));
                // Uses the same salted-hash comparison as VerifyPassphraseLocalTask, so both tasks
                // agree on what counts as the stored passphrase.
                if (phraseHash.equals(Encryptor.INSTANCE.getHashValue(passphrase + "SomethingRandom"))) {
                    changePassphrase = false;
                }
            } else {
                changePassphrase = false;
            }


        } catch (SQLiteException e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return changePassphrase;
    }

    /**
     * Extracts the details and secrets from the response and assigns into predefined variables.
     * Secrets are stored in an ArrayList called mSecrets
     *
     * @param mOpenVaultResponse
     */
    private void processOpenVaultResponse(String mOpenVaultResponse) {

        // Cleared so that running this again does not add the same secrets twice.
        mSecrets.clear();
        JSONObject mResponse;

        try {

            mResponse = new JSONObject(mOpenVaultResponse);
            JSONObject returnValObj = mResponse.getJSONObject("operation");
            JSONObject detailsObject = returnValObj.getJSONObject("details");

            // Missing keys are stored as null rather than as an empty string.
            vaultUtil.setSharingKey(detailsObject.optString("SHARINGKEY", null));
            vaultUtil.setPrivateKey(detailsObject.optString("PRIVATEKEY", null));
            // Defaults: plan id 0, policy usage 1.
            delegate.setPlanId(detailsObject.optInt("PLANID", 0));
            delegate.setPolicyUsage(detailsObject.optInt("POLICY_USAGE", 1));

            // A missing SECRETS array throws here and is caught below. In that case the keys and
            // plan are already set, the user details keep their earlier values and mSecrets stays
            // empty.
            JSONArray jsonArray = detailsObject.getJSONArray("SECRETS");
            JSONObject userObj = detailsObject.optJSONObject("USER");

            if (userObj != null) {
                delegate.setUserEmailId(userObj.optString("EMAIL"));
                try {
                    // A missing or non-numeric USERID fails to parse and falls back to 0.
                    delegate.setUserAccountId(Long.parseLong(userObj.optString("USERID")));
                } catch (Exception e) {
                    delegate.setUserAccountId(0L);
                }
            } else {
                delegate.setUserEmailId("");
                delegate.setUserAccountId(0L);
            }
            // Each array element becomes one Secret, in response order.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                mSecrets.add(JsonParser.generateSecretObjectFromJson(obj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the chambers returnValue, or 1 if message or returnValue is absent. A message that
     * was present is still kept for display.
     */
    private int getChambers() {
        int i = 1;
        JSONObject jObj;
        try {
            jObj = vaultUtil.getChambers();
            message = jObj.getString("message");
            i = jObj.getInt("returnValue");
        } catch (JSONException e) {
        }
        return i;
    }

    /**
     * Uses the same scheme as getChambers, applied to the password-policy reply.
     */
    private int getPwdPolicy() {
        int i = 1;
        JSONObject jObj;
        try {
            jObj = VaultUtil.INSTANCE.getPwdPolicy();
            message = jObj.getString("message");
            i = jObj.getInt("returnValue");
        } catch (JSONException e) {
        }
        return i;
    }

    /**
     * Uses the same scheme as getChambers, applied to the secret-types reply. It runs first in the
     * success chain.
     */
    private int getSecretTypes() {
        int i = 1;
        JSONObject jObj;
        try {
            jObj = VaultUtil.INSTANCE.getSecretTypes();
            message = jObj.getString("message");
            i = jObj.getInt("returnValue");
        } catch (JSONException e) {

        }
        return i;

    }
}

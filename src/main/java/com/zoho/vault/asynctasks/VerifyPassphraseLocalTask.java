/*
 * Checks params[0] against the passphrase hash stored in the utility table, without a network
 * call. On a match it decrypts the stored salt, keeps the passphrase and salt in VaultUtil, opens
 * encryption and loads the sharing key, private key, iteration count and login type from the
 * second table. It also passes the login type to the activity, which sets up the new algorithm
 * unless the type is SHA256. The result and isCursorEmpty go to the activity's finishVerification,
 * so the context must be a PassphraseActivity.
 */
package com.zoho.vault.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.zoho.vault.activities.PassphraseActivity;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.util.Encryptor;
import com.zoho.vault.util.VaultUtil;

/**
 * AsyncTask that verifies the entered passphrase against the locally stored hash.
 * On success, sets up encryption and loads the stored keys from the local database.
 */
public class VerifyPassphraseLocalTask extends AsyncTask<String, Void, Boolean> {

    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    /**
     * True only when the utility table has no row. This lets the activity tell "nothing stored"
     * apart from "wrong passphrase".
     */
    boolean isCursorEmpty = false;
    Context context;

    public VerifyPassphraseLocalTask(Context context) {
        this.context = context;

    }


    @Override
    protected Boolean doInBackground(String... params) {
        boolean isValidPassphrase = true;
        String curPassword = params[0];
        String[] projection = {"column_1", "column_4"};
        // The passphrase is set before the check and reset on a mismatch or a SQLiteException.
        vaultUtil.setPassphrase(curPassword);
        Cursor utilCursor = null;
        try {
            utilCursor = ((PassphraseActivity) context).getContentResolver().query(DBContract.UTILITY_URI, projection, null, null, null);
            if (utilCursor.moveToFirst()) {
                isCursorEmpty = false;
                String storedPassphraseHash = utilCursor.getString(utilCursor.getColumnIndex("column_1"));
                String salt = utilCursor.getString(utilCursor.getColumnIndex("column_4"));
                // The salt is kept encrypted in the table and decrypted before use.
                salt = Encryptor.INSTANCE.customDecrypt(salt);
                // Uses the same salted-hash scheme that OpenVaultTask uses to detect a changed
                // passphrase.
                if (storedPassphraseHash.equals(Encryptor.INSTANCE.getHashValue(curPassword + "SomethingRandom"))) {
                    vaultUtil.setPassphrase(curPassword);
                    vaultUtil.setSalt(salt);
                    Encryptor.INSTANCE.openEncryption(vaultUtil.getPassphrase(), vaultUtil.getSalt(), false, false);

                    projection = new String[]{"column_3", "column_2", "column_5", "column_6"};
                    // Retrieve keys from secure database
                    Cursor keysCursor = ((PassphraseActivity) context).getContentResolver().query(DBContract.UTILITY2_URI, projection, null, null, null);
                    // If the keys row is missing, the result is false even though the hash
                    // matched.
                    if (keysCursor.moveToFirst()) {
                        String sharing_key = keysCursor.getString(keysCursor.getColumnIndex("column_3"));
                        vaultUtil.setSharingKey(sharing_key);
                        String private_key = keysCursor.getString(keysCursor.getColumnIndex("column_2"));
                        vaultUtil.setPrivateKey(private_key);
                        vaultUtil.setIteration(keysCursor.getInt(keysCursor.getColumnIndex("column_5")));
                        vaultUtil.setLoginType(keysCursor.getString(keysCursor.getColumnIndex("column_6")));

                        ((PassphraseActivity) context).setLoginType(salt, keysCursor.getString(keysCursor.getColumnIndex("column_6")), keysCursor.getInt(keysCursor.getColumnIndex("column_5")));
                        // column_6 holds the login type. Any value other than SHA256 calls
                        // setUpNewAlgorithm with the entered passphrase; SHA256 sets the secured
                        // key to an empty string.
                        if (!keysCursor.getString(keysCursor.getColumnIndex("column_6")).equals("SHA256")) {
                            ((PassphraseActivity) context).setUpNewAlgorithm(curPassword);
                        } else {
                            vaultUtil.setSecuredKey("");
                        }
                    } else {
                        isValidPassphrase = false;
                    }
                } else {
                    // Incorrect passphrase
                    vaultUtil.setPassphrase("");
                    isValidPassphrase = false;
                }
            } else {
                // No stored passphrase in database.
                isCursorEmpty = true;
                isValidPassphrase = false;
            }
        } catch (SQLiteException error) {
            isValidPassphrase = false;
            vaultUtil.setPassphrase("");

        } finally {
            // The utility cursor is closed whether the check passed or failed.
            if (utilCursor != null) {
                utilCursor.close();
            }
        }
        return isValidPassphrase;
    }

    @Override
    protected void onPostExecute(Boolean isCorrect) {
        // Report the verification result to the activity.
        ((PassphraseActivity) context).finishVerification(isCorrect, isCursorEmpty);
    }

}

/*
 * Reads one password-policy row from the local content provider on a background thread and hands
 * its fields to the owning fragment. The fragment must implement ActivityCallback, because both
 * constructors cast it to that type. doInBackground selects the row by an explicit policy id, or
 * the default policy when no id or id 0 was given, and copies its columns into fields.
 * onPostExecute then passes those fields to onFinishTask on the UI thread. If no row matches or
 * the fragment has no activity, the fields keep their defaults (0 for ints, null for strings) and
 * the callback still fires.
 */
package com.zoho.vault.asynctasks;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.data.DBContract;

public class GetPwdPolicyFromDB extends AsyncTask<Void, Void, Void> {

    private Fragment fg;
    /**
     * Null when the task is built with the one-argument constructor, which makes the query select
     * the default policy.
     */
    Long selectedId;
    ActivityCallback mCallback;

    /**
     * Written by doInBackground and read by onPostExecute; AsyncTask makes the background writes
     * visible to the UI-thread callback.
     */
    int min, max, spl_no, pwd_age;
    String begin, numerals, spl_char_reqd, mixed, pwd_name, pwd_desc, not_allowed;

    public interface ActivityCallback {
        void onFinishTask(int min, int max, int spl_no, String begin, String numerals, String mixed, String spl_char_reqd, String pwd_name, String pwd_desc, int pwd_age, String not_allowed);
    }

    public GetPwdPolicyFromDB(Fragment fg, long id) {
        this.fg = fg;
        selectedId = id;
        // Throws ClassCastException here if the fragment does not implement ActivityCallback.
        mCallback = (ActivityCallback) fg;
    }

    public GetPwdPolicyFromDB(Fragment fg) {
        this.fg = fg;
        mCallback = (ActivityCallback) fg;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Cursor cursor = null;

        // Each column is looked up by name below, so the order of this array does not matter.
        String[] projection = {
                "min_length",
                "max_length",
                "begin_letter",
                "req_numerals",
                "spl_char_reqd",
                "mixed_case_reqd",
                "no_of_spl_char",
                "pwd_name",
                "pwd_desc",
                "pwd_age",
                "pwd_char_not_allowed",
        };
        // Without an attached activity there is no ContentResolver, so the query is skipped and
        // the callback receives default values.
        if (fg.getActivity() != null) {
            // A selected policy id wins; otherwise fall back to the default policy
            if (selectedId != null && selectedId != 0) {
                String selection = "pwd_policy_id=?";
                String[] selectionArgs = new String[]{selectedId + ""};
                cursor =
                        fg.getActivity().getContentResolver().query(DBContract.PWDPOLICY_URI, projection, selection, selectionArgs, null);
            } else {
                String select = "pwd_is_default=?";
                // Matches rows whose default flag is stored as 1; the argument is the string "1".
                String[] selectionArgument = new String[]{1 + ""};
                cursor =
                        fg.getActivity().getContentResolver().query(DBContract.PWDPOLICY_URI, projection, select, selectionArgument, null);
            }


            if (cursor.getCount() > 0) {

                // Only the first matching row is read, and any further matches are ignored.
                cursor.moveToFirst();

                min = cursor.getInt(cursor.getColumnIndex("min_length"));

                max = cursor.getInt(cursor.getColumnIndex("max_length"));
                begin = cursor.getString(cursor.getColumnIndex("begin_letter"));
                numerals = cursor.getString(cursor.getColumnIndex("req_numerals"));
                spl_char_reqd = cursor.getString(cursor.getColumnIndex("spl_char_reqd"));
                mixed = cursor.getString(cursor.getColumnIndex("mixed_case_reqd"));
                spl_no = cursor.getInt(cursor.getColumnIndex("no_of_spl_char"));
                pwd_age = cursor.getInt(cursor.getColumnIndex("pwd_age"));
                not_allowed = cursor.getString(cursor.getColumnIndex("pwd_char_not_allowed"));
                pwd_name = cursor.getString(cursor.getColumnIndex("pwd_name"));
                pwd_desc = cursor.getString(cursor.getColumnIndex("pwd_desc"));

            }
            cursor.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The argument order follows the interface signature, with mixed passed before
        // spl_char_reqd.
        mCallback.onFinishTask(min, max, spl_no, begin, numerals, mixed, spl_char_reqd, pwd_name, pwd_desc, pwd_age, not_allowed);
    }
}

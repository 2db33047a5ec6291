/*
 * Creates and versions the app's SQLite database from the DBContract names. SQLiteOpenHelper calls
 * onCreate when the file has no schema yet and onUpgrade when the stored version is below
 * DB_VERSION; both end in createTable, which issues one CREATE TABLE per table. Each table's
 * UNIQUE clause with ON CONFLICT REPLACE or IGNORE decides what a repeated insert does, so callers
 * can insert server data again without checking first. An upgrade runs dropTable before
 * createTable, discarding all stored rows instead of migrating them.
 */
package com.zoho.vault.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zoho.vault.data.DBContract.Column;
import com.zoho.vault.data.DBContract.Table;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * The file name under the app's database directory; changing it starts a fresh, empty database
     * and leaves the old file in place.
     */
    private static final String DB_NAME = "vault.db";
    /**
     * Raising this number makes the next open run onUpgrade, which deletes every table and its
     * rows; for example a device holding version 4 goes straight to an empty version 5 schema.
     */
    private static final int DB_VERSION = 5;

    public DBHelper(Context context) {
        // A null cursor factory makes SQLiteOpenHelper use the platform's default cursor.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping must come first because createTable uses CREATE TABLE without IF NOT EXISTS and
        // would throw on any table that still exists.
        dropTable(db);
        createTable(db);
    }

    /**
     * Public, but calling it on a database whose tables already exist throws, since none of the
     * statements tolerate an existing table.
     */
    public void createTable(SQLiteDatabase db) {
        // ON CONFLICT REPLACE on st_secret_id means inserting a secret whose id is already stored
        // deletes the old row and adds the new one; with AUTOINCREMENT the new row gets a fresh
        // _id, for example 7 becoming 12, so a saved _id can go stale after a resync.
        db.execSQL("CREATE TABLE " + Table.SECRETS + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.ST_SECRET_ID + " INTEGER," +
                Column.ST_SECRET_NAME + " TEXT ," +
                Column.ST_SECRET_TYPE_ID + " INTEGER," +
                Column.ST_SECRET_URL + " TEXT ," +
                Column.ST_DESC + " TEXT ," +
                Column.ST_IS_AUTOLOGIN + " INTEGER," +
                Column.ST_IS_AUTO_SUBMIT + " INTEGER," +
                Column.ST_IS_FAVOURITE + " INTEGER," +
                Column.ST_IS_SHARED + " INTEGER," +
                Column.ST_CREATION_TIME + " INTEGER," +
                Column.ST_LAST_MODIFIED + " INTEGER," +
                Column.ST_SHARING_DIRECTION + " TEXT," +
                Column.ST_CUSTOM_COLUMN + " TEXT ," +
                Column.ST_SHARED_DETAILS + " TEXT ," +
                Column.ST_CLASSIFICATION + " TEXT ," +
                Column.ST_ACCESS_CONTROL_CONFIGURED + " INTEGER ," +
                Column.ST_REQUEST_STATUS + " INTEGER ," +
                Column.ST_REQUEST_APPROVAL_LIST + " TEXT ," +
                Column.ST_REQUEST_ID + " INTEGER ," +
                Column.ST_CHECKOUT_TIME + " INTEGER ," +
                Column.ST_CHECKOUT_TIMEOUT + " INTEGER ," +
                Column.ST_CHECKOUT_REMAINING_VALIDITY + " INTEGER ," +
                Column.ST_DISPLAY_AC_ICON + " INTEGER ," +
                Column.ST_OWNER_ID + " INTEGER ," +
                Column.ST_TAGS + " TEXT ," +
                Column.ST_SHARING_LEVEL + " INTEGER ," +
                Column.ST_NOTES + " TEXT ," +
                Column.ST_SECRET_DATA + " TEXT ," +
                Column.ST_POLICY_ID + " INTEGER ," +
                Column.ST_FILE_NAME + " TEXT , UNIQUE (" + Column.ST_SECRET_ID + ") ON CONFLICT REPLACE)");

        // One row per secret type id; a repeated insert replaces the stored field list.
        db.execSQL("CREATE TABLE " + Table.SECRET_TYPE_COLUMNS + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.STCT_SECRET_TYPE_ID + " INTEGER," +
                Column.STCT_SECRET_TYPE_NAME + " TEXT ," +
                Column.STCT_FIELDS + " TEXT , UNIQUE (" + Column.STCT_SECRET_TYPE_ID + ") ON CONFLICT REPLACE)");

        // ON CONFLICT IGNORE keeps the first row for a type id, so inserting the same id again is
        // silently dropped and changes to status or downloaded time need an UPDATE rather than an
        // insert.
        db.execSQL("CREATE TABLE " + Table.SECRET_TYPES + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.STT_SECRET_TYPE_ID + " INTEGER," +
                Column.STT_SECRET_TYPE_NAME + " TEXT," +
                Column.STT_IS_SYNCED + " INTEGER," +
                Column.STT_STATUS + " INTEGER," +
                Column.STT_DOWNLOADED_AT + " INTEGER, UNIQUE (" + Column.STT_SECRET_TYPE_ID + ") ON CONFLICT IGNORE)");

        // The uniqueness covers the whole triple, so one secret can map to the same type under
        // different tags. SQLite treats NULLs as distinct in a UNIQUE constraint, so rows with a
        // null tag never conflict and can pile up.
        db.execSQL("CREATE TABLE " + Table.SECRET_TYPE_MAPPER + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.STMT_SECRET_ID + " INTEGER," +
                Column.STMT_SECRET_TYPE_ID + " INTEGER," +
                Column.STMT_TAG + " TEXT, UNIQUE (" + Column.STMT_SECRET_ID + ", " + Column.STMT_SECRET_TYPE_ID + ", " + Column.STMT_TAG + ") ON CONFLICT REPLACE)");

        // Filter ids are TEXT here and in filter_mapper, unlike the INTEGER chamber and type ids;
        // IGNORE keeps the first row per filter id.
        db.execSQL("CREATE TABLE " + Table.FILTERS + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.FT_FILTER_ID + " TEXT," +
                Column.FT_COUNT + " INTEGER," +
                Column.FT_IS_SYNCED + " INTEGER," +
                Column.FT_DOWNLOADED_AT + " INTEGER, UNIQUE (" + Column.FT_FILTER_ID + ") ON CONFLICT IGNORE)");

        // Same triple rule as secret_type_mapper: a repeat of secret, filter and tag replaces the
        // row, while a new tag adds one.
        db.execSQL("CREATE TABLE " + Table.FILTER_MAPPER + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.FMT_SECRET_ID + " INTEGER," +
                Column.FMT_FILTER_ID + " TEXT," +
                Column.FMT_TAG + " TEXT, UNIQUE (" + Column.FMT_SECRET_ID + ", " + Column.FMT_FILTER_ID + ", " + Column.FMT_TAG + ") ON CONFLICT REPLACE)");

        // IGNORE on ct_chamber_id keeps the first stored chamber, so re-inserting a renamed
        // chamber does not change its name; an UPDATE is needed.
        db.execSQL("CREATE TABLE " + Table.CHAMBERS + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.CT_CHAMBER_ID + " INTEGER," +
                Column.CT_CHAMBER_NAME + " TEXT ," +
                Column.CT_DESC + " TEXT ," +
                Column.CT_CREATION_TIME + " INTEGER," +
                Column.CT_COUNT + " INTEGER," +
                Column.CT_IS_SYNCED + " INTEGER," +
                Column.CT_IS_SHARED + " INTEGER," +
                Column.CT_USER_ID + " INTEGER," +
                Column.CT_DOWNLOADED_AT + " INTEGER, UNIQUE (" + Column.CT_CHAMBER_ID + ") ON CONFLICT IGNORE)");

        // Links secrets to chambers under a tag, with the same replace-on-duplicate triple as the
        // other mapper tables.
        db.execSQL("CREATE TABLE " + Table.CHAMBER_MAPPER + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.CMT_SECRET_ID + " INTEGER," +
                Column.CMT_CHAMBER_ID + " INTEGER," +
                Column.CMT_TAG + " TEXT, UNIQUE (" + Column.CMT_SECRET_ID + ", " + Column.CMT_CHAMBER_ID + ", " + Column.CMT_TAG + ") ON CONFLICT REPLACE)");

        // Holds only secret ids; REPLACE means inserting an id already present leaves one row, not
        // two.
        db.execSQL("CREATE TABLE " + Table.SEARCH_MAPPER + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.SMT_SECRET_ID + " INTEGER, UNIQUE (" + Column.SMT_SECRET_ID + ") ON CONFLICT REPLACE)");

        // No UNIQUE clause, so every insert appends a row and identical audit entries are all
        // kept.
        db.execSQL("CREATE TABLE " + Table.OFFLINE_AUDITS + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.OA_USER_NAME + " TEXT ," +
                Column.OA_SECRET_ID + " INTEGER," +
                Column.OA_SECRET_NAME + " TEXT," +
                Column.OA_TIME_STAMP + " INTEGER)");

        // Listed in UNENCRYPTED_TABLES, and it has no constraint besides _id, so each insert adds
        // another row.
        db.execSQL("CREATE TABLE " + Table.UTILITY + " (" +
                Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.UT_PASSPHARSE + " TEXT ," +
                Column.UT_SALT + " TEXT)");

        // REPLACE on column_2 keeps one row per value of that column; a different value adds a
        // second row rather than replacing the first.
        db.execSQL("CREATE TABLE " + Table.UTILITY2 + " (" +
                Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.UT_PRIVATE_KEY + " TEXT," +
                Column.UT_SHARING_KEY + " TEXT," +
                Column.UT_ITERATION + " INTEGER," +
                Column.UT_LOGINTYPE + " TEXT, UNIQUE (" + Column.UT_PRIVATE_KEY + ") ON CONFLICT REPLACE)");

        // IGNORE on the token column makes inserting an existing token a no-op, so each distinct
        // token is stored once.
        db.execSQL("CREATE TABLE " + Table.TOKENS + " (" +
                Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.TT_TOKEN + " STRING, UNIQUE (" + Column.TT_TOKEN + ") ON CONFLICT IGNORE)");

        // Reuses the secrets table's column names; REPLACE keeps only the latest favourite state
        // per secret id.
        db.execSQL("CREATE TABLE " + Table.FAVCHANGED + " (" +
                Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.ST_SECRET_ID + " INTEGER," +
                Column.ST_IS_FAVOURITE + " INTEGER, UNIQUE (" + Column.ST_SECRET_ID + ") ON CONFLICT REPLACE)");

        // Declares no primary key or UNIQUE clause, so SQLite's implicit rowid identifies rows and
        // the same policy id can be inserted many times.
        db.execSQL("CREATE TABLE " + Table.PWDPOLICY + " (" +
                Column.UT_PWD_POLICY_ID + " INTEGER," +
                Column.UT_MINLENGTH + " INTEGER," +
                Column.UT_MAXLENGTH + " INTEGER," +
                Column.UT_BEGIN_WITH_LETTER + " TEXT," +
                Column.UT_REQUIRED_NUMERALS + " TEXT," +
                Column.UT_REQUIRED_MIXED_CASE + " TEXT," +
                Column.UT_REQUIRED_SPL_CHAR + " TEXT," +
                Column.UT_NOOF_SPL_CHAR + " INTEGER," +
                Column.UT_PASSWORDNAME + " TEXT," +
                Column.UT_PASSWORDDESC + " TEXT," +
                Column.UT_PWD_AGE + " INTEGER," +
                Column.UT_PWD_CHAR_NOT_ALLOWED + " TEXT," +
                Column.UT_PWD_IS_DEFAULT + " INTEGER)");

        // Unique on request id plus tag with REPLACE, so the same request stored under two tags
        // gives two rows and a repeat under one tag overwrites it.
        db.execSQL("CREATE TABLE " + Table.PASSWORD_REQUESTS + " (" +
                Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.PR_REQUEST_ID + " INTEGER ," +
                Column.PR_REQUESTER_NAME + " TEXT," +
                Column.PR_SECRET_NAME + " TEXT," +
                Column.PR_REASON + " TEXT," +
                Column.PR_APPROVALS + " TEXT," +
                Column.PR_REQUESTED_FOR_TIME + " INTEGER," +
                Column.PR_REQUESTED_LATER + " INTEGER," +
                Column.PR_SECRET_ID + " INTEGER," +
                Column.PR_TAG + " TEXT," +
                Column.PR_STATUS + " INTEGER," +
                Column.PR_TIME + " INTEGER, UNIQUE (" + Column.PR_REQUEST_ID + ", " + Column.PR_TAG + ") ON CONFLICT REPLACE)");

        // Uses the same PR columns and the same request-id-plus-tag replacement rule as
        // pwd_requests, in a separate table.
        db.execSQL("CREATE TABLE " + Table.PASSWORD_REQUESTS_MADE + " (" +
                Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.PR_REQUEST_ID + " INTEGER ," +
                Column.PR_REQUESTER_NAME + " TEXT," +
                Column.PR_SECRET_NAME + " TEXT," +
                Column.PR_REASON + " TEXT," +
                Column.PR_STATUS + " INTEGER," +
                Column.PR_SECRET_ID + " INTEGER," +
                Column.PR_APPROVALS + " TEXT," +
                Column.PR_REQUESTED_FOR_TIME + " INTEGER," +
                Column.PR_REQUESTED_LATER + " INTEGER," +
                Column.PR_TAG + " TEXT," +
                Column.PR_TIME + " INTEGER, UNIQUE (" + Column.PR_REQUEST_ID + ", " + Column.PR_TAG + ") ON CONFLICT REPLACE)");

        // Like search_mapper, a one-column id list in which re-inserting an id replaces rather
        // than duplicates; the table below follows the same rule.
        db.execSQL("CREATE TABLE " + Table.SEARCH_ADMIN_REQUESTS_MAPPER + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.PR_REQUEST_ID + " INTEGER, UNIQUE (" + Column.PR_REQUEST_ID + ") ON CONFLICT REPLACE)");

        db.execSQL("CREATE TABLE " + Table.SEARCH_REQUESTS_MADE_MAPPER + " (" +
                DBContract.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Column.PR_REQUEST_ID + " INTEGER, UNIQUE (" + Column.PR_REQUEST_ID + ") ON CONFLICT REPLACE)");

    }

    /**
     * IF EXISTS lets each drop succeed even when the table is absent, which covers tables such as
     * sharing_details_by_me that createTable does not create.
     */
    private void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + Table.SECRETS);
        db.execSQL("DROP TABLE IF EXISTS " + Table.SHARING_DETAILS_BY_ME);
        db.execSQL("DROP TABLE IF EXISTS " + Table.SHARING_DETAILS_TO_ME);
        db.execSQL("DROP TABLE IF EXISTS " + Table.SECRET_TYPE_COLUMNS);
        db.execSQL("DROP TABLE IF EXISTS " + Table.SECRET_TYPES);
        db.execSQL("DROP TABLE IF EXISTS " + Table.SECRET_TYPE_MAPPER);
        db.execSQL("DROP TABLE IF EXISTS " + Table.FILTERS);
        db.execSQL("DROP TABLE IF EXISTS " + Table.FILTER_MAPPER);
        db.execSQL("DROP TABLE IF EXISTS " + Table.CHAMBERS);
        db.execSQL("DROP TABLE IF EXISTS " + Table.PASSWORD_REQUESTS);
        db.execSQL("DROP TABLE IF EXISTS " + Table.CHAMBER_MAPPER);
        db.execSQL("DROP TABLE IF EXISTS " + Table.PASSWORD_REQUESTS_MADE);
        db.execSQL("DROP TABLE IF EXISTS " + Table.UTILITY);
        db.execSQL("DROP TABLE IF EXISTS " + Table.TOKENS);
        db.execSQL("DROP TABLE IF EXISTS " + Table.SEARCH_ADMIN_REQUESTS_MAPPER);
        db.execSQL("DROP TABLE IF EXISTS " + Table.SEARCH_REQUESTS_MADE_MAPPER);
        db.execSQL("DROP TABLE IF EXISTS " + Table.PWDPOLICY);
        db.execSQL("DROP TABLE IF EXISTS " + Table.OFFLINE_AUDITS);
        db.execSQL("DROP TABLE IF EXISTS " + Table.SEARCH_MAPPER);
        db.execSQL("DROP TABLE IF EXISTS " + Table.FAVCHANGED);
        db.execSQL("DROP TABLE IF EXISTS " + Table.UTILITY2);
    }
}

/*
 * Defines the names shared by the local SQLite storage and the content provider that fronts it:
 * the provider authority, one content Uri per table or raw-query endpoint, and the table and
 * column name constants. DBHelper builds its schema from the Table and Column constants, so a name
 * changed here changes the created schema and every query that uses the constant. The two static
 * lists and their predicates mark which tables and columns are exempt from encryption; callers ask
 * isEncryptionNeedForTable and isEncryptionNeedForColumn before deciding whether to encrypt a
 * value.
 */
package com.zoho.vault.data;

import android.net.Uri;

import java.util.ArrayList;

public class DBContract {

    /**
     * Columns whose values are stored as-is; every name not in this list is treated as needing
     * encryption.
     */
    private static final ArrayList<String> UNENCRYPTED_COLUMNS = new ArrayList<>();

    static {
        // Only the _id column is exempt, so the integer primary key SQLite assigns stays
        // comparable and usable for row lookups.
        UNENCRYPTED_COLUMNS.add(Column.ID);
    }

    /**
     * Every Uri below is built on this authority, so a change here must also be made where the
     * provider is declared, or content resolver calls will fail to find a provider.
     */
    public static final String AUTHORITY = "com.zoho.vault.DataProvider";
    /**
     * The vnd.android.cursor.dir prefix is Android's MIME form for a result holding many rows
     * rather than a single item.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zprojects.data";

    public static final String APPENDER = "#VAULTAPPENDER#=";

    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * These path segments are literal strings that match the Table names by hand, so renaming a
     * Table constant does not update the matching Uri.
     */
    public static final Uri SECRETS_URI = Uri.parse("content://" + AUTHORITY + "/secrets");
    public static final Uri SECRET_TYPE_COLUMNS_URI = Uri.parse("content://" + AUTHORITY + "/secret_type_columns");

    public static final Uri SECRET_TYPES_URI = Uri.parse("content://" + AUTHORITY + "/secret_types");
    public static final Uri SECRET_TYPE_MAPPER_URI = Uri.parse("content://" + AUTHORITY + "/secret_type_mapper");
    public static final Uri FILTERS_URI = Uri.parse("content://" + AUTHORITY + "/filter");
    public static final Uri FILTER_MAPPER_URI = Uri.parse("content://" + AUTHORITY + "/filter_mapper");

    public static final Uri CHAMBERS_URI = Uri.parse("content://" + AUTHORITY + "/chambers");
    public static final Uri SECRET_COUNT_MAPPER_URI = Uri.parse("content://" + AUTHORITY + "/secret_count_mapper");
    public static final Uri CHAMBER_MAPPER_URI = Uri.parse("content://" + AUTHORITY + "/chamber_mapper");

    public static final Uri SEARCH_MAPPER_URI = Uri.parse("content://" + AUTHORITY + "/search_mapper");
    public static final Uri OFFLINE_AUDITS_URI = Uri.parse("content://" + AUTHORITY + "/audits");

    public static final Uri UTILITY_URI = Uri.parse("content://" + AUTHORITY + "/zero_table");
    public static final Uri TOKENS_URI = Uri.parse("content://" + AUTHORITY + "/tokens");
    public static final Uri PWDPOLICY_URI = Uri.parse("content://" + AUTHORITY + "/pwdpolicy");

    /**
     * The raw-query endpoints have no Table constant behind them; their segment names a query
     * entry point rather than a stored table.
     */
    public static final Uri SECRETS_RAW_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/secret_raw_query");
    public static final Uri AUDITS_RAW_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/audit_raw_query");
    public static final Uri FAV_CHANGED_URI = Uri.parse("content://" + AUTHORITY + "/favchanged");
    /**
     * This is the only Uri built from a Table constant, so its path always matches the table name
     * that DBHelper creates.
     */
    public static final Uri UTILITY2_URI = Uri.parse("content://" + AUTHORITY + "/" + Table.UTILITY2);

    public static final Uri PWD_REQUEST_URI = Uri.parse("content://" + AUTHORITY + "/pwd_requests");
    public static final Uri PWD_REQUEST_MADE_URI = Uri.parse("content://" + AUTHORITY + "/pwd_requests_made");

    public static final Uri PWD_SEARCH_ADMIN_REQUEST_URI = Uri.parse("content://" + AUTHORITY + "/search_admin_requests_mappers");
    public static final Uri PWD_SEARCH_REQUEST_MADE_URI = Uri.parse("content://" + AUTHORITY + "/search_requests_made_mappers");

    public static final Uri PWD_SEARCH_ADMIN_REQUEST_RAW_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/search_admin_requests_raw_query");
    public static final Uri PWD_SEARCH_REQUESTS_MADE_RAW_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/search_requests_made_raw_query");

    /**
     * Table names passed to CREATE and DROP statements; FILTERS is the string filter, so its Uri
     * segment is filter, not filters.
     */
    public static final class Table {

        public static final String SECRETS = "secrets";
        public static final String SHARING_DETAILS_BY_ME = "sharing_details_by_me";
        public static final String SHARING_DETAILS_TO_ME = "sharing_details_to_me";
        public static final String SECRET_TYPE_COLUMNS = "secret_type_columns";
        public static final String SECRET_TYPES = "secret_types";
        public static final String SECRET_TYPE_MAPPER = "secret_type_mapper";
        public static final String FILTERS = "filter";
        public static final String FILTER_MAPPER = "filter_mapper";
        public static final String CHAMBERS = "chambers";
        public static final String SECRET_COUNT_MAPPER = "secret_count_mapper";
        public static final String CHAMBER_MAPPER = "chamber_mapper";
        public static final String SEARCH_MAPPER = "search_mapper";
        public static final String OFFLINE_AUDITS = "audits";
        public static final String UTILITY = "zero_table";
        public static final String TOKENS = "tokens";
        public static final String PWDPOLICY = "pwdpolicy";
        public static final String FAVCHANGED = "favchanged";
        public static final String UTILITY2 = "zero_table2";
        public static final String PASSWORD_REQUESTS = "pwd_requests";
        public static final String PASSWORD_REQUESTS_MADE = "pwd_requests_made";
        public static final String SEARCH_ADMIN_REQUESTS_MAPPER = "search_admin_requests_mappers";
        public static final String SEARCH_REQUESTS_MADE_MAPPER = "search_requests_made_mappers";
    }

    /**
     * Column names, grouped by a prefix for the table they belong to; several prefixes share
     * literal names, so the same string can name columns in different tables.
     */
    public static final class Column {

        public static final String ID = "_id";
        /**
         * The literal tag is also the value of STMT_TAG, FMT_TAG, CMT_TAG and PR_TAG, so each
         * mapper and request table has a column called tag.
         */
        public static final String TAG = "tag";
        public static final String ST_SECRET_ID = "st_secret_id";
        public static final String ST_SECRET_NAME = "st_secret_name";
        public static final String ST_SECRET_TYPE_ID = "st_secret_type_id";
        public static final String ST_SECRET_URL = "st_secret_url";
        public static final String ST_DESC = "st_desc";
        public static final String ST_IS_AUTOLOGIN = "st_is_autologin";
        public static final String ST_IS_AUTO_SUBMIT = "st_is_auto_submit";
        public static final String ST_IS_FAVOURITE = "st_is_favourite";
        public static final String ST_IS_SHARED = "st_is_shared";
        public static final String ST_CREATION_TIME = "st_creation_time";
        public static final String ST_LAST_MODIFIED = "st_last_modified";
        public static final String ST_SHARING_DIRECTION = "st_sharing_direction";
        public static final String ST_CUSTOM_COLUMN = "st_custom_column";
        public static final String ST_SHARED_DETAILS = "st_shared_details";
        public static final String ST_CLASSIFICATION = "st_classification";
        public static final String ST_ACCESS_CONTROL_CONFIGURED = "st_access_control_configured";
        public static final String ST_REQUEST_STATUS = "st_request_status";
        public static final String ST_REQUEST_APPROVAL_LIST = "st_request_approval_list";
        public static final String ST_REQUEST_ID = "st_request_id";
        public static final String ST_CHECKOUT_TIME = "st_checkout_time";
        public static final String ST_CHECKOUT_TIMEOUT = "st_checkout_timeout";
        public static final String ST_CHECKOUT_REMAINING_VALIDITY = "st_remaining_checkout_validity";
        public static final String ST_DISPLAY_AC_ICON = "st_display_ac_icon";
        public static final String ST_OWNER_ID = "st_owner_id";
        public static final String ST_TAGS = "st_tags";
        public static final String ST_SHARING_LEVEL = "st_sharing_level";
        public static final String ST_NOTES = "st_notes";
        public static final String ST_SECRET_DATA = "st_secret_data";
        public static final String ST_FILE_NAME = "st_file_name";
        public static final String ST_POLICY_ID = "st_policy_id";
        public static final String ST_FAV_CHANGED = "st_fav_changed";

        public static final String SHBT_SECRET_ID = "shbt_secret_id";
        public static final String SHBT_SHARED_TO = "shbt_shared_to";
        public static final String SHBT_SHARING_LEVEL = "shbt_sharing_level";

        public static final String SHTT_SECRET_ID = "shtt_secret_id";
        public static final String SHTT_SHARED_BY = "shtt_shared_by";
        public static final String SHTT_SHARING_LEVEL = "shtt_sharing_level";

        public static final String STCT_SECRET_TYPE_ID = "stc_secret_type_id";
        public static final String STCT_SECRET_TYPE_NAME = "stc_secret_type_name";
        public static final String STCT_FIELDS = "stc_fields";

        public static final String STT_SECRET_TYPE_ID = "stt_secret_type_id";
        public static final String STT_SECRET_TYPE_NAME = "stt_secret_type_name";
        public static final String STT_IS_SYNCED = "stt_is_synced";
        public static final String STT_DOWNLOADED_AT = "stt_downloaded_at";
        public static final String STT_STATUS = "stt_status";

        public static final String STMT_SECRET_TYPE_ID = "stmt_secret_type_id";
        public static final String STMT_SECRET_ID = "stmt_secret_id";
        public static final String STMT_TAG = "tag";

        public static final String FT_FILTER_ID = "ft_filter_id";
        public static final String FT_IS_SYNCED = "ft_is_synced";
        public static final String FT_COUNT = "ft_count";
        public static final String FT_DOWNLOADED_AT = "ft_downloaded_at";

        public static final String FMT_FILTER_ID = "fmt_filter_id";
        public static final String FMT_SECRET_ID = "fmt_secret_id";
        public static final String FMT_TAG = "tag";

        public static final String CT_CHAMBER_ID = "ct_chamber_id";
        public static final String CT_CHAMBER_NAME = "ct_chamber_name";
        public static final String CT_DESC = "ct_Desc";
        public static final String CT_CREATION_TIME = "ct_creation_time";
        public static final String CT_COUNT = "ft_count";
        public static final String CT_IS_SYNCED = "ct_is_synced";
        public static final String CT_IS_SHARED="ct_is_shared";
        public static final String CT_USER_ID ="ct_user_id";
        public static final String CT_DOWNLOADED_AT ="ct_downloaded_at";

        public static final String SCM_COUNT = "scm_count";
        public static final String SCM_SECRET_HEADER_ID = "scm_secret_header_id";

        public static final String CMT_CHAMBER_ID = "cmt_chamber_id";
        public static final String CMT_TAG = "tag";
        public static final String CMT_SECRET_ID = "cmt_secret_id";

        /**
         * The only data column of search_mapper, which holds nothing but secret ids.
         */
        public static final String SMT_SECRET_ID = "smt_secret_id";

        public static final String OA_SECRET_NAME = "oa_secret_name";
        public static final String OA_SECRET_ID = "oa_secret_id";
        public static final String OA_TIME_STAMP = "oa_time_stamp";
        public static final String OA_USER_NAME = "oa_user_name";

        /**
         * Columns of the pwdpolicy table; each is used only by that table in the schema.
         */
        public static final String UT_PWD_POLICY_ID = "pwd_policy_id";
        public static final String UT_MINLENGTH = "min_length";
        public static final String UT_MAXLENGTH = "max_length";
        public static final String UT_BEGIN_WITH_LETTER = "begin_letter";
        public static final String UT_REQUIRED_NUMERALS = "req_numerals";
        public static final String UT_REQUIRED_MIXED_CASE = "mixed_case_reqd";
        public static final String UT_REQUIRED_SPL_CHAR = "spl_char_reqd";
        public static final String UT_NOOF_SPL_CHAR = "no_of_spl_char";
        public static final String UT_PASSWORDNAME = "pwd_name";
        public static final String UT_PASSWORDDESC = "pwd_desc";
        public static final String UT_PWD_AGE = "pwd_age";
        public static final String UT_PWD_CHAR_NOT_ALLOWED = "pwd_char_not_allowed";
        public static final String UT_PWD_IS_DEFAULT = "pwd_is_default";

        /**
         * These six constants map onto generic column_N names; the zero_table holds column_1 and
         * column_4 and zero_table2 holds column_2, column_3, column_5 and column_6, so each value
         * must be read from the table that declares its column.
         */
        public static final String UT_PASSPHARSE = "column_1";
        public static final String UT_PRIVATE_KEY = "column_2";
        public static final String UT_SHARING_KEY = "column_3";
        public static final String UT_SALT = "column_4";
        public static final String UT_ITERATION = "column_5";
        public static final String UT_LOGINTYPE = "column_6";

        public static final String TT_TOKEN = "token";

        /**
         * The same PR names are used for both pwd_requests and pwd_requests_made, and
         * PR_REQUEST_ID also forms the only data column of the two search request mapper tables.
         */
        public static final String PR_REQUEST_ID = "request_id";
        public static final String PR_REQUESTER_NAME = "requester_name";
        public static final String PR_SECRET_NAME = "secret_name";
        public static final String PR_REASON = "reason";
        public static final String PR_SECRET_ID = "secret_id";
        public static final String PR_STATUS = "status";
        public static final String PR_TAG = "tag";
        public static final String PR_TIME = "requested_time";
        public static final String PR_REQUESTED_FOR_TIME = "req_for";
        public static final String PR_REQUESTED_LATER = "req_later";
        public static final String PR_APPROVALS = "approvals";
    }

    /**
     * Returns true for every column except those in UNENCRYPTED_COLUMNS; the check uses
     * String.equals, so it is case sensitive. Example: st_secret_name gives true, _id gives false,
     * and _ID gives true. A null name is not in the list, so it also gives true.
     */
    public static boolean isEncryptionNeedForColumn(String columnName) {
        return !UNENCRYPTED_COLUMNS.contains(columnName);
    }

    /**
     * Declared after the column predicate but initialised in textual order during class loading,
     * so it is filled before any static method can be called.
     */
    private static final ArrayList<String> UNENCRYPTED_TABLES = new ArrayList<>();

    static {
        // Only zero_table is exempt; zero_table2 is a different string and is not in the list.
        UNENCRYPTED_TABLES.add(Table.UTILITY);
    }

    /**
     * Returns true unless tableName equals an entry of UNENCRYPTED_TABLES. Example: zero_table
     * gives false, while zero_table2 and secrets give true, as does null.
     */
    public static boolean isEncryptionNeedForTable(String tableName) {
        return !UNENCRYPTED_TABLES.contains(tableName);
    }
}

/*
 * Declares compile-time constants grouped into nested holder classes: string keys, integer codes,
 * and per-environment base URLs and name strings. Nothing here runs logic, and every field is
 * public static final. Primitive and String constants are therefore inlined into the classes that
 * read them, so a changed value reaches only callers that are recompiled. Several groups repeat
 * the same numbers or strings under different names, while some keys that look alike differ in
 * case or spelling, so a caller must pick the exact constant the other side of the exchange uses.
 * The nested enum ApplicationMode pairs each of its values with a fixed int.
 */
package com.zoho.vault.util;

public class Constants {

    public static final String CUSTOM_DIALOG_STRING = "custom_dialog";
    public static final String MY_SALT = "SomethingRandom";
    public static final String MY_DUMMY_PASSWORD = "SomethingRandomPasswordVault";
    public static final String FILTER_NAME = "filter_name";
    /**
     * These two strings are the same text as FILTER_IDS[2] and FILTER_IDS[3], so a value taken
     * from that array can be compared with either constant by equals().
     */
    public static final String SHARED_BY_ME = "SHARED_BY_ME";
    public static final String SHARED_TO_ME = "SHARED_TO_ME";
    /**
     * The same three numbers (0, 1, 2) appear again as GROUP_FILTERS..GROUP_SECRETTYPES and in
     * SecretsFields, so an int alone does not tell which group it came from.
     */
    public static final int FILTER_REGULAR = 0;
    public static final int FILTER_CHAMBER = 1;
    public static final int FILTER_SECRET_TYPE = 2;
    /**
     * SecretsFields holds these three codes with equal values, but StatusFields gives
     * RESPONSE_FAILED the value 5 instead of 4, so codes from the two groups must not be mixed in
     * one comparison.
     */
    public static final int SUCCESS = 0;
    public static final int RESPONSE_NULL = 1;
    public static final int RESPONSE_FAILED = 4;
    public static final String FILTER_ID_VALUE = "filter_id_value";
    public static final String TAG_FRAG_BUG = "FRAG";
    public static final String CHILD_POS = "child_pos";
    public static final int SECRETS_LOADER = 1;
    public static final String TAG_COOKIE = "COOKIE";
    public static final String DOWNLOAD_COMPLETE_INTENT = "com.zoho.vault.download_complete";
    public static final String TAG_OFFLINE = "offline";
    public static final String TAG_DEBUG = "DEBUG";
    public static final String TAG_TIMER = "TIMER";
    /**
     * TAG_ONLINE and ONLINE differ only in letter case ("online" vs "Online"), and String.equals
     * is case-sensitive, so they never match each other; the same holds for TAG_OFFLINE and
     * OFFLINE.
     */
    public static final String TAG_ONLINE = "online";
    public static final String ONLINE = "Online";
    public static final String OFFLINE = "Offline";
    /**
     * MODE_ONLINE, MODE_OFFLINE_USER and MODE_OFFLINE_DEFAULT (0, 1, 2) equal the ordinals of
     * ONLINE_MODE, OFFLINE_USER and OFFLINE_DEFAULT, not their mode fields: for example
     * OFFLINE_USER.ordinal() is 1 while its mode is 2.
     */
    public static final int MODE_ONLINE = 0;
    public static final int MODE_OFFLINE_USER = 1;

    /**
     * Same numeric values as FILTER_REGULAR, FILTER_CHAMBER and FILTER_SECRET_TYPE, in the same
     * order.
     */
    public static final int GROUP_FILTERS = 0;
    public static final int GROUP_CHAMBERS = 1;
    public static final int GROUP_SECRETTYPES = 2;
    public static final int REQUESTS_LIMIT = 50;
    public static final int MODE_OFFLINE_DEFAULT = 2;
    public static final int START_INDEX = 1;
    public static final int LIMIT = 200;
    /**
     * final fixes only the array reference; its elements can still be reassigned, and any such
     * write is seen by every reader. The order fixes the indexes: index 0 is "ALL", index 4 is
     * "SHARED_ALL", and the array length is 5.
     */
    public static final String [] FILTER_IDS = {"ALL", "FAVOURITE", "SHARED_BY_ME", "SHARED_TO_ME", "SHARED_ALL"};
    public static final String FILTER_TYPE = "filter_type";

    public static final int ENTERPRISE_EDITION_PLANID = 8016;
    public static final int TRIAL_ENTERPRISE_EDITION_PLANID = 8002;

    public static final String AUTHTOKEN_ENCRYPTION_PWD = "ZohoVaultEncryption";

    public static final String KEY_DECRYPTED_VALUES = "decrypted_values";
    public static final String KEY_IS_AUTO_SUBMIT = "is_auto_submit";
    public static final String KEY_URL = "url";

    /**
     * Each value stores a one-based int: the mode field equals ordinal() + 1, giving 1, 2 and 3 in
     * declaration order, so reordering the constants changes ordinal() but not mode.
     */
    public enum ApplicationMode {
        ONLINE_MODE(1), OFFLINE_USER(2), OFFLINE_DEFAULT(3);

        /**
         * The initializer value 1 is always overwritten by the constructor. The field has package
         * access and no getter, so only classes in this package can read it.
         */
        int mode = 1;
        ApplicationMode(int mode) {
            this.mode = mode;
        }
    }

    /**
     * JSON keys used for favourite secrets.
     */
    public static final class JsonFields {

        public static final String FAVORITES_JSON = "favorites";
        public static final String FAVORITE_SECRET = "favorite";
        public static final String SECRET_ID = "secretid";
    }

    /**
     * These keys are distinct from the similarly named keys elsewhere: SECRET_ID here is "sec_id",
     * while JsonFields.SECRET_ID is "secretid" and ResponseFields.SECRET_ID is "SECRETID", so a
     * value stored under one cannot be read back with another.
     */
    public static final class IntentFields {
        public static final String SECRET_NAME = "secName";
        public static final String SECRET_ID = "sec_id";
        public static final String FROM_NOTI = "from_noti";
        public static final String SECRET_DESC = "sec_desc";
        public static final String IS_HISTORY = "is_history";
        public static final String SECRET_DETAILS = "sec_details";
        public static final String SECRET_REQUEST_STATUS = "sec_request_status";
        public static final String AUTH_TOKEN = "auth_token";
        public static final String SECRET_DECRYPTED_DETAILS = "sec_decrypted_details";
        /**
         * Not the same key as SECRET_NAME above ("sec_name" vs "secName"); the two address
         * different entries.
         */
        public static final String SECRET_NAME2 = "sec_name";
        public static final String FILE_ID = "file_id";
        public static final String FILE_NAME = "file_name";
        public static final String LAST_RETRIEVED = "last_retrieved";
        public static final String REQUEST_ID = "request_id";
        /**
         * Same string as the top-level CHILD_POS, so either constant reads and writes the same
         * entry.
         */
        public static final String CHILD_POS = "child_pos";
        public static final String GROUP_POS = "group_pos";
        public static final String NOTI_VALUES = "noti_values";
        public static final String IS_ONLINE = "is_online";
        public static final String IS_SHARED = "isShared";
        public static final String SECRET_TYPE_ID = "sec_type_id";
        public static final String IS_REQUEST_MADE = "is_";
        public static final String REQUEST_STATUS = "request_status";
        public static final String POLICY_ID = "policy_id";
        public static final String CHECK_OUT_NEEDED = "isCheckOutNeeded";
        /**
         * CHECK_OUT_NEEDED uses camel case, while CHECK_OUT_TIMEOUT uses an underscore form; each
         * must be used as written.
         */
        public static final String CHECK_OUT_TIMEOUT = "check_out_timeout";
    }

    /**
     * Repeats the top-level SUCCESS, RESPONSE_NULL, RESPONSE_FAILED and FILTER_* values exactly,
     * so comparisons against either copy give the same result.
     */
    public static final class SecretsFields {

        public static final int RESPONSE_FAILED = 4;
        public static final int FILTER_CHAMBER = 1;
        public static final int FILTER_REGULAR = 0;
        public static final int FILTER_SECRET_TYPE = 2;
        public static final int RESPONSE_NULL = 1;
        public static final int SUCCESS = 0;

    }

    /**
     * KEY_AUTH_TOKEN is upper case ("AUTH_TOKEN") while IntentFields.AUTH_TOKEN is lower case
     * ("auth_token"); they are separate keys.
     */
    public static final class PreferenceKeys {
        public static final String HAS_EVER_LOGGED_IN = "has_ever_logged_in";
        public static final String KEEP_ALIVE_PERIOD = "keep_alive_period";
        public static final String MODE = "mode";
        public static final String PLAN_ID = "plan_id";
        public static final String KEY_AUTH_TOKEN = "AUTH_TOKEN";
        public static final String KEY_EMAIL = "email";
        public static final String IS_LOGGEDIN = "is_logged_in";
        public static final String CLEAR_CLIPBOARD_TIME = "clear_clipboard_time";
        public static final String IS_OPENID = "is_openid_logged_in";
        public static final String CLEAR_PASSPHRASE_TIME = "clear_passphrase_time";
    }

    /**
     * Keys here mix upper-case and lower-case spellings, and Java string comparison is
     * case-sensitive, so "NAME" and "name" (SECRET_TYPE_COL_FIELD_NAME vs NAME) are different
     * keys. Several constants share one string, so each of these pairs reads the same field:
     * MODIFIED_TIME and LAST_MODIFIED_TIME, USER and USER_DETAIL, REASON and REQUEST_REASON,
     * CREATION_TIME and CHAMBER_CREATION_TIME, DESCRIPTION and CHAMBER_DESC.
     */
    public static final class ResponseFields {

        public static final String NUMOFSPCLCHAR = "NUMOFSPCLCHAR";
        public static final String SECRET_NAME = "SECRETNAME";
        public static final String SECRET_URL = "SECRETURL";
        /**
         * SECRET_TYPE_COL_NAME below holds the same "NAME" string.
         */
        public static final String SECRET_TYPE_COL_FIELD_NAME = "NAME";
        public static final String SECRET_ID = "SECRETID";
        public static final String POLICY_ID = "POLICYID";
        public static final String NAME = "name";
        public static final String USER_ID = "userid";
        public static final String USER = "USER";
        public static final String FUTURE_TIME  = "futuretime";
        public static final String LOGIN = "LOGIN";
        public static final String REMARKS = "remarks";
        public static final String USER_DETAIL = "USER";
        public static final String SECRET_TYPE_COL_NAME = "NAME";
        public static final String SHARED_BY = "SHAREDBY";
        public static final String SHARING_LEVEL = "SHARINGLEVEL";
        public static final String STATUS = "status";
        public static final String PWD_NOT_REQD_CHAR = "NOTREQCHARS";
        public static final String COL_VALUE = "value";
        public static final String PWD_AGE = "PASSWORDAGE";
        public static final String PRIVATE_KEY = "PRIVATEKEY";
        public static final String SHARING = "SHARING";
        public static final String CLASSIFICATION = "CLASSIFICATION";
        public static final String RESULT = "result";
        public static final String SHARING_DETAILS = "DETAILS";
        public static final String COL_TYPE = "type";
        public static final String COL_NAME = "colname";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String PWD_POLICY_NAME = "PASSWDRULENAME";
        public static final String CUSTOM_COLUMN = "CUSTOMCOLUMN";
        public static final String MODIFIED_TIME = "LASTMODFIEDTIME";
        public static final String LAST_MODIFIED_TIME = "LASTMODFIEDTIME";
        public static final String CHAMBER_SECRET_COUNT = "SECRETCOUNT";
        public static final String BEGINWITHLETTER = "BEGINWITHLETTER";
        public static final String REQMIXEDCASE = "REQMIXEDCASE";
        public static final String TIME_STAMP = "timestamp";
        public static final String CUSTOM_COL = "customcol";
        public static final String DETAILS = "details";
        /**
         * Same string as IS_SHARED further down.
         */
        public static final String CHAMBER_IS_SHARED = "ISSHARED";
        public static final String PWD_POLICY_IS_DEFAULT = "ISDEFAULT";
        public static final String CHAMBERS = "CHAMBERS";
        public static final String SHARED_TO = "SHAREDTO";
        public static final String AUTO_SUBMIT = "AUTOSUBMIT";
        public static final String SECRET_TYPES = "SECRETTYPES";
        public static final String PWD_POLICY_DESC = "PASSWDRULEDESC";
        public static final String TYPE_NAME = "TYPENAME";
        public static final String DELETED = "DELETED";
        public static final String POLICY_ARRAY = "POLICIES";
        public static final String CHAMBER_ID = "CHAMBERID";
        public static final String TIMEOUT = "timeout";
        public static final String MESSAGE = "message";
        public static final String REQUEST_OPERATION_MSG = "opMsg";
        public static final String POLICY_USAGE = "POLICY_USAGE";
        public static final String APPROVER_ID = "user_auto_id";
        public static final String SALT = "SALT";
        public static final String OPERATION_DETAILS = "operationDetails";
        public static final String AUTO_LOGIN = "AUTOLOGIN";
        public static final String SECRETS = "SECRETS";
        public static final String TAGS = "TAGS";
        public static final String REASON = "reason";
        public static final String SHARED_TO_USERS = "SHAREDTOUSERS";
        public static final String SECURE_NOTE = "SECURENOTE";
        public static final String OPERATED_ON_ID = "operatedOnId";
        public static final String IS_FAVOURITE = "ISFAVOURITE";
        public static final String ACCESS_CONTROL_SECRET_DATA = "secretData";
        public static final String OPERATION_TYPE = "operationType";
        public static final String OPERATED_ON_NAME = "operatedOnName";
        public static final String CREATION_TIME = "CREATIONTIME";
        public static final String DIRECTION = "DIRECTION";
        public static final String OPERATION = "operation";
        public static final String SHARED_TO_USERNAME = "USERNAME";
        public static final String USERNAME = "username";
        public static final String CHECKOUT_TIMEOUT = "checkout_timeout";
        public static final String REQNUMERALS = "REQNUMERALS";
        public static final String ACCESS_CONTROL_CONFIGURED = "accesssctrlconfigured";
        public static final String ACCESS_CONTROL_CUSTOM_COL_DATA = "customcolumn";
        public static final String ACCESS_CONTROL_ICON_TO_SHOW = "displayaccctrlicon";
        /**
         * REQUEST_ID below holds the same string, so both constants address one field.
         */
        public static final String ACCESS_REQUEST_ID = "accessrequestid";
        /**
         * REQUEST_STATUS below has the same value.
         */
        public static final String REQUEST_STATUS_RESPONSE = "requeststatus";
        public static final String REQUEST_LATER = "requestlater";
        public static final String APPROVALS = "approvals";
        public static final String CHECKOUT_TIME_REMAINING = "timeremaining";
        public static final String REQUEST_REASON = "reason";
        public static final String REQUEST_SEC_ID = "secret_auto_id";
        public static final String REQSPCLCHAR = "REQSPCLCHAR";
        public static final String MAX_LENGTH = "MAXLENGTH";
        public static final String MIN_LENGTH = "MINLENGTH";
        public static final String REQUEST_ID = "accessrequestid";
        public static final String CHAMBER_CREATION_TIME = "CREATIONTIME";
        public static final String ITERATION = "ITERATION";
        public static final String IS_VALID_AUTHPASS = "IS_VALID_AUTHPASS";
        public static final String PWD_POLICY_ID = "PASSWDRULE_AUTO_ID";
        public static final String SHARING_DIRECTION = "SHARINGDIRECTION";
        public static final String IS_SHARED = "ISSHARED";
        /**
         * SHARED_TO_EMAIL holds the same "EMAIL" string, and CHAMBER_USER_ID and USER_ACC_ID both
         * hold "USERID".
         */
        public static final String USER_EMAIL = "EMAIL";
        public static final String CHAMBER_USER_ID = "USERID";
        public static final String SHARING_KEY = "SHARINGKEY";
        public static final String CHAMBER_DESC = "DESCRIPTION";
        public static final String SECRET_TYPE_COL = "SECRETTYPECOLUMNS";
        public static final String SHARED_TO_EMAIL = "EMAIL";
        public static final String SECRET_TYPE_COL_FIELDS = "FIELDS";
        public static final String SCOPE = "scope";
        public static final String REQUEST_STATUS = "requeststatus";
        public static final String PASSPHRASE = "PASSPHRASE";
        public static final String USER_ACC_ID = "USERID";
        public static final String SECRET_TYPE_ID = "SECRETTYPEID";
        public static final String PLAN_ID = "PLANID";
        public static final String CHAMBER_NAME = "CHAMBERNAME";
        public static final String SECRET_TYPES_STATUS = "STATUS";
        public static final String UNDELETED = "UNDELETED";
        public static final String SECRET_TYPE_COL_FIELD_LABEL = "LABEL";
        public static final String SECRET_DATA = "SECRETDATA";
        public static final String SECRET_TYPE_COL_FIELD_IS_MANDATORY = "ISMANDATORY";
        public static final String SECRET_TYPE_COL_FIELD_TYPE = "TYPE";
        public static final String DATE = "date";
    }

    /**
     * Codes are distinct within this group, and no member takes 4, the value used for
     * RESPONSE_FAILED at top level and in SecretsFields.
     */
    public static final class StatusFields {

        public static final int RESPONSE_NULL = 1;
        public static final int PASSPHRASE_CORRECT = 3;
        public static final int PASSPHRASE_RESPONSE_NULL = 6;
        public static final int PASSPHRASE_WRONG = 2;
        public static final int RESPONSE_FAILED = 5;
        public static final int ACCESS_RESTRICTED = 7;
        public static final int SUCCESS = 0;
    }

    /**
     * LiveLoginFields, LocalLoginFields, PreVaultLoginFields and LocalServerLoginFields each
     * declare the same five roles (accounts, service, root, username string, image), so switching
     * environment means choosing one whole group.
     */
    public static final class LiveLoginFields {

        public static final String LIVE_ACCOUNTS_URL = "https://accounts.zoho.com/";
        /**
         * The service URL has no trailing slash while the root URL has one, so a path appended to
         * each needs a matching leading slash or none.
         */
        public static final String LIVE_SERVICE_URL = "https://vault.zoho.com";
        public static final String LIVE_ROOT_URL = "https://vault.zoho.com/";
        public static final String LIVE_USERNAME_STRING = "IAMAGENTTICKET_un";
        public static final String LIVE_IMG_URL = "https://contacts.zoho.com/";

    }

    public static final class LocalLoginFields {

        public static final String LOCAL_ACCOUNTS_URL = "https://accounts.staging.example/";
        public static final String LOCAL_SERVICE_URL = "https://vault.staging.example";
        public static final String LOCAL_ROOT_URL = "https://vault.staging.example/";
        /**
         * Same value as LocalServerLoginFields.LOCAL_SERVER_USERNAME_STRING; the live and
         * pre-vault groups likewise share one username string.
         */
        public static final String LOCAL_USERNAME_STRING = "LOCALZOHOIAMAGENTTICKET_un";
        public static final String LOCAL_IMG_URL = "https://contacts.staging.example/";

    }

    public static final class PreVaultLoginFields {

        public static final String PREVAULT_ACCOUNTS_URL = "https://accounts.zoho.com/";
        public static final String PREVAULT_SERVICE_URL = "https://vault.zoho.com";
        /**
         * Unlike the other groups, this root URL points to a different host from the service URL
         * in the same group, so the root is not always the service URL plus a slash.
         */
        public static final String PREVAULT_ROOT_URL = "https://prevault.zoho.com/";
        public static final String PREVAULT_USERNAME_STRING = "IAMAGENTTICKET_un";
        public static final String PREVAULT_IMG_URL = "https://contacts.zoho.com/";

    }

    public static final class LocalServerLoginFields {

        public static final String LOCAL_SERVER_ACCOUNTS_URL = "https://accounts.intranet.example/";
        public static final String LOCAL_SERVER_IMG_URL = "https://contacts.intranet.example/";
        /**
         * The service and root URLs in this group carry an explicit port, which any code that
         * rebuilds them from parts must keep.
         */
        public static final String LOCAL_SERVER_SERVICE_URL = "http://devbox.intranet.example:8080";
        public static final String LOCAL_SERVER_ROOT_URL = "http://devbox.intranet.example:8080/";
        public static final String LOCAL_SERVER_USERNAME_STRING = "LOCALZOHOIAMAGENTTICKET_un";

    }

}

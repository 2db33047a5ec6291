/*
 * Turns JSON responses from the server into Chamber and Secret model objects, lists of Properties
 * or string maps, and single values, and builds a partial Secret from a database Cursor row. Most
 * response readers go from the top-level object into "operation", then into "result" for status
 * and message, or into "details"/"Details" for the payload; the case of that key differs between
 * methods and must match the response being read. Every method is static and the class holds no
 * state, so calls need no particular order. Most methods catch JSONException, print its stack
 * trace and return a default, empty or partly filled value. convertJSONArrayToArrayList,
 * parsePasswordRequestsList, getDetailsJSONArray and convertJsonObjectToProperties let
 * JSONException reach the caller instead.
 */
package com.zoho.vault.util;

import android.database.Cursor;

import com.zoho.vault.R;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.model.Chamber;
import com.zoho.vault.model.Secret;
import com.zoho.vault.model.SharingDetailsPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the utility class used for parsing response from server
 */
public class JsonParser {
    /**
     * @return Chamber Object parsed from json object
     */
    public static Chamber generateChamberObjectFromJson(final JSONObject json) {
        // Numeric ids and times are read with optString and then parsed, so both "42" and 42 give
        // 42. A missing value gives an empty string, parseLong throws NumberFormatException, and 0
        // is stored. Name, description, SECRETCOUNT and ISSHARED are required: if one is missing,
        // its getter throws, the outer catch prints the error, the remaining setters are skipped,
        // and the partly filled chamber is still returned.
        Chamber chamberNewObject = new Chamber();
        try {
            try {
                chamberNewObject.setChamberId(Long.parseLong(json.optString("CHAMBERID")));
            } catch (Exception e) {
                chamberNewObject.setChamberId(0);
            }
            chamberNewObject.setChamberNameString(json.getString("CHAMBERNAME"));
            chamberNewObject.setChamberDescString(json.getString("DESCRIPTION"));
            try {
                chamberNewObject.setCreationTime(Long.parseLong(json.optString("CREATIONTIME")));
            } catch (Exception e) {
                chamberNewObject.setCreationTime(0);
            }
            try {
                chamberNewObject.setUserId(Long.parseLong(json.optString("USERID")));
            } catch (Exception e) {
                chamberNewObject.setUserId(0);
            }
            chamberNewObject.setSecretCount(json.getInt("SECRETCOUNT"));
            // Chambers built by this method always start as not synced.
            chamberNewObject.setSynced(false);
            chamberNewObject.setIsShared(json.getBoolean("ISSHARED"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chamberNewObject;
    }

    /**
     * @return list of Secret objects that is contained in Json object
     */
    public static List<Secret> getSecDetailsFromResp(final String response) {
        // Returns a list holding at most one secret. The list is empty when the status is not a
        // success or when any required key on the path is missing.
        final List<Secret> secrets = new ArrayList<Secret>();
        try {
            JSONObject responseJson = new JSONObject(response);
            JSONObject mainJson = responseJson.getJSONObject("operation");
            //Get the status from  json-ex operation->result>status(success)
            String status = mainJson.getJSONObject("result").getString("status");
            //If status is success parse the details object
            if (VaultDelegate.dINSTANCE.getString(R.string.success_response).equals(status)) {
                JSONObject details_json = mainJson.getJSONObject("details");//Contains the actual Secret details
                // SECRETS is read with getString and parsed again, so it holds a single object
                // here, given either as embedded JSON text or as a nested object. parseJson
                // instead reads SECRETS as an array.
                JSONObject details = new JSONObject(details_json.getString("SECRETS"));
                final Secret secret = generateUpdatedSecretObjectFromJson(details);
                secrets.add(secret);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secrets;
    }

    /**
     * Most keys are first passed through VaultUtil.INSTANCE.getJSONKeyIgnoreCase with the given
     * name, and the key it returns is the one read. autologon, isfavourites, notes and sharingtype
     * are read by their exact names. Several keys differ from those in
     * generateSecretObjectFromJson: accounttype versus SECRETTYPEID, notes versus SECURENOTE, and
     * sharingtype versus SHARINGDIRECTION. The two builders therefore suit different response
     * shapes.
     */
    public static Secret generateUpdatedSecretObjectFromJson(final JSONObject json) {
        Secret secretNewObject = new Secret();
        try {
            try {
                // This uses the same parse-or-zero pattern as for chambers: "987" becomes 987,
                // while an absent value becomes "" and then NumberFormatException, giving 0. The
                // pattern repeats below for the modified time, type, access request, owner,
                // creation time and policy.
                secretNewObject.setSecretId(Long.parseLong(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "SECRETID"))));
            } catch (Exception e) {
                secretNewObject.setSecretId(0);
            }

            // SECRETNAME is the only field read with a throwing getter. If it is missing, every
            // setter below is skipped, including file info, and the secret is returned with only
            // its id set.
            secretNewObject.setSecretNameString(json.getString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "SECRETNAME")));

            secretNewObject.setAutoLogin(json.optBoolean("autologon"));

            secretNewObject.setDescriptionString(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "DESCRIPTION")));
            // "YES" in any case marks the secret shared. "no", any other text or a missing key
            // marks it not shared.
            secretNewObject.setShared(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "ISSHARED")).equalsIgnoreCase("YES") ? true : false);
            try {
                secretNewObject.setLastModifiedDate(Long.parseLong(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "LASTMODFIEDTIME"))));
            } catch (Exception e) {
                secretNewObject.setLastModifiedDate(0);
            }

            try {
                secretNewObject.setSecretTypeId(Long.parseLong(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "accounttype"))));
            } catch (Exception e) {
                secretNewObject.setSecretTypeId(0);
            }

            String url = json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "SECRETURL"));

            secretNewObject.setSecretUrlString(url);
            secretNewObject.setAutoSubmit(json.optBoolean(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "AUTOSUBMIT")));
            secretNewObject.setFavourite(json.optBoolean("isfavourites"));
            secretNewObject.setTagsString(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "TAGS")));

            secretNewObject.setNotesString(json.optString("notes"));

            secretNewObject.setIsAccessControlConfigured(json.optBoolean(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "accesssctrlconfigured")));
            secretNewObject.setRequestStatus(json.optInt(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "requeststatus")));
            try {
                secretNewObject.setAccessRequestId(Long.parseLong(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "accessrequestid"))));
            } catch (Exception e) {
                secretNewObject.setAccessRequestId(0);
            }

            try {
                secretNewObject.setOwnerId(Long.parseLong(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "userid"))));
            } catch (Exception e) {
                secretNewObject.setOwnerId(0);
            }

            // checkout_timeout is taken as minutes, so 5 becomes 300000 ms. timeremaining is taken
            // as seconds, so 90 becomes 90000 ms. A missing or non-numeric value gives 0 through
            // optInt.
            secretNewObject.setCheckOutTimeOut(TimeUnit.MINUTES.toMillis(json.optInt(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "checkout_timeout"))));
            secretNewObject.setCheckoutValidity(TimeUnit.SECONDS.toMillis(json.optInt(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "timeremaining"))));

            secretNewObject.setNotesString(json.optString("notes"));

            try {
                secretNewObject.setCreationTimeDate(Long.parseLong(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "CREATIONTIME"))));
            } catch (Exception e) {
                secretNewObject.setCreationTimeDate(0);
            }
            secretNewObject.setClassificationString(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "CLASSIFICATION")));

            secretNewObject.setCustomColumnString(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "CUSTOMCOLUMN")));

            secretNewObject.setSecretDataString(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "SECRETDATA")));

            secretNewObject.setSecretSharingLevel(json.optInt(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "SHARINGLEVEL")));
            secretNewObject.setSharingDirectionString(json.optString("sharingtype"));

            // The boolean is stored as an int flag: true becomes 1, and false or missing becomes
            // 0.
            secretNewObject.setShowAcIcon(json.optBoolean(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "displayaccctrlicon")) ? 1 : 0);

            try {
                secretNewObject.setPolicyId(Long.parseLong(json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "POLICYID"))));
            } catch (Exception e) {
                secretNewObject.setPolicyId(0);
            }
           // FILES is also resolved through the key helper, so the lookup of file info follows the
           // same key rules as the fields above.
           updateNewFileInfo(json, secretNewObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secretNewObject;

    }


    /**
     * Reads keys by their exact names. Most are upper case, plus lower-case ones such as
     * accesssctrlconfigured, requeststatus, userid, checkout_timeout and timeremaining. parseJson
     * calls this for each element of its SECRETS array.
     */
    public static Secret generateSecretObjectFromJson(final JSONObject json) {
        Secret secretNewObject = new Secret();
        try {
            try {
                secretNewObject.setSecretId(Long.parseLong(json.optString("SECRETID")));
            } catch (Exception e) {
                secretNewObject.setSecretId(0);
            }

            // As in the other builder, a missing SECRETNAME stops parsing here and leaves only the
            // id set.
            secretNewObject.setSecretNameString(json.getString("SECRETNAME"));

            secretNewObject.setAutoLogin(json.optBoolean("AUTOLOGIN"));

            secretNewObject.setDescriptionString(json.optString("DESCRIPTION"));
            secretNewObject.setShared(json.optString("ISSHARED").equalsIgnoreCase("YES") ? true : false);
            try {
                secretNewObject.setLastModifiedDate(Long.parseLong(json.optString("LASTMODFIEDTIME")));
            } catch (Exception e) {
                secretNewObject.setLastModifiedDate(0);
            }

            try {
                secretNewObject.setSecretTypeId(Long.parseLong(json.optString("SECRETTYPEID")));
            } catch (Exception e) {
                secretNewObject.setSecretTypeId(0);
            }

            String url = json.optString("SECRETURL");

            secretNewObject.setSecretUrlString(url);
            secretNewObject.setAutoSubmit(json.optBoolean("AUTOSUBMIT"));
            secretNewObject.setFavourite(json.optBoolean("ISFAVOURITE"));
            secretNewObject.setTagsString(json.optString("TAGS"));

            // In this format the notes come from SECURENOTE.
            secretNewObject.setNotesString(json.optString("SECURENOTE"));

            secretNewObject.setIsAccessControlConfigured(json.optBoolean("accesssctrlconfigured"));
            secretNewObject.setRequestStatus(json.optInt("requeststatus"));
            try {
                secretNewObject.setAccessRequestId(Long.parseLong(json.optString("accessrequestid")));
            } catch (Exception e) {
                secretNewObject.setAccessRequestId(0);
            }

            try {
                secretNewObject.setOwnerId(Long.parseLong(json.optString("userid")));
            } catch (Exception e) {
                secretNewObject.setOwnerId(0);
            }

            // The unit conversion is the same as in generateUpdatedSecretObjectFromJson: minutes
            // and seconds both become milliseconds.
            secretNewObject.setCheckOutTimeOut(TimeUnit.MINUTES.toMillis(json.optInt("checkout_timeout")));
            secretNewObject.setCheckoutValidity(TimeUnit.SECONDS.toMillis(json.optInt("timeremaining")));

            secretNewObject.setNotesString(json.optString("SECURENOTE"));

            try {
                secretNewObject.setCreationTimeDate(Long.parseLong(json.optString("CREATIONTIME")));
            } catch (Exception e) {
                secretNewObject.setCreationTimeDate(0);
            }
            secretNewObject.setClassificationString(json.optString("CLASSIFICATION"));

            secretNewObject.setCustomColumnString(json.optString("CUSTOMCOLUMN"));

            secretNewObject.setSecretDataString(json.optString("SECRETDATA"));

            secretNewObject.setSecretSharingLevel(json.optInt("SHARINGLEVEL"));
            secretNewObject.setSharingDirectionString(json.optString("SHARINGDIRECTION"));

            secretNewObject.setShowAcIcon(json.optBoolean("displayaccctrlicon") ? 1 : 0);

            try {
                secretNewObject.setPolicyId(Long.parseLong(json.optString("POLICYID")));
            } catch (Exception e) {
                secretNewObject.setPolicyId(0);
            }

           // FILES is read by its exact name, unlike updateNewFileInfo.
           updateFileInfo(json, secretNewObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secretNewObject;

    }


    /**
     * Reads the row the cursor currently points at, so the caller must move it to a row first.
     * Only the name, shared flag, URL, data and type id are set; every other field is left as a
     * new Secret has it.
     */
    public static Secret generateSecretObjectFromCursor(Cursor cursor) {
        Secret secret = new Secret();
        secret.setSecretNameString(cursor.getString(cursor.getColumnIndex("st_secret_name")));
        int isShared = cursor.getInt(cursor
                .getColumnIndex("st_is_shared"));
        // A stored 1 means shared. 0 or any other value means not shared.
        if (isShared == 1) {
            secret.setShared(true);
        } else {
            secret.setShared(false);
        }
        String url = cursor.getString(cursor.getColumnIndex("st_secret_url"));
        secret.setSecretUrlString(url);

        secret.setSecretDataString(cursor.getString(cursor
                .getColumnIndex("st_secret_data")));
        secret.setSecretTypeId(cursor.getLong(cursor
                .getColumnIndex("st_secret_type_id")));
        return secret;
    }


    private static Secret updateSharingInfo(JSONObject json, Secret secretNewObject) {
        ArrayList<SharingDetailsPair> sharingDetailsPairList = new ArrayList<SharingDetailsPair>();
        try {
            JSONObject sharingJsonObject = json.getJSONObject("SHARING");
            secretNewObject.setSharingDirectionString(sharingJsonObject.getString("DIRECTION"));
            JSONArray sharingDetailsJsonArray = sharingJsonObject.getJSONArray("DETAILS");
            for (int i=0; i<sharingDetailsJsonArray.length(); i++) {
                JSONObject sharing_details_iter = sharingDetailsJsonArray.getJSONObject(i);
                SharingDetailsPair pair;
                try {
                    pair = new SharingDetailsPair(sharing_details_iter.getInt("SHARINGLEVEL"),  sharing_details_iter.getString("SHAREDTO"));
                } catch (JSONException E) {
                    pair = new SharingDetailsPair(sharing_details_iter.getInt("SHARINGLEVEL"),  sharing_details_iter.getString("SHAREDBY"));
                }
                sharingDetailsPairList.add(pair);
            }
            secretNewObject.setSharingDetailsList(sharingDetailsPairList);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return secretNewObject;
    }

    /**
     * A null array gives null, not an empty list, so callers must check for null. An element that
     * is not an object throws JSONException to the caller, and the list built so far is discarded.
     */
    public static ArrayList<Properties> convertJSONArrayToArrayList(JSONArray pJSONArray) throws JSONException {
        ArrayList<Properties> propertiesArrayList = null;
        if (pJSONArray != null) {
            propertiesArrayList = new ArrayList<Properties>();
            for (int i = 0; i < pJSONArray.length(); i++) {
                Properties eachProperties = convertJsonObjectToProperties(pJSONArray.getJSONObject(i));
                propertiesArrayList.add(eachProperties);
            }
        }
        return propertiesArrayList;
    }

    /**
     * Each element of operation → Details becomes one Properties through getDetailsJSONArray and
     * convertJSONArrayToArrayList. JSON errors reach the caller.
     */
    public static ArrayList<Properties> parsePasswordRequestsList(String jsonExResponse) throws JSONException, ResponseFailureException {
        return convertJSONArrayToArrayList(getDetailsJSONArray(jsonExResponse));
    }


    /**
     * The response must have an "operation" object holding a "Details" array with a capital D. If
     * any level is missing, JSONException is thrown to the caller rather than caught.
     */
    public static JSONArray getDetailsJSONArray(String jsonExResponse) throws JSONException, ResponseFailureException {
        return new JSONObject(jsonExResponse).getJSONObject("operation").getJSONArray("Details");
    }


    /**
     * A null object gives null. Keys are trimmed, so " NAME " is stored as "NAME". If two keys
     * trim to the same text, the one the iterator returns later overwrites the other. Every value
     * is taken through getString, so it is stored as a string.
     */
    public static Properties convertJsonObjectToProperties(JSONObject jsonObject) throws JSONException {
        Properties properties = null;
        if (jsonObject != null) {
            properties = new Properties();
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                properties.setProperty(key.trim(), jsonObject.getString(key));
            }
        }
        return properties;
    }


    /**
     * <b>Format of the list of details of fields are as follows:</b> <br>
     * <br>
     * <code>String</code> <b>NAME</b> - Field name <br>
     * <code>boolean</code> <b>ISMANDATORY</b> - Is the field mandatory <br>
     * <code>String</code> <b>LABEL</b> - Field label <br>
     * <code>String</code> <b>TYPE</b> - Type of the field
     * <br>
     * Fields of type "file" are skipped.
     *
     * @return list of details of fields' label, name and whether it is
     * mandatory in a secret type
     */
    public static ArrayList<Map<String, String>> generateSecretTypeColumnsMap(
            String secretTypeColumns) {
        // The whole input must be a JSON array, or the result is empty. Each column needs NAME, a
        // boolean ISMANDATORY, LABEL and TYPE. The first column missing any of these stops the
        // loop, and the columns collected so far are returned.
        ArrayList<Map<String, String>> secTypeColMap = new ArrayList<Map<String, String>>();

        try {
            JSONArray columnJsonArray = new JSONArray(secretTypeColumns);
            for (int i = 0; i < columnJsonArray.length(); i++) {
                JSONObject column = columnJsonArray.getJSONObject(i);
                String fieldName = column.getString("NAME");
                // ISMANDATORY is kept as the text "true" or "false" because the map holds only
                // strings.
                String isMandatory = Boolean.toString(column
                        .getBoolean("ISMANDATORY"));
                String label = column.getString("LABEL");
                String type = column.getString("TYPE");
                // The comparison is case-sensitive, so a column of type "File" is kept.
                if (!type.equals("file")) {
                    Map<String, String> colsDetailMap = new HashMap<String, String>();
                    colsDetailMap.put("NAME", fieldName);
                    colsDetailMap.put("ISMANDATORY", isMandatory);
                    colsDetailMap.put("LABEL", label);
                    colsDetailMap.put("TYPE", type);
                    secTypeColMap.add(colsDetailMap);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secTypeColMap;
    }

    /**
     * Returns true at the first column whose TYPE is exactly "file" and whose ISMANDATORY is true.
     * For example, [{TYPE:"text",ISMANDATORY:true},{TYPE:"file",ISMANDATORY:true}] returns true on
     * the second column. Only optional file columns give false. A parse failure, or a column
     * missing a key before any match, also gives false, and later columns are not checked.
     */
    public static boolean checkAddSecretTypeColumnsMap(String secretTypeColumns) {
        boolean hasFileCol = false;
        try {
            JSONArray columnJsonArray = new JSONArray(secretTypeColumns);
            for (int i = 0; i < columnJsonArray.length(); i++) {
                JSONObject column = columnJsonArray.getJSONObject(i);
                String isMandatory = Boolean.toString(column
                        .getBoolean("ISMANDATORY"));
                String type = column.getString("TYPE");
                if (type.equals("file") && isMandatory.equals("true") ) {
                    hasFileCol = true;
                    return hasFileCol;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hasFileCol;
    }

    /**
     * optString yields "" when FILES is absent, so file info is set to that string in both
     * branches and is not left unset.
     */
    private static void updateFileInfo(JSONObject json, Secret secretNewObject) {
        String fileInfo = json.optString("FILES");
        if (!fileInfo.equals("")) {
            secretNewObject.setFileInfo(fileInfo);
        } else {
            secretNewObject.setFileInfo("");
        }
    }


    /**
     * Works like updateFileInfo, except the FILES key is first resolved through
     * VaultUtil.INSTANCE.getJSONKeyIgnoreCase.
     */
    private static void updateNewFileInfo(JSONObject json, Secret secretNewObject) {
        String fileInfo = json.optString(VaultUtil.INSTANCE.getJSONKeyIgnoreCase(json, "FILES"));
        if (!fileInfo.equals("")) {
            secretNewObject.setFileInfo(fileInfo);
        } else {
            secretNewObject.setFileInfo("");
        }
    }

    /**
     * @return List of Chamber Objects that is contained in response from server
     */
    public static ArrayList<Chamber> generateChambersListFromJson(final String getChambersResponse) {
        // The path operation → details → CHAMBERS must exist, and each element is parsed with
        // generateChamberObjectFromJson. A missing level, or an element that is not an object,
        // stops the loop, and the chambers added so far are returned, possibly none.
        ArrayList<Chamber> mChambers = new ArrayList<Chamber>();
        mChambers.clear();
        try {
            JSONObject responseJson = new JSONObject(getChambersResponse);
            JSONObject mainJson = responseJson.getJSONObject("operation");
            JSONObject details_json = mainJson.getJSONObject("details");//Contains the actual Chamber details
            JSONArray chambersJsonArray = details_json.getJSONArray("CHAMBERS");
            for (int i = 0; i < chambersJsonArray.length(); i++) {
                JSONObject chamberJson = chambersJsonArray.getJSONObject(i);
                Chamber chamberObject = generateChamberObjectFromJson(chamberJson);
                mChambers.add(chamberObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mChambers;
    }


    /**
     * Returns "" when the text fails to parse or any level is missing. Callers therefore cannot
     * tell a missing status from an empty one.
     */
    public static String getStatus(String responseString) {
        JSONObject json = null;
        String status = "";
        try {
            json = new JSONObject(responseString);
            json = json.getJSONObject("operation");
            json = json.getJSONObject("result");
            status = json.getString("status");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Works like getStatus but reads operation → result → message, again giving "" on any failure.
     */
    public static String getMessage(String responseString) {
        JSONObject json = null;
        String message = "";
        try {
            json = new JSONObject(responseString);
            json = json.getJSONObject("operation");
            json = json.getJSONObject("result");
            message = json.getString("message");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * A status of "success" in any case returns the status text itself, for example "Success".
     * "failed" returns the message. Any other status, or none, also returns the message, which is
     * "" when absent, because optString is used for both values.
     */
    public static String getStatusMessage(String responseString) {
        JSONObject json = null;
        String status = "";
        String message = "";

        try {
            json = new JSONObject(responseString);
            json = json.optJSONObject("operation");
            json = json.optJSONObject("result");
            status = json.optString("status");
            message = json.optString("message");
            if(status.equalsIgnoreCase("success")){
                return status;
            } else if (status.equalsIgnoreCase("failed")){
                return message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Returns the approvals array under operation → Details. The result is null when Details is
     * not an object, when approvals is not an array, or when the text fails to parse.
     */
    public static JSONArray getApprovalListJson(String responseString) {
        JSONArray jsonArray = null;
        try {
            JSONObject json = new JSONObject(responseString);
            json = json.optJSONObject("operation");
            json = json.optJSONObject("Details");
            jsonArray = json == null ? null : json.optJSONArray("approvals");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Maps requestlater to 1 or 0. A missing Details object fails the null check and gives 0, and
     * so does a missing flag.
     */
    public static int getRequestLaterFromJson(String responseString) {
        int requestLater = 0;
        try {
            JSONObject json = new JSONObject(responseString);
            json = json.optJSONObject("operation");
            json = json.optJSONObject("Details");
            Boolean boolRequest = json != null && json.optBoolean("requestlater");
            if (boolRequest) {
                requestLater = 1;
            } else {
                requestLater = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestLater;
    }

    /**
     * futuretime is parsed as a long. An absent or non-numeric value gives 0L. If Details is
     * missing, json is null, optString throws NullPointerException, and the inner catch also gives
     * 0L. The result is null when the response text cannot be parsed as a JSON object.
     */
    public static Long getRequestLaterTimeFromJson(String responseString) {
        Long requestLaterTime = null;
        try {
            JSONObject json = new JSONObject(responseString);
            json = json.optJSONObject("operation");
            json = json.optJSONObject("Details");
            try {
                requestLaterTime = Long.parseLong(json.optString("futuretime"));
            } catch (Exception e) {
                requestLaterTime = 0L;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestLaterTime;
    }

    /**
     * The entry under operation → details is keyed by the decimal text of secEntityId, so 1234
     * looks up "1234". The result is null when there is no entry. It is also null when the entry
     * lacks SHAREDTOUSERS, because getJSONArray throws and the exception is caught.
     */
    public static JSONArray getSharedUserArray(String json, long secEntityId) {
        JSONArray sharedToUsers = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject detailsJsonObject = jsonObject.optJSONObject("operation").optJSONObject("details");
            JSONObject jsonObject1 = detailsJsonObject.optJSONObject(secEntityId + "");
            sharedToUsers = jsonObject1 == null ? null : jsonObject1.getJSONArray("SHAREDTOUSERS");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sharedToUsers;
    }

    /**
     * Returns the same entry written back as JSON text, or null when no entry exists for the id.
     */
    public static String getSharedJson(String json, long secEntityId) {
        String sharedJson = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject detailsJsonObject = jsonObject.optJSONObject("operation").optJSONObject("details");
            JSONObject jsonObjectTemp = detailsJsonObject.optJSONObject(secEntityId + "");
            sharedJson = jsonObjectTemp == null ? null : jsonObjectTemp.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sharedJson;
    }

    /**
     * Returns null when no entry exists for the id, and "" when the entry has no SECRETNAME.
     */
    public static String getSecretNameFromSharedUserArray(String json, long secEntityId) {
        String secretName = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject detailsJsonObject = jsonObject.optJSONObject("operation").optJSONObject("details");
            JSONObject jsonObject1 = detailsJsonObject.optJSONObject(secEntityId + "");
            secretName = jsonObject1 == null ? null : jsonObject1.optString("SECRETNAME");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secretName;
    }

    /**
     * Reads SECRETTYPECOLUMNS as an object under operation → details. The result is null if any
     * level is missing or is not an object.
     */
    public static JSONObject getSecretCols(String response) {
        JSONObject secretCols = null;
        try {
            JSONObject responseJson = new JSONObject(response);
            JSONObject mainJson = responseJson.getJSONObject("operation");
            JSONObject details_json = mainJson.getJSONObject("details");
            secretCols = details_json.getJSONObject("SECRETTYPECOLUMNS");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secretCols;
    }

    /**
     * This is the many-secret counterpart of getSecDetailsFromResp: here SECRETS must be an array.
     * Each element is built with generateSecretObjectFromJson. A status that does not exactly
     * equal the success string leaves the list empty. An element that is not an object stops the
     * loop and returns the secrets added so far.
     */
    public static List<Secret> parseJson(final String response) {
        final List<Secret> secrets = new ArrayList<Secret>();
        try {
            JSONObject responseJson = new JSONObject(response);
            JSONObject mainJson = responseJson.getJSONObject("operation");
            //Get the status from  json-ex operation->result>status(success)
            String status = mainJson.getJSONObject("result").getString("status");
            //If status is success parse the details object
            if (VaultDelegate.dINSTANCE.getString(R.string.success_response).equals(status)) {
                JSONObject details_json = mainJson.getJSONObject("details");//Contains the actual Secret details
                JSONArray details = details_json.getJSONArray("SECRETS");

                for (int iter = 0; iter < details.length(); iter++) {
                    JSONObject secretJsonIter = details.getJSONObject(iter);
                    final Secret secretObjectNew = generateSecretObjectFromJson(secretJsonIter);
                    secrets.add(secretObjectNew);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secrets;
    }

    /**
     * Reads the requeststatus int under operation → Details. It gives 0 when the value is absent
     * or non-numeric, or when parsing fails.
     */
    public static int getRequestStatus(String secCopyResponse) {
        int requestStatus = 0;
        try {
            JSONObject jsonObject = new JSONObject(secCopyResponse);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("Details");
            requestStatus = jsonObject.optInt("requeststatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestStatus;
    }

    /**
     * Follows the same path but reads the key "status", which is separate from the result status
     * read by getStatus.
     */
    public static int getRequestStatusFromDetails(String secViewResponse) {
        int requestStatus = 0;
        try {
            JSONObject jsonObject = new JSONObject(secViewResponse);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("Details");
            requestStatus = jsonObject.optInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestStatus;
    }

    /**
     * Returns the reason text under operation → Details, or "" when it is absent or parsing fails.
     */
    public static String getRequestReasonFromDetails(String secViewResponse) {
        String msg = "";
        try {
            JSONObject jsonObject = new JSONObject(secViewResponse);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("Details");
            msg = jsonObject.optString("reason");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * An unparseable secret_auto_id leaves secId at 0, and nothing is logged.
     */
    public static long getSecIdFromDetails(String reqResponse) {
        long secId = 0;
        try {
            JSONObject jsonObject = new JSONObject(reqResponse);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("Details");
            try {
                secId = Long.parseLong(jsonObject.optString("secret_auto_id"));
            } catch (Exception e) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secId;
    }

    /**
     * An absent or non-numeric accessrequestid gives 0L. null is returned only when the text is
     * not JSON or lacks operation or Details.
     */
    public static Long getRequestId(String jsonExResponse) {
        Long requestId = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonExResponse);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("Details");
            try {
                requestId = Long.parseLong(jsonObject.optString("accessrequestid"));
            } catch (Exception e) {
                requestId = 0L;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestId;
    }

    /**
     * Returns the raw checkout_timeout integer, without the millisecond conversion the Secret
     * builders apply. It gives 0 when the value is absent.
     */
    public static int getTimeOutFromJson(String secView) {
        int timeout = 0;
        try {
            JSONObject jsonObject = new JSONObject(secView);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("Details");
            timeout = jsonObject.optInt("checkout_timeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return timeout;
    }

    /**
     * Reads the same operation → Details → checkout_timeout as getTimeOutFromJson, so both return
     * the same value for a given response.
     */
    public static int getTimeOutFromDetailsJson(String secView) {
        int timeout = 0;
        try {
            JSONObject jsonObject = new JSONObject(secView);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("Details");
            timeout = jsonObject.optInt("checkout_timeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return timeout;
    }

    /**
     * Gives null when parsing or the path fails, and "" when the message is absent. getMessage, by
     * contrast, returns "" in every failure case.
     */
    public static String getOperationMessage(String secView) {
        String opMsg = null;

        try {
            JSONObject jsonObject = new JSONObject(secView);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("result");
            opMsg = jsonObject.optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return opMsg;
    }

    /**
     * The key is camelCase "secretData" under Details. The result is "" when the key is absent and
     * null when parsing fails.
     */
    public static String getSecretData(String jsonExSecretsResponse) {
        String secretData = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonExSecretsResponse);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("Details");
            secretData = jsonObject.optString("secretData");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secretData;
    }

    /**
     * The key is lower-case "customcolumn", unlike the CUSTOMCOLUMN key read by
     * generateSecretObjectFromJson. The result is "" when absent and null when parsing fails.
     */
    public static String getCustomColData(String jsonExSecretsResponse) {
        String cusColData = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonExSecretsResponse);
            jsonObject = jsonObject.getJSONObject("operation");
            jsonObject = jsonObject.getJSONObject("Details");
            cusColData = jsonObject.optString("customcolumn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cusColData;
    }
}

/*
 * Wraps every local-database read and write behind a single enum instance that holds one
 * ContentResolver, taken from the delegate when the instance is first used. Bulk inserts of
 * secrets, their filter, chamber, secret-type and search mappings, secret types, chambers and
 * password requests are collected as ContentProviderOperation lists and handed to applyBatch.
 * Single-row changes go straight through the resolver. Most writes are followed by notifyChange on
 * the table URI, and secret changes also on the raw-query URI, so loaders over the joined secret
 * views reload. Offline searches read rows, match names in memory, then build a placeholder IN
 * query over the matching ids. Literals embedded in raw SQL go through the encryptor first, while
 * bound selection arguments are passed as given.
 */
package com.zoho.vault.util;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zoho.vault.data.DBContract;
import com.zoho.vault.data.DatabaseProvider;
import com.zoho.vault.data.JoinCursorLoader;
import com.zoho.vault.model.Chamber;
import com.zoho.vault.model.Secret;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles Database related transaction
 */
public enum DBUtil {
	/**
	 * The single enum constant makes this a process-wide singleton; its constructor runs once,
	 * when INSTANCE is first touched.
	 */
	INSTANCE;

	/**
	 * Assigned only in the constructor and used by nearly every method below.
	 */
	private ContentResolver resolver = null;
	VaultDelegate vaultDelegate = VaultDelegate.dINSTANCE;
	/**
	 * Public slot for the raw SQL sent to a raw-query URI; executeQuery overwrites it on every
	 * call, so it always holds the query passed last.
	 */
	public String rawquery;

	DBUtil() {
		// Field initializers run before this body, so vaultDelegate is already set when its
		// resolver is read.
		resolver = vaultDelegate.getContentResolver();
	}


	/**
	 * Method to return the cursor with the passphrase set by the user
	 *
	 * @return Cursor
	 */
	public Cursor getPassPhraseCursor() {
		// Reads the utility rows, whose column_1 is where insertIntoZeroTables stores the
		// passphrase hash.
		String projection[] = {"_id", "column_1"};
		Cursor cursor = resolver.query(DBContract.UTILITY_URI, projection, null, null, null);
		// The cursor is returned open and placed on its first row; the caller must close it. On an
		// empty table moveToFirst returns false, and the result is not checked.
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Method which inserts the secret information into the DB
	 *
	 * @param secrets
	 * List
	 */
	public void insertSecrets(List<Secret> secrets) {
		// A null list does nothing, not even a notification; an empty list applies an empty batch
		// and still notifies.
		if (secrets != null) {
			long t1 = System.currentTimeMillis();
			Uri secretsUri = DBContract.SECRETS_URI;
			ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();
			int secretsCount = secrets.size();
			// One insert operation per secret, all applied together, so 3 secrets give a batch of
			// 3 inserts.
			for (int j = 0; j < secretsCount; j++) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(secretsUri);
				Secret secret = secrets.get(j);
				builder.withValue("st_secret_id", secret.getSecretId());
				builder.withValue("st_secret_name", secret.getSecretNameString());
				builder.withValue("st_secret_type_id", secret.getSecretTypeId());
				String url = secret.getSecretUrlString();
				builder.withValue("st_secret_url", secret.getSecretUrlString());
				builder.withValue("st_desc", secret.getDescriptionString());
				builder.withValue("st_sharing_level", secret.getSecretSharingLevel());
				// Boolean flags are stored as 1 or 0.
				builder.withValue("st_is_autologin", (secret.isAutoLogin() ? 1 : 0));
				builder.withValue("st_is_auto_submit", (secret.isAutoSubmit() ? 1 : 0));
				builder.withValue("st_is_favourite", (secret.isFavourite() ? 1 : 0));
				builder.withValue("st_is_shared", (secret.isShared() ? 1 : 0));
				builder.withValue("st_creation_time", secret.getCreationTimeDate());
				builder.withValue("st_last_modified", secret.getLastModifiedDate());
				builder.withValue("st_sharing_direction", secret.getSharingDirectionString());
				builder.withValue("st_custom_column", secret.getCustomColumnString());
				builder.withValue("st_file_name", secret.getFileInfo());
				builder.withValue("st_display_ac_icon", secret.getShowAcIcon());
				builder.withValue("st_policy_id", secret.getPolicyId());
				builder.withValue("st_classification", secret.getClassificationString());
				builder.withValue("st_tags", secret.getTagsString());
				builder.withValue("st_notes", secret.getNotesString());
				builder.withValue("st_access_control_configured", secret.getIsAccessControlConfigured());
				builder.withValue("st_checkout_timeout", secret.getCheckOutTimeOut());
				builder.withValue("st_remaining_checkout_validity", secret.getCheckoutValidity());
				builder.withValue("st_request_id", secret.getAccessRequestId());
				builder.withValue("st_owner_id", secret.getOwnerId());
				builder.withValue("st_request_status", secret.getRequestStatus());
				builder.withValue("st_secret_data", secret.getSecretDataString());
				batchOperations.add(builder.build());
			}
			// The notification is sent even if the batch failed, since applyBatch prints its
			// exceptions instead of rethrowing them.
			applyBatch(resolver, batchOperations);
			resolver.notifyChange(secretsUri, null);
		}
	}


	/**
	 * Method which links the filter with the corresponding secrets into the mapped DB
	 *
	 * @param secrets
	 * List
	 */
	public void insertIntoFilterMapper(List<Secret> secrets, String filter_id, String tag) {

		Uri filtermapperUri = DBContract.FILTER_MAPPER_URI;
		if (secrets != null) {
			ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
			for (int j = 0; j < secrets.size(); j++) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(filtermapperUri);
				Long secretId = secrets.get(j).getSecretId();
				builder.withValue("fmt_secret_id", secretId);
				// filter_id must not be null, because equals is called on it a few lines below.
				builder.withValue("fmt_filter_id", filter_id);
				builder.withValue("tag", tag);
				batchOperations.add(builder.build());
				// For any filter other than FILTER_IDS[1], each favourite secret also gets a
				// second row under FILTER_IDS[1] with the same tag. Example: 2 secrets, one a
				// favourite, under FILTER_IDS[0] give 3 inserts; under FILTER_IDS[1] itself they
				// give 2.
				if(!filter_id.equals(Constants.FILTER_IDS[1])){
					// A fresh builder is made on each pass, but it is built and added only when
					// the secret is a favourite.
					builder = ContentProviderOperation.newInsert(filtermapperUri);
					if(secrets.get(j).isFavourite()){
						builder.withValue("fmt_secret_id", secrets.get(j).getSecretId());
						builder.withValue("fmt_filter_id", Constants.FILTER_IDS[1]);
						builder.withValue("tag", tag);
						batchOperations.add(builder.build());
					}
				}
			}
			applyBatch(resolver, batchOperations);
			resolver.notifyChange(filtermapperUri, null);
		}
	}


	/**
	 * Method which maps the chamber with the corresponding secrets
	 *
	 * @param secrets
	 * List
	 */
	public void insertIntoChamberMapper(List<Secret> secrets, String chamber_id, String tag) {

		Uri chambermapperUri = DBContract.CHAMBER_MAPPER_URI;
		if (secrets != null) {
			ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
			for (int j = 0; j < secrets.size(); j++) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(chambermapperUri);
				Long secretId = secrets.get(j).getSecretId();
				builder.withValue("cmt_secret_id", secretId);
				// chamber_id must parse as a long; a non-numeric id throws NumberFormatException
				// on the first secret, before any batch is applied. An empty list never parses it.
				builder.withValue("cmt_chamber_id", Long.parseLong(chamber_id));
				builder.withValue("tag", tag);
				batchOperations.add(builder.build());
			}
			applyBatch(resolver, batchOperations);
			resolver.notifyChange(chambermapperUri, null);
		}
	}


	/**
	 * Method to store the necessary index of the secret type with the secrets  
	 *
	 * @param secrets
	 * List
	 */
	public void insertIntoSecretTypeMapper(List<Secret> secrets,String secrettype_id, String tag){
		Uri secrettype_mapper_uri = DBContract.SECRET_TYPE_MAPPER_URI;
		if(secrets != null){
			ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
			for(int j=0; j<secrets.size(); j++){
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(secrettype_mapper_uri);
				Long secretId = secrets.get(j).getSecretId();
				builder.withValue("stmt_secret_id", secretId);
				// secrettype_id is parsed on each pass, so a non-numeric id throws before the
				// batch is applied; an empty list never parses it.
				builder.withValue("stmt_secret_type_id", Long.parseLong(secrettype_id));
				builder.withValue("tag",tag);
				batchOperations.add(builder.build());
			}
			applyBatch(resolver, batchOperations);
			resolver.notifyChange(secrettype_mapper_uri, null);
		}
	}
	
	
	/**
	 * Method to store the necessary index of the search mode
	 *
	 * @param secrets
	 * List
	 */
	public void insertIntoSearchMapper(List<Secret> secrets) {

		Uri searchmapperUri = DBContract.SEARCH_MAPPER_URI;
		// The search mapper is emptied even when secrets is null, so a null list clears the search
		// results. Afterwards the table holds only the latest ids, in list order, and the online
		// search query sorts by that insertion order.
		DBUtil.INSTANCE.deleteAllTableRows(DBContract.SEARCH_MAPPER_URI);
		if (secrets != null) {
			ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
			for (int i = 0; i < secrets.size(); i++) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(searchmapperUri);
				builder.withValue("smt_secret_id", secrets.get(i).getSecretId());
				batchOperations.add(builder.build());
			}
			applyBatch(resolver, batchOperations);
			resolver.notifyChange(searchmapperUri, null);
		}
	}


	/**
	 * Method which inserts the secret type information into the DB
	 *
	 * @param getSecretTypesResponse
	 * String
	 * @param secretTypeIds
	 * ArrayList<Long>
	 */
	public void insertSecretTypes(String getSecretTypesResponse, ArrayList<Long> secretTypeIds) {
		// A null response leaves the stored secret types untouched.
		if (getSecretTypesResponse != null) {
			// Existing types are deleted before parsing, so a malformed response leaves the table
			// empty or holding only the types parsed before the failure.
			clearSecretTypes();
			Uri secret_types_uri = DBContract.SECRET_TYPES_URI;
			ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
			ArrayList<Long> latestSTIds = new ArrayList<Long>();
			try {
				JSONObject object = new JSONObject(getSecretTypesResponse);
				JSONObject operationJsonObject = object.getJSONObject("operation");
				JSONObject detailsJsonObject = operationJsonObject.getJSONObject("details");
				JSONArray secretTypesArray = detailsJsonObject.getJSONArray("SECRETTYPES");
				int secretTypeCount = secretTypesArray.length();
				for (int i = 0; i < secretTypeCount; i++) {
					JSONObject secretTypeJSONObject = secretTypesArray.getJSONObject(i);
					ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(secret_types_uri);
					Long secretType_id;
					// A missing or non-numeric SECRETTYPEID is stored as 0 instead of skipping the
					// type.
					try {
						secretType_id = Long.parseLong(secretTypeJSONObject.optString("SECRETTYPEID"));
					} catch (Exception e) {
						secretType_id = Long.valueOf(0);
					}
					// getString throws when TYPENAME is absent; the outer catch then ends the
					// loop, but the inserts built so far are still applied below.
					String name = secretTypeJSONObject.getString("TYPENAME");
					builder.withValue("stt_secret_type_id", secretType_id);
					// optBoolean gives false when STATUS is missing, which stores 0 and keeps the
					// type out of getSecretTypesCursor.
					builder.withValue("stt_status", (secretTypeJSONObject.optBoolean("STATUS") ? 1 : 0));
					builder.withValue("stt_secret_type_name", name);
					batchOperations.add(builder.build());
				}
				// These deletes run at once, before the batch below is applied, so they cannot
				// remove rows that the batch inserts.
				if(secretTypeIds != null) {
					secretTypeIds.removeAll(latestSTIds);
					if (secretTypeIds.size() > 0) {
						int size = secretTypeIds.size();
						for (int i = 0; i < size; i++) {
							String selection = "stt_secret_type_id=?";
							String selectionArgs[] = {(secretTypeIds.get(i)).toString()};
							delete(DBContract.SECRET_TYPES_URI, selection, selectionArgs);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after a parse failure as well, applying whatever operations were built.
			applyBatch(resolver, batchOperations);
			resolver.notifyChange(secret_types_uri, null);
		}
	}

	/* Method to remove secret type. Removes corresponding entries from Database and notifies to update UI*/
	private void removeSecretType(Long secretTypeId){

			// Removes the type row and its column definitions, then notifies the types, raw-query
			// and columns URIs so type lists and joined secret views reload.
			String[] args = {secretTypeId+""};
			resolver.delete(DBContract.SECRET_TYPES_URI, "stt_secret_type_id = ?", args);
			resolver.delete(DBContract.SECRET_TYPE_COLUMNS_URI, "stc_secret_type_id = ?", args);

			resolver.notifyChange(DBContract.SECRET_TYPES_URI, null);
			resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
			resolver.notifyChange(DBContract.SECRET_TYPE_COLUMNS_URI, null);
	}

	/*Method to check whether secret type name is changed*/
	private boolean secretTypeNameChanged(Long secretTypeId, String secretTypeName) {

		// Returns true only when a row exists for the id and its stored name differs, and in that
		// case rewrites the name as a side effect. With no row for the id it returns false and
		// writes nothing; secretTypeName must not be null.
		boolean nameChanged = false;

		String[] secretTypeProjection = {"stt_secret_type_id", "stt_secret_type_name"};
		String selection = "stt_secret_type_id= ?";
		String[] selectionArgs = {Long.toString(secretTypeId)};
		Cursor cursor = resolver.query(DBContract.SECRET_TYPES_URI, secretTypeProjection, selection, selectionArgs, null);
		if (cursor.moveToFirst()) {

			String nameInDB = cursor.getString(cursor.getColumnIndex("stt_secret_type_name"));
			if (!secretTypeName.equals(nameInDB)) {

				ContentValues cv = new ContentValues();
				cv.put("stt_secret_type_name", secretTypeName);

				resolver.update(DBContract.SECRET_TYPES_URI, cv, selection, selectionArgs);
				nameChanged = true;
			}
		}
		cursor.close();
		return nameChanged;
	}


	/**
	 * Method which inserts the secret column type information into the DB
	 *
	 * @param secretTypesColsJsonObj
	 * JSONObject
	 */
	public void insertSecretTypeCols(JSONObject secretTypesColsJsonObj) {
		// Each key of the object is a secret type id as decimal text, mapped to an object with
		// NAME and a FIELDS array. Example: key "12" becomes a row with stc_secret_type_id 12, its
		// NAME, and the FIELDS array stored as JSON text.
		Uri secretTypeColumnsUri = DBContract.SECRET_TYPE_COLUMNS_URI;
		ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
		Iterator<?> keys = secretTypesColsJsonObj.keys();
		try {
			while (keys.hasNext()) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(secretTypeColumnsUri);
				String currentKey = (String) keys.next();
				JSONObject currentObject = secretTypesColsJsonObj.getJSONObject(currentKey);

				String sec_type_name = currentObject.getString("NAME");
				JSONArray fields = currentObject.getJSONArray("FIELDS");
				String fieldsStr = fields.toString();

				builder.withValue("stc_secret_type_id", Long.parseLong(currentKey));
				builder.withValue("stc_secret_type_name", sec_type_name);
				builder.withValue("stc_fields", fieldsStr);
				batchOperations.add(builder.build());
			}
		} catch (JSONException e) {
			// A JSONException ends the loop early; the operations built before it are still
			// applied below.
			e.printStackTrace();
		}
		applyBatch(resolver, batchOperations);
		resolver.notifyChange(secretTypeColumnsUri, null);
	}


	/**
	 * Method which inserts chamber details response into the db
	 *
	 * @param chamberslist
	 * List<Chamber>
	 */
	public void insertChambers(ArrayList<Chamber> chamberslist) {
		Uri chambers_uri = DBContract.CHAMBERS_URI;
		ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
		// All chambers are deleted before the inserts, so afterwards the table holds only the
		// given list.
		clearChambers();
		for (int i = 0; i < chamberslist.size(); i++) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(chambers_uri);
			Chamber chamber = chamberslist.get(i);
			builder.withValue("ct_chamber_id", chamber.getChamberId());
			builder.withValue("ct_chamber_name", chamber.getChamberNameString());
			builder.withValue("ct_user_id", chamber.getUserId());
			builder.withValue("ct_Desc", chamber.getChamberDescString());
			builder.withValue("ct_creation_time", chamber.getCreationTime());
			// The chamber's secret count goes into the ft_count column of this table.
			builder.withValue("ft_count", chamber.getSecretCount());
			builder.withValue("ct_is_shared", (chamber.getIsShared() ? 1 : 0));
			batchOperations.add(builder.build());
		}
		applyBatch(resolver, batchOperations);
		resolver.notifyChange(chambers_uri, null);

	}


	/**
	 * Method which inserts the filter information into the DB
	 */
	public void insertFilters() {
		Uri filtersUri = DBContract.FILTERS_URI;
		ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
		// Adds one row per entry of FILTER_IDS; nothing is deleted first.
		for (int i = 0; i < Constants.FILTER_IDS.length; i++) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(filtersUri);
			builder.withValue("ft_filter_id", Constants.FILTER_IDS[i]);
			batchOperations.add(builder.build());
		}
		applyBatch(resolver, batchOperations);
		resolver.notifyChange(filtersUri, null);
	}


	/**
	 * Method which applies the batch
	 *
	 * @param contentResolver
	 * ContentResolver
	 * @param batchOperations
	 * ArrayList<ContentProviderOperation>
	 */
	private void applyBatch(ContentResolver contentResolver, ArrayList<ContentProviderOperation> batchOperations) {
		// The transaction is opened on the provider's own helper database, so the batch applied
		// through the resolver runs inside it. It is marked successful only when applyBatch
		// returns, so a batch that throws part way is rolled back whole. Callers cannot tell
		// whether the batch was applied, because exceptions are printed, not rethrown.
		SQLiteDatabase db = DatabaseProvider.dbHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			// All operations in the batch must target this authority, which serves every URI built
			// in this class's batches.
			contentResolver.applyBatch("com.zoho.vault.DataProvider", batchOperations);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * Method which returns the cursor for the secrets information
	 *
	 * @param filterId
	 * String
	 * @param filterActive
	 * int
	 * @param isOnline
	 * boolean
	 * @param isSearchMode
	 * boolean
	 * @param searchQuery
	 * String
	 * @return AsyncTaskLoader<Cursor>
	 */
	@SuppressLint("DefaultLocale")
	public AsyncTaskLoader<Cursor> getSecretsCursor(Context appContext, String filterId, int filterActive, boolean isOnline, boolean isSearchMode, String searchQuery) {

		// The tag picks the online or the offline copy of each mapping row.
		String tag = "";
		if (isOnline) {
			tag = "online";
		} else {
			tag = "offline";
		}
		String selectionArgs[] = new String[2];
		String query = "";
		// Online search reads the search mapper, which holds the ids stored by
		// insertIntoSearchMapper; it binds no arguments and ignores filterId. Offline search skips
		// this branch and uses the filterActive query as its base below.
		if (isSearchMode && isOnline) {
			query = "select b._id, b.st_secret_name, b.st_desc, b.st_access_control_configured, b.st_request_status, b.st_request_id, "
					+ "b.st_checkout_time, b.st_shared_details, b.st_sharing_direction, b.st_checkout_timeout, b.st_policy_id, "
					+ "b.st_remaining_checkout_validity, b.st_display_ac_icon, b.st_sharing_level, b.st_is_favourite, b.st_secret_id, "
					+ "a.smt_secret_id, a._id from search_mapper a inner join secrets b on a.smt_secret_id = b.st_secret_id "
					+ " ORDER BY a._id ASC";
			selectionArgs = null;

		} else if (filterActive == 0) {
			query = "select b._id, b.st_secret_name, b.st_desc, b.st_access_control_configured, b.st_request_status, b.st_checkout_time, "
					+ "b.st_shared_details, b.st_sharing_direction, b.st_sharing_level, b.st_policy_id, b.st_checkout_timeout, "
					+ "b.st_remaining_checkout_validity, b.st_display_ac_icon, b.st_request_id, b.st_is_favourite, b.st_secret_id, "
					+ "a.fmt_secret_id, a._id from filter_mapper a inner join secrets b on a.fmt_secret_id = b.st_secret_id "
					+ " where fmt_filter_id = ? AND tag = ? "
					+ " ORDER BY a._id ASC";
			selectionArgs = new String[]{filterId, tag};

		} else if (filterActive == 1) {
			query = "select b._id, b.st_secret_name, b.st_desc, b.st_is_favourite, b.st_access_control_configured, b.st_policy_id, "
					+ "b.st_shared_details, b.st_request_status, b.st_sharing_level, b.st_checkout_time, b.st_sharing_direction, "
					+ "b.st_checkout_timeout, b.st_remaining_checkout_validity, b.st_display_ac_icon, b.st_request_id, b.st_secret_id, "
					+ "a.cmt_secret_id, a._id from chamber_mapper a inner join secrets b on a.cmt_secret_id = b.st_secret_id "
					+ " where cmt_chamber_id = ? AND tag = ? "
					+ " ORDER BY a._id ASC";
			selectionArgs = new String[]{filterId, tag};

		} else if (filterActive == 2) {
			query = "select b._id, b.st_secret_name, b.st_desc, b.st_is_favourite, b.st_access_control_configured, b.st_request_status, "
					+ "b.st_shared_details, b.st_sharing_direction, b.st_policy_id, b.st_checkout_time, b.st_sharing_level, "
					+ "b.st_checkout_timeout, b.st_remaining_checkout_validity, b.st_display_ac_icon, b.st_request_id, b.st_secret_id, "
					+ "a.stmt_secret_id, a._id from secret_type_mapper a inner join secrets b on a.stmt_secret_id = b.st_secret_id "
					+ " where stmt_secret_type_id = ? AND tag = ? "
					+ " ORDER BY a._id ASC";
			selectionArgs = new String[]{filterId, tag};

		}
		AsyncTaskLoader<Cursor> dataCursorLoader = null;
		// Offline search runs the base query now, keeps the ids of secrets whose names contain
		// searchQuery ignoring case, and builds a second loader over just those ids. Example:
		// searchQuery "mail" matches a secret named "Gmail Login".
		if (!isOnline && isSearchMode) {
			Cursor cursor = executeQuery(DBContract.SECRETS_RAW_QUERY_URI, query, selectionArgs);
			ArrayList<String> searchIds = new ArrayList<String>();
			while (cursor.moveToNext()) {
				String secretName = cursor.getString(cursor.getColumnIndex("st_secret_name"));
				// Both the stored name and searchQuery must be non-null here.
				if (secretName.toLowerCase().contains(searchQuery.toLowerCase())) {
					searchIds.add(cursor.getString(cursor.getColumnIndex("st_secret_id")));
				}
			}
			cursor.close();
			dataCursorLoader = getSearchCursor(appContext, query, searchIds);
		} else {
			// Every other case hands the query and its arguments to a loader instead of running it
			// here.
			dataCursorLoader = new JoinCursorLoader(appContext, DBContract.SECRETS_RAW_QUERY_URI, null, query, selectionArgs, null);
		}
		return dataCursorLoader;

	}

	/* Method to handle cursor load using internal content provider */
	public CursorLoader getCursorLoader(Uri url, String[] projection, String selection, String[] selectionArgs, String sortorder) {
		// The loader is built with the delegate as its context, not a caller-supplied one.
		return new CursorLoader(vaultDelegate, url, projection, selection, selectionArgs, sortorder);
	}


	/* Method which returns the cursor for the search secrets information */
	public AsyncTaskLoader<Cursor> getSearchCursor(Context appContext, String query, ArrayList<String> searhIds) {

		// One placeholder per id, bound in order: ids 5 and 9 end the SQL with "IN ( ? , ? ) ORDER
		// BY _id" and bind {"5", "9"}. With no ids the list is empty and nothing is bound.
		int searhIdsSize = searhIds.size();
		StringBuilder sb = new StringBuilder("select _id, st_secret_name, st_desc, st_is_favourite, st_access_control_configured, "
				+ "st_request_status, st_shared_details, st_request_id, st_policy_id, st_sharing_direction, "
				+ "st_sharing_level, st_remaining_checkout_validity, st_display_ac_icon, st_checkout_time, "
				+ "st_checkout_timeout, st_secret_id from secrets where st_secret_id IN (");

		String selectionArgs[] = new String[searhIdsSize];
		for (int i = 0; i < searhIdsSize; i++) {
			sb.append(" ? ");
			selectionArgs[i] = searhIds.get(i);
			// A comma goes between placeholders but not after the last one.
			if (i != searhIdsSize - 1) {
				sb.append(",");
			}
		}
		sb.append(")");
		sb.append(" ORDER BY _id");
		// The incoming query argument is discarded and replaced by the IN query.
		query = sb.toString();
		return new JoinCursorLoader(appContext, DBContract.SECRETS_RAW_QUERY_URI, null, query, selectionArgs, null);
	}


	public Cursor executeQuery(Uri url, String query, String selectionArgs[]) {
		// The SQL travels only in the rawquery field; the query call passes just the selection
		// arguments, with null projection, selection and sort order. The caller must close the
		// returned cursor.
		rawquery = query;
		return resolver.query(url, null, null, selectionArgs, null);
	}

	public void deleteMappings(final Uri uri, String columnTag, String columnId, String tag_val, String query_con) {
		// Column names are joined into the SQL text, while the two values are bound as arguments.
		String selection = columnTag + "=? AND " + columnId + "=?";
		String selectionArgs[] = {tag_val, query_con};
		delete(uri, selection, selectionArgs);
	}

	public void deleteMappings(final Uri uri, String columnTag, String tag_val) {
		String selection = columnTag + "=?";
		String selectionArgs[] = {tag_val};
		delete(uri, selection, selectionArgs);
	}

	/**
	 * Clears secrets, secret type columns and the chamber, secret type and filter mappings; types,
	 * filters, chambers, the search mapper, audits and utility rows stay.
	 */
	public void deleteAllData(){
		deleteAllTableRows(DBContract.SECRETS_URI);
		deleteAllTableRows(DBContract.SECRET_TYPE_COLUMNS_URI);
		deleteAllTableRows(DBContract.CHAMBER_MAPPER_URI);
		deleteAllTableRows(DBContract.SECRET_TYPE_MAPPER_URI);
		deleteAllTableRows(DBContract.FILTER_MAPPER_URI);
	}

	public void deleteAllTableRows(final Uri uri){
		delete(uri, null, null);
	}

	public int delete(final Uri uri, final String where, final String[] selectionArgs) {
		// A null where deletes every row; the notification is sent even when nothing matched.
		int itemsDeleted = resolver.delete(uri, where, selectionArgs);
		resolver.notifyChange(uri, null);
		return itemsDeleted;
	}

	/**
	 * Returns column_3 of the first utility row, or null when the table has no rows.
	 */
	public String getSharingKey(){
		String projection [] = {"column_3"};
		Cursor cursor = resolver.query(DBContract.UTILITY_URI, projection, null, null, null);
		String columnValue = null;
		if(cursor.moveToFirst()){
			columnValue = cursor.getString(cursor.getColumnIndex("column_3"));
		}
		cursor.close();
		return columnValue;
	}

	public Cursor getFavChanged(){
		return resolver.query(DBContract.FAV_CHANGED_URI, null,null,null, null);
	}

	// To clear cache for secret types
	public void clearSecretTypes() {
		delete(DBContract.SECRET_TYPES_URI, null, null);
	}

	public void clearChambers() {
		delete(DBContract.CHAMBERS_URI, null, null);
	}

	public void removeChambers(ArrayList<Long> chamberSyncIds) {
		// Each id gets its own delete and its own notification.
		for (int i = 0; i < chamberSyncIds.size(); i++) {
			String selection = "ct_chamber_id=?";
			String selectionArgs[] = {(chamberSyncIds.get(i)).toString()};
			delete(DBContract.CHAMBERS_URI, selection, selectionArgs);
		}
	}

	/* Method to save Audits when offline */
	public void saveOfflineAudit(String currentUserName, String secretName, Long secretId, long auditTimestamp) {
		// Each call appends one audit row; deleteAudit later removes it by user name and
		// timestamp.
		ContentValues values = new ContentValues();
		values.put("oa_user_name", currentUserName);
		values.put("oa_secret_id", secretId);
		values.put("oa_secret_name", secretName);
		values.put("oa_time_stamp", auditTimestamp);
		resolver.insert(DBContract.OFFLINE_AUDITS_URI, values);
	}

	public int getAuditsCount() {
		String query = "select count(*) from audits";
		int auditsCount = 0;
		// Counts rows of the audits table directly on the provider's helper database, bypassing
		// the resolver. A count query always yields one row, so the first row can be read without
		// checking.
		Cursor cursor = DatabaseProvider.dbHelper.getReadableDatabase().rawQuery(query, null);
		cursor.moveToFirst();
		auditsCount = cursor.getInt(0);
		cursor.close();
		return auditsCount;
	}

	public void deleteAudit(String currentuser, long timeStamp) {
		// The first argument is matched against oa_user_name, and the second against oa_time_stamp
		// as decimal text.
		String selection = "oa_user_name = ? AND oa_time_stamp = ?";
		String[] selectionArgs = {currentuser, Long.toString(timeStamp)};
		// Every matching row goes, so two audits with the same user and timestamp are removed
		// together.
		delete(DBContract.OFFLINE_AUDITS_URI, selection, selectionArgs);
	}

	/*Method to update chamber names. Compares name of existing chambers with sync fetched chamber name.
	* If any offline change is made it is updated in DB*/
	public void updateChamberNames(ArrayList<Chamber> chamberList) {

		// Looks up each chamber by id and rewrites its name only when it differs; chambers with no
		// stored row are skipped, not inserted.
		for (int j = 0; j < chamberList.size(); j++) {
			String changedChamberName = chamberList.get(j).getChamberNameString();
			String[] chamberProjection = {"ct_chamber_id", "ct_chamber_name"};
			String selection = "ct_chamber_id= ?";
			String[] selectionArgs = {Long.toString(chamberList.get(j).getChamberId())};
			Cursor cursor = resolver.query(DBContract.CHAMBERS_URI, chamberProjection, selection, selectionArgs, null);
			if (cursor.moveToFirst()) {
				String existingChamberName = cursor.getString(cursor.getColumnIndex("ct_chamber_name"));
				if (!changedChamberName.equals(existingChamberName)) {
					ContentValues cv = new ContentValues();
					cv.put("ct_chamber_name", changedChamberName);
					resolver.update(DBContract.CHAMBERS_URI, cv, selection, selectionArgs);
				}
			}
			cursor.close();
		}
	}

	public void insertIntoZeroTables(String passphrase, String salt,String privateKey, String sharingKey, boolean isfirsttime, int no_iteration, String logintype){

		// On first setup both utility tables are emptied, so the rows inserted below are the only
		// ones; otherwise new rows are appended to any already there.
		if(isfirsttime){
			delete(DBContract.UTILITY_URI, null, null);
			delete(DBContract.UTILITY2_URI, null, null);
		}

		ContentValues contentValues = new ContentValues();
		// column_1 holds a hash of the passphrase with a fixed suffix appended, not the
		// passphrase; column_4 holds the salt passed through customEncrypt.
		contentValues.put("column_1", Encryptor.INSTANCE.getHashValue(passphrase + "SomethingRandom"));
		contentValues.put("column_4", Encryptor.INSTANCE.customEncrypt(salt));
		resolver.insert(DBContract.UTILITY_URI, contentValues);

		// Null keys are stored as empty strings rather than nulls.
		String privatekey = privateKey == null ? "" : privateKey ;
		String sharingkey = sharingKey == null ? "" : sharingKey ;
		ContentValues cv = new ContentValues();
		cv.put("column_2", privatekey);
		cv.put("column_3", sharingkey);
		cv.put("column_5", no_iteration);
		cv.put("column_6", logintype);
		resolver.insert(DBContract.UTILITY2_URI, cv);
	}

	/* Method to clear offline data and update is_synced columns to 0*/
	public void clearOfflineData() {

		// Removes only offline-tagged rows from five mapping and request tables, then sets the
		// sync flag to 0 on every row of three tables.
		deleteMappings(DBContract.FILTER_MAPPER_URI, "tag", "offline");
		deleteMappings(DBContract.CHAMBER_MAPPER_URI, "tag", "offline");
		deleteMappings(DBContract.SECRET_TYPE_MAPPER_URI, "tag", "offline");
		deleteMappings(DBContract.PWD_REQUEST_MADE_URI, "tag", "offline");
		deleteMappings(DBContract.PWD_REQUEST_URI, "tag", "offline");

		update(DBContract.SECRET_TYPES_URI, "stt_is_synced", 0);
		update(DBContract.FILTERS_URI, "ft_is_synced", 0);
		update(DBContract.CHAMBERS_URI, "ct_is_synced", 0);

	}

	/**
	 * With no selection, every row of the table takes the value, and no change notification is
	 * sent.
	 */
	public void update(final Uri uri, String columnIsSynced, int isSynced){
		ContentValues values = new ContentValues();
		values.put(columnIsSynced, isSynced);
		resolver.update(uri, values, null, null);
	}

	/**
	 * Each call inserts another row holding the current auth token; nothing is replaced.
	 */
	public void storeTicket() {
		ContentValues values = new ContentValues();
		values.put("token", VaultUtil.INSTANCE.getAuthToken());
		resolver.insert(DBContract.TOKENS_URI, values);
	}

	/* Method to get cursor for chambers */
	public Cursor getChambersCursor() {

		String[] chamberProjection = {"ct_chamber_id", "ct_chamber_name", "ct_user_id", "ct_is_shared"};
		return resolver.query(DBContract.CHAMBERS_URI, chamberProjection, null, null, null);
	}

	public Cursor getSecretTypesCursor() {
		String[] stProjection = {"stt_secret_type_id", "stt_secret_type_name"};
		String selection = "stt_status=?";
		// Only active types are returned, stored as stt_status 1 by insertSecretTypes.
		String selectionArgs[] = {String.valueOf(1)};

		return resolver.query(DBContract.SECRET_TYPES_URI, stProjection, selection, selectionArgs, null);
	}

	public ArrayList<Secret> getMatchingSecrets(String appName) {
		// The literals here are encrypted before being embedded, so they are compared with the
		// stored encrypted forms of the ALL filter, the online tag and an access-control value of
		// 0.
		String filter_query = "(SELECT fmt_secret_id FROM filter_mapper WHERE fmt_filter_id = '"
				+ Encryptor.INSTANCE.encrypt("ALL") +
				"' AND tag = '" + Encryptor.INSTANCE.encrypt("online")+"') ";
		String query = "SELECT st_secret_name, st_secret_data, st_secret_url, st_is_shared, st_access_control_configured, st_request_status, st_secret_type_id"
				+ " FROM secrets  WHERE st_access_control_configured = '" + Encryptor.INSTANCE.encrypt("0") +
				"' AND st_secret_id IN " + filter_query
				+ " ORDER BY _id";
		Cursor cursor = executeQuery(DBContract.SECRETS_RAW_QUERY_URI, query, null);
		ArrayList<Secret> mSecrets = new ArrayList<Secret>();
		// Keeps rows whose name or URL contains appName ignoring case; example: appName "bank"
		// matches a secret named "Bank Account".
		while (cursor.moveToNext()) {
			String secretName = cursor.getString(cursor.getColumnIndex("st_secret_name"));
			String secret_url = cursor.getString(cursor.getColumnIndex("st_secret_url"));
			if (secretName.toLowerCase().contains(appName.toLowerCase()) || secret_url.toLowerCase().contains(appName.toLowerCase())) {
				// The cursor is on the matching row when it is turned into a Secret.
				mSecrets.add(JsonParser.generateSecretObjectFromCursor(cursor));
			}
		}
		cursor.close();
		return mSecrets;
	}

	public Cursor getAuditsCursor(){
		String projection[] = {"_id", "oa_user_name", "oa_secret_id", "oa_secret_name", "oa_time_stamp"};
		return resolver.query(DBContract.OFFLINE_AUDITS_URI,projection, null,null, null);
	}

	public void insertPwdPolicy(String getPwdTypeResponse) {
		if (getPwdTypeResponse != null) {
			Uri pwd_uri = DBContract.PWDPOLICY_URI;
			// Old policies are deleted before parsing, so a bad response leaves the table empty or
			// partly filled.
			delete(DBContract.PWDPOLICY_URI, null, null);

			try {
				JSONObject object = new JSONObject(getPwdTypeResponse);
				// optJSONObject and optJSONArray return null for a missing key; the next
				// dereference then throws and the outer catch ends the parse.
				JSONObject operationJsonObject = object
						.optJSONObject("operation");
				JSONObject detailsJsonObject = operationJsonObject
						.optJSONObject("details");
				JSONArray policiesArray = detailsJsonObject
						.optJSONArray("POLICIES");
				int policyTypeCount = policiesArray.length();
				for (int i = 0; i < policyTypeCount; i++) {
					JSONObject pwdJsonObject = policiesArray.getJSONObject(i);
					int pwd_min_length = pwdJsonObject.optInt("MINLENGTH");
					// A missing or non-numeric PASSWDRULE_AUTO_ID leaves the policy id at 0.
					long pwd_policy_id = 0;
					try {
						pwd_policy_id = Long.parseLong(pwdJsonObject
								.optString("PASSWDRULE_AUTO_ID"));
					} catch (Exception e) {

					}
					String pwd_char_not_allowed = pwdJsonObject
							.optString("NOTREQCHARS");
					int pwd_max_length = pwdJsonObject.optInt("MAXLENGTH");
					// Stored as 1 or 0; getDefaultPwdPolicy selects rows with 1.
					int pwd_is_default = pwdJsonObject.optBoolean("ISDEFAULT") ? 1
							: 0;
					String pwd_begin_letter = pwdJsonObject
							.optString("BEGINWITHLETTER");
					String pwd_mixed_case_reqd = pwdJsonObject
							.optString("REQMIXEDCASE");
					String pwd_req_numerals = pwdJsonObject
							.optString("REQNUMERALS");
					int pwd_no_of_spl_char = pwdJsonObject
							.optInt("NUMOFSPCLCHAR");
					String pwd_spl_char_reqd = pwdJsonObject
							.optString("REQSPCLCHAR");
					String pwd_policy_name = pwdJsonObject
							.optString("PASSWDRULENAME");
					String pwd_policy_desc = pwdJsonObject
							.optString("PASSWDRULEDESC");
					int pwd_age = pwdJsonObject.optInt("PASSWORDAGE");

					ContentValues values = new ContentValues();
					values.put("min_length", pwd_min_length);
					values.put("max_length", pwd_max_length);
					values.put("begin_letter", pwd_begin_letter);
					values.put("req_numerals", pwd_req_numerals);
					values.put("mixed_case_reqd",
							pwd_mixed_case_reqd);
					values.put("spl_char_reqd", pwd_spl_char_reqd);
					values.put("no_of_spl_char", pwd_no_of_spl_char);
					values.put("pwd_name", pwd_policy_name);
					values.put("pwd_desc", pwd_policy_desc);
					values.put("pwd_age", pwd_age);
					values.put("pwd_policy_id", pwd_policy_id);
					values.put("pwd_is_default", pwd_is_default);
					values.put("pwd_char_not_allowed",
							pwd_char_not_allowed);
					// Policies are inserted one by one, not as a batch, so earlier ones stay even
					// if a later one fails.
					resolver.insert(DBContract.PWDPOLICY_URI, values);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// One notification after the loop, sent whether or not parsing succeeded.
			resolver.notifyChange(pwd_uri, null);
		}
	}

	public void updateFav(String fav, boolean isOnline){
		try{
			// Expects a favorites array of objects with secretid and favorite; a missing favorite
			// key throws and ends the loop, keeping the updates already made.
			JSONObject temp = new JSONObject(fav);
			JSONArray fav_array = temp.getJSONArray("favorites");
			for (int i = 0; i < fav_array.length(); i++) {
				String selection;
				JSONObject temp_obj = fav_array.getJSONObject(i);
				ContentValues updatevalues = new ContentValues();
				long id = 0;
				try {
					// A missing or non-numeric secretid falls back to 0, which then matches no
					// real secret in the update below.
					id = Long.parseLong(temp_obj.optString("secretid"));
				} catch (Exception e) {}

				boolean fav_bool = temp_obj.getBoolean("favorite");
				// Offline changes are also recorded in the favourite-changes table, read later
				// through getFavChanged and cleared by updateChangedFav.
				if(!isOnline)
					markFav(id, fav_bool);

				updatevalues.put("st_is_favourite", fav_bool ? 1 : 0);
				selection = "st_secret_id=?";
				String selectionArgs[] = {Long.toString(id)};
				resolver.update(DBContract.SECRETS_URI, updatevalues, selection, selectionArgs);
				resolver.notifyChange(DBContract.SECRETS_URI, null);
				resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
				// Marking adds favourite filter rows for both tags; unmarking deletes the secret's
				// rows under the FAVOURITE filter id for any tag.
				if(fav_bool)
					insertFav(id, "offline");
				else
					deleteFav(id);
			}
			resolver.notifyChange(DBContract.SECRETS_URI, null);
			resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void insertFav(long secretId, String tag) {
		ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DBContract.FILTER_MAPPER_URI);
		builder.withValue("fmt_secret_id", secretId);
		builder.withValue("fmt_filter_id", Constants.FILTER_IDS[1]);
		// Two rows are inserted, one tagged online and one offline, so the favourite appears in
		// both views whatever tag is passed.
		builder.withValue("tag", "online");

		batchOperations.add(builder.build());
		builder = ContentProviderOperation.newInsert(DBContract.FILTER_MAPPER_URI);
		builder.withValue("fmt_secret_id", secretId);
		builder.withValue("fmt_filter_id", Constants.FILTER_IDS[1]);
		builder.withValue("tag", "offline");
		batchOperations.add(builder.build());

		applyBatch(resolver, batchOperations);
		resolver.notifyChange(DBContract.FILTER_MAPPER_URI, null);
		resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
		resolver.notifyChange(DBContract.SECRETS_URI, null);

	}


	private void deleteFav(long id) {
		// Matches the secret's rows under the literal filter id FAVOURITE, for every tag.
		String selectionArgs[] = {"" + id, "FAVOURITE"};
		resolver.delete(DBContract.FILTER_MAPPER_URI, "fmt_secret_id = ? AND fmt_filter_id = ?", selectionArgs);
		resolver.notifyChange(DBContract.FILTER_MAPPER_URI, null);
		resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
	}

	public Cursor getTicket(){
		String[] projection = {"_id", "token"};
		return resolver.query(DBContract.TOKENS_URI, projection, null, null, null);
	}

	public void updateChangedFav(){
		delete(DBContract.FAV_CHANGED_URI, null, null);
	}

	private void markFav(long id, boolean fav_bool) {
		ContentValues values = new ContentValues();
		// Records the secret id and its new flag as 1 or 0.
		values.put("st_secret_id", id);
		values.put("st_is_favourite", fav_bool ? 1 : 0);
		resolver.insert(DBContract.FAV_CHANGED_URI, values);
	}

	public Cursor getSecretTypeColumns(long secretTypeId) {
		String[] projection = {"_id", "stc_fields"};
		// Returns the stored FIELDS JSON text for the type; the caller must close the cursor.
		String selectionArgs[] = {"" + secretTypeId};
		String selection = "stc_secret_type_id = ?";
		return resolver.query(DBContract.SECRET_TYPE_COLUMNS_URI, projection, selection, selectionArgs, null);
	}

	public void performDeletion(ArrayList<String> toDelete){
		// Deletes each secret by its id as given, sending notifications after each delete.
		for (int i = 0; i < toDelete.size(); i++) {
			String encryptedId = Encryptor.INSTANCE.encrypt(toDelete.get(i));
			String selection = "st_secret_id=?";
			String selectionArgs[] = {toDelete.get(i)};
			resolver.delete(DBContract.SECRETS_URI, selection, selectionArgs);
			resolver.notifyChange(DBContract.SECRETS_URI, null);
			resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
		}
	}

	public String getFileName(long secretId) {
		String[] projection = {"_id", "st_file_name"};
		String selectionArgs[] = {"" + secretId};
		String selection = "st_secret_id = ?";
		Cursor cursor = resolver.query(DBContract.SECRETS_URI, projection, selection, selectionArgs, null);
		cursor.moveToFirst();
		// Index 1 is st_file_name in the projection; a row for the id is assumed, since
		// moveToFirst is not checked.
		String filename = cursor.getString(1);
		cursor.close();
		return filename;
	}

	public Cursor getPwdPolicy() {
		String[] projection = { "pwd_name", "pwd_policy_id", "pwd_is_default" };
		return resolver.query(DBContract.PWDPOLICY_URI, projection,
				null, null, null);
	}

	public Cursor getDefaultPwdPolicy() {
		String[] projection = { "pwd_name", "pwd_policy_id", "pwd_is_default" };
		String selection = "pwd_is_default = ?";
		String selectionArgs[] = { "1"};
		// Only policies stored with pwd_is_default 1.
		return resolver.query(DBContract.PWDPOLICY_URI, projection,
				selection,selectionArgs, null);
	}

	/**
	 * With no selection, every row of the count mapper takes this header id and count.
	 */
	public void updateResourceCount(String filterval, int resourcecount) {
		ContentValues values = new ContentValues();
		values.put("scm_secret_header_id", filterval);
		values.put("scm_count", resourcecount);
		resolver.update(DBContract.SECRET_COUNT_MAPPER_URI, values, null, null);
	}

	public void updateRequest(int status, Long request_id, int checkout_timeout, Long secret_id){
		String selectionArgs[] = { secret_id+""};
		String selection = "st_secret_id= ?";
		ContentValues values = new ContentValues();
		values.put("st_request_status", status);
		values.put("st_request_id", request_id);
		// Minutes are stored as milliseconds, so 30 becomes 1,800,000.
		values.put("st_checkout_timeout", TimeUnit.MINUTES.toMillis(checkout_timeout));
		resolver.update(DBContract.SECRETS_URI, values, selection,
				selectionArgs);
		resolver.notifyChange(DBContract.SECRETS_URI, null);
		resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
	}

	public void updateRequestStatus(int requestStatus, long sec_id) {
		String selection = "st_secret_id= ?";
		ContentValues values = new ContentValues();
		String selectionArgs[] = { sec_id+""};
		values.put("st_request_status", requestStatus);
		resolver.update(DBContract.SECRETS_URI, values, selection, selectionArgs);
		resolver.notifyChange(DBContract.SECRETS_URI, null);
		resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
	}

	public void updateAfterCheckIn(int requestStatus, long sec_id) {
		String selection = "st_secret_id= ?";
		ContentValues values = new ContentValues();
		String selectionArgs[] = { sec_id+""};
		values.put("st_request_status", requestStatus);
		// Check-in clears the request id, check-out time and the cached secret data and custom
		// columns, leaving only the new status.
		values.put("st_request_id", 0);
		values.put("st_checkout_time", 0);
		values.put("st_secret_data", "");
		values.put("st_custom_column", "");
		resolver.update(DBContract.SECRETS_URI, values, selection, selectionArgs);
		resolver.notifyChange(DBContract.SECRETS_URI, null);
		resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
	}

	public void updateSecretData(int requestStatus, String secret_data, String custom_cols,
								 Long secret_id, Long validity) {
		String selection = "st_secret_id= ?";
		ContentValues values = new ContentValues();
		String selectionArgs[] = { secret_id+""};
		values.put("st_request_status", requestStatus);
        values.put("st_secret_data", secret_data);
        values.put("st_custom_column", custom_cols);
		// Stored as an absolute expiry: validity in milliseconds added to the current time, so
		// 60000 means one minute from now.
		values.put("st_remaining_checkout_validity", System.currentTimeMillis() + validity);
		resolver.update(DBContract.SECRETS_URI, values, selection, selectionArgs);
		resolver.notifyChange(DBContract.SECRETS_URI, null);
		resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
	}
	
	public void updateSharedDetails(String sharingdetails, Long secretId) {
		String selection = "st_secret_id= ?";
		ContentValues values = new ContentValues();
		String selectionArgs[] = { secretId+""};
		values.put("st_shared_details", sharingdetails);
		resolver.update(DBContract.SECRETS_URI, values, selection, selectionArgs);
		resolver.notifyChange(DBContract.SECRETS_URI, null);
		resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
	}

	public Loader<Cursor> getRequestPasswordCursor(final String tag) {
		final Uri uri = DBContract.PWD_REQUEST_URI;
		String selection = "tag= ?";
		// Appending "" turns a null tag into the text "null".
		String selectionArgs[] = {tag+""};
		return getCursorLoader(uri, null, selection,
				selectionArgs, null);
	}

	public Loader<Cursor> getRequestMadePasswordCursor(final String tag) {
		final Uri uri = DBContract.PWD_REQUEST_MADE_URI;
		String selection = "tag= ?";
		String selectionArgs[] = {tag+""};
		return getCursorLoader(uri, null, selection,
				selectionArgs, null);
	}

	public Loader<Cursor> getSearchAdminRequestPasswordCursor(Context appContext) {
		// Joins the admin search mapper with the request rows and keeps the online copy; the tag
		// is compared in encrypted form, embedded as a literal.
		String query = "select b.request_id, b.reason, b.requester_name, b.secret_name, b.status, b.requested_time, "
				+ "a.request_id, a._id from search_admin_requests_mappers a inner join pwd_requests b "
				+ "on a.request_id = b.request_id";
		String tag = "online";
				query += " WHERE b.tag"
				+ "= '" + encrypt(tag+"")+"'";
		return new JoinCursorLoader(appContext,
				DBContract.PWD_SEARCH_ADMIN_REQUEST_RAW_QUERY_URI, null, query,
				null, null);
	}

	public Loader<Cursor> getSearchRequestMadePasswordCursor(Context appContext) {
		String query = "select b.request_id, b.reason, b.requester_name, b.secret_name, b.status, b.requested_time, "
				+ "a.request_id, a._id from search_requests_made_mappers a inner join pwd_requests_made b "
				+ "on a.request_id = b.request_id";
		String tag = "online";
				query += " WHERE b.tag"
				+ "= '" + encrypt(tag+"")+"'";
		return new JoinCursorLoader(appContext,
				DBContract.PWD_SEARCH_REQUESTS_MADE_RAW_QUERY_URI, null, query,
				null, null);
	}

	public Loader<Cursor> getOfflineSearchRequestMadePasswordCursor(
			Context appContext, String sec_name, int status) {
		String tag = "offline";
		String query = "select request_id, reason, requester_name, secret_name, status, requested_time, _id"
				+ " from pwd_requests_made "
				;
		// A non-zero status also filters on the encrypted status text; 0 means any status.
		if (status != 0) {
			query += "WHERE status= '" + encrypt(status+"")+"'";
			query += "AND tag= '" + encrypt(tag+"")+"'";

		} else {
			query += "WHERE tag"
					+ "= '" + encrypt(tag+"")+"'";
		}
		Cursor cursor = executeQuery(
				DBContract.PWD_SEARCH_REQUESTS_MADE_RAW_QUERY_URI, query, null);
		ArrayList<String> searchIds = new ArrayList<String>();
		// Requests whose secret name contains sec_name ignoring case are kept, and their ids feed
		// a second query limited to offline rows.
		while (cursor.moveToNext()) {
			String secretName = cursor.getString(cursor
					.getColumnIndex("secret_name"));
			if (secretName.toLowerCase().contains(sec_name.toLowerCase())) {
				searchIds.add(cursor.getString(cursor
						.getColumnIndex("request_id")));
			}
		}
		cursor.close();
		return getRequestsSearchCursor(
				DBContract.PWD_SEARCH_REQUESTS_MADE_RAW_QUERY_URI,
				"pwd_requests_made", appContext, searchIds);
	}

	public Loader<Cursor> getOfflineSearchAdminRequestPasswordCursor(
			Context appContext, String sec_name, String req_by, int status) {
		String tag = "offline";
		String query = "select request_id, reason, requester_name, secret_name, status, requested_time, _id"
				+ " from pwd_requests "
				;
		if (status != 0) {
			query += "WHERE status= '" + encrypt(status+"")+"'";
			query += "AND tag"
					+ "= '" + encrypt(tag+"")+"'";

		} else {
			query += "WHERE tag"
					+ "= '" + encrypt(tag+"")+"'";
		}
		// check records which filters are given: 2 both, 0 secret name only, 1 requester only, -1
		// neither.
		int check;
		if (sec_name != null && req_by != null) {
			check = 2;
		} else if (sec_name != null && req_by == null) {
			check = 0;
		} else if (sec_name == null && req_by != null) {
			check = 1;
		} else {
			// With neither filter, checkMatch rejects every row, so the loader gets an empty id
			// list.
			check = -1;
		}
		Cursor cursor = executeQuery(
				DBContract.PWD_SEARCH_ADMIN_REQUEST_RAW_QUERY_URI, query, null);
		ArrayList<String> searchIds = new ArrayList<String>();
		while (cursor.moveToNext()) {
			String secretName = cursor.getString(cursor
					.getColumnIndex("secret_name"));
			String requestedBy = cursor.getString(cursor
					.getColumnIndex("requester_name"));
			boolean checkmatch = checkMatch(check, sec_name, secretName,
					req_by, requestedBy);
			if (checkmatch) {
				searchIds.add(cursor.getString(cursor
						.getColumnIndex("request_id")));
			}
		}
		cursor.close();
		return getRequestsSearchCursor(
				DBContract.PWD_SEARCH_ADMIN_REQUEST_RAW_QUERY_URI,
				"pwd_requests", appContext, searchIds);
	}

	private boolean checkMatch(int check, String sec_name, String secretName,
			String req_by, String requestedBy) {
		// Each case tests only the filters that are present, as case-insensitive substring
		// matches; with check 2 both must match.
		boolean checkmatch = true;
		if (check == 0) {
			if (!secretName.toLowerCase().contains(sec_name.toLowerCase())) {
				checkmatch = false;
			}
		} else if (check == 1) {
			if (!requestedBy.toLowerCase().contains(req_by.toLowerCase())) {
				checkmatch = false;
			}
		} else if (check == 2) {
			if (!(secretName.toLowerCase().contains(sec_name.toLowerCase()) && requestedBy
					.toLowerCase().contains(req_by.toLowerCase()))) {
				checkmatch = false;
			}
		} else {
			checkmatch = false;
		}
		return checkmatch;
	}

	public AsyncTaskLoader<Cursor> getRequestsSearchCursor(Uri uri,
			String tableName, Context appContext, ArrayList<String> searchIds) {
		// The table name is joined into the SQL; the IN list is built as in getSearchCursor, then
		// the offline tag is added as an encrypted literal.
		String query = "select request_id, reason, requester_name, secret_name, status, requested_time, _id"
				+ " from " + tableName
				+ " where request_id"
				+ " IN (";

		int searhIdsSize = searchIds.size();
		StringBuilder sb = new StringBuilder(query);

		String selectionArgs[] = new String[searhIdsSize];
		for (int i = 0; i < searhIdsSize; i++) {
			sb.append(" ? ");
			selectionArgs[i] = searchIds.get(i);
			if (i != searhIdsSize - 1) {
				sb.append(",");
			}
		}
		sb.append(")");
		sb.append(" AND tag= '" + encrypt("offline")+"'");
		sb.append(" ORDER BY _id");
		query = sb.toString();
		return new JoinCursorLoader(appContext, uri, null, query,
				selectionArgs, null);
	}

	public void insertPasswordRequest(ArrayList<Properties> propertyList, boolean isRequestMade, String tag) {
		if (propertyList != null) {
			// isRequestMade picks the requests-made table, otherwise the requests table; every row
			// gets the same tag.
			Uri uri = null;
			if(!isRequestMade)
				uri = DBContract.PWD_REQUEST_URI;
			else
				uri = DBContract.PWD_REQUEST_MADE_URI;

			ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
			int listCount = propertyList.size();
			for (int j = 0; j < listCount; j++) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
				Properties properties = propertyList.get(j);
				// A missing property yields null, which is stored as a null column value.
				builder.withValue("request_id", properties.getProperty("request_auto_id"));
				builder.withValue("requester_name", properties.getProperty("username"));
				builder.withValue("reason", properties.getProperty("reason"));
				builder.withValue("secret_name", properties.getProperty("secretname"));
				builder.withValue("requested_time", properties.getProperty("TIMESTAMP"));
				builder.withValue("status", properties.getProperty("status"));
				builder.withValue("tag", tag);
				batchOperations.add(builder.build());
			}
			applyBatch(resolver, batchOperations);
			resolver.notifyChange(uri, null);
		}
	}

	public void insertPasswordRequestIntoSearchMapper(ArrayList<Properties> propList, boolean isRequestMade) {

		if (propList != null) {
			Uri uri = null;
			if(!isRequestMade)
				uri = DBContract.PWD_SEARCH_ADMIN_REQUEST_URI;
			else
				uri = DBContract.PWD_SEARCH_REQUEST_MADE_URI;
			// The mapper is emptied first, so afterwards it holds only the ids from this list.
			delete(uri, null, null);
			ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
			int listCount = propList.size();
			for (int j = 0; j < listCount; j++) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
				Properties properties = propList.get(j);
				builder.withValue("request_id", properties.getProperty("request_auto_id"));
				batchOperations.add(builder.build());
			}
			applyBatch(resolver, batchOperations);
			resolver.notifyChange(uri, null);
		}
	}

	public void updateAccessRequest(long req_id, int requestStatus, Uri uri){
		String selectionArgs[] = { req_id+""};
		String selection = "request_id= ?";
		ContentValues values = new ContentValues();
		// The uri decides which request table is changed; only the status column is written.
		values.put("status", requestStatus);
		resolver.update(uri, values, selection,
				selectionArgs);
		resolver.notifyChange(uri, null);
	}

	private String encrypt(String selectionarg){
		String query_con = "";
		// Text holding the appender marker is split on it: the part before is encrypted and the
		// part after appended as is, so x, marker, y gives encrypt(x) + y. If fewer than two parts
		// remain, as when nothing follows the marker, the result is empty; parts after the second
		// are dropped.
		if(selectionarg.contains("#VAULTAPPENDER#=")){
			String values[] = selectionarg.split("#VAULTAPPENDER#=");
			if(values.length >=2){
				query_con = Encryptor.INSTANCE.encrypt(values[0]) + values[1];
			}
		}
		else {
			query_con = Encryptor.INSTANCE.encrypt(selectionarg);
		}
		return query_con;
	}

	public void updateRequestStatusByReqId(ArrayList<String> requestIds) {
		for (int i = 0; i < requestIds.size(); i++) {
			// Every secret holding one of these request ids gets request status -1, with
			// notifications after each id.
			String selection = "st_request_id= ?";
			ContentValues values = new ContentValues();
			String selectionArgs[] = { requestIds.get(i)};
			values.put("st_request_status", -1);
			resolver.update(DBContract.SECRETS_URI, values, selection, selectionArgs);
			resolver.notifyChange(DBContract.SECRETS_URI, null);
			resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
		}
	}

	public void updateRequestStatusByReqId(long req_id, int requestStatus) {
		String selection = "st_request_id= ?";
		ContentValues values = new ContentValues();
		String selectionArgs[] = { req_id+""};
		values.put("st_request_status", requestStatus);
		resolver.update(DBContract.SECRETS_URI, values, selection, selectionArgs);
		resolver.notifyChange(DBContract.SECRETS_URI, null);
		resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
	}

	public void deleteRequest(ArrayList<String> reqIds) {
		for (int i = 0; i < reqIds.size(); i++) {
			String selection = "request_id= ?";
			String selectionArgs[] = { reqIds.get(i)};
			delete(DBContract.PWD_REQUEST_MADE_URI, selection, selectionArgs);
			// delete already notifies the requests-made URI; these add the raw-query URIs that
			// read over it.
			resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
			resolver.notifyChange(DBContract.PWD_SEARCH_REQUESTS_MADE_RAW_QUERY_URI, null);
		}
	}

	public void updateRequestDetails(int requestStatus, JSONArray approvals, int checkoutTimeoutMinutes, long sec_id) {
		String selection = "st_secret_id= ?";
		ContentValues values = new ContentValues();
		String selectionArgs[] = { sec_id+""};
		values.put("st_request_status", requestStatus);
		// Approvals are stored as the array's JSON text.
		values.put("st_request_approval_list", approvals.toString());
		// The check-out timeout is given in minutes and stored in milliseconds.
		values.put("st_checkout_timeout", TimeUnit.MINUTES.toMillis(checkoutTimeoutMinutes));
		resolver.update(DBContract.SECRETS_URI, values, selection, selectionArgs);
		resolver.notifyChange(DBContract.SECRETS_URI, null);
		resolver.notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);
	}

	public void updateAccessRequestDetails(int requestStatus, JSONArray approvals,
			int requestLater, long requestedForTime, long req_id, String reason, long secretId, Uri uri) {
		String selection = "request_id= ?";
		ContentValues values = new ContentValues();
		String selectionArgs[] = { req_id+""};
		values.put("status", requestStatus);
		// The uri picks the request table; approvals are stored as JSON text.
		values.put("approvals", approvals.toString());
		values.put("req_later", requestLater);
		values.put("req_for", requestedForTime);
		values.put("reason", reason);
		values.put("secret_id", secretId);
		resolver.update(uri, values, selection, selectionArgs);
		resolver.notifyChange(uri, null);
		
	}

	public void clearAllTables() {

		// Empties all nineteen tables one by one, notifying each URI; unlike deleteAllData this
		// also removes utility rows, tokens, audits, policies and request data.
		delete(DBContract.SECRETS_URI, null, null);
		delete(DBContract.SECRET_TYPE_COLUMNS_URI, null, null);
		delete(DBContract.SECRET_TYPES_URI, null, null);
		delete(DBContract.SECRET_TYPE_MAPPER_URI, null, null);
		delete(DBContract.FILTERS_URI, null, null);
		delete(DBContract.FILTER_MAPPER_URI, null, null);
		delete(DBContract.CHAMBERS_URI, null, null);
		delete(DBContract.CHAMBER_MAPPER_URI, null, null);
		delete(DBContract.SEARCH_MAPPER_URI, null, null);
		delete(DBContract.OFFLINE_AUDITS_URI, null, null);
		delete(DBContract.UTILITY_URI, null, null);
		delete(DBContract.TOKENS_URI, null, null);
		delete(DBContract.PWDPOLICY_URI, null, null);
		delete(DBContract.FAV_CHANGED_URI, null, null);
		delete(DBContract.UTILITY2_URI, null, null);
		delete(DBContract.PWD_REQUEST_URI, null, null);
		delete(DBContract.PWD_REQUEST_MADE_URI, null, null);
		delete(DBContract.PWD_SEARCH_ADMIN_REQUEST_URI, null, null);
		delete(DBContract.PWD_SEARCH_REQUEST_MADE_URI, null, null);
	}

	public void notifyUri(final Uri uri) {
		// Sends a change notification for the given URI with no observer excluded.
		resolver.notifyChange(uri, null);
	}
	
}

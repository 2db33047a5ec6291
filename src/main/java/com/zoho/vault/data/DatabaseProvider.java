/*
 * Maps content URIs under the authority "com.zoho.vault.DataProvider" to SQLite tables and
 * performs delete, insert, query and update on them through the shared dbHelper. Each operation
 * first turns the URI into a table name with getTableName. For tables that
 * DBContract.isEncryptionNeedForTable flags, written values and selection arguments pass through
 * Encryptor, and query results are wrapped in a CustomCursor built with the local password. The
 * four raw-query URIs run the SQL held in DBUtil.INSTANCE.rawquery rather than a generated query.
 * openFile serves existing files under the app's files directory, read-only.
 */
package com.zoho.vault.data;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.Encryptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("NewApi")
public class DatabaseProvider extends ContentProvider {

	/**
	 * Filled once in the static block below; the integer codes are only keys shared between addURI
	 * and the switch statements, so their numeric order has no meaning.
	 */
	public static UriMatcher uriMatcher = null;
	
	private static final int SECRETS = 1;
	
	private static final int SHARING_DETAILS_BY_ME = 2;

	private static final int SHARING_DETAILS_TO_ME = 3;
	
	private static final int SECRET_TYPE_COLUMNS = 4;
	
	private static final int SECRET_TYPES = 5;
	
	private static final int SECRET_TYPE_MAPPER = 6;
	
	private static final int FILTERS = 7;
	
	private static final int FILTER_MAPPER = 8;
	
	private static final int CHAMBERS = 9;
	
	private static final int SECRET_COUNT_MAPPER=20;
	
	private static final int CHAMBER_MAPPER = 10;
	
	private static final int PASSWORD_REQUESTS=21;
	
	private static final int SEARCH_MAPPER = 11;

	private static final int OFFLINE_AUDITS = 12;
	
	private static final int UTILITY = 13;
	
	private static final int SEARCH_REQUESTS_MADE_MAPPER=24;
	
	private static final int SEARCH_ADMIN_REQUESTS_MAPPER=23;
	
	private static final int TOKENS = 14;
	
	private static final int PWDPOLICY = 15;
	
	// For secret raw query
	private static final int SEC_RAW_QUERY = 16;
	
	// For audit raw query
	private static final int AUDIT_RAW_QUERY = 17;
	
	private static final int FAV_CHANGED = 18;
	
	// For utility secret table
	private static final int UTILITY2 = 19;
	
	private static final int PASSWORD_REQUESTS_MADE=22;
	
	private static final int SEARCH_ADMIN_REQUESTS_RAW_QUERY=25;
	
	private static final int SEARCH_REQUESTS_MADE_RAW_QUERY=26;
	
	static {

		// NO_MATCH makes any unregistered path match as -1, which getTableName rejects with
		// IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.zoho.vault.DataProvider", "secrets",SECRETS);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "secret_type_columns", SECRET_TYPE_COLUMNS);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "secret_types", SECRET_TYPES);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "secret_type_mapper", SECRET_TYPE_MAPPER);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "filter", FILTERS);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "filter_mapper", FILTER_MAPPER);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "chambers", CHAMBERS);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "secret_count_mapper", SECRET_COUNT_MAPPER);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "chamber_mapper", CHAMBER_MAPPER);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "pwd_requests", PASSWORD_REQUESTS);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "search_mapper", SEARCH_MAPPER);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "audits" , OFFLINE_AUDITS);
			uriMatcher.addURI("com.zoho.vault.DataProvider", "zero_table" , UTILITY);
			uriMatcher.addURI("com.zoho.vault.DataProvider", "tokens" , TOKENS);
			uriMatcher.addURI("com.zoho.vault.DataProvider", "pwdpolicy", PWDPOLICY);
			// The raw-query paths still resolve to a table in getTableName, which decides whether
			// arguments are encrypted and results wrapped, but the SQL itself comes from
			// DBUtil.INSTANCE.rawquery.
			uriMatcher.addURI("com.zoho.vault.DataProvider", "secret_raw_query", SEC_RAW_QUERY);
			uriMatcher.addURI("com.zoho.vault.DataProvider", "audit_raw_query", AUDIT_RAW_QUERY);
			uriMatcher.addURI("com.zoho.vault.DataProvider", "search_admin_requests_raw_query", SEARCH_ADMIN_REQUESTS_RAW_QUERY);
			uriMatcher.addURI("com.zoho.vault.DataProvider", "search_requests_made_raw_query", SEARCH_REQUESTS_MADE_RAW_QUERY);
			uriMatcher.addURI("com.zoho.vault.DataProvider", "favchanged", FAV_CHANGED);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "zero_table2" , UTILITY2);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "pwd_requests_made", PASSWORD_REQUESTS_MADE);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "search_admin_requests_mappers", SEARCH_ADMIN_REQUESTS_MAPPER);
		uriMatcher.addURI("com.zoho.vault.DataProvider", "search_requests_made_mappers", SEARCH_REQUESTS_MADE_MAPPER);
	}
	
	/**
	 * Set in onCreate and read by delete, insert, query and update, so it is null until the
	 * provider has been created.
	 */
	public static DBHelper dbHelper = null;

	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// As in query, selection arguments are encrypted only for tables that DBContract marks for
		// encryption, so they match the stored values.
		int rowsDeleted =  db.delete(tableName,selection, DBContract.isEncryptionNeedForTable(tableName) ? encryptArray(selectionArgs) : selectionArgs);
			// Observers of the URI are notified even when no row was deleted.
			getContext().getContentResolver().notifyChange(uri, null);
			return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The copy keeps encryptContentValues from rewriting the caller's ContentValues; a null
		// argument becomes an empty set.
		ContentValues cv;
		if(values != null)
			cv = new ContentValues(values);
		else 
			cv = new ContentValues();
		long rowId;
		String tableName = getTableName(uri);
		if(DBContract.isEncryptionNeedForTable(tableName))
			encryptContentValues(cv);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
			rowId = db.insert(tableName, null, cv);
		if (rowId > 0) {
			Uri insertedUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver()
					.notifyChange(insertedUri, null);
			return insertedUri;
		}
		// Reached when db.insert returns a row id that is not positive, which covers the -1 it
		// returns on failure.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cur = null;
			String tableName;
			tableName = getTableName(uri);
			boolean needDecryption = DBContract.isEncryptionNeedForTable(tableName);
			// For encrypted tables the arguments are encrypted to match stored ciphertext. Other
			// tables pass them through unchanged, as in delete and update.
			if(needDecryption)
				selectionArgs = encryptArray(selectionArgs);
			// The raw-query cases use only selectionArgs; projection, selection and sortOrder are
			// not applied to them.
			switch (uriMatcher.match(uri)) {
			case SEC_RAW_QUERY:
				case AUDIT_RAW_QUERY:
				case SEARCH_ADMIN_REQUESTS_RAW_QUERY:
				case SEARCH_REQUESTS_MADE_RAW_QUERY:
				cur=db.rawQuery(DBUtil.INSTANCE.rawquery, selectionArgs);
				break;
			default:
				cur = db.query(tableName, projection, selection, selectionArgs,null, null, sortOrder);
			}
			// Only the wrapped cursor gets a notification URI here; cursors from unflagged tables
			// are returned as the database produced them.
			if(needDecryption) {
				CustomCursor customCursor = new CustomCursor(cur, Encryptor.INSTANCE.getLocalPassword());
				customCursor.setNotificationUri(getContext().getContentResolver(), uri);
				cur = customCursor;
			}
		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		int result = 0;
		String tableName = getTableName(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Unlike insert, values are encrypted in place, so the caller's ContentValues holds
			// the encrypted strings after the call.
			if(DBContract.isEncryptionNeedForTable(tableName))
				encryptContentValues(values);
			// Selection arguments are encrypted only for encrypted tables, as in delete.
			result = db.update(tableName, values, selection, DBContract.isEncryptionNeedForTable(tableName) ? encryptArray(selectionArgs) : selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	/**
	 * Several codes share a table: SEC_RAW_QUERY gives secrets, AUDIT_RAW_QUERY gives audits,
	 * SEARCH_ADMIN_REQUESTS_RAW_QUERY gives pwd_requests and SEARCH_REQUESTS_MADE_RAW_QUERY gives
	 * pwd_requests_made, so encryption follows the same DBContract setting as the plain table URI.
	 */
	private String getTableName(Uri uri)
	{
		String tableName;
		switch (uriMatcher.match(uri)) {
			case SECRETS:
				tableName="secrets";
				break;
				case SECRET_TYPES:
					tableName="secret_types";
					break;
				case SECRET_TYPE_COLUMNS:
					tableName="secret_type_columns";
					break;
				case CHAMBERS:
					tableName="chambers";
					break;
				case SECRET_TYPE_MAPPER:
					tableName = "secret_type_mapper";
					break;
				case FILTERS:
					tableName = "filter";
					break;
				case FILTER_MAPPER:
					tableName = "filter_mapper";
					break;
				case CHAMBER_MAPPER:
					tableName = "chamber_mapper";
					break;
				case SECRET_COUNT_MAPPER:
					tableName = "secret_count_mapper";
					break;
				case PASSWORD_REQUESTS:
					tableName = "pwd_requests";
					break;
				case SEARCH_MAPPER:
					tableName = "search_mapper";
					break;
				case OFFLINE_AUDITS: 
					tableName = "audits";
					break;
				case UTILITY:
					tableName = "zero_table";
					break;		
				case TOKENS:
					tableName = "tokens";
					break;
				case PWDPOLICY:
					tableName = "pwdpolicy";
					break;
					case SEC_RAW_QUERY:
						tableName = "secrets";
						break;
					case AUDIT_RAW_QUERY:
						tableName = "audits";
						break;
						case SEARCH_ADMIN_REQUESTS_RAW_QUERY:
							tableName = "pwd_requests";
							break;
						case SEARCH_REQUESTS_MADE_RAW_QUERY:
							tableName = "pwd_requests_made";
							break;
					case FAV_CHANGED:
						tableName = "favchanged";
						break;
					case SEARCH_ADMIN_REQUESTS_MAPPER:
						tableName="search_admin_requests_mappers";
						break;
					case SEARCH_REQUESTS_MADE_MAPPER:
						tableName="search_requests_made_mappers";
						break;
					case UTILITY2:
						tableName = "zero_table2";
						break;
					case PASSWORD_REQUESTS_MADE:
						tableName = "pwd_requests_made";
						break;
				default:
					// delete, insert and update call this before opening the database, so an
					// unknown URI fails without touching it.
					throw new IllegalArgumentException(" Unknown Uri");
			}
		return tableName;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor parcel;
		try {
			File baseDir = getContext().getFilesDir();
			// The URI path is resolved against the files directory; a path of /exports/a.txt gives
			// filesDir/exports/a.txt.
			File f = new File(baseDir, uri.getPath());
			// Both checks must pass: the file must exist, and its canonical path must lie below
			// the files directory, which rejects paths that climb out through ".." or a symbolic
			// link.
			if (f.exists() && isInsideDirectory(baseDir, f)) {
				parcel = ParcelFileDescriptor.open(f,
						ParcelFileDescriptor.MODE_READ_ONLY);
				return parcel;
			}
		} catch (FileNotFoundException e) {
			// I/O failures are only printed, and the method then returns null just as for a
			// missing or outside file.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator stops a sibling such as /data/x/files2/a from matching a base of
		// /data/x/files, and also rejects the base directory itself.
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Encrypts the given {@code ContentValues}
	 * 
	 * @param values - 	{@code ContentValues} to encrypt
	 */
	@SuppressLint("NewApi")
	private void encryptContentValues(ContentValues values) {
		String field, value;
		// keySet on ContentValues exists from API level 11, so older devices iterate valueSet;
		// both branches do the same work.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Iterator<String> itr = values.keySet().iterator();
			while (itr.hasNext()) {
				field = itr.next();
				// getAsString turns non-string values such as numbers into text, so every column
				// is stored as an encrypted string.
				value = values.getAsString(field);
				// put only replaces the value of a key already present, so the map's structure
				// does not change and the iterator stays valid.
				values.put(field, Encryptor.INSTANCE.encrypt(value));
			}
		}
		else {
			Iterator<Map.Entry<String, Object>> itr = values.valueSet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Object> next = itr.next();
				field = next.getKey();
				value = values.getAsString(field);
				values.put(field, Encryptor.INSTANCE.encrypt(value));
			}
		}
	}
	
	/**
	 * Encrypts the given {@code String} array
	 * 
	 * @param values - 	{@code String} array to encrypt
	 * @return encrypted {@code String} array
	 */
	private String[] encryptArray(String[] values) {
			// A null array is returned as null, so queries without arguments pass through
			// unchanged.
			String[] encryptedValues = null;
				if (values != null) {
					int len = values.length;
					encryptedValues= new String[len];
					for (int i = 0; i < len; i++) {
						String value = values[i];

						// Text before the marker is encrypted and text after it is appended as is;
						// "abc#VAULTAPPENDER#=%" becomes encrypt("abc") + "%". If the split gives
						// fewer than two parts, as when the marker ends the string, that slot is
						// left null; any parts after the second are dropped.
						if (value.contains("#VAULTAPPENDER#=")) {
							String[] array = values[i].split("#VAULTAPPENDER#=");
							if (array.length >= 2) {
								value = Encryptor.INSTANCE.encrypt(array[0]);
								value += array[1];
								encryptedValues[i] = value;
							}
						} else
							encryptedValues[i] = Encryptor.INSTANCE.encrypt(value);
					}
				}
		return encryptedValues;
	}
}

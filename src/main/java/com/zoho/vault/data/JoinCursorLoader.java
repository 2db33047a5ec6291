package com.zoho.vault.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.zoho.vault.util.DBUtil;

/**
 * CursorLoader for the raw join queries of DBUtil. The SQL goes to the provider through
 * DBUtil.executeQuery on one of the *_raw_query uris; the loader reloads when that uri is
 * notified.
 */
public class JoinCursorLoader extends CursorLoader {

	/**
	 * Reloads the loader whenever the registered cursor's notification uri is notified.
	 */
	private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
	private final String mRawQuery;

	public JoinCursorLoader(Context context, Uri uri, String[] projection, String rawQuery, String[] selectionArgs, String sortOrder) {
		// The raw SQL also lands in CursorLoader's selection, but loadInBackground runs mRawQuery
		// itself. Projection and sortOrder are not applied.
		super(context, uri, projection, rawQuery, selectionArgs, sortOrder);
		mRawQuery = rawQuery;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = DBUtil.INSTANCE.executeQuery(getUri(), mRawQuery, getSelectionArgs());
		if (cursor != null) {
			// Fills the cursor window here, off the main thread, and watches the uri the provider
			// set as the cursor's notification uri.
			cursor.getCount();
			cursor.registerContentObserver(mObserver);
		}
		return cursor;
	}
}

/*
 * Reads one stored access request by its request id from the requests-made or received-requests
 * table. It hands the row's fields to the fragment, with the numeric status turned into text and
 * the request time formatted. The fragment must implement ActivityCallback.
 */
package com.zoho.vault.asynctasks;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.data.DBContract;
import com.zoho.vault.util.VaultUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetAccessRequestDetailsFromDB extends AsyncTask<Void, Void, Void> {
	long reqId;
	String status;
	int reqLater;
	long futureTime;
	String sec_name;
	String requested_by;
	String requested_time;
	String reason;
	String approval_list;
	private Fragment fg;
	long secId;
	ActivityCallback mCallback;
	boolean reqMade = false;

	/**
	 * Formats epoch milliseconds as abbreviated month, day, year and 12-hour time with an AM/PM
	 * marker, using the default locale and time zone.
	 */
	public String getTimeString(long timeStamp) {
		SimpleDateFormat sd = new SimpleDateFormat("MMM d, yyyy hh:mm a");
		Date date = new Date(timeStamp);
		return sd.format(date);
	}

	public interface ActivityCallback {
		public void onFinishTask(String status, String sec_name, String requested_by, String requested_time, String reason, 
				String approval_list, int req_later, Long futureTime, long secId);
	}

	public GetAccessRequestDetailsFromDB(Fragment fg, long reqId, boolean reqMade) {
		this.fg = fg;
		this.mCallback = (ActivityCallback) fg;
		this.reqId = reqId;
		this.reqMade = reqMade;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Uri uri;
		if(!reqMade) uri = DBContract.PWD_REQUEST_URI;
		else uri = DBContract.PWD_REQUEST_MADE_URI;
		// Without an activity no query runs, and every field keeps its default of null or 0, which
		// onPostExecute still delivers.
		if(fg.getActivity() != null) {
			String selection = "request_id= ?";
			String[] selectionArgs = {"" + reqId};
			Cursor cursor = fg.getActivity().getContentResolver().query(uri, null, selection, selectionArgs, null);
			// Only the first matching row is read, and the cursor is closed once its fields are
			// copied.
			cursor.moveToFirst();
			// The stored status is an int; getRequestStatus converts it to the string the callback
			// receives.
			status = VaultUtil.INSTANCE.getRequestStatus(cursor.getInt(cursor.getColumnIndex("status")));
			sec_name = cursor.getString(cursor.getColumnIndex("secret_name"));
			requested_by = cursor.getString(cursor.getColumnIndex("requester_name"));
			requested_time = getTimeString(cursor.getLong(cursor.getColumnIndex("requested_time")));
			reason = cursor.getString(cursor.getColumnIndex("reason"));
			approval_list = cursor.getString(cursor.getColumnIndex("approvals")); 
			secId = cursor.getLong(cursor.getColumnIndex("secret_id"));
			reqLater = cursor.getInt(cursor.getColumnIndex("req_later"));
			futureTime = cursor.getLong(cursor.getColumnIndex("req_for"));
			cursor.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(fg != null && fg.isAdded())
		mCallback.onFinishTask(status, sec_name, requested_by, requested_time, reason, approval_list, reqLater, futureTime, secId);
	}
}

/*
 * Downloads secrets for a single filter, chamber or secret type into the local database and
 * reports the outcome through notifications and broadcasts. onHandleIntent reads the request from
 * the intent extras and shows a progress notification. It then repeats initBulkDownload and
 * parseAndInsertIntoDB one page at a time. Each page's secrets are inserted and mapped to the
 * group, and the group row is stamped as downloaded. The fetch stores the server's status message
 * in the message field, which is read later if a failure dialog is broadcast.
 */
package com.zoho.vault.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zoho.vault.R;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.model.Secret;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.NetworkUtil;
import com.zoho.vault.util.NotificationUtil;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulkDownloadService extends IntentService {

	/**
	 * Markers that initBulkDownload returns in place of a body: one when there was no response or
	 * the call threw, one when the server's status was not "success".
	 */
	private static final String RESPONSE_NULL = "null_response";
	private static final String RESPONSE_FAIL = "fail";
	private NotificationCompat.Builder nbuilder;
	/**
	 * Index of the next page to request, starting at 1 and growing by 200. It is a field, so it is
	 * reset after each download.
	 */
	private int mStartIndex = 1;
	
	private NotificationUtil notificationUtil;

	/**
	 * Status message from the latest fetch. It is sent as the dialog text when the download fails.
	 */
	String message = "";
	public BulkDownloadService() {
		super("DownloadService");
		notificationUtil = NotificationUtil.INSTANCE;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays RESPONSE_NULL if there are no extras, in which case nothing at all is done.
		String response = RESPONSE_NULL;
		Bundle bundle = intent.getExtras();
		// A single id is used for both the progress notification and the final one, so the final
		// one takes the progress one's place.
		int serviceId = NotificationUtil.getServiceId();

		if (bundle != null) {
			// filter_type selects the kind of group: 0 a filter, 1 a chamber, 2 a secret type. The
			// URL, the mapper table and the finish text are all chosen by it.
			int groupActive = bundle.getInt("filter_type");
			String filterValue = bundle.getString("filter_id_value");
			String filterName = bundle.getString("filter_name");
			nbuilder = notificationUtil.getProgressBuilder(new Intent(), R.drawable.ic_logo);
			notifyProgress(filterValue, 0, serviceId, true);

			// keep fetching pages while a full page of 200 comes back
			int returnCount = 200;
			// The loop runs while a page comes back full. For 450 secrets it asks for startIndex
			// 1, 201 and 401, gets 200, 200 and 50, and stops after the third page.
			while (returnCount == 200) {
				response = initBulkDownload(filterValue, groupActive, mStartIndex, 200);
				if (RESPONSE_NULL.equals(response) || RESPONSE_FAIL.equals(response)) {
					break;
				}
				returnCount = parseAndInsertIntoDB(response, groupActive, filterValue);
				mStartIndex = mStartIndex + 200;
			}

			// The service instance can handle later intents, so the page index is reset before the
			// next request.
			mStartIndex = 1;

			if (RESPONSE_NULL.equals(response)) {
				notificationUtil.notifyProgressFinished(serviceId, new Intent(), VaultDelegate.dINSTANCE.getResources().getString(
						R.string.download_failed));
				return;
			} else if (RESPONSE_FAIL.equals(response)) {
				notificationUtil.notifyProgressFinished(serviceId, new Intent(), VaultDelegate.dINSTANCE.getResources().getString(
						R.string.download_failed));
				Intent intent_new = new Intent("create_dialog_bulkdownload");
				 intent_new.putExtra("dialog_data", message);
				 sendBroadcast(intent_new);
				 
				return;
			} else {
				// The success text is "<group label>(<filter name>) <success text>". No final
				// notification is posted if the type is outside 0 to 2.
				if (groupActive == 0) {
					notificationUtil.notifyProgressFinished(
							serviceId,
							new Intent(),
							VaultDelegate.dINSTANCE.getResources().getString(
									R.string.secret_text)
									+ "("
									+ filterName
									+ ") "
									+ VaultDelegate.dINSTANCE.getResources()
											.getString(R.string.download_success));
				} else if (groupActive == 1) {
					notificationUtil
							.notifyProgressFinished(
									serviceId,
									new Intent(),
									VaultDelegate.dINSTANCE
											.getResources()
											.getString(R.string.chamber_text)
											+ "("
											+ filterName
											+ ") "
											+ VaultDelegate.dINSTANCE
													.getResources()
													.getString(
															R.string.download_success));
				} else if (groupActive == 2) {
					notificationUtil.notifyProgressFinished(
							serviceId,
							new Intent(),
							VaultDelegate.dINSTANCE.getResources().getString(
									R.string.secret_type_text)
									+ "("
									+ filterName
									+ ") "
									+ VaultDelegate.dINSTANCE.getResources()
											.getString(R.string.download_success));
				}

				// Sent only after every page has succeeded, to signal that the download is
				// complete.
				sendBroadcast();
			}
		}
	}

	private void sendBroadcast() {
		Intent i = new Intent("com.zoho.vault.download_complete");
		sendBroadcast(i);
	}

	/**
	 * Returns the count of secrets parsed from this page. A non-success status gives 0, which ends
	 * the paging loop. If the JSON breaks partway through the array, the secrets read up to that
	 * point are still inserted.
	 */
	private int parseAndInsertIntoDB(String response, int groupActive, String filterValue) {
		// The time is taken before parsing, so downloaded_at records when this page began.
		long time = System.currentTimeMillis();
		ArrayList<Secret> secrets = new ArrayList<Secret>();
		JSONObject operation;
		JSONArray secretArray;

		try {
			operation = new JSONObject(response).getJSONObject("operation");
			String status = operation.getJSONObject("result").getString("status");

			if (getString(R.string.success_response).equals(status)) {
				secretArray = operation.getJSONObject("details").getJSONArray("SECRETS");

				for (int i = 0; i < secretArray.length(); i++) {
					secrets.add(JsonParser.generateSecretObjectFromJson(secretArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DBUtil.INSTANCE.insertSecrets(secrets);
		// Observers of the raw secrets query are told the table has changed.
		VaultDelegate.dINSTANCE.getContentResolver().notifyChange(DBContract.SECRETS_RAW_QUERY_URI, null);

		// The group is linked to the secrets as "offline" and its row is marked synced. This
		// happens on every page, even one that yields no secrets.
		if (groupActive == 0) {
			DBUtil.INSTANCE.insertIntoFilterMapper(secrets, filterValue, "offline");
			updateDownloadedAt(time, filterValue, DBContract.FILTERS_URI, "ft_downloaded_at",
					"ft_filter_id", "ft_is_synced");
		} else if (groupActive == 1) {
			DBUtil.INSTANCE.insertIntoChamberMapper(secrets, filterValue, "offline");
			updateDownloadedAt(time, filterValue, DBContract.CHAMBERS_URI, "ct_downloaded_at",
					"ct_chamber_id", "ct_is_synced");
		} else if (groupActive == 2) {
			DBUtil.INSTANCE.insertIntoSecretTypeMapper(secrets, filterValue, "offline");
			updateDownloadedAt(time, filterValue, DBContract.SECRET_TYPES_URI,
					"stt_downloaded_at", "stt_secret_type_id",
					"stt_is_synced");
		}
		return secrets.size();
	}

	/**
	 * Sets the download time column and the sync flag to 1 on the group row whose id column equals
	 * filterValue. The id is passed as a bound argument, not written into the clause.
	 */
	private void updateDownloadedAt(long time, String filterValue, Uri uri, String column, String idColumn, String isSyncd) {

		ContentValues updateValues = new ContentValues();
		updateValues.put(column, time);
		updateValues.put(isSyncd, 1);

		String selectionClause = idColumn + " = ? ";
		String[] selectionArgs = { filterValue };

		getContentResolver().update(uri, updateValues, selectionClause, selectionArgs);
	}

	/**
	 * Builds the page URL for the group type, performs a GET with the current auth token, and
	 * sorts the result into the body, RESPONSE_FAIL or RESPONSE_NULL. Any exception is turned into
	 * RESPONSE_NULL.
	 */
	protected String initBulkDownload(String filterId, int groupActive, int startIndex, int limit) {
		String response;
		try {
			String url = null;
			if (groupActive == 0) {
				// For the "ALL" filter, the URL has neither startIndex nor limit.
				if (!"ALL".equals(filterId)) {
					url = VaultDelegate.dINSTANCE.getRootUrl()
							+ VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url)
							+ "&filter=" + filterId + "&startIndex=" + startIndex + "&limit=" + limit;
				} else {
					url = VaultDelegate.dINSTANCE.getRootUrl()
							+ VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url);
				}
			} else if (groupActive == 1) {
				url = VaultDelegate.dINSTANCE.getRootUrl()
						+ VaultDelegate.dINSTANCE.getResources().getString(R.string.chambers_secrets_url) + "&chamberId="
						+ filterId + "&startIndex=" + startIndex + "&limit=" + limit;
			} else if (groupActive == 2) {
				url = VaultDelegate.dINSTANCE.getRootUrl()
						+ VaultDelegate.dINSTANCE.getResources().getString(R.string.get_secret_url) + "&filter=SECRET_TYPE&secretTypeId="
						+ filterId + "&startIndex=" + startIndex + "&limit=" + limit;
			}

			response = NetworkUtil.getResponse(url,VaultUtil.INSTANCE.getAuthToken(),
					"GET", "");
			if(response==null) {
			    response = RESPONSE_NULL;
			} else if(response != null){
			    message = JsonParser.getStatusMessage(response);
		        // Only a status message of exactly "success" keeps the body. Any other status is
		        // reported as RESPONSE_FAIL.
		        response = message.equals("success") ? response : RESPONSE_FAIL;
			}

		} catch (Exception e) {
			response = RESPONSE_NULL;
		}

		return response;
	}

	/**
	 * Displays the fixed downloading text on nbuilder, so it must run after nbuilder has been set
	 * up in onHandleIntent.
	 */
	private void notifyProgress(String message, int percentage, int serviceId, boolean indeterminate) {
		String string = getString(R.string.downloading_msg_1);
		notificationUtil.notifyProgress(nbuilder, R.drawable.ic_logo, serviceId, percentage, string, indeterminate);
	}

	/**
	 * Shows the given notification under serviceId, and replaces any notification already posted
	 * with that id.
	 */
	public void notify(Notification notification, int serviceId) {
		NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(serviceId, notification);
	}
}

package com.zoho.vault.asynctasks;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.R;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.model.Secret;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.NetworkUtil;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.net.URLEncoder;
import java.util.List;

/**
 * Fetches one page of secrets for a filter, chamber or secret type, or the results of a search,
 * and stores them with "online" mapper rows. params[0] is the filter id or the search text,
 * params[1] the filter kind (0 filter, 1 chamber, 2 secret type), params[2] the 1-based start
 * index ("0" for a search) and params[3] the current filter value.
 * The result is null when the request failed, "failed" with the server message, or "success";
 * the count is the number of secrets the server returned.
 */
public class GetFilteredSecrets extends AsyncTask<String, Void, String> {

	private static final String SUCCESS = "success";
	private static final String FAILED = "failed";

	ActivityCallback mCallback;
	boolean isPulledDown;
	String message = "";
	int secretsCount = 0;
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	DBUtil dbUtil = DBUtil.INSTANCE;

	public interface ActivityCallback {
		void onPreExecute();
		void onFinishTask(String result, int count, String errMsg);
	}

	/**
	 * With isPulledDown the filter's "online" mapper rows are replaced by the fetched page;
	 * otherwise the page is added to them (load more).
	 */
	public GetFilteredSecrets(ActivityCallback caller, boolean isPulledDown) {
		mCallback = caller;
		this.isPulledDown = isPulledDown;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the main thread, before doInBackground.
		mCallback.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		try {
			String filterId = params[0];
			int filterActive = Integer.parseInt(params[1]);
			int startIndex = Integer.parseInt(params[2]);
			String currentFilterVal = params[3];
			// A start index of 0 marks a search. Pages of a filter start at 1.
			boolean isSearch = startIndex == 0;

			String url;
			if (isSearch) {
				// The search text goes into the query string, so it is percent-encoded.
				String secretName = URLEncoder.encode(filterId, "UTF-8").replace("+", "%20");
				// For example, "my key" is sent as "my%20key": URLEncoder's '+' for a space is
				// swapped for %20.
				url = UrlUtility.INSTANCE.getSearchUrl(filterActive, currentFilterVal, secretName);
			} else {
				url = UrlUtility.INSTANCE.getSecretsUrl(filterActive, filterId, startIndex);
			}
			// A null response leaves the result null. "failed" is returned only when the server
			// answered with another status.
			String response = NetworkUtil.getResponse(url, vaultUtil.getAuthToken(), "GET", "");
			if (response != null) {
				message = JsonParser.getStatusMessage(response);
				if (VaultDelegate.dINSTANCE.getString(R.string.success_response).equals(message)) {
					List<Secret> secrets = JsonParser.parseJson(response);
					// Set before the inserts, so if an insert throws, the result is null but the
					// count keeps this page's size.
					secretsCount = secrets.size();
					if (isSearch) {
						dbUtil.insertSecrets(secrets);
						dbUtil.insertIntoSearchMapper(secrets);
					} else {
						if (isPulledDown) {
							// Deleting first leaves the filter mapped only to the fetched page.
							deleteOnlineMappings(filterActive, filterId);
						}
						// performInserts maps a general filter only to ALL, so the other filters
						// get their own rows; it notifies the list loaders last.
						if (filterActive == VaultUtil.FILTER_REGULAR && !Constants.FILTER_IDS[0].equals(filterId)) {
							dbUtil.insertIntoFilterMapper(secrets, filterId, "online");
							dbUtil.insertIntoFilterMapper(secrets, filterId, "offline");
						}
						vaultUtil.performInserts(secrets, filterId, filterActive);
					}
					result = SUCCESS;
				} else {
					result = FAILED;
				}
			}
		} catch (Exception e) {
			// Any failure, including a non-numeric params[1] or params[2], ends as a null result.
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Removes the filter's "online" rows so secrets the server no longer lists drop out.
	 */
	private void deleteOnlineMappings(int filterActive, String filterId) {
		if (filterActive == VaultUtil.FILTER_REGULAR) {
			// Only the regular, chamber and secret type kinds are handled. Any other kind deletes
			// nothing.
			dbUtil.deleteMappings(DBContract.FILTER_MAPPER_URI, "tag", "fmt_filter_id", "online", filterId);
		} else if (filterActive == VaultUtil.FILTER_CHAMBER) {
			dbUtil.deleteMappings(DBContract.CHAMBER_MAPPER_URI, "tag", "cmt_chamber_id", "online", filterId);
		} else if (filterActive == VaultUtil.FILTER_SECRET_TYPE) {
			dbUtil.deleteMappings(DBContract.SECRET_TYPE_MAPPER_URI, "tag", "stmt_secret_type_id", "online", filterId);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// A fragment that was detached meanwhile is not called back.
		if (mCallback instanceof Fragment && !((Fragment) mCallback).isAdded()) {
			return;
		}
		// The message is "" when no response came, otherwise the server's status message.
		mCallback.onFinishTask(result, secretsCount, message);
	}
}

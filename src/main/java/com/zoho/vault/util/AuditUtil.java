/*
 * Records secret-view audits: they go to the server when the app is online and into the local
 * database when it is not. clearAudits later reads the stored audits for the current user, deletes
 * each one and sends it through sendAudit again. If the upload returns no response, the background
 * task saves the audit offline again.
 */
package com.zoho.vault.util;

import android.database.Cursor;
import android.os.AsyncTask;

import com.zoho.vault.exceptions.ResponseFailureException;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum AuditUtil { //singleton class for sending audits

	INSTANCE();

	/**
	 * In online mode the JSON is built and posted in the background to the audits URL. Otherwise
	 * the audit is stored under the current user's email.
	 */
	public void sendAudit(String secretName,long secretId,Long timeStamp){
		if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE){
			String auditJson = returnJsonForAudit(secretName,secretId,timeStamp);
			new SendAuditTask(VaultDelegate.dINSTANCE.getUserEmailId(), secretName, secretId, timeStamp)
					.execute(UrlUtility.INSTANCE.getAuditsUrl(),auditJson);
		}else{
			DBUtil.INSTANCE.saveOfflineAudit(VaultDelegate.dINSTANCE.getUserEmailId(),
					secretName, secretId, timeStamp);
		}
	}

	/**
	 * Builds {"operationDetails":[{...}]} with one SecretViewed entry, scope 2, and empty reason
	 * and remarks. Returns null if building the JSON fails.
	 */
	public String returnJsonForAudit(String secretName, Long secretId,
			Long timeStamp) {
		JSONObject auditJson=null;
		JSONArray auditsArray=null;
		String data=null;

		try {
			auditJson = new JSONObject();
			JSONObject operationDetails = new JSONObject();
			auditsArray = new JSONArray();

			operationDetails.put("operatedOnId",secretId);
			operationDetails.put("operatedOnName",secretName);
			operationDetails.put("operationType","SecretViewed");
			operationDetails.put("reason","");
			operationDetails.put("remarks","");
			operationDetails.put("scope",2);
			operationDetails.put("timestamp",timeStamp);

			auditsArray.put(operationDetails);
			auditJson.put("operationDetails",auditsArray);
			data=auditJson.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	public void clearAudits(){//to clear offline audits of the user that are stored in local db
		String user = VaultDelegate.dINSTANCE.getUserEmailId();
		// A null email becomes "", so the equals check below never throws.
		if(user==null) user = "";
		// Stored audits are replayed only while an auth token exists.
		if(VaultUtil.INSTANCE.getAuthToken() != null){//to check is user is logged in with oauth

			Cursor c = DBUtil.INSTANCE.getAuditsCursor();//retrieve all the offline audits stored in local
			c.moveToFirst();
			while(!c.isAfterLast()){	
				String username = c.getString(c.getColumnIndex("oa_user_name"));			
				// Audits that belong to other users stay in the table.
				if((user.equals(username))){
					long secretId = Long.parseLong(c.getString(c.getColumnIndex("oa_secret_id")));
					String secretName = c.getString(c.getColumnIndex("oa_secret_name"));
					long timeStamp = Long.parseLong(c.getString(c.getColumnIndex("oa_time_stamp")));

					//delete audit from local db
					DBUtil.INSTANCE.deleteAudit(username, timeStamp);

					//send audit to server
					sendAudit(secretName,secretId,timeStamp);
				}
				c.moveToNext();
			}
			c.close();
		}
	}



	/**
	 * Holds the audit's own fields so that a failed upload can be saved offline again. Expects
	 * params[0] to be the URL and params[1] the audit JSON.
	 */
	private class SendAuditTask extends AsyncTask<String, Void, String> {
		private final String user;
		private final String secretName;
		private final long secretId;
		private final Long timeStamp;

		SendAuditTask(String user, String secretName, long secretId, Long timeStamp) {
			this.user = user;
			this.secretName = secretName;
			this.secretId = secretId;
			this.timeStamp = timeStamp;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				// The JSON is URL-encoded into a single INPUT_DATA form field of the POST body.
				response = VaultUtil.INSTANCE.getResponse(params[0], VaultUtil.INSTANCE.getAuthToken(), "POST", "INPUT_DATA="+URLEncoder.encode(params[1]));
			} catch (ResponseFailureException e) {
				e.printStackTrace();
			}			
			// No answer: the audit is kept offline and sent again when the app next goes online.
			if (response == null)
				DBUtil.INSTANCE.saveOfflineAudit(user, secretName, secretId, timeStamp);
			return response;
		}
	}
}

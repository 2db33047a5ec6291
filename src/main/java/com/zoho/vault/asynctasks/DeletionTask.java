/*
 * Deletes a batch of secrets on the server, removes the ones the server confirms from the local
 * database, and reports the outcome. The ids go out in one POST built by getIds. getDeletedIds
 * parses which ids the server deleted, and only those are removed locally in the background.
 * onPostExecute then pairs each id with the name at the same index in the secret names list to
 * tell the user which secrets stayed. The hosting fragment must implement ActivityCallBack.
 */
package com.zoho.vault.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.model.Secret;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class DeletionTask extends AsyncTask<String, Void, String>  {

	Fragment fg;
    Context context;
    /**
     * Parallel to id_list: entry i names the secret whose id is entry i of id_list, so both lists
     * need the same length and order.
     */
    ArrayList<String> secret_name_list;
    ArrayList<Long> id_list;
    List <Secret> mSecrets = null;
    ActivityCallBack mCallback;
    
    String message = "";
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	DBUtil dbUtil = DBUtil.INSTANCE;
    /**
     * First holds the server's raw UNDELETED text from getDeletedIds, then is rebuilt in
     * onPostExecute as a comma-joined list of secret names.
     */
    private String undeletedNewString = "";
    private String deletedNewString = "";
    private ArrayList<String> undeleted_id_list = new ArrayList <String> ();
    /**
     * Server-confirmed deleted ids as strings; onPostExecute compares them against each requested
     * id's toString.
     */
    private ArrayList<String> deleted_id_list = new ArrayList <String> ();
    
    public DeletionTask(Fragment fg, Context con, ArrayList<Long> id_list, ArrayList<String> secret_names) {
        this.fg = fg;
     	// The cast throws ClassCastException at construction if the fragment does not implement
     	// ActivityCallBack.
     	mCallback = (ActivityCallBack) fg;
        this.context = con;
        this.id_list = id_list;
    	this.secret_name_list = secret_names; 
    }
    
    public interface ActivityCallBack {
    	public void onFinishDeletionTask();
    }
    
    @Override
    protected void onPreExecute() {
    	VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), null, VaultDelegate.dINSTANCE.getResources().getString(R.string.deleting_secrets));
    }
 
	@Override
	protected String doInBackground(String... params) {
		String ids = getIds();
		String url = UrlUtility.INSTANCE.getDeletionUrl(ids);
		// Only spaces are percent-encoded; other characters in the URL go out unchanged.
		url = url.replaceAll(" ", "%20");
		String response = null;
		try {
        	response = VaultUtil.INSTANCE.getResponse(url, vaultUtil.getAuthToken(), "POST", "");
			if(response != null) {
				message = JsonParser.getStatusMessage(response);
	            if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
	            	// Parsing must come before performDeletion, which receives only the ids the
	            	// server reported as deleted, not every requested id.
	            	getDeletedIds(response);
	            	dbUtil.performDeletion(deleted_id_list);
	            } else {
	            	// Sentinel telling onPostExecute to show the server's status message instead
	            	// of the generic error.
	            	response = "failed";
	            }
			}
        } catch(ResponseFailureException e) {
        	e.printStackTrace();
        	// A null result makes onPostExecute show the generic try-again alert.
        	response = null;
        }
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		VaultAlert.INSTANCE.dismissProgressDialog();
		if(result == null) {
			((VaultActivity) context).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
		} else if(result.equals("failed")) {
			((VaultActivity) context).showErrorAlert(message); 
		} else {
			mCallback.onFinishDeletionTask();
			// Both strings are rebuilt from names only when the server deleted something or
			// reported leftovers; otherwise they keep what getDeletedIds left.
			if ((deleted_id_list.size() != 0) || !(undeletedNewString.equals(""))) {
                deletedNewString = "";
                undeletedNewString = "";
                for (int i = 0; i < id_list.size(); i++) {
                    // Example: ids [5, 9] with a deleted list of ["5"] put the first name in
                    // deletedNewString and the second in undeletedNewString.
                    if (deleted_id_list.indexOf(id_list.get(i).toString()) != -1) {
                        if (deletedNewString.equals("")) {
                            deletedNewString += secret_name_list.get(i);
                        } else {
                            deletedNewString += "," + secret_name_list.get(i);
                        }
                        
                    } else {
                        if (undeletedNewString.equals("")) {
                            undeletedNewString += secret_name_list.get(i);
                        } else {
                            undeletedNewString += "," + secret_name_list.get(i);
                        }
                        
                    }
                }
            }
            // The success toast appears only when every requested secret was deleted; any leftover
            // name switches to the failure alert below instead.
            if (deleted_id_list.size() != 0 && undeletedNewString.equals("")) {
            	Toast.makeText(context, context.getResources().getString(R.string.deletion_success), Toast.LENGTH_SHORT).show();
            }
            if (!undeletedNewString.equals("")) {
            	((VaultActivity) context).showErrorAlert(context.getResources().getString(R.string.deletion_failure_text1)+" "+undeletedNewString+" "+context.getResources().getString(R.string.deleteion_failure_text2)); 
            }
		}
	}
	
	/**
	 * Joins the ids as repeated secretId values: [5, 9, 12] becomes "5&secretId=9&secretId=12",
	 * and an empty list gives an empty string.
	 */
	private String getIds() {
    	String ids = "";
    	for(int i=0;i<id_list.size();i++) {
    		if(i != id_list.size()-1) {
    			ids += String.valueOf(id_list.get(i))+"&secretId=";
    		}
    		else {
    			ids += String.valueOf(id_list.get(i));
    		} 
    	}
		return ids;
	}
	
    /**
     * Reads operation.details.DELETED and UNDELETED. It strips the first and last character of
     * DELETED, splits the rest on commas and strips the first and last character of each token, so
     * a value of ["12","34"] yields 12 and 34. Any exception is printed, and the lists keep
     * whatever was added before it.
     */
    public void getDeletedIds(String response){
        deleted_id_list.clear();
        deletedNewString = "";
        undeletedNewString = "";
        undeleted_id_list.clear();
        JSONObject detailsJsonObject;
        try {
            detailsJsonObject = new JSONObject(response);
            detailsJsonObject = detailsJsonObject.getJSONObject("operation");
            detailsJsonObject = detailsJsonObject.getJSONObject("details");
            String deleted = detailsJsonObject.optString("DELETED");
            deletedNewString = deleted.substring(1, deleted.length() - 1);

            if (deletedNewString.length() != 0) {
                StringTokenizer strTkn = new StringTokenizer(deletedNewString, ",");
                while (strTkn.hasMoreTokens()) {
                    String str = strTkn.nextToken();
                    str = str.substring(1,str.length()-1);
                    deleted_id_list.add(str);
                }
            }

            String unDeleted = detailsJsonObject.optString("UNDELETED");
            undeletedNewString = unDeleted.substring(1, unDeleted.length() - 1);
            }

        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
 }

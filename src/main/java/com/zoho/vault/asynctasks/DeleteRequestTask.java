/*
 * Deletes a batch of access requests on the server in one call and, on success, removes them from
 * the local store, as a background task whose fragment is also its callback. The id list drives
 * both the request URL and the local deletion. onPreExecute shows a progress dialog and
 * onPostExecute closes it. On a failed call an error alert is shown; otherwise the fragment gets
 * the raw response.
 */
package com.zoho.vault.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.ArrayList;

public class DeleteRequestTask extends AsyncTask<String, Void, String> {
    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    String message = "";
    ActivityCallBack mCallback;
    Long reqId;
    Fragment fg;
    /**
     * Ids of the requests to delete; the same list builds the URL and the local deletion.
     */
    ArrayList<Long> id_list;
    Context context;

    public interface ActivityCallBack {
        void onFinishDeleteRequestTask(String response);
    }

    public DeleteRequestTask(Fragment fg, Context con, ArrayList<Long> id_list) {
        // The cast throws ClassCastException if the fragment does not implement ActivityCallBack.
        this.mCallback = (ActivityCallBack) fg;
        this.context = con;
        this.id_list = id_list;
        this.fg = fg;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        VaultAlert.INSTANCE.showProgressDialog(fg.getActivity(), null, VaultDelegate.dINSTANCE.getResources().getString(R.string.delete_request_dialog));

    }

    /**
     * Joins the ids with commas and no spaces, so [12, 7, 30] becomes "12,7,30"; an empty list
     * gives an empty string.
     */
    private String getIds() {
        String result = "";
        for (int i = 0; i < id_list.size(); i++) {
            if (i != id_list.size() - 1) {
                result += String.valueOf(id_list.get(i)) + ",";
            } else {
                result += String.valueOf(id_list.get(i));
            }
        }
        return result;
    }

    @Override
    protected String doInBackground(String... params) {

        String url = UrlUtility.INSTANCE.getDeletionRequestUrl(getIds());
        // All ids go in one DELETE, so a single response status decides for the whole batch.
        String requestMethodType = "DELETE";
        try {
            String response = vaultUtil.getResponse(url, vaultUtil.getAuthToken(), requestMethodType, "");
            if (response != null) {
                message = JsonParser.getStatus(response);
                if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                    // Local rows are removed only after the server reports success; each id
                    // becomes its decimal string for DBUtil.
                    ArrayList<String> deletedList = new ArrayList<String>();
                        for(int k=0; k<id_list.size(); k++){
                            deletedList.add(""+String.valueOf(id_list.get(k)));
                        }
                    DBUtil.INSTANCE.deleteRequest(deletedList);
                    // Follows the row deletion, updating request status by the same ids.
                    DBUtil.INSTANCE.updateRequestStatusByReqId(deletedList);
                }
            }
            // Returned even when its status is not success; the fragment reads the status.
            return response;
        } catch (ResponseFailureException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        VaultAlert.INSTANCE.dismissProgressDialog();
        // The fragment is touched only while attached, since getActivity() returns null after
        // detachment.
        if(fg!=null && fg.isAdded()){
        if (s == null) {
            ((VaultActivity) fg.getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
        } else {
            mCallback.onFinishDeleteRequestTask(s);
          }
        }
    }
}

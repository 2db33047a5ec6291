/*
 * Searches access requests and lets the fragment reload its list from the database. onPreExecute
 * shows the loading view. The background step builds the search URL from the expression, criteria
 * and status in params, fetches it, clears the matching search table and, on a success status,
 * stores the parsed requests. onPostExecute reports errors on the VaultActivity, hides the loader
 * and restarts loader 1 on the fragment so it requeries. isRequestMade picks both the URL and the
 * tables: requests made by the user, or admin requests. A null result means failure.
 */
package com.zoho.vault.asynctasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.fragments.SearchAdminRequests;
import com.zoho.vault.fragments.SearchRequestsMade;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.ArrayList;
import java.util.Properties;

/**
 * AsyncTask to search access requests.
 * Executes the search call in background and show the results
 * in {@link com.zoho.vault.fragments.SearchAdminRequests} or {@link com.zoho.vault.fragments.SearchRequestsMade}
 */
public class SearchRequestsTask extends AsyncTask<String, Void, String> {

    ListView listView;
    View view = null;
    View loadingView = null;
    View footerView;
    TextView footerText;
    ProgressBar loadMorebar;
    /**
     * true selects the requests-made URL and tables; false selects the admin-request ones.
     */
    boolean isRequestMade;
    Fragment fg;
    String message = "";

    /**
     * Initialize the fragment and view.
     *
     * @param fg
     * @param view
     * @param isRequestMade {@code true} is requests is made.
     */
    public SearchRequestsTask(Fragment fg, View view, View footerView, boolean isRequestMade) {

        this.view = view;
        this.isRequestMade = isRequestMade;
        this.fg = fg;
        // view and footerView must contain these IDs, because the lookups happen here in the
        // constructor.
        listView = (ListView) view.findViewById(R.id.layoutlistview);
        this.footerView = footerView;
        loadMorebar = (ProgressBar) footerView.findViewById(R.id.secrets_load_more_progress);
        footerText = (TextView) footerView.findViewById(R.id.footer_text);
        loadingView = view.findViewById(R.id.pageLoadingView);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        view.setTag(true);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(String... params) {
        // perform searching of requests
        String response = null;
        try {

            //Check the application mode, if online then perform the request otherwise show the error
            if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                // params needs at least three entries. Null expression or criteria become empty,
                // and params[2] is turned into a status code.
                String searchExpression = params[0] == null ? "" : params[0];
                String searchCriteria = params[1] == null ? "" : params[1];
                int statusCode = VaultUtil.INSTANCE.getRequestStatusCode(params[2]);

                // Get the url to search vault requests
                String url = UrlUtility.INSTANCE.getSearchAccessRequestOperationUrl(isRequestMade, searchExpression, searchCriteria, statusCode);

                // Get the search result
                response = VaultUtil.INSTANCE.getResponse(url, VaultUtil.INSTANCE.getAuthToken(), "GET", "");
                // Once the call returns, the old search rows are deleted before the reply is
                // checked. A null reply or a failed status therefore leaves that table empty, and
                // the reloaded list shows nothing.
                Uri uri;
                if (!isRequestMade) {
                    uri = DBContract.PWD_SEARCH_ADMIN_REQUEST_URI;
                } else {
                    uri = DBContract.PWD_SEARCH_REQUEST_MADE_URI;
                }
                // Removes if there's any.
                DBUtil.INSTANCE.delete(uri, null, null);

                // message gets the status from the reply and is compared with the success text to
                // decide whether to store results.
                if (response != null) {
                    // Get status from the reponse obtained
                    message = JsonParser.getStatus(response);

                    // if the response is success then parse and store it in database.
                    if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                        // Parse the password requests list
                        ArrayList<Properties> passwordList = JsonParser.parsePasswordRequestsList(response);
                        // Insert password requests into table
                        DBUtil.INSTANCE.insertPasswordRequestIntoSearchMapper(passwordList, isRequestMade);
                        // Store the requests for both online and offline use.
                        DBUtil.INSTANCE.insertPasswordRequest(passwordList, isRequestMade, "online");
                        // The same list is stored twice, once tagged online and once offline.
                        DBUtil.INSTANCE.insertPasswordRequest(passwordList, isRequestMade, "offline");
                    }

                }
            }
        } catch (ResponseFailureException e) {
            // A failed response call returns null, which the UI reports as the generic error.
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            // Any other exception, such as a parse failure after the fetch, returns whatever reply
            // was already received. onPostExecute then judges it by its status message.
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Skips all UI work when the fragment is null or no longer attached.
        if (fg != null) {
            if (fg.isAdded()) {
                // Null shows both an error dialog and a toast with the same text.
                if (response == null) {
                    ((VaultActivity) fg.getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
                    VaultAlert.INSTANCE.showMessage(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again), Toast.LENGTH_SHORT);

                } else {
                    // Uses the status message rather than the status. Any text other than the
                    // success text is shown as the error.
                    String message = JsonParser.getStatusMessage(response);
                    if (!message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                        ((VaultActivity) fg.getActivity()).showErrorAlert(message);
                    }
                }
                // The loader is restarted even after an error, so the list reflects the table as
                // it now stands.
                if (fg.getActivity() != null) {
                    loadingView.setVisibility(View.INVISIBLE);

                    // Loader id 1 is restarted on whichever fragment type this is, with that
                    // fragment as the callbacks.
                    if (fg instanceof SearchAdminRequests) {
                        fg.getLoaderManager().restartLoader(1, null, ((SearchAdminRequests) fg));
                    } else if (fg instanceof SearchRequestsMade) {
                        fg.getLoaderManager().restartLoader(1, null, (SearchRequestsMade) fg);
                    }
                }
            }
        }

    }
}

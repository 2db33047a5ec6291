/*
 * Shows the host's secrets in a paged, filterable list backed by a local database loader, and lets
 * the user refresh from the server, page further, search, open a secret or select several to
 * delete. The host activity supplies the filter lists and the navigation callbacks, and it
 * receives the search, add and open requests. A filter choice is stored as a group and child
 * position, which getCurrentFilterVal turns into a filter kind and value. Server fetches run
 * through GetFilteredSecrets, whose onFinishTask restarts the loader so that onLoadFinished can
 * redraw the list, the footer and the paging state. The floating add button, swipe refresh and the
 * drawer lock follow the online mode and whether multi-select is open.
 */
package com.zoho.vault.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.HintActivity;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.SecretsCursorAdapter;
import com.zoho.vault.asynctasks.DeletionTask;
import com.zoho.vault.asynctasks.GetFilteredSecrets;
import com.zoho.vault.asynctasks.GetSecretTypesTask;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.ActionBarRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Acts as the loader callback for the secrets cursor, the pull listener of the refresh layout and
 * the completion callback for fetch, delete and secret-type tasks, so every task result comes back
 * to one of its methods.
 */
public class SecretsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, ActionBarRefreshLayout.PullActionListener,
        GetFilteredSecrets.ActivityCallback, DeletionTask.ActivityCallBack, GetSecretTypesTask.ActivityCallback {

    /**
     * True only while the last loaded page looked full, so that scrolling to the end may request
     * the next page; updateResourceCount is the only method that changes it.
     */
    private boolean isPullUpRefreshNeeded = false;
    /**
     * Row count reported by the last finished fetch; it is reset to 0 before each new fetch, and
     * updateResourceCount reads it to decide whether another page can exist.
     */
    private int pullUpRefreshCount = 0;
    private boolean mSearchQuerySubmitted = false;
    VaultActivityCallback mCallback;
    /**
     * Filter values handed to the host when the add button is pressed; onLoadFinished sets type_id
     * only under a secret-type filter and chamber_type_id only under a chamber filter, and leaves
     * the other empty.
     */
    private String type_id = "", chamber_type_id = "";

    // true if get_Secrets on load-more call has already started
    private boolean isPullUpStarted = false;
    /**
     * Row count of the adapter at the last load, or -1 before the first load has finished.
     */
    private int resourceCount = -1;
    /**
     * Decides where the list scrolls after data arrives: 0 jumps to the last row after a load or
     * view reuse, 1 jumps to the top after a successful server fetch, and 2, set by paging, moves
     * nothing.
     */
    private int scrollPolicy = 0;
    /**
     * Whether multi-select is active, which makes a tap toggle a row's selection instead of
     * opening the secret.
     */
    private boolean firstLongpressDone = false;
    private VaultUtil vaultUtil = VaultUtil.INSTANCE;
    /**
     * Filter id lists copied from the host; a child position in group 1 or 2 indexes into these,
     * so they must match the host's filter menu.
     */
    private ArrayList<Long> mChamberIds = new ArrayList<Long>();
    private ArrayList<Long> mSecretTypeIds = new ArrayList<Long>();
    private DBUtil dbUtil;

    // 0 - Primary Filtering, 1 - Chamber Filtering, 2 - Secret Type Filtering
    private int mFilterActive = 0;
    /**
     * Value paired with mFilterActive: an entry of Constants.FILTER_IDS for primary filters, or a
     * chamber or secret-type id written out as a string.
     */
    private String mCurrentFilterVal = "ALL";
    /**
     * Number of selected rows in multi-select; onResume leaves the drawer locked while it is
     * non-zero.
     */
    private int selectedSecretsCount = 0;

    private ListView mListView;
    private CursorAdapter mAdapter;
    private View mEmptyView;
    private View fab;
    private View mProgressBar;
    private TextView footerView;
    public static final int SECRETS_LOADER = 1;
    ActionBarRefreshLayout swipeRefreshLayout;
    View mFooterView;
    /**
     * One-based start row for the next server fetch; it begins at 1 and pullUptoRefresh advances
     * it by 200 for each further page.
     */
    private int mStartIndex = 1;
    // Pull down for this time
    private boolean isPulledDown = true;
    private ActionMode mActionMode;
    private boolean isActionModeOpen = false;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private AlertDialog deletedialog,accessControlOperationDialog;
    private Menu menu;
    private ArrayList<Long> id_list;
    private ArrayList<String> secret_name_list;
    /**
     * Only written through setModeChangedHandled in this class.
     */
    private boolean modeChangeHandled = true;
    private View mParentView;
    private ProgressBar pbar;
    /**
     * Group and child position of the active filter; they are restored from saved state in
     * onCreateView and replaced in handleFilterClicked.
     */
    int mGroupPos = 0, mChildPos = 0;
    private Handler mHandler;
    private int isAccessControlConfigured;
    private TextView emptyViewText;
    private ImageView emptyViewImg;
    private int status = 0;
    private boolean expanded = false;
    /**
     * Search text saved in onPause while the search view is open, so onCreateOptionsMenu can
     * expand the view again and restore the text.
     */
    String query = "";


    public void setModeChangedHandled(boolean mode) {
        modeChangeHandled = mode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails fast at attach time, so later calls through mCallback can assume the
            // activity implements the interface.
            mCallback = (VaultActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSecretSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbUtil = DBUtil.INSTANCE;
        scrollPolicy = 1;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Positions saved by onSaveInstanceState are read back before the first inflate, so
        // getCurrentFilterVal below starts from the filter that was active before.
        if (savedInstanceState != null) {
            mGroupPos = savedInstanceState.getInt("groupPos");
            mChildPos = savedInstanceState.getInt("childPos");
        }

        // The inflated view is kept in a field and reused when the fragment's view is created
        // again, so the list, adapter and loader are set up once only.
        if (mParentView == null) {
            mParentView = inflater.inflate(R.layout.frag_secrets_list, container, false);
            checkScrollPosition();

            initListView();

            // The empty view which shows "No Items"
            mEmptyView = mParentView.findViewById(R.id.emptyView);

            emptyViewImg = (ImageView) mEmptyView.findViewById(R.id.emptyImage);
            ColorFilter cf = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.empty_view_img_color), PorterDuff.Mode.SRC_ATOP);
            emptyViewImg.setColorFilter(cf);
            Drawable d = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.no_secret);
            d.setColorFilter(cf);
            emptyViewImg.setImageDrawable(d);

            emptyViewText = (TextView) mEmptyView.findViewById(R.id.emptyMessage);
            emptyViewText.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_sec_found));

            mProgressBar = mParentView.findViewById(R.id.secrets_update_progress);

            // Both id lists must be in place before getCurrentFilterVal and
            // setFloatingActionButton, since those index into them by mChildPos.
            mChamberIds = mCallback.getChamberIds();
            mSecretTypeIds = mCallback.getSecretTypeIds();
            // show the actionbar for this fragment

            ((VaultActivity) getActivity()).getSupportActionBar().show();

            // The progress bar stays visible until onLoadFinished calls setLoading(false).
            setLoading(true);

            getCurrentFilterVal();
            setFloatingActionButton();
            //start the loader to fetch secrets
            getLoaderManager().initLoader(SECRETS_LOADER, null, this);

        } else {
            // remove the dangling view
            if (mParentView.getParent() != null)
                ((ViewGroup) mParentView.getParent()).removeView(mParentView);
            // A view can have only one parent, so the reused view is removed from its old
            // container before it is returned again.
            checkScrollPosition();
            swipeRefreshLayout.setRefreshing(false);
            // With scroll policy 0, the jump to the last row is posted with a 200 ms delay so that
            // it runs after the list has been laid out again.
            if (scrollPolicy == 0) {
                mListView.clearFocus();
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(mAdapter.getCount() - 1);
                    }
                }, 200);
            }
        }

       // Swipe refresh is allowed only in online mode, because onRefresh has to reach the server.
       if(VaultUtil.INSTANCE.getAppMode()==Constants.ApplicationMode.ONLINE_MODE){
           setPullDownToRefresh(true);
       }else{
           setPullDownToRefresh(false);
       }

        mListView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
                getActivity(), R.anim.listview_layout_animation));
        return mParentView;
    }

    private void setFloatingActionButton() {
        // The add button forwards whichever of type_id or chamber_type_id onLoadFinished set, so a
        // new secret can start under the active type or chamber filter.
        mParentView.findViewById(R.id.floatingActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.addSecret(type_id, chamber_type_id);
            }
        });
        toggleFABInitially();
    }

    @Override
    public void onCreateOptionsMenu(final Menu themenu,MenuInflater inflater){
        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.secrets_fragment_menu, themenu);
            menu = themenu;
            setSearchMenu();
            // The menu is rebuilt after a pause; if onPause saw the search view open, the view is
            // expanded again and its saved text restored without submitting it.
            if (mSearchView != null && mSearchMenuItem != null && expanded) {
                MenuItemCompat.expandActionView(mSearchMenuItem);
                mSearchView.setQuery(query, false);
            }
        } 
        super.onCreateOptionsMenu(themenu, inflater);
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The drawer stays locked while multi-select still has rows selected.
            if (selectedSecretsCount == 0)
                mCallback.unlockDrawer();
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(mCallback.getActionBarTitle());
            ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(mCallback.getActionBarSubtitle());
            // Each resume starts paging from the first row again.
            mStartIndex = 1;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records whether search was open and what text it held, so onCreateOptionsMenu can
        // restore it later.
        if (getActivity() != null && mSearchView != null && mSearchMenuItem != null) {
            if (MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
                expanded = true;
                query = mSearchView.getQuery().toString();
            } else
                expanded = false;
        }
    }

    /**
     * Copies the host's chamber and secret-type id lists again after the host has rebuilt them.
     */
    public void refreshOfHeaderDone() {
        mChamberIds = mCallback.getChamberIds();
        mSecretTypeIds = mCallback.getSecretTypeIds();
    }

    /**
     * Sets whether the loading progress bar is shown. The ListView is also
     * hidden when the argument is true. This should be set to true when the
     * secrets list is being refreshed and false otherwise.
     */
    public void setLoading(boolean isLoading) {
        // While loading, the list is made invisible rather than gone, so it keeps its layout; the
        // empty view is hidden until onLoadFinished shows it for an empty cursor.
        if (isLoading) {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.INVISIBLE);
        }
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);

    }


    private void initListView() {

        mListView = (ListView) mParentView.findViewById(R.id.secrets_listview);

        // Enable fastscroll
        mListView.setFastScrollEnabled(true);

        // Add/Edit Floating Action Button
        fab = mParentView.findViewById(R.id.floatingActionButton);

        // Implement pull-to-refresh
        swipeRefreshLayout = (ActionBarRefreshLayout) mParentView
                .findViewById(R.id.swiperefresh_listview);

        // Sets the four colours of the refresh spinner.
        swipeRefreshLayout.setColorScheme(R.color.zoho_red, R.color.zoho_green,
                R.color.zoho_blue, R.color.zoho_yellow);

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer shows the row count or the load-more progress; it is added before setAdapter,
        // which older ListView versions require, and is not selectable.
        mFooterView = inflater.inflate(R.layout.footer_secrets_list, null,
                false);
        footerView = (TextView) mFooterView.findViewById(R.id.footer_text);
        pbar = (ProgressBar) mFooterView.findViewById(R.id.secrets_load_more_progress);
        mListView.addFooterView(mFooterView, null, false);
        // The adapter starts with no cursor; onLoadFinished swaps in the loader's cursor.
        mAdapter = new SecretsCursorAdapter(getActivity(), null, this);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Runs each time the last row, here the footer, is fully reached.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    // isPullUpStarted blocks a second page request while one is running;
                    // onLoadFinished clears it once the new rows are shown, and pullUptoRefresh
                    // clears it if no request is sent.
                    if (!isPullUpStarted && isPullUpRefreshNeeded
                            && vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                        isPullUpStarted = true;
                        pullUptoRefresh();
                    } else {
                        // When no further page is expected, or one is already loading, the footer
                        // shows the current count instead.
                        setFooterText();
                    }
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Multi-select exists only online, because deletion needs the server.
                if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                    // The first long press opens the contextual action bar and hides the add
                    // button; the same press then selects its row below.
                    if (!firstLongpressDone) {
                        firstLongpressDone = true;
                        mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(modeCallBack);
                        mParentView.findViewById(R.id.floatingActionButton).setVisibility(View.GONE);
                    }
                    if (firstLongpressDone)
                        updateDeletionList(position);
                } else
                    Toast.makeText(getActivity(), getString(R.string.app_offline), Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so the item click listener does not also
                // toggle the same row.
                return true;
            }
        });

        swipeRefreshLayout.setPullActionListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);

        mListView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
                getActivity(), R.anim.listview_layout_animation));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // In multi-select a tap toggles the row; otherwise the tap goes through the
                // access-control check before a secret opens.
                if (firstLongpressDone)
                    updateDeletionList(position);
                else
                    checkAccessControl(position);
            }
        });
    }

    /**
     * Opens the tapped secret, or asks the user to request or renew access for a secret under
     * access control. With a flag of 0 it opens at once; with a flag of 1 and request status 4 it
     * opens only while the stored validity time is still ahead of now. Otherwise it shows the
     * request dialog, and any other flag value shows an error alert.
     */
    private void checkAccessControl(int position) {
        Long secId = null, chkreqid = null, timeout = null, checkoutValidity = null;
        int reqStatus = 0;
        String secName = "";
        Cursor c = mAdapter.getCursor();
        // All values come from the cursor row under the tapped position; row positions match
        // cursor positions because the list has a footer but no header.
        if (c.moveToPosition(position)) {
            isAccessControlConfigured = c.getInt(c
                    .getColumnIndex("st_access_control_configured"));
            int secretIdIndex = c
                    .getColumnIndex("st_secret_id");
            secId = c.getLong(secretIdIndex);
            reqStatus = c
                    .getInt(c
                            .getColumnIndex("st_request_status"));
            timeout = c
                    .getLong((c
                            .getColumnIndex("st_checkout_timeout")));
            Long checkOutTime = c
                    .getLong(c
                            .getColumnIndex("st_checkout_time"));
            checkoutValidity = c
                    .getLong(c
                            .getColumnIndex("st_remaining_checkout_validity"));
            chkreqid = c.getLong(c
							.getColumnIndex("st_request_id"));
            secName = c
                    .getString(c
                            .getColumnIndex("st_secret_name"));
        }
        if (isAccessControlConfigured == 0) {
            displaySecretDetails(secId, secName);
        }
        else if (isAccessControlConfigured == 1) {
            // This is ac sec
            if (reqStatus == 4) { // valid checkout
                // If the validity time has passed, the local row is set back to status -1, its
                // request record is updated, and the request dialog opens with status -1.
                if (isCheckoutValid(checkoutValidity))
                    displaySecretDetails(secId, secName);
                else {
                    // checkout is expired
                    dbUtil.updateAfterCheckIn(-1,
                            secId);
                    dbUtil.updateAccessRequest(chkreqid, -1,
                            DBContract.PWD_REQUEST_MADE_URI);
                    showOperationConfirmation(timeout, chkreqid, secId, -1, secName);
                }
            } else
                showOperationConfirmation(timeout, chkreqid, secId, reqStatus, secName);
        } else {
            ((VaultActivity)getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.access_control_app_offline));
        }
    }

    // check whether the checkout is still valid
    private boolean isCheckoutValid(Long checkoutValidity) {
        // The validity column is compared with the current time in milliseconds, so it has to hold
        // an epoch time in milliseconds.
        long cur = System.currentTimeMillis();
        return cur < checkoutValidity;
    }

    /**
     * Shows a two-button dialog whose title and message come from the request status and the
     * timeout; OK hands the request details to the host, but only in online mode.
     */
    private void showOperationConfirmation(final Long timeout, final Long chkreqid, final Long secId,
                                           final int status, final String secName) {
        // No dialog is built when the activity is finishing, since showing one then would fail.
        if(!getActivity().isFinishing()){
            AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_latest, null);

            TextView title = (TextView) alertView.findViewById(R.id.settings_title);
            TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);

            title.setText(vaultUtil.getTitle(status));
            msg.setText(vaultUtil.getMsg(status, timeout));

            ((TextView) alertView.findViewById(R.id.doneButton)).setText(R.string.ok);

            alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The dialog is kept in a field so that both button handlers can dismiss it.
                    accessControlOperationDialog.dismiss();
                }
            });

            alertView.findViewById(R.id.doneButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                                showAccessControlDetails(status, secId, secName, chkreqid, timeout);
                            } else
                                VaultAlert.INSTANCE.showMessage(getString(R.string.app_in_offline_mode), Toast.LENGTH_SHORT);
                            accessControlOperationDialog.dismiss();
                        }
                    });
            alert.setView(alertView);
            accessControlOperationDialog = alert.create();
            accessControlOperationDialog.show();
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> secrets_loader = null;
        // Swipe refresh is disabled while the cursor loads; onLoadFinished enables it again if the
        // app is online.
        swipeRefreshLayout.setEnabled(false);
        switch (id) {
            case SECRETS_LOADER:
                // If filter is primary
                if (mFilterActive == 0)
                    secrets_loader = dbUtil.getSecretsCursor(getActivity().getApplicationContext(),
                            mCurrentFilterVal, mFilterActive,
                            vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE,
                            false, null);

                    // Filter is chamber, get that secrets alone
                else if (mFilterActive == 1)
                    secrets_loader = dbUtil.getSecretsCursor(getActivity().getApplicationContext(),
                            mCurrentFilterVal, mFilterActive,
                            vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE,
                            false, null);

                    // Secret Type filtering
                else if (mFilterActive == 2)
                    secrets_loader = dbUtil.getSecretsCursor(getActivity().getApplicationContext(),
                            mCurrentFilterVal, mFilterActive,
                            vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE,
                            false, null);

                break;
        }
        return secrets_loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor swapCursor) {
        // Before the cursor swap, any previous cursor is returned, not closed; the loader manager
        // closes the cursors it owns.
        mAdapter.swapCursor(swapCursor);

       if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE){
           setPullDownToRefresh(true);
       }else{
           setPullDownToRefresh(false);
       }

        // Example: with the secret-type filter (kind 2) set to value 57, type_id becomes "57" and
        // chamber_type_id becomes empty, so the add button starts a secret of that type.
        if (mFilterActive == 2) {
            type_id = mCurrentFilterVal;
        } else {
            type_id = "";
        }
        if (mFilterActive == 1) {
            chamber_type_id = mCurrentFilterVal;
        } else {
            chamber_type_id = "";
        }

        // Paging state has to be worked out after the swap, because it reads the new adapter
        // count.
        updateResourceCount(mCurrentFilterVal);

        // reset the flag once adapter is refreshed
        isPullUpStarted = false;

        setLoading(false);
        // Every empty result shows the empty view; a non-empty one shows the list, updates the
        // footer and may scroll to the end.
        if (mAdapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setEmptyView(mEmptyView);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            setFooterText();
            if (scrollPolicy == 0) {
                mListView.clearFocus();
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(mAdapter.getCount() - 1);
                    }
                }, 200);
            }
        }
    }

    /**
     * Decides whether another server page may exist. Paging stays on only when the row count is a
     * positive multiple of 200 and the last fetch did not return fewer than 200 rows. Example: 400
     * rows with the flag off turns it on; a later load of 550 rows gives 550 % 200 = 150 and turns
     * it off; 600 rows after a fetch of 200 keeps it on. The parameter is not read.
     */
    private void updateResourceCount(String filterValue) {
        resourceCount = mAdapter.getCount();
        if (resourceCount == 0 || resourceCount < 200 || resourceCount % 200 > 0) {
            isPullUpRefreshNeeded = false;
        } else {
            if (isPullUpRefreshNeeded) {
                if (pullUpRefreshCount == 0 || pullUpRefreshCount < 200) {
                    isPullUpRefreshNeeded = false;
                }
            } else {
                if (resourceCount % 200 == 0) {
                    isPullUpRefreshNeeded = true;
                }
            }
        }
    }

    // Populate footer text based on available secrets
    private void setFooterText() {

        // The load-more spinner is hidden, so the footer text becomes visible again.
        if (pbar != null)
            pbar.setVisibility(View.GONE);

        // The footer joins two string resources around the adapter count, then adds a full stop.
        String footer_text = VaultDelegate.dINSTANCE.getResources().getString(
                R.string.secrets_showing_text)
                + " "
                + mAdapter.getCount()
                + " "
                + VaultDelegate.dINSTANCE.getResources().getString(R.string.secrets_text) + ".";
        footerView.setText(footer_text);
        // Each footer update may start the one-time hint screen.
        showHint();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Drops the adapter's reference to the cursor that the loader is about to release.
        mAdapter.swapCursor(null);
    }

    long mFilterClickedAt = 0;

    /**
     * Switches to a filter chosen by group and child position. The add button fades out and the
     * list shows loading; online with a network it fetches the first server page, otherwise it
     * reloads local data after 300 ms.
     */
    public void handleFilterClicked(int groupPos, int childPos) {
        scrollPolicy = 1;
        mFilterClickedAt = System.currentTimeMillis();
        mStartIndex = 1;
        setModeChangedHandled(true);
        mGroupPos = groupPos;
        mChildPos = childPos;

        startFadeOut();

        setLoading(true);

        if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE
                && vaultUtil.checkNetworkConnection()) {
            // A filter change is a fresh first-page load, so paging starts from row 1 and the
            // count of the previous fetch is cleared.
            isPulledDown = true;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            getCurrentFilterVal();
            pullUpRefreshCount = 0;

            // The task arguments are the filter value, the filter kind as text, the start row and
            // the filter value again; results arrive in onPreExecute and onFinishTask.
            new GetFilteredSecrets(SecretsFragment.this, isPulledDown)
                    .execute(new String[]{mCurrentFilterVal, "" + mFilterActive, "" + mStartIndex, mCurrentFilterVal});

        } else {
            getCurrentFilterVal();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    getLoaderManager().restartLoader(SECRETS_LOADER, null, SecretsFragment.this);
                }
            }, 300);
        }


    }

    /**
     * Turns mGroupPos and mChildPos into mFilterActive and mCurrentFilterVal: group 0 picks from
     * Constants.FILTER_IDS, group 1 from the chamber id list, and any other group from the
     * secret-type id list. Example: group 1, child 2 uses the third chamber id. Any exception,
     * such as a child index outside the list, makes it return an empty string; callers here read
     * the fields instead of the return value.
     */
    private String getCurrentFilterVal() {
        String resp = "";
        try {
            if (mGroupPos == 0) {
                mFilterActive = 0;
                mCurrentFilterVal = Constants.FILTER_IDS[mChildPos];
                resp = mCurrentFilterVal;
            } else if (mGroupPos == 1) {
                mFilterActive = 1;
                mCurrentFilterVal = Long
                        .toString(mChamberIds.get(mChildPos).longValue());
                resp = mCurrentFilterVal;
            } else {
                mFilterActive = 2;
                mCurrentFilterVal = Long
                        .toString(mSecretTypeIds.get(mChildPos).longValue());
                resp = mCurrentFilterVal;
            }
        } catch (Exception e) {
            resp = "";
        }
        return resp;
    }

    /**
     * Reloads the list for the active filter from the local database after a search has been
     * closed.
     */
    public void handleSearchClosed() {
        setLoading(true);
        getCurrentFilterVal();
        getLoaderManager().restartLoader(SECRETS_LOADER, null, this);
    }

    /**
     * Swipe refresh fetches the first page of the active filter again from the server; offline or
     * without a network the spinner is stopped and an offline alert is shown.
     */
    @Override
    public void onRefresh() {
        scrollPolicy = 1;
        mFilterClickedAt = System.currentTimeMillis();

        if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE
                && vaultUtil.checkNetworkConnection()) {
            isPulledDown = true;
            mStartIndex = 1;
            getCurrentFilterVal();
            pullUpRefreshCount = 0;
            new GetFilteredSecrets(SecretsFragment.this, isPulledDown)
                    .execute(new String[]{mCurrentFilterVal, "" + mFilterActive,
                            "" + mStartIndex, mCurrentFilterVal});
        } else {
            swipeRefreshLayout.setRefreshing(false);
            ((VaultActivity)getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
        }
    }

    @Override
    public boolean onPullDownAction() {
        // Returns true only while swipe refresh is enabled and the list is not scrolled to its top
        // row.
        return swipeRefreshLayout.isEnabled()
                && mListView.getFirstVisiblePosition() != 0;
    }

    @Override
    public boolean onPullUpAction() {
        return false;
    }

    /**
     * Requests the next page of 200 rows: the start row goes from 1 to 201, then to 401, and so
     * on. isPulledDown is false, so the task shows progress in the footer and the scroll stays
     * put.
     */
    private void pullUptoRefresh() {
        // Swipe refresh stays off during the page load; onFinishTask or the later loader reload
        // turns it on again.
        swipeRefreshLayout.setEnabled(false);
        isPulledDown = false;

        scrollPolicy = 2;
        if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE
                && vaultUtil.checkNetworkConnection()) {
            mStartIndex += 200;
            getCurrentFilterVal();
            pullUpRefreshCount = 0;
            new GetFilteredSecrets(SecretsFragment.this, isPulledDown)
                    .execute(new String[]{mCurrentFilterVal, "" + mFilterActive, "" + mStartIndex, mCurrentFilterVal});
        } else {
            // Nothing is sent, so the in-progress flag is cleared to let a later scroll try again,
            // and the alert says whether the network or the online mode is missing.
            isPullUpStarted = false;
            swipeRefreshLayout.setEnabled(true);
            if (!vaultUtil.checkNetworkConnection())
                ((VaultActivity)getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_network_connectivity_title));
            else
                ((VaultActivity)getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_offline));
        }
    }

    private void setSearchMenu() {

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity()
                .getSystemService(Context.SEARCH_SERVICE);
        // Requires menu to be set, which onCreateOptionsMenu does just before calling this method.
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(searchMenuItem);
        mSearchMenuItem = searchMenuItem;
        mSearchView = searchView;

        AutoCompleteTextView autoCompleteView = (AutoCompleteTextView) searchView
                .findViewById(R.id.search_src_text);
        // Returning false from onCreateActionMode stops the text-selection action mode from
        // starting on the search field.
        autoCompleteView
                .setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(android.view.ActionMode mode) {

                    }
                });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // The list is reloaded on collapse only if a query was submitted; closing
                        // an unsubmitted search leaves the list as it is.
                        if (mSearchQuerySubmitted) {
                            searchView.setQuery("", false);
                            handleSearchClosed();
                        }
                        mSearchQuerySubmitted = false;
                        expanded = false;
                        return true; // Return true to collapse action view
                    }
                });

        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));

        if (searchView != null) {
            searchView.setQueryHint(VaultDelegate.dINSTANCE.getResources().getString(R.string.search_hint));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Method used to process search result
                    mSearchQuerySubmitted = true;
                    expanded = false;
                    clearSearchView();
                    mCallback.replaceWithSearchResults(query);
                    InputMethodManager imm = (InputMethodManager) SecretsFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(SecretsFragment.this.mSearchView.getWindowToken(), 0);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false lets the SearchView handle text changes itself; no search
                    // runs while typing.
                    return false;
                }
            });
        }
    }

    /**
     * Collapsing the view runs the collapse listener above before the text is cleared.
     */
    public void clearSearchView() {
        MenuItemCompat.collapseActionView(mSearchMenuItem);
        mSearchView.setQuery("", false);
    }

    /**
     * Builds id_list and secret_name_list from the adapter's checked positions, in the set's
     * iteration order, so entry i of both lists describes the same secret. Both lists are replaced
     * on each call.
     */
    private void constructSelectedSecretIds() {
        id_list = new ArrayList<Long>();
        secret_name_list = new ArrayList<String>();
        Cursor cursor = mAdapter.getCursor();
        Set<Integer> pos = ((SecretsCursorAdapter) mAdapter).getCurrentCheckedPosition();
        Iterator<Integer> iterate = pos.iterator();
        while (iterate.hasNext()) {
            cursor.moveToPosition(iterate.next().intValue());
            int secIdIndex = cursor.getColumnIndex("st_secret_id");
            Long secretId = cursor.getLong(secIdIndex);
            String secretName = cursor.getString(cursor.getColumnIndex("st_secret_name"));
            id_list.add(secretId);
            secret_name_list.add(secretName);
        }
    }

    private ActionMode.Callback modeCallBack = new ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        // Called whenever multi-select ends, by the user or by finish(): selection, count and
        // flags are reset, the drawer and swipe refresh are released, and the add button is
        // re-evaluated.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((SecretsCursorAdapter) mAdapter).clearSelection();
            isActionModeOpen = false;
            mCallback.unlockDrawer();
            firstLongpressDone = false;
            selectedSecretsCount = 0;
            swipeRefreshLayout.setEnabled(true);
            if (mAdapter.getCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                mListView.setEmptyView(mEmptyView);
            }
            // isActionModeOpen is cleared first, so toggleFAB may fade the button back in.
            toggleFAB();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            selectedSecretsCount = 0;
            getActivity().getMenuInflater().inflate(R.menu.contextual_action_bar_menu,
                    menu);
            swipeRefreshLayout.setEnabled(false);
            mCallback.lockDrawer();
            // The flag is set before toggleFAB, so the add button fades out while multi-select is
            // open.
            isActionModeOpen = true;

            toggleFAB();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The delete case has no break and falls into default, so every item, delete included,
            // returns true.
            switch (item.getItemId()) {
                case R.id.item_delete:
                    if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                        constructSelectedSecretIds();
                        performDeletion();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.app_offline), Toast.LENGTH_SHORT).show();
                    }
                default:
                    return true;
            }
        }
    };

    private void performDeletion() {
        showDeleteConfirmation();
    }

    public void closeActionMode() {
        if (mActionMode != null)
            mActionMode.finish();
    }

    /**
     * Asks for confirmation before deleting the rows gathered by constructSelectedSecretIds; OK
     * starts DeletionTask with those lists, whose completion calls onFinishDeletionTask.
     */
    private void showDeleteConfirmation() {
        if(!getActivity().isFinishing()){
            AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_latest, null);

            TextView title = (TextView) alertView.findViewById(R.id.settings_title);
            TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);

            title.setText(getString(R.string.delete));
            msg.setText(getString(R.string.deletion_confirmation));

            ((TextView) alertView.findViewById(R.id.doneButton)).setText(R.string.ok);

            alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deletedialog.dismiss();
                }
            });

            alertView.findViewById(R.id.doneButton).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            new DeletionTask(SecretsFragment.this, getActivity(), id_list, secret_name_list)
                                    .execute(new String[]{""});
                            deletedialog.dismiss();
                        }
                    });
            alert.setView(alertView);
            deletedialog = alert.create();
            deletedialog.show();
        }
    }

    private void showHint() {
        // The hint opens once, guarded by a shared flag that is set before the activity starts,
        // and only when the list has at least one row.
        if (!VaultDelegate.dINSTANCE.getHintShown() && mAdapter.getCount() != 0) {
            // Display the hint to the user
            VaultDelegate.dINSTANCE.setHintShown(true);
            Intent hintIntent = new Intent(getActivity(), HintActivity.class);
            startActivity(hintIntent);
        }
    }

    /**
     * Uses the host's resume value: 1 means keep the scroll position, which sets policy 0 and
     * tells the host the value has been used; anything else sets policy 1.
     */
    public void checkScrollPosition() {
        // check whether the scroll position has to be kept
        if (((VaultActivity) getActivity()).getResumeVal() == 1) {
            scrollPolicy = 0;
            mCallback.setResumeValSecFrag();
        } else {
            scrollPolicy = 1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the host's current filter positions, not this fragment's fields; onCreateView
        // reads them back under the same keys.
        outState.putInt("groupPos", ((VaultActivity) getActivity()).getCurGroupPosition());
        outState.putInt("childPos", ((VaultActivity) getActivity()).getCurChildPosition());
    }


    /**
     * Defines the contract for host Activities that wish to receive callbacks
     * when a secret is selected.
     */
    public interface VaultActivityCallback {


        /**
         * Callback triggered in VaultActivity when a secret is selected.
         */
        public void onSecretClicked(long secret_id, String secret_name);

        /**
         * Callback triggered in VaultActivity when search result is submitted
         */
        public void replaceWithSearchResults(String query);

/**
         * Callback triggered in VaultActivity when add/edit button is pressed
         */
        public void addSecret(String type_id, String chamber_type_id);

        public void onSettingsClicked();

        public void setNewSecretTypes();

        public void refreshNewSecretTypes();

        /**
         * The returned list is indexed by child position under group 1.
         */
        public ArrayList<Long> getChamberIds();

        /**
         * The returned list is indexed by child position under group 2.
         */
        public ArrayList<Long> getSecretTypeIds();

        public void unlockDrawer();

        public void lockDrawer();

        /**
         * Called once the resume value has been used, as a request for the host to reset it.
         */
        public void setResumeValSecFrag();

        public String getActionBarSubtitle();

        public String getActionBarTitle();

        public void updateLastDownloadedAdapter();

        /**
         * Receives the request status, the secret id and name, the request id and the timeout of a
         * secret under access control.
         */
        public void onAccessControlConfigured(int reqStatus, Long secretId, String secretName, Long chkreqid, Long timeout);

        public void startAlertAnimation(String message, boolean isError);


    }

    // check if selected chamber is user typed then show FAB , else
    // hide FAB.
    private boolean checkChamberOwnerType() {
        // Returns false when the fragment is detached; otherwise the host decides from the chamber
        // child position.
        return getActivity() != null && isAdded() ? ((VaultActivity) getActivity()).checkChamberOwnerId(mChildPos) : false;
    }

    // returns true if file type is mandatory in add/edit secret else false.
    private boolean checkSecretType(long secTypeId) {
        boolean isExistResp = false;
        String secTypeColumns;
        DBUtil dbUtil = DBUtil.INSTANCE;
        // Column 1 of the first row holds the type's column definition, which JsonParser checks;
        // with no row the method returns false.
        Cursor existCursor = dbUtil.getSecretTypeColumns(secTypeId);
        if (existCursor != null && existCursor.moveToFirst()) {
            secTypeColumns = existCursor.getString(1);
            existCursor.close();
            isExistResp = JsonParser.checkAddSecretTypeColumnsMap(secTypeColumns);
        }
        return isExistResp;
    }

    /**
     * The add button may be shown for the first primary filter, for a secret type whose check
     * returns false, or for a chamber the host approves. It then fades in only online and outside
     * multi-select; in every other case it fades out or is hidden at once.
     */
    public void toggleFAB() {
        if (((mGroupPos == 0) && mChildPos == 0) || (mGroupPos == 2 && !checkSecretType(mSecretTypeIds.get(mChildPos)))
                || (mGroupPos == 1 && checkChamberOwnerType())) {
            if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE && !isActionModeOpen) {
                startFadeIn();
            } else {
                startFadeOut();
            }
        } else {
            startFadeOutImmediate();
        }
    }

    /**
     * Uses the same rule as toggleFAB but sets visibility and clickability directly, without
     * animation, for the first layout of the view.
     */
    public void toggleFABInitially() {
        if (((mGroupPos == 0) && mChildPos == 0) || (mGroupPos == 2 && !checkSecretType(mSecretTypeIds.get(mChildPos)))
                || (mGroupPos == 1 && checkChamberOwnerType())) {
            if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                fab.setVisibility(View.VISIBLE);
                fab.setClickable(true);
            } else {
                fab.setVisibility(View.INVISIBLE);
                fab.setClickable(false);
            }
        } else {
            fab.setVisibility(View.INVISIBLE);
            fab.setClickable(false);

        }
    }

    /**
     * Visibility and clickability change only when the fade ends, so the button can still take a
     * click during the animation.
     */
    private void startFadeOut() {
        Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.setVisibility(View.INVISIBLE);
                fab.setClickable(false);
            }
        });
        fab.startAnimation(animFadeOut);
    }

    private void startFadeOutImmediate() {
        // Skipped when the fragment is detached, because loading the animation needs a context.
        if(getActivity() != null){
            Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fade_out_immediate);
            animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fab.setVisibility(View.INVISIBLE);
                    fab.setClickable(false);
                }
            });
            fab.startAnimation(animFadeOut);
        }
    }

    /**
     * The button becomes visible and clickable only at the end of the fade-in.
     */
    private void startFadeIn() {
        if(getActivity() != null){
            Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fab_fadin);
            animFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fab.setVisibility(View.VISIBLE);
                    fab.setClickable(true);
                }
            });
            fab.startAnimation(animFadeIn);
        }
    }

    /**
     * Returns true when the back press was used to close the search view or end multi-select;
     * false lets the host handle it.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        if (mSearchView != null && mSearchMenuItem != null
                && mSearchMenuItem.isActionViewExpanded()) {
            clearSearchView();
        } else if (isActionModeOpen) {
            if (mActionMode != null)
                mActionMode.finish();
        } else
            handled = false;
        return handled;
    }

    /**
     * Toggles the row at the given position in the adapter's checked set and adjusts the count and
     * the title. Needs mActionMode to be set, which the first long press does. When the count
     * falls to zero, multi-select ends, and onDestroyActionMode resets the rest.
     */
    public void updateDeletionList(int position) {
        Set<Integer> currentListPos = ((SecretsCursorAdapter) mAdapter).getCurrentCheckedPosition();
        boolean containsPosition = currentListPos.contains(position);
        if (!containsPosition) {
            ((SecretsCursorAdapter) mAdapter).setNewSelection(position, true);
            selectedSecretsCount++;
        } else {
            ((SecretsCursorAdapter) mAdapter).removeSelection(position);
            selectedSecretsCount--;
        }
        mActionMode.setTitle(selectedSecretsCount + " " + getString(R.string.sec_selected_text));
        if (selectedSecretsCount == 0)
            mActionMode.finish();

    }

    private void displaySecretDetails(Long id, String secretName) {
        mCallback.onSecretClicked(id, secretName);
    }

    private void hideLoadMoreProgress() {
        // Only load-more fetches, where isPulledDown is false, use the footer spinner, so only
        // those hide it here.
        if (pbar != null && pbar.getVisibility() == View.VISIBLE && !isPulledDown)
            pbar.setVisibility(View.GONE);
    }

    public void restartLoader() {
        // The new Handler posts to the looper of the calling thread; the loader restarts after 300
        // ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                getLoaderManager().restartLoader(SECRETS_LOADER, null, SecretsFragment.this);
            }
        }, 300);
    }

    /**
     * Called as the fetch starts: swipe refresh is blocked, and a page load swaps the footer text
     * for a spinner and loading text.
     */
    @Override
    public void onPreExecute() {
        swipeRefreshLayout.setEnabled(false);
        if (pbar != null && pbar.getVisibility() == View.GONE && !isPulledDown) {
            pbar.setVisibility(View.VISIBLE);
            footerView.setText(getString(R.string.loading_text));
        }
    }

    @Override
    public void onFinishTask(String result, int reslen, String err_msg) {
        // Stored before the result is checked, so updateResourceCount sees the latest fetch size
        // even after a failure.
        pullUpRefreshCount = reslen;

        // A null result and "failed" are handled alike: local data is reloaded, an error is shown
        // and the refresh controls are reset; only "failed" shows the task's own message.
        if (result == null) {
            restartLoader();
            ((VaultActivity)getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
            hideLoadMoreProgress();
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setRefreshing(false);
            setFooterText();
        } else if (result.equals("failed")) {
            restartLoader();
            ((VaultActivity) getActivity()).showErrorAlert(err_msg);
            hideLoadMoreProgress();
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setRefreshing(false);
            setFooterText();
        } else {
            // On success the host refreshes its own data, secret types are fetched again and the
            // loader restarts; with policy 1 the list returns to the top after 200 ms.
            mCallback.updateLastDownloadedAdapter();
            loadSecrets();
            if (scrollPolicy == 1) {
                mListView.clearFocus();
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(0);
                    }
                }, 200);
            }
        }
        // Runs on every outcome, so the add button matches the current filter and mode.
        toggleFAB();
    }

    /**
     * run() is called directly, so the body runs at once on the calling thread; only the inner
     * block is posted, and it runs after the current callback returns.
     */
    private void loadSecrets() {
        Runnable thread_runnable = new Runnable() {
            @Override
            public void run() {
                // Secret types are fetched again alongside the list reload; the result arrives in
                // onFinishSecretTypesTask.
                new GetSecretTypesTask(SecretsFragment.this).execute(new String[]{UrlUtility.INSTANCE.getSecretTypesUrl()});
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                        setLoading(false);
                        restartLoader();
                    }
                });
            }
        };
        thread_runnable.run();
    }

    @Override
    public void onFinishDeletionTask() {
        // After deletion the footer is updated, the selection cleared and multi-select ended,
        // which also resets the count and flags.
        setFooterText();
        ((SecretsCursorAdapter) mAdapter).clearSelection();
        mActionMode.finish();
    }

    @Override
    public void onFinishSecretTypesTask(int result, String err_msg) {
        // The result is forwarded to the host only while the fragment is attached.
        if (getActivity() != null) {
            ((VaultActivity) getActivity()).refreshTypes(result, err_msg);
        }

    }

    private void showAccessControlDetails(int reqStatus, Long secId, String secName, Long reqId, Long timeout) {
        mCallback.onAccessControlConfigured(reqStatus, secId, secName, reqId, timeout);
    }

// Enables or disables swipe to refresh
    public void setPullDownToRefresh(boolean flag) {
        // Must be called only after initListView has created swipeRefreshLayout.
        swipeRefreshLayout.setEnabled(flag);
    }
}

/*
 * Shows a list of requests the user has made, backed by a cursor in an AccessRequestAdapter, and
 * lets the user open, page through, refresh, search and delete them. In online mode the rows come
 * from GetAccessAdminRequestsTask, which reports back through onFinishLoad; offline, a
 * LoaderManager loader supplies the cursor, and onLoadFinished handles both sources. Pages hold 50
 * rows, and the flags isPullUpNeeded and isPullUpStarted decide when a scroll to the bottom may
 * fetch the next page. A long press opens a contextual action mode for multi-select deletion
 * through DeleteRequestTask, and isActionModeOpen blocks paging while it is open. The search popup
 * collects a name and a status and passes them to the host activity through VaultActivityCallback.
 */
package com.zoho.vault.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.utils.hybridicsspinner.HybridICSSpinner;
import com.zoho.vault.R;
import com.zoho.vault.activities.HintActivity;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.AccessRequestAdapter;
import com.zoho.vault.asynctasks.DeleteRequestTask;
import com.zoho.vault.asynctasks.GetAccessAdminRequestsTask;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.ActionBarRefreshLayout;
import com.zoho.vault.views.CustomEditText;
import com.zoho.vault.views.FloatLabelLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class RequestsMadeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, DeleteRequestTask.ActivityCallBack, GetAccessAdminRequestsTask.ActivityCallBack {

    /**
     * Host activity, cast in onAttach; it receives row clicks and search requests and supplies the
     * action bar title.
     */
    VaultActivityCallback mCallback;
    /**
     * Inflated once and kept across onCreateView calls, so the list, adapter and listeners survive
     * when the view is recreated.
     */
    View parentView = null;
    ViewPager viewPager = null;
    ListView ls;
    AccessRequestAdapter adapter = null;
    ActionBarRefreshLayout refreshLayout;
    /**
     * True while a next-page fetch started from onScroll is running; it stops onScroll from
     * starting a second fetch, and onLoadFinished clears it.
     */
    boolean isPullUpStarted = false;
    /**
     * Set only in onLoadFinished; true when the list holds a whole number of 50-row pages and more
     * may exist on the server.
     */
    boolean isPullUpNeeded;
    /**
     * Row count last passed to onFinishLoad; every fetch resets it to 0 first, so 0 also means
     * nothing has been reported yet.
     */
    private int pullUpRefreshCount = 0;
    private Menu menu;
    View footer_view;
    /**
     * Makes onCreateOptionsMenu call disableMenu(false) only on the first menu creation.
     */
    boolean firstLoad = true;
    private Handler mHandler;
    /**
     * Mirrors the number of positions checked in the adapter; updateDeletionList changes it and
     * the action mode title shows it.
     */
    private int selectedRequestsCount = 0;
    private boolean isActionModeOpen = false;
    private AlertDialog deletedialog;
    private AlertDialog searchPopUp;
    private ActionMode mActionMode;
    private HybridICSSpinner status_spinner;
    private LinearLayout enclosingLayout;
    String status;
    ArrayList<String> status_list = new ArrayList<>();
    /**
     * Request ids of the checked rows, rebuilt from the cursor just before the delete confirmation
     * is shown.
     */
    private ArrayList<Long> id_list;
    View emptyView;
    private ImageView emptyViewImg;
    private TextView emptyViewText;
    /**
     * True while selection mode is active; it makes a row click toggle the row's selection instead
     * of opening the request.
     */
    private boolean firstLongpressDone = false;

    /**
     * The activity that hosts this fragment must implement this, or onAttach throws.
     */
    public interface VaultActivityCallback {
        void onRequestClicked(long request_id, boolean isRequestMade);

        void replaceWithSearchRequestsMadeResults(String name, String status);
        
        String getActionBarTitle();
    }

    /**
     * Runs after a deletion request finishes. The toast is shown only when the status message
     * equals the success text; the footer count, the selection and the action mode are reset
     * either way.
     */
    @Override
    public void onFinishDeleteRequestTask(String response) {
        String message = JsonParser.getStatusMessage(response);
        if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
            VaultAlert.INSTANCE.showMessage(JsonParser.getMessage(response), Toast.LENGTH_SHORT);
        }
        TextView footer = (TextView) footer_view.findViewById(R.id.footer_text);
        // Uses the adapter's current count, so the footer changes here only if the adapter already
        // reflects the deletion.
        setFooterText(footer, adapter.getCount());
        adapter.clearSelection();
        // Finishing the mode runs onDestroyActionMode, which clears the selection flags and turns
        // pull-to-refresh back on.
        mActionMode.finish();
    }

    @Override
    public void onFinishLoad(int resourceCount) {
        pullUpRefreshCount = resourceCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the search item from request_menu is added and onOptionsItemSelected is
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails as soon as the fragment is attached to an activity that lacks
            // VaultActivityCallback, not later on the first click.
            mCallback = (VaultActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSecretSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu optionsMenu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.request_menu, optionsMenu);
        menu = optionsMenu;
        if (firstLoad) {
            ((VaultActivity) getActivity()).disableMenu(false);
            firstLoad = false;
        }
        super.onCreateOptionsMenu(optionsMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the filter-search item is handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_filter_search:
                performSearch();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // First creation builds the list, footer, empty view and listeners, then starts the
        // initial load; later calls reuse the cached view.
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.access_request_list, null);
            refreshLayout = (ActionBarRefreshLayout) parentView.findViewById(R.id.request_pass_swipelayout);
            ls = (ListView) parentView.findViewById(R.id.layoutlistview);
            mHandler = new Handler();

            if (adapter == null) {
                // Starts with no cursor; rows appear once onLoadFinished swaps one in.
                adapter = new AccessRequestAdapter(getActivity(), null, true);
            }
            ls.setAdapter(adapter);
            footer_view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.footer_secrets_list, null, false);
            footer_view.setClickable(false);
            // Footer is not selectable; it shows the running count set by setFooterText. As a list
            // item it is part of totalItemCount in onScroll.
            ls.addFooterView(footer_view, null, false);
            ls.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.listview_layout_animation));
            refreshLayout.setColorScheme(R.color.zoho_red, R.color.zoho_green, R.color.zoho_blue, R.color.zoho_yellow);
            setPullDownListener(refreshLayout, ls);

            emptyView = parentView.findViewById(R.id.emptyView);
            emptyViewImg = (ImageView) emptyView.findViewById(R.id.emptyImage);
            emptyViewText = (TextView) emptyView.findViewById(R.id.emptyMessage);
            emptyViewText.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_req_made_found));
            ColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.empty_view_img_color), PorterDuff.Mode.SRC_ATOP);
            emptyViewImg.setColorFilter(colorFilter);
            Drawable drawable = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.no_req_made);
            drawable.setColorFilter(colorFilter);
            emptyViewImg.setImageDrawable(drawable);

            ls.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The bottom is reached when the visible range ends at the last item; for
                    // example first 40 and 11 visible with 51 items (50 rows plus footer).
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if (lastInScreen == totalItemCount) {
                        // A new page is fetched only if none is already running, more pages are
                        // expected, the app is online and no selection is in progress.
                        if (!isPullUpStarted && isPullUpNeeded && VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE && !isActionModeOpen) {
                            isPullUpStarted = true;
                            pullUptoRefresh();
                        }
                    }
                }
            });

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (checkForNetworkAndAppStatus(refreshLayout)) {
                        // A pull-down refresh reloads from page 1 and resets the fetched count
                        // reported by the task.
                        pullUpRefreshCount = 0;
                        new GetAccessAdminRequestsTask(RequestsMadeFragment.this, parentView, true, 1, false, footer_view, true).execute();
                    }
                }
            });

            ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Long request_id;
                    TextView name = (TextView) view.findViewById(R.id.requester_name);
                    // The request id is read from a tag on the row's name view, not from the
                    // adapter id passed to this method.
                    request_id = (Long) name.getTag(R.id.request_id);
                    if (firstLongpressDone) {
                        updateDeletionList(position);
                    } else {
                        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                            mCallback.onRequestClicked(request_id, true);
                        } else {
                            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
                        }
                    }
                }
            });
            ls.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                        if (!firstLongpressDone) {
                            firstLongpressDone = true;
                            // The first long press opens the contextual action mode; the row
                            // pressed is then toggled like any later click.
                            mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(modeCallBack);
                        }
                        if (firstLongpressDone) {
                            updateDeletionList(position);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.app_offline), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

            initFragment();

        } else {
            // A reused view may still sit in its old container; it must be detached before it is
            // returned, or adding it to the new container fails.
            if ((parentView.getParent()) != null) {
                ((ViewGroup) parentView.getParent()).removeView(parentView);
            }
            refreshLayout.setRefreshing(false);
        }
        setRefreshEnabled();
        // Applied on every creation so the list animates again when the fragment returns.
        ls.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.listview_layout_animation));
        return parentView;
    }

    /**
     * While loading, both the list and the empty view are hidden; when loading ends only the list
     * is shown, and onLoadFinished decides on the empty view.
     */
    public void setLoading(boolean isLoading) {

        if (isLoading) {
            ls.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            ls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the task for the page after the rows already shown, in online mode only.
     */
    private void pullUptoRefresh() {
        int pg = getPageNum(adapter.getCount());
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            pullUpRefreshCount = 0;
            new GetAccessAdminRequestsTask(RequestsMadeFragment.this, parentView, false, pg, true, footer_view, true).execute();
        }
    }

    /**
     * Pages hold 50 rows, so this gives the page after the last full one: 100 rows gives 100 / 50
     * + 1 = 3, and 0 rows gives page 1.
     */
    private int getPageNum(int availableCount) {
        int fullPages = availableCount / 50;
        return fullPages + 1;
    }

    /**
     * Online mode fetches page 1 through the task and hides the list until it arrives; offline
     * mode restarts loader 1, which reads the local cursor through onCreateLoader.
     */
    private void initFragment() {
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            setLoading(true);
            pullUpRefreshCount = 0;
            new GetAccessAdminRequestsTask(this, parentView, false, 1, false, footer_view, true).execute();
        } else {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * Shows the offline alert and stops the refresh spinner when the app is not online, so a
     * pull-down never leaves the spinner running.
     */
    private boolean checkForNetworkAndAppStatus(ActionBarRefreshLayout layout) {
        boolean isOnline = true;
        if (VaultUtil.INSTANCE.getAppMode() != Constants.ApplicationMode.ONLINE_MODE) {
            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
            layout.setRefreshing(false);
            isOnline = false;
        }
        return isOnline;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String mode = "";
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            mode = "online";
        } else {
            mode = "offline";
        }
        // The mode string selects the online or offline source of the cursor returned for the
        // loader.
        return VaultUtil.INSTANCE.getRequestMadePasswordListCursor(mode);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
        ((VaultActivity) getActivity()).disableMenu(true);
        int resourceCount = adapter.getCount();
        // Further pages are fetched only while the list holds whole pages of 50 and the last fetch was full
        if ((resourceCount == 0) || (resourceCount < 50) || (resourceCount % 50 > 0)) {
            isPullUpNeeded = false;
        } else if (isPullUpNeeded && ((pullUpRefreshCount == 0) || (pullUpRefreshCount < 50))) {
            isPullUpNeeded = false;
        } else {
            if ((resourceCount % 50) == 0) {
                isPullUpNeeded = true;
            }

        }
        // Clearing this lets onScroll start the next page fetch.
        isPullUpStarted = false;
        if (adapter.getCount() == 0) {
            // With no rows the empty image and message are shown; setLoading stays untouched, so
            // the list keeps the visibility it had.
            emptyView.setVisibility(View.VISIBLE);
            ls.setEmptyView(emptyView);
        } else {
            setLoading(false);
            TextView footer = (TextView) footer_view.findViewById(R.id.footer_text);
            setFooterText(footer, adapter.getCount());
        }
    }

    /**
     * Builds the text from two string resources around the count, then may show the first-run
     * hint.
     */
    private void setFooterText(TextView view, int count) {

        String footer_text = VaultDelegate.dINSTANCE.getResources().getString(R.string.secrets_showing_text) + " " + count + " " + VaultDelegate.dINSTANCE.getResources().getString(R.string.requests_text) + ".";
        view.setText(footer_text);
        showHint();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer reads from a reset loader.
        adapter.swapCursor(null);
    }

    /**
     * Gives ActionBarRefreshLayout the pull decisions: pull-up always returns false, and pull-down
     * returns true whenever the list is not scrolled to its first item.
     */
    private void setPullDownListener(ActionBarRefreshLayout actionBarRefreshLayout, final ListView listView) {
        actionBarRefreshLayout.setPullActionListener(new ActionBarRefreshLayout.PullActionListener() {
            @Override
            public boolean onPullUpAction() {
                return false;
            }

            @Override
            public boolean onPullDownAction() {
                return (listView.getFirstVisiblePosition() != 0);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((VaultActivity) getActivity()).unlockDrawer();
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(mCallback.getActionBarTitle());
        }
    }

    /**
     * Lets the host end selection mode; it does nothing if no mode has been started.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Selection mode for deletion: creating it disables refresh and locks the drawer, destroying
     * it undoes both and clears the selection state.
     */
    private ActionMode.Callback modeCallBack = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu did not change on prepare.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            isActionModeOpen = false;
            ((VaultActivity) getActivity()).unlockDrawer();
            firstLongpressDone = false;
            selectedRequestsCount = 0;
            refreshLayout.setEnabled(true);
            // Rows may have been removed while the mode was open, so the empty view is shown again
            // if the list is now empty.
            if(adapter.getCount()==0){
                emptyView.setVisibility(View.VISIBLE);
                ls.setEmptyView(emptyView);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            selectedRequestsCount = 0;
            getActivity().getMenuInflater().inflate(R.menu.contextual_action_bar_menu, menu);
            refreshLayout.setEnabled(false);
            ((VaultActivity) getActivity()).lockDrawer();
            isActionModeOpen = true;
            return true;
        }

        // Maps each checked adapter position to the request_id column of the cursor row at that
        // position; the iteration order of the set decides the order of the ids.
        private void constructSelectedRequestsIds() {
            id_list = new ArrayList<>();
            Cursor cursor = adapter.getCursor();
            int index;
            Set<Integer> pos = adapter.getCurrentCheckedPosition();
            Iterator<Integer> itr = pos.iterator();
            while (itr.hasNext()) {
                cursor.moveToPosition(itr.next());
                index = cursor.getColumnIndex("request_id");
                Long reqId = cursor.getLong(index);
                id_list.add(reqId);
            }
        }


        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_delete:

                    // Deletion runs only online; offline the mode stays open and only a toast is
                    // shown.
                    if(VaultUtil.INSTANCE.getAppMode()==Constants.ApplicationMode.ONLINE_MODE) {
                        constructSelectedRequestsIds();
                        performDeletion();
                    }
                    else{
                        Toast.makeText(getActivity(),getString(R.string.app_offline),Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
            return true;
        }
    };

    /**
     * Toggles the row at this position and updates the title count; when the count falls to 0 the
     * mode finishes, which resets the selection state.
     */
    private void updateDeletionList(int position) {
        Set<Integer> set = adapter.getCurrentCheckedPosition();
        if (!set.contains(position)) {
            adapter.setNewSelection(position, true);
            selectedRequestsCount++;
        } else {
            adapter.removeSelection(position);
            selectedRequestsCount--;
        }
        mActionMode.setTitle(selectedRequestsCount + " " + getString(R.string.req_selected_text));
        if (selectedRequestsCount == 0) {
            mActionMode.finish();
        }
    }

    /**
     * Deletion always goes through the confirmation dialog; the task starts only from its OK
     * button.
     */
    private void performDeletion() {
        showDeleteConfirmation();
    }

    private void showDeleteConfirmation() {
        // Skipped while the activity is finishing, since a dialog cannot be shown on a window
        // being torn down.
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_latest, null);
            TextView title = (TextView) alertView.findViewById(R.id.settings_title);
            TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
            title.setText(getString(R.string.delete));
            msg.setText(getString(R.string.deletion_requests_confirmation));
            ((TextView) alertView.findViewById(R.id.doneButton)).setText(R.string.ok);
            alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deletedialog.dismiss();
                }
            });
            alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the id list built by constructSelectedRequestsIds before the dialog
                    // opened; results come back in onFinishDeleteRequestTask.
                    new DeleteRequestTask(RequestsMadeFragment.this, getActivity(), id_list).execute("");
                    deletedialog.dismiss();
                }
            });
            alert.setView(alertView);
            deletedialog = alert.create();
            deletedialog.show();
        }
    }

    private void performSearch() {
        // Opens a new popup only if none exists or the last one is no longer showing, so repeated
        // taps do not stack dialogs.
        if (searchPopUp == null || !searchPopUp.isShowing()) {
            showSearchPopUp();
        }
    }

    private void showSearchPopUp() {
        if ((VaultUtil.INSTANCE.getCurrentActivity() != null) && !VaultUtil.INSTANCE.getCurrentActivity().isFinishing()) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.search_popup, null);
            String[] arr = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.password_request_title);
            status_list = new ArrayList<>(Arrays.asList(arr));
            FloatLabelLayout req_by_float_layout = (FloatLabelLayout) view.findViewById(R.id.req_by_layout);
            // The requester field is hidden in this popup, so the search uses only a name and a
            // status.
            req_by_float_layout.setVisibility(View.GONE);
            final CustomEditText sec_name = (CustomEditText) view.findViewById(R.id.sec_name);
            sec_name.requestFocus();
            status_spinner = (HybridICSSpinner) view.findViewById(R.id.req_status);
            enclosingLayout = (LinearLayout) view.findViewById(R.id.enclosing_layout);
            // This local adapter for the status spinner hides the list adapter field within this
            // method.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.add_secret_sec_types, R.id.text1, status_list);
            status_spinner.setAdapter(adapter);

            status_spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    focusSpinner(view);
                    // Returning false lets the spinner still handle the touch and open its list.
                    return false;
                }
            });

            status_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Stored in a field, so status keeps the last value chosen, even from an
                    // earlier popup, and is null until a selection is first made.
                    status = status_list.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            TextView titleView = (TextView) view.findViewById(R.id.settings_title);
            TextView doneText = (TextView) view.findViewById(R.id.doneButton);
            doneText.setText(R.string.ok);
            view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchPopUp.dismiss();
                }
            });
            view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchPopUp.dismiss();
                    // The keyboard is hidden and the popup dismissed before the host replaces this
                    // screen with the search results.
                    mCallback.replaceWithSearchRequestsMadeResults(sec_name.getText().toString(), status);
                }
            });
            titleView.setText(R.string.search_text);
            alertDialog.setView(view);
            searchPopUp = alertDialog.create();
            searchPopUp.show();
        }

    }

    /**
     * Posted to the handler so it runs after the current touch is handled; it moves focus away
     * from the name field and hides the keyboard.
     */
    private void focusSpinner(final View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                enclosingLayout.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    /**
     * Pull-to-refresh is enabled only in online mode.
     */
    public void setRefreshEnabled() {
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }

    }

    /**
     * While selection mode is open, back ends the mode and is consumed; otherwise it is left to
     * the activity.
     */
    @Override
    public boolean onBackPressed() {
        boolean consumed;
        if (isActionModeOpen) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            consumed = true;
        } else {
            consumed = false;
        }
        return consumed;
    }
    /**
     * Starts HintActivity once, the first time the list has rows, and sets the shown flag first so
     * it is not started again.
     */
    private void showHint() {

        if (!VaultDelegate.dINSTANCE.getRequestHintShown() && adapter.getCount() != 0) {
            VaultDelegate.dINSTANCE.setRequestHintShown(true);
            Intent hintIntent = new Intent(getActivity(), HintActivity.class);
            startActivity(hintIntent);
        }
    }
}

/*
 * Lists access requests waiting for admin approval and lets the user open one or search them with
 * a filter dialog. In online mode, pages of 50 rows are fetched by GetAccessAdminRequestsTask:
 * page 1 on first show and on swipe refresh, and the next page when the list is scrolled to its
 * end. Offline, the rows come from a cursor loader instead. onLoadFinished sets the flags that the
 * scroll listener checks, so only one page-fetch is in flight at a time. Taps, searches and the
 * action bar title go through the host activity, which must implement VaultActivityCallback.
 */
package com.zoho.vault.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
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

import com.zoho.utils.hybridicsspinner.HybridICSSpinner;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.AccessRequestAdapter;
import com.zoho.vault.asynctasks.GetAccessAdminRequestsTask;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.ActionBarRefreshLayout;
import com.zoho.vault.views.CustomEditText;

import java.util.ArrayList;
import java.util.Arrays;

public class AccessRequestFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, GetAccessAdminRequestsTask.ActivityCallBack {

    /**
     * Host activity, cast in onAttach; request taps, search submission and the title all go
     * through it.
     */
    VaultActivityCallback mCallback;
    View parentView = null;
    ViewPager viewPager = null;
    ListView ls;
    ActionBarRefreshLayout refreshLayout;
    AccessRequestAdapter adapter = null;
    AlertDialog searchPopUp;
    View footer_view;
    /**
     * Set when the scroll listener starts a next-page fetch and cleared in onLoadFinished, so
     * repeated onScroll calls at the bottom start only one fetch.
     */
    boolean isPullUpStarted = false;
    /**
     * True only when the last load ended on a full 50-row page boundary; see onLoadFinished.
     */
    boolean isPullUpNeeded;
    /**
     * Total reported by the task through onFinishLoad; reset to 0 before each fetch starts.
     */
    private int pullUpRefreshCount=0;
    /**
     * Status picked in the search dialog's spinner; it starts empty and keeps its last value
     * across dialogs.
     */
    String status = "";
    View emptyView;
    private ImageView emptyViewImg;
    private TextView emptyViewText;

    @Override
    public void onFinishLoad(int totalCount) {
        // Records the count the task reports, which onLoadFinished compares against 50 to decide
        // whether another page may exist.
        pullUpRefreshCount = totalCount;
    }

    /**
     * Contract the host activity must fulfil; onAttach throws ClassCastException if it does not.
     */
    public interface VaultActivityCallback {
        public void onRequestClicked(long reqId,boolean isRequestMade);
        public void replaceWithSearchRequestsResults(String secretName,String requesterName,String status);
        public String getActionBarTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (VaultActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSecretSelectedListener");
        }
    }

    private Menu menu;

    @Override
    public void onCreateOptionsMenu(Menu themenu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.request_menu, themenu);
        menu = themenu;
        // On the first menu inflation only, the host is told disableMenu(false); onLoadFinished
        // later calls disableMenu(true) after each load.
        if (firstLoad) {
            ((VaultActivity) getActivity()).disableMenu(false);
            firstLoad = false;
        }
        super.onCreateOptionsMenu(themenu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_filter_search:
                performSearch();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept in parentView and reused when the fragment's view is
        // recreated, so list position and adapter survive.
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.access_request_list, null);
            refreshLayout = (ActionBarRefreshLayout) parentView.findViewById(R.id.request_pass_swipelayout);
            ls = (ListView) parentView.findViewById(R.id.layoutlistview);
            if (adapter == null)
                adapter = new AccessRequestAdapter(getActivity(), null, false);
            ls.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.listview_layout_animation));
            mHandler = new Handler();
            ls.setAdapter(adapter);
            LayoutInflater inf = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            footer_view = inf.inflate(R.layout.footer_secrets_list, null, false);
            footer_view.setClickable(false);
            // The footer is added as non-selectable and shows the "showing N requests" text set in
            // setFooterText.
            ls.addFooterView(footer_view, null, false);
            refreshLayout.setColorScheme(R.color.zoho_red, R.color.zoho_green,R.color.zoho_blue,R.color.zoho_yellow);
            setPullDownListener(refreshLayout, ls);
            emptyView = parentView.findViewById(R.id.emptyView);
            emptyViewImg = (ImageView) emptyView.findViewById(R.id.emptyImage);
            emptyViewText = (TextView) emptyView.findViewById(R.id.emptyMessage);
            emptyViewText.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_approval_sec_found));
            ColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.empty_view_img_color), PorterDuff.Mode.SRC_ATOP);
            emptyViewImg.setColorFilter(colorFilter);
            Drawable d = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.no_admin_req);
            d.setColorFilter(colorFilter);
            emptyViewImg.setImageDrawable(d);
            ls.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // ListView counts the footer in totalItemCount, so lastInScreen equals it once
                    // the footer row is on screen. With 50 rows plus the footer, the first visible
                    // 40 and 11 visible gives 51, which triggers the fetch.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if((lastInScreen == totalItemCount) && !(isPullUpStarted) && isPullUpNeeded && VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                        isPullUpStarted = true;
                        pullUptoRefresh();
                    }
                }
            });
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if(checkForNetworkAndAppStatus(refreshLayout)) {
                        // Refresh restarts from page 1. It is reached only after
                        // checkForNetworkAndAppStatus passes, so offline pulls just show an alert.
                        pullUpRefreshCount = 0;
                        new GetAccessAdminRequestsTask(AccessRequestFragment.this,parentView,true,1,false,footer_view,false).execute();
                    }
                }
            });
            ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the request id stored as a tag on the row's requester-name view. Offline,
                // the tap shows an error alert instead of opening the request.
                Long reqId = (Long) ((TextView) view.findViewById(R.id.requester_name)).getTag(R.id.request_id);                if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE)
                        mCallback.onRequestClicked(reqId,false);
                    else
                        ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
                }
            });
            initFragment();

        } else {
            // A view can have only one parent, so the cached view is detached from its old
            // container before being returned again.
            if (parentView.getParent() != null) {
                ViewGroup parent = (ViewGroup) parentView.getParent();
                parent.removeView(parentView);
            }
            // Clears any refresh spinner left running from before the view was recreated.
            refreshLayout.setRefreshing(false);
        }
        // Swipe refresh is re-evaluated on every view creation because the app mode may have
        // changed.
        setRefreshEnabled();
        ls.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.listview_layout_animation));
        return parentView;
    }

    /**
     * True hides both the list and the empty view while a load is running; false shows the list
     * again.
     */
    public void setLoading(boolean showProgress){
        if(!showProgress) {
            ls.setVisibility(View.VISIBLE);
        } else {
            ls.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

    }


    private void pullUptoRefresh(){
        // The page number is derived from the rows already loaded; see getPageNum.
        int pg= getPageNum(adapter.getCount());
        if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            pullUpRefreshCount = 0;
            new GetAccessAdminRequestsTask(this,parentView,false,pg,true,footer_view,false).execute();
        }
    }

    /**
     * Page size is 50, so the next page is count/50 + 1. For example, 100 rows give page 3, and 0
     * rows give page 1.
     */
    private int getPageNum(int count){
        int q=count/50;
        return q+1;
    }
    private Handler mHandler;

    /**
     * Online, this hides the list and fetches page 1 from the server. Offline, it restarts loader
     * 1, whose cursor comes from onCreateLoader.
     */
    private void initFragment(){
        if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            setLoading(true);
            pullUpRefreshCount = 0;
            new GetAccessAdminRequestsTask(this,parentView,false,1,false,footer_view,false).execute();
        } else {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * Checks only the app mode. When it is not online, it shows the offline alert, stops the given
     * layout's spinner and returns false.
     */
    private boolean checkForNetworkAndAppStatus(ActionBarRefreshLayout layout){
        if(VaultUtil.INSTANCE.getAppMode()!=Constants.ApplicationMode.ONLINE_MODE){
            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
            layout.setRefreshing(false);
            return false;
        }
        return true;
    }

    ArrayList<String> status_list = new ArrayList<String>();
    private boolean firstLoad = true;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id and arguments are ignored; only the current app mode selects the cursor.
        String mode = VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE ? "online" : "offline";
        return VaultUtil.INSTANCE.getRequestPasswordListCursor(mode);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        ((VaultActivity)getActivity()).disableMenu(true);
        int count = adapter.getCount();
        // A next page is allowed only when count is a positive multiple of 50. It must also be
        // either the first full page seen or one where the task reported at least 50 rows.
        // Examples: 100 rows with the flag false set it true; 100 rows with the flag true but 30
        // reported clear it; 120 rows always clear it.
        if (!(count==0) && (count >= 50) && ((count%50)<=0) && (!isPullUpNeeded || !(pullUpRefreshCount ==0) && pullUpRefreshCount >=50)){
            if (count%50 == 0)  { isPullUpNeeded = true;}
        } else {
            isPullUpNeeded = false;
        }
        // Unblocks the scroll listener so the next bottom-of-list scroll can fetch again.
        isPullUpStarted = false;
        // With no rows, the empty view is shown and registered as the list's empty view. Otherwise
        // the list is shown and the footer count updated.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            ls.setEmptyView(emptyView);
        } else {
            setLoading(false);
            TextView loadMore_txtview = (TextView) footer_view.findViewById(R.id.footer_text);
            setFooterText(loadMore_txtview, adapter.getCount());
        }
    }

    private void setFooterText(TextView loadMore_txtview, int count) {
        // Builds the footer from two string resources with the row count between them, ending in a
        // period.
        String footer_text = VaultDelegate.dINSTANCE.getResources().getString(R.string.secrets_showing_text) + " " + count  +" "+VaultDelegate.dINSTANCE.getResources().getString(R.string.requests_text)+".";
        loadMore_txtview.setText(footer_text);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer holds the loader's data.
        adapter.swapCursor(null);
    }

    /**
     * Setup the ActionBarRefreshLayout PullDownAction
     * @param mActionBarLayout
     * @param listView
     */
    private void setPullDownListener(ActionBarRefreshLayout mActionBarLayout, final ListView listView) {
        mActionBarLayout.setPullActionListener(new ActionBarRefreshLayout.PullActionListener() {
            @Override
            public boolean onPullUpAction() {
                return false;
            }

            @Override
            public boolean onPullDownAction() {
                // Reports true whenever the list is not scrolled to its first row; the pull-up
                // action always reports false.
                return listView.getFirstVisiblePosition() != 0;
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

    private void performSearch() {
        // Opens the dialog only if none exists or the previous one has been dismissed, so repeated
        // menu taps don't stack dialogs.
        if (searchPopUp == null || !searchPopUp.isShowing()) {
            showSearchPopUp();
        }
    }

    private LinearLayout enclosingLayout;
    private HybridICSSpinner status_spinner;
    private void showSearchPopUp() {
        // Skips the dialog when there is no current activity or it is finishing.
        if(VaultUtil.INSTANCE.getCurrentActivity()!=null && !VaultUtil.INSTANCE.getCurrentActivity().isFinishing()) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.search_popup, null);
            String[] arr = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.password_request_title);
            // Spinner entries are reloaded from the string array each time the dialog opens.
            status_list = new ArrayList<>(Arrays.asList(arr));
            final CustomEditText sec_name = (CustomEditText) view.findViewById(R.id.sec_name);

            sec_name.requestFocus();
            status_spinner = (HybridICSSpinner) view.findViewById(R.id.req_status);
            enclosingLayout = (LinearLayout) view.findViewById(R.id.enclosing_layout);
            final CustomEditText req_by = (CustomEditText) view.findViewById(R.id.req_name);

            // This local ArrayAdapter shadows the list adapter field within this method.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(),
                    R.layout.add_secret_sec_types, R.id.text1, status_list);
            status_spinner.setAdapter(adapter);
            status_spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view1, MotionEvent motionEvent) {
                    focusSpinner(view1);
                    // Returning false lets the spinner still handle the touch and open its list
                    // after focusSpinner runs.
                    return false;
                }
            });

            status_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    // Stores the chosen entry's text, which the OK button passes on as the status
                    // filter.
                    status = status_list.get(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            TextView title = (TextView) view.findViewById(R.id.settings_title);

            final TextView doneButton = (TextView) view.findViewById(R.id.doneButton);
            doneButton.setText(R.string.ok);
            View cancelButton = view.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchPopUp.dismiss();
                }
            });

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchPopUp.dismiss();
                    // The dialog is dismissed before the host replaces this list with results
                    // filtered by secret name, requester name and status.
                    mCallback.replaceWithSearchRequestsResults(sec_name.getText().toString(),req_by.getText().toString(),status);
                }
            });

            title.setText(R.string.search_text);
            alertDialog.setView(view);
            searchPopUp = alertDialog.create();
            searchPopUp.show();
        }
    }

    private void focusSpinner(final View view) {
        // Posted to the handler so it runs after the current touch event. It moves focus off the
        // text fields and hides the soft keyboard.
        mHandler.post(new Runnable() {
            public void run() {
                enclosingLayout.requestFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /**
     * Swipe refresh is enabled only in online mode.
     */
    public void setRefreshEnabled(){
        if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE)
            refreshLayout.setEnabled(true);
        else
            refreshLayout.setEnabled(false);
    }
}

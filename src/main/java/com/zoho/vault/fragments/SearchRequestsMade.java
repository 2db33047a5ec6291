/*
 * Shows the access requests the user has made that match a secret name and a status taken from the
 * fragment arguments, and lets the user pick some of them and delete them. In online mode a
 * SearchRequestsTask is given this fragment, the root view and the footer; offline, a cursor
 * loader reads local data and onLoadFinished hands it to the AccessRequestAdapter. A long press
 * opens a contextual action mode, and after that taps toggle selections until the count reaches
 * zero or the mode closes. Deleting collects the checked request ids from the adapter's cursor,
 * asks for confirmation, runs DeleteRequestTask, and handles its result in
 * onFinishDeleteRequestTask.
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
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.utils.hybridicsspinner.HybridICSSpinner;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.AccessRequestAdapter;
import com.zoho.vault.asynctasks.DeleteRequestTask;
import com.zoho.vault.asynctasks.SearchRequestsTask;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.ActionBarRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Serves as the loader callback for the offline cursor and as the callback that DeleteRequestTask
 * reports its result to.
 */
public class SearchRequestsMade extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, DeleteRequestTask.ActivityCallBack {

    private VaultActivityCallback mCallback;
    private LinearLayout enclosingLayout;
    private ActionMode mActionMode;
    private Menu menu;
    ListView ls;
    View footer_view;
    AlertDialog searchPopUp;
    View emptyView;
    private TextView emptyViewText;
    private ImageView emptyViewImg;
    private Handler mHandler;
    /**
     * Count of rows selected in the current action mode. updateDeletionList raises and lowers it,
     * and it is reset to 0 when the mode is created or destroyed, so it matches the adapter's
     * checked set only while both change together.
     */
    private int selectedRequestsCount = 0;
    /**
     * Lets onBackPressed know whether a back press should close the action mode.
     */
    private boolean isActionModeOpen = false;
    private AlertDialog deletedialog;
    /**
     * Rebuilt from the checked positions just before the confirmation dialog opens; the dialog's
     * OK handler passes it to DeleteRequestTask.
     */
    private ArrayList<Long> id_list;
    private HybridICSSpinner status_spinner;
    ArrayList<String> status_list = new ArrayList<String>();
    /**
     * Kept across onCreateView calls, so the view, adapter and listeners are set up only the first
     * time.
     */
    View parentView = null;
    AccessRequestAdapter adapter = null;
    /**
     * Once true, a tap toggles the row's selection instead of opening the request.
     */
    private boolean firstLongpressDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The host activity must implement this; onAttach checks it by casting.
     */
    public interface VaultActivityCallback {
        void onRequestClicked(long id, boolean isRequestMade);

        String getActionBarTitle();
    }

    @Override
    public void onFinishDeleteRequestTask(String result) {
        // A toast appears only when the status message equals the success text, ignoring case. The
        // footer, selection and action mode are reset on every result, failures included.
        String statusMessage = JsonParser.getStatusMessage(result);
        if (statusMessage.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
            VaultAlert.INSTANCE.showMessage(JsonParser.getOperationMessage(result), Toast.LENGTH_SHORT);
        }
        TextView footer_text = (TextView) footer_view.findViewById(R.id.footer_text);
        setFooterText(footer_text, adapter.getCount());
        adapter.clearSelection();
        // Finishing the mode runs onDestroyActionMode, which clears the selection flags and the
        // count.
        mActionMode.finish();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the interface makes attaching fail at once,
            // before any list callback can use mCallback.
            mCallback = (VaultActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSecretSelectedListener");
        }
    }

    ViewPager viewPager = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // On a later call the cached view is reused, so it must first be removed from its old
        // parent, because an Android view can belong to only one parent.
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.search_requests_layout,
                    null);
            ls = (ListView) parentView
                    .findViewById(R.id.layoutlistview);

            if (adapter == null) {
                adapter = new AccessRequestAdapter(getActivity(), null,
                        true);
            }

            ls.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
                    getActivity(), R.anim.listview_layout_animation));

            mHandler = new Handler();
            ls.setAdapter(adapter);
            footer_view = ((LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.footer_secrets_list, null, false);
            footer_view.setClickable(false);
            // Added as not selectable, so taps on the footer never reach the item listeners. With
            // no header, a listener's position is also the cursor row.
            ls.addFooterView(footer_view, null, false);

            emptyView = parentView.findViewById(R.id.emptyView);
            emptyViewImg = (ImageView) emptyView.findViewById(R.id.emptyImage);
            emptyViewText = (TextView) emptyView.findViewById(R.id.emptyMessage);
            emptyViewText.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_matching_req_found));
            // SRC_ATOP tints the empty-state drawable with the color while keeping the drawable's
            // own shape and transparency.
            ColorFilter filter =
                    new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.empty_view_img_color), PorterDuff.Mode.SRC_ATOP);
            Drawable d = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.no_req_made);
            d.setColorFilter(filter);
            emptyViewImg.setImageDrawable(d);

            ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    TextView requester_name = (TextView) view.findViewById(R.id.requester_name);
                    // The request id is read from the tag on the row's requester_name view, not
                    // from the listener's id argument.
                    Long request_id = (Long) requester_name.getTag(R.id.request_id);

                    // While the action mode is open, a tap toggles selection instead of opening
                    // the request.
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
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                        // The first long press opens the action mode and sets the flag, so the
                        // check below also selects the pressed row in the same gesture.
                        if (!firstLongpressDone) {
                            firstLongpressDone = true;
                            mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(modeCallBack);
                        }
                        if (firstLongpressDone) {
                            updateDeletionList(position);
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.app_offline), Toast.LENGTH_SHORT).show();
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });

            // getArgs must run first, because initFragment uses sec_name and status.
            getArgs();
            initFragment();
        } else {
            if (parentView.getParent() != null) {
                ((ViewGroup) parentView.getParent()).removeView(parentView);
            }
        }

        // Runs for both fresh and cached views, so the list animates each time the fragment is
        // shown.
        ls.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
                getActivity(), R.anim.listview_layout_animation));
        return parentView;
    }

    /**
     * Passing true hides both the list and the empty view; passing false shows only the list and
     * leaves the empty view as it is.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            ls.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            ls.setVisibility(View.VISIBLE);
        }
    }

    private ActionMode.Callback modeCallBack = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.item_delete:
                    if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                        // The ids are collected before the dialog opens, because the OK handler
                        // only reads id_list.
                        constructSelectedRequestsIds();
                        performDeletion();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.app_offline), Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the contextual menu did not change.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            isActionModeOpen = false;
            firstLongpressDone = false;
            selectedRequestsCount = 0;

            // If no rows remain, the empty view is attached so the user sees the no-match message.
            if (adapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                ls.setEmptyView(emptyView);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            selectedRequestsCount = 0;
            // The navigation drawer is locked while items are being selected.
            getActivity().getMenuInflater().inflate(R.menu.contextual_action_bar_menu, menu);
            ((VaultActivity) getActivity()).lockDrawer();
            isActionModeOpen = true;
            return true;
        }

    };

    String sec_name;

    /**
     * For each checked position it moves the adapter's cursor to that row and reads the request_id
     * column. For example, with checked {0, 2} it adds the ids of rows 0 and 2, in the set's
     * iteration order. The cursor stays on the last row visited.
     */
    private void constructSelectedRequestsIds() {
        id_list = new ArrayList<Long>();
        Cursor cursor = adapter.getCursor();
        Set<Integer> pos = adapter.getCurrentCheckedPosition();
        Iterator<Integer> itr = pos.iterator();
        while (itr.hasNext()) {
            Integer k = itr.next();
            cursor.moveToPosition(k);
            int id_index = cursor.getColumnIndex("request_id");
            Long checked_request_id = cursor.getLong(id_index);
            id_list.add(checked_request_id);
        }
    }

    private void getArgs() {
        Bundle bundle = this.getArguments();
        // getArguments must not be null. Bundle.getString returns null for a missing key.
        sec_name = bundle.getString("sec_name");
        status = bundle.getString("status");
    }

    String status;

    private void initFragment() {
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            setLoading(true);
            try {
                // The name is URL-encoded as UTF-8. The arguments are the encoded name, an empty
                // string and the status. If the encoding is rejected, the catch branch sends the
                // raw name instead.
                new SearchRequestsTask(SearchRequestsMade.this, parentView, footer_view, true).execute
                        (URLEncoder.encode(sec_name, "UTF-8"), "", status);
            } catch (UnsupportedEncodingException e) {
                new SearchRequestsTask(SearchRequestsMade.this, parentView, footer_view, true).execute
                        (sec_name, "", status);
            }
        } else {
            // Offline, loader id 1 calls onCreateLoader, which filters by name and status in local
            // storage.
            getLoaderManager().initLoader(1, null, this);
        }
    }

    /**
     * For a size of 3 the text is the showing string, then "3", then the requests string, followed
     * by a period.
     */
    private void setFooterText(TextView footer_text, int size) {
        String footer_name = VaultDelegate.dINSTANCE.getResources().getString(R.string.secrets_showing_text) + " " + size + " " +
                VaultDelegate.dINSTANCE.getResources().getString(R.string.requests_text) + ".";
        footer_text.setText(footer_name);
    }

    /**
     * When the app is offline this shows an error, stops the refresh indicator, and returns false.
     * It returns true only in online mode.
     */
    private boolean checkForNetworkAndAppStatus(ActionBarRefreshLayout layout) {
        if (VaultUtil.INSTANCE.getAppMode() != Constants.ApplicationMode.ONLINE_MODE) {
            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
            layout.setRefreshing(false);
            return false;
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        Loader<Cursor> loader = null;
        // The online cursor is built without the name or status; the offline cursor filters by
        // sec_name and a status code derived from status.
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            loader = DBUtil.INSTANCE.getSearchRequestMadePasswordCursor(getActivity().getApplicationContext());
        } else {
            loader = DBUtil.INSTANCE.getOfflineSearchRequestMadePasswordCursor(getActivity()
                    .getApplicationContext(), sec_name, VaultUtil.INSTANCE.getRequestStatusCode(status));
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);

        // An empty result shows the empty view. Otherwise the list is made visible and the footer
        // shows the row count.
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            ls.setEmptyView(emptyView);
        } else {
            setLoading(false);
            TextView footer_text = (TextView) footer_view.findViewById(R.id.footer_text);
            setFooterText(footer_text, adapter.getCount());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(VaultDelegate.dINSTANCE.getResources()
                    .getString(R.string.search_request_text));
        }
    }

    /**
     * Toggles one position. For example, with {1} checked and 1 tapped again, 1 is removed, the
     * count drops from 1 to 0, and the mode finishes. The title shows the count, such as "2"
     * followed by the selected text.
     */
    private void updateDeletionList(int position) {
        Set<Integer> checkedPos = adapter.getCurrentCheckedPosition();
        if (!(checkedPos.contains(position))) {
            adapter.setNewSelection(position, true);
            selectedRequestsCount++;
        } else {
            adapter.removeSelection(position);
            selectedRequestsCount--;
        }

        mActionMode.setTitle(selectedRequestsCount + " " + this.getString(R.string.req_selected_text));
        if (selectedRequestsCount == 0) {
            mActionMode.finish();
        }
    }

    /**
     * Nothing is deleted here; DeleteRequestTask runs only from the dialog's OK button.
     */
    private void performDeletion() {
        showDeleteConfirmation();
    }

    private void showDeleteConfirmation() {
        // No dialog is built while the activity is finishing, since showing one then can fail.
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            LayoutInflater layoutinflater = getActivity().getLayoutInflater();
            View dialogView = layoutinflater.inflate(R.layout.dialog_latest, null);
            TextView alert_title = (TextView) dialogView.findViewById(R.id.settings_title);
            TextView alert_subtitle = (TextView) dialogView.findViewById(R.id.settings_subtitle);

            alert_title.setText(getString(R.string.delete));
            alert_subtitle.setText(getString(R.string.deletion_requests_confirmation));
            TextView ok = (TextView) dialogView.findViewById(R.id.doneButton);
            ok.setText(R.string.ok);

            dialogView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // deletedialog is assigned below, before the dialog is shown, so it is already
                    // set when either button is clicked.
                    deletedialog.dismiss();
                }
            });

            dialogView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Sends the ids collected in constructSelectedRequestsIds; the task reports
                    // back through onFinishDeleteRequestTask.
                    new DeleteRequestTask(SearchRequestsMade.this, getActivity(), id_list).execute("");
                    deletedialog.dismiss();
                }
            });
            alert.setView(dialogView);
            deletedialog = alert.create();
            deletedialog.show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // While the action mode is open, back closes it and returns true so the host ignores the
        // press. Otherwise it returns false and the host handles it.
        if (isActionModeOpen) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
            return true;
        }
        return false;
    }
}

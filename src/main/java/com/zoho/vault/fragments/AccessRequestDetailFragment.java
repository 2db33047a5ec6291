/*
 * Shows one access request, chosen by the request_id argument, and offers actions based on its
 * status and the reqMade flag. onCreateView binds the views, reads the arguments and starts a
 * load. Online, GetAccessRequestDetails runs first and its success callback starts
 * GetAccessRequestDetailsFromDB; offline, the database task runs directly. onFinishTask then fills
 * the views, adds a row per approval and wires the buttons. Each button opens a dialog that starts
 * an async task: approve, reject, force check-in and cancel results clear the approval rows and
 * reload from the database, while a successful check-in pops the back stack unless the fragment
 * has paused.
 */
package com.zoho.vault.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.asynctasks.AdminOperationTask;
import com.zoho.vault.asynctasks.CancelRequestTask;
import com.zoho.vault.asynctasks.CheckInRequestTask;
import com.zoho.vault.asynctasks.GetAccessRequestDetails;
import com.zoho.vault.asynctasks.GetAccessRequestDetailsFromDB;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access request details.
 */
public class AccessRequestDetailFragment extends Fragment implements GetAccessRequestDetailsFromDB.ActivityCallback,
        AdminOperationTask.ActivityCallBack, CancelRequestTask.ActivityCallBack, GetAccessRequestDetails.ActivityCallBack,
        CheckInRequestTask.ActivityCallBack {

    /**
     * reqId is read through getLong, which gives 0 when the key is absent, so it holds a value
     * once the arguments are read. secretId is only set by onFinishTask, and it is what
     * CheckInRequestTask receives.
     */
    private Long reqId, secretId;
    private LinearLayout mContainer;
    /**
     * approve, reject, checkIn and cancel are text views used as buttons; setListeners decides
     * which of them are visible and what they do.
     */
    private TextView secretName, comments, requestTime, requestForTime, requestedBy, requestStatusView,
            approve, reject, checkIn, cancel, requestForLabel, requestedBy_text;
    private LinearLayout approve_reject, approval_layout, view_to_be_added_to;
    private ImageView dotted_line, reason_dotted, reqByDotted;
    private int actualReqStatus;
    /**
     * When false, a pending request offers approve and reject and a checked-out one a force
     * check-in. When true, a pending request offers cancel and a checked-out one a plain check-in.
     */
    private boolean reqMade = false;

    /**
     * Kept in fields because the dialogs' own click handlers are built before create() and need to
     * reach the dialog to dismiss it; each new dialog replaces the previous reference.
     */
    private AlertDialog commentsDialog, checkInDialog;

    View mParentView = null;
    /**
     * first makes the entry animation run on the first load only, since onFinishTask runs again
     * after every action reloads the request.
     */
    boolean first = true;
    /**
     * sent records a successful check-in. home turns true in onPause and nothing here sets it
     * back, so after any pause a successful check-in no longer pops the back stack.
     */
    private boolean sent = false, home = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container argument is not used for the layout.
        mParentView = inflater.inflate(R.layout.access_request_details, null);
        mContainer = (LinearLayout) mParentView.findViewById(R.id.container);
        secretName = (TextView) mParentView.findViewById(R.id.request_detail_name);
        comments = (TextView) mParentView.findViewById(R.id.request_detail_reason);
        approve_reject = (LinearLayout) mParentView.findViewById(R.id.approve_reject);
        requestTime = (TextView) mParentView.findViewById(R.id.request_detail_req_time);
        requestForTime = (TextView) mParentView.findViewById(R.id.request_detail_req_for_time);
        requestedBy = (TextView) mParentView.findViewById(R.id.requested_by_value);
        view_to_be_added_to = (LinearLayout) mParentView.findViewById(R.id.view_to_be_added);
        requestForLabel = (TextView) mParentView.findViewById(R.id.request_detail_req_for_time_label);
        requestStatusView = (TextView) mParentView.findViewById(R.id.request_status);
        dotted_line = (ImageView) mParentView.findViewById(R.id.dotted_line);
        approve = (TextView) mParentView.findViewById(R.id.approveButton);
        reject = (TextView) mParentView.findViewById(R.id.rejectButton);
        checkIn = (TextView) mParentView.findViewById(R.id.checkInButton);
        cancel = (TextView) mParentView.findViewById(R.id.cancelButton);
        approval_layout = (LinearLayout) mParentView.findViewById(R.id.approval_list);
        reason_dotted = (ImageView) mParentView.findViewById(R.id.reason_dotted);
        requestedBy_text = (TextView) mParentView.findViewById(R.id.requested_by);
        reqByDotted = (ImageView) mParentView.findViewById(R.id.req_by_dotted);
        // Must run before getDetails, because both load tasks are built with reqId and reqMade.
        getArgumentsDetails();
        getDetails();
        return mParentView;
    }

    private void getDetails() {
        // The details are fetched from the server in online mode. In offline mode they are loaded
        // from the local database, and that task calls onFinishTask.
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            // Its callback is onFinishGetAccessRequestDetailsTask, which starts the database load
            // only on success, so the online path also ends in the database task.
            new GetAccessRequestDetails(this, reqId, reqMade).execute();
        } else {
            new GetAccessRequestDetailsFromDB(this, reqId, reqMade).execute();
        }
    }

    /**
     * Get details from arguments passed.
     */
    private void getArgumentsDetails() {
        // getArguments must return a bundle. A missing request_id reads as 0 and a missing "is_"
        // flag as false.
        Bundle bundle = getArguments();
        reqId = bundle.getLong("request_id");
        reqMade = bundle.getBoolean("is_");
    }

    /**
     * Called from onResume, so the title is set again each time the fragment returns to the
     * foreground; the null check covers a detached fragment.
     */
    private void setActionBarTitle() {
        VaultActivity activity = (VaultActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(getString(R.string.req_details_title));
        }
    }

    /**
     * Animates the container.
     */
    private void animateContainer() {
        // The container is made visible before the animation starts, and the duration is fixed at
        // 300 ms whatever the animation resource says.
        mContainer.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            Animation containerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_secret_details);
            containerAnimation.setDuration(300);
            mContainer.startAnimation(containerAnimation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle();
    }

    /**
     * Fills the screen from one database load. Existing approval rows are not removed here; the
     * action callbacks clear view_to_be_added_to before they reload, so rows are not added twice.
     */
    @Override
    public void onFinishTask(String status, String sec_name, String req_by, String req_time, String reason,
                             String approval_list, int reqLater, Long futureTime, long secId) {
        setListeners(status);
        // The check-in click handler reads this later, so assigning it after setListeners still
        // gives the task the loaded id.
        secretId = secId;
        comments.setText(reason);
        requestTime.setText(req_time);
        requestStatusView.setText(status);
        secretName.setText(sec_name);
        // With no requester, the requested-by value, its label and its divider are hidden; nothing
        // here shows them again if a later load has one.
        if (req_by == null) {
            requestedBy.setVisibility(View.GONE);
            requestedBy_text.setVisibility(View.GONE);
            reqByDotted.setVisibility(View.GONE);
        } else {
            requestedBy.setText(req_by);
        }
        // Only reqLater equal to 1 shows the requested-for row, formatted from futureTime; any
        // other value leaves those views as the layout declares them.
        if (reqLater == 1) {
            requestForTime.setText(VaultUtil.INSTANCE.getDateandTime(futureTime));
            requestForLabel.setVisibility(View.VISIBLE);
            requestForTime.setVisibility(View.VISIBLE);
            dotted_line.setVisibility(View.VISIBLE);
        }
        try {
            // approval_list must be a JSON array string. An empty array such as "[]" hides the
            // approval section, while an array of two entries hides the reason divider and adds
            // two rows. If parsing fails, the approval views stay as they were.
            JSONArray approvals = new JSONArray(approval_list);
            if (approvals.length() == 0) {
                approval_layout.setVisibility(View.GONE);
            } else {
                reason_dotted.setVisibility(View.GONE);
                approval_layout.setVisibility(View.VISIBLE);
                setApprovals(approvals);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Flipped to false so reloads after an action do not replay the animation.
        if (first) {
            animateContainer();
            first = !first;
        }
    }

    /**
     * Based on the status sets the click listeners accordingly.
     */
    private void setListeners(String status) {
        if (!reqMade) {
            // Status must equal the pending_request or checked_out_text resource text exactly; any
            // other text falls to the final else, which hides the action buttons.
            if (status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.pending_request))) {
                // Visibility follows the mode at load time. Each click handler checks the mode
                // again, since it can change before the button is pressed.
                if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                    approve_reject.setVisibility(View.VISIBLE);
                } else {
                    approve_reject.setVisibility(View.GONE);
                }
                approve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                            // 0 opens the approve dialog and 1 the reject dialog; both send their
                            // reason through AdminOperationTask.
                            showCommentsPopUp(0);
                        } else {
                            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().
                                    getString(R.string.app_in_offline_mode));
                        }
                    }
                });
                reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                            showCommentsPopUp(1);
                        } else {
                            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().
                                    getString(R.string.app_in_offline_mode));
                        }
                    }
                });
            } else if (status.equals(VaultDelegate.dINSTANCE.getResources().
                    getString(R.string.checked_out_text))) {
                if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                    checkIn.setVisibility(View.VISIBLE);
                } else {
                    checkIn.setVisibility(View.GONE);
                }
                checkIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                            // Type 0 is the force check-in confirmation, which runs
                            // AdminOperationTask with operation 2.
                            showOperationConfirmation(0);
                        } else {
                            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().
                                    getString(R.string.app_in_offline_mode));
                        }
                    }
                });
            } else {
                approve_reject.setVisibility(View.GONE);
                checkIn.setVisibility(View.GONE);
            }
        } else if (reqMade) {
            if (status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.pending_request))) {
                if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                    cancel.setVisibility(View.VISIBLE);
                } else {
                    cancel.setVisibility(View.GONE);
                }
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                            // Type 1 asks to cancel, which runs CancelRequestTask.
                            showOperationConfirmation(1);
                        } else {
                            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().
                                    getString(R.string.app_in_offline_mode));
                        }
                    }
                });
            } else if (status.equals(VaultDelegate.dINSTANCE.getResources().getString(R.string.
                    checked_out_text))) {
                cancel.setVisibility(View.GONE);
                if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                    checkIn.setVisibility(View.VISIBLE);
                } else {
                    checkIn.setVisibility(View.GONE);
                }
                checkIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                            // Type 2 is the plain check-in, which runs CheckInRequestTask with
                            // secretId and reqId.
                            showOperationConfirmation(2);
                        } else {
                            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().
                                    getString(R.string.app_in_offline_mode));
                        }
                    }
                });
            } else {
                cancel.setVisibility(View.GONE);
                checkIn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the confirmation dialog for the force check in, checking in, cancel operations.
     */
    private void showOperationConfirmation(final int type) {
        // Type selects the dialog text and the task. A type other than 0, 1 or 2 keeps the
        // layout's text, and OK only dismisses. Nothing is shown while the activity is finishing.
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_latest, null);
            TextView title = (TextView) alertView.findViewById(R.id.settings_title);
            TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
            if (type == 0) {
                title.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.check_in_dialog_title));
                msg.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.force_check_in_confirmation));
            } else if (type == 1) {
                title.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.cancel_request));
                msg.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.cancel_request_confirmation));
            } else if (type == 2) {
                title.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.check_in_dialog_title));
                msg.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.check_in_confirmation));
            }
            TextView ok = (TextView) alertView.findViewById(R.id.doneButton);
            ok.setText(R.string.ok);
            alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the task starts, and the mode is checked once more,
                    // since it can change while the dialog is open.
                    checkInDialog.dismiss();
                    if (reqId != null) {
                        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                            if (type == 0) {
                                new AdminOperationTask(AccessRequestDetailFragment.this,
                                        2, reqId).execute();
                            } else if (type == 1) {
                                new CancelRequestTask(AccessRequestDetailFragment.this, reqId, null).execute();
                            } else if (type == 2) {
                                new CheckInRequestTask(AccessRequestDetailFragment.this, secretId, reqId).execute();
                            }
                        } else {
                            VaultAlert.INSTANCE.showMessage(VaultDelegate.dINSTANCE.getResources().
                                    getString(R.string.app_in_offline_mode), Toast.LENGTH_SHORT);
                        }
                    }
                }
            });
            alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkInDialog.dismiss();
                }
            });
            // checkInDialog is assigned here, before show, so the handlers above find it set when
            // they are clicked.
            alert.setView(alertView);
            checkInDialog = alert.create();
            checkInDialog.show();

        }
    }

    /**
     * Shows a popup with the comments and either approve or reject words.
     */
    private void showCommentsPopUp(final int type) {
        // Type 0 labels the button approve and type 1 reject. The EditText named comments here is
        // local and hides the comments field, which still holds the request's reason view.
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            View alertView = getActivity().getLayoutInflater().inflate(R.layout.reason_popup, null);
            TextView title = (TextView) alertView.findViewById(R.id.settings_title);
            title.setText(getString(R.string.reason));
            final EditText comments = (EditText) alertView.findViewById(R.id.comments);
            TextView done = (TextView) alertView.findViewById(R.id.doneButton);
            if (type == 0) {
                done.setText(R.string.approve_text);
            } else if (type == 1) {
                done.setText(R.string.reject_text);
            }
            alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hideKeyboard takes its window token from the comments field, not from this
                    // dialog's EditText.
                    hideKeyboard();
                    commentsDialog.dismiss();
                }
            });
            alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    String params = "";
                    // A blank or whitespace-only reason sends an empty string as the task
                    // parameter. A non-blank one is checked for any listed special character; if
                    // one is found, an error is shown and the dialog stays open. For example,
                    // "needs (prod) access" is refused because of the parentheses, while "needs
                    // prod access" is sent as {"reason":"needs prod access"}.
                    if (!comments.getText().toString().trim().equals("")) {
                        if (VaultUtil.INSTANCE.getRegexMatchCount(comments.getText().toString(),
                                "[<>\"&\\/()\\[\\]\\^\\`\\~\\#\\%\\*\\+\\={}\\|\\\\\\;]+") != 0) {
                            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources()
                                    .getString(R.string.invalid_reason));
                            return;
                        }
                        // The untrimmed text is sent; trim is used only for the blank test.
                        params = getParams(comments.getText().toString());
                    }
                    // Operation 0 approves and operation 1 rejects, matching the button that
                    // opened this dialog.
                    if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                        if (type == 0) {
                            new AdminOperationTask(AccessRequestDetailFragment.this, 0,
                                    reqId).execute(params);
                        } else if (type == 1) {
                            new AdminOperationTask(AccessRequestDetailFragment.this, 1,
                                    reqId).execute(params);
                        }
                    } else {
                        VaultAlert.INSTANCE.showMessage(getString(R.string.app_in_offline_mode),
                                Toast.LENGTH_SHORT);
                    }
                    // Also reached offline, after the message, so the dialog closes in both modes.
                    commentsDialog.dismiss();
                }
            });
            alert.setView(alertView);
            commentsDialog = alert.create();
            commentsDialog.show();
        }
    }

    /**
     * Needs an attached activity. It hides the keyboard using the window token of the comments
     * view.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(comments.getWindowToken(), 0);
    }

    /**
     * The status value is not used. The approval rows are cleared so the reload does not append
     * duplicates, and the request is reloaded from the database whatever the outcome.
     */
    @Override
    public void onFinishTask(int status) {
        view_to_be_added_to.removeAllViews();
        new GetAccessRequestDetailsFromDB(this, reqId, reqMade).execute();
    }

    /**
     * Wraps the reason as a JSON object with a single reason key; for example, "need it" becomes
     * {"reason":"need it"}.
     */
    private String getParams(String comments) {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject();
            jObj.put("reason", comments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }

    /**
     * Success is a case-insensitive match of the status message against success_response_text. On
     * success, the operation message is toasted, the approval rows are cleared and the request is
     * reloaded; otherwise, the status message is shown as an error.
     */
    @Override
    public void onFinishCancelRequestTask(String response) {
        String message = JsonParser.getStatusMessage(response);
        if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.
                success_response_text))) {
            VaultAlert.INSTANCE.showMessage(JsonParser.getOperationMessage(response), Toast.LENGTH_SHORT);
            view_to_be_added_to.removeAllViews();
            new GetAccessRequestDetailsFromDB(this, reqId, reqMade).execute();
        } else {
            ((VaultActivity) getActivity()).showErrorAlert(message);
        }
    }

    /**
     * A null message shows the empty view and a generic retry error. A success status starts the
     * database load that fills the screen, and any other status is shown as the error text with
     * the empty view. This callback uses getStatus, where the cancel and check-in callbacks use
     * getStatusMessage.
     */
    @Override
    public void onFinishGetAccessRequestDetailsTask(String message) {
        if (message != null && JsonParser.getStatus(message).equalsIgnoreCase(VaultDelegate.dINSTANCE.
                getResources().
                        getString(R.string.success_response_text))) {
            new GetAccessRequestDetailsFromDB(this, reqId, reqMade).execute();
        } else if (message == null) {
            mParentView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
        } else {
            mParentView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            ((VaultActivity) getActivity()).showErrorAlert(JsonParser.getStatus(message));
        }
    }

    /**
     * Sets the approvals to the linear layout.
     */
    private void setApprovals(final JSONArray approvals) {
        // Each entry is handled separately, so one malformed entry is skipped while the rest are
        // still added.
        for (int i = 0; i < approvals.length(); i++) {
            try {
                addView(approvals.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds views for approval object.
     */
    private void addView(JSONObject jObj) {
        // Each row is inflated on the activity and appended to view_to_be_added_to, so that layout
        // must be cleared before a reload.
        View view = getActivity().getLayoutInflater().inflate(R.layout.approval_item, null);
        TextView approverName = (TextView) view.findViewById(R.id.approver_name);
        approverName.setText(jObj.optString("username"));
        long id = 0;
        try {
            // A missing or non-numeric user_auto_id leaves id at 0, which then matches only an
            // account id of 0.
            id = Long.parseLong(jObj.optString("user_auto_id"));
        } catch (Exception e) {}
        // When the approver is the current account, the approve and reject row is hidden and the
        // name is replaced, whatever status this approval has.
        if (id == VaultDelegate.dINSTANCE.getUserAccountId()) {
            approve_reject.setVisibility(View.GONE);
            approverName.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.approved_by_you));
        }
        approverName.setSelected(true);
        TextView approval_reason = (TextView) view.findViewById(R.id.approval_reason);
        approval_reason.setText(jObj.optString("reason"));
        // optString returns an empty string for a missing key, so absent and empty reasons both
        // hide the reason view.
        if (jObj.optString("reason").equals("")) {
            approval_reason.setVisibility(View.GONE);
        }
        TextView status = (TextView) view.findViewById(R.id.status);
        // optInt gives 0 when status is missing, and that 0 is passed to getRequestStatus like any
        // other code.
        status.setText(VaultUtil.INSTANCE.getRequestStatus(jObj.optInt("status")));
        view_to_be_added_to.addView(view);
    }

    /**
     * On a case-insensitive success match, the operation message is toasted and the back stack is
     * popped unless onPause has run. On failure, the status message is shown as an error and the
     * screen stays.
     */
    @Override
    public void onFinishCheckInRequestTask(String response) {
        String message = JsonParser.getStatusMessage(response);
        if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().
                getString(R.string.success_response_text))) {
            VaultAlert.INSTANCE.showMessage(JsonParser.getOperationMessage(response), Toast.LENGTH_SHORT);
            sent = true;
            if (!home) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {
            ((VaultActivity) getActivity()).showErrorAlert(message);
        }
    }

    /**
     * Marks the fragment as paused before the superclass call; onFinishCheckInRequestTask reads
     * this flag.
     */
    @Override
    public void onPause() {
        home = true;
        super.onPause();
    }

}

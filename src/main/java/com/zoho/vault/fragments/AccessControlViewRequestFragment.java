/*
 * Shows one existing access request for a secret and lets the user cancel it while its status is
 * 1. onCreateView reads the request id, secret id and status from the arguments, wires the Done
 * button, then starts GetRequestDetailsTask. onFinishViewRequestTask fills in the reason, the
 * times, the status and one row per approver, then reveals the container. Cancelling goes through
 * a confirmation dialog to CancelRequestTask, whose reply reaches onFinishCancelRequestTask. The
 * sent and home flags defer popping the back stack to onResume when that reply arrives while the
 * fragment is paused.
 */
package com.zoho.vault.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.asynctasks.CancelRequestTask;
import com.zoho.vault.asynctasks.GetRequestDetailsTask;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessControlViewRequestFragment extends Fragment implements GetRequestDetailsTask.ActivityCallBack, CancelRequestTask.ActivityCallBack {
    View mParentView = null;

    private LinearLayout approval_list;
    private TextView comments;
    private TextView requestTime;
    private TextView requestForTime;
    private TextView requestForLabel;
    private AlertDialog cancelDialog;
    private Long secretId;
    private Long reqId;
    private LinearLayout mContainer;
    private TextView requestStatusView;
    /**
     * Status from the arguments; at creation it decides whether Done cancels the request or is
     * hidden. setData can hide Done again based on the server's status.
     */
    private int actualReqStatus;
    private TextView secretName;
    /**
     * sent turns true after a successful cancel; home is true between onPause and the next
     * onResume.
     */
    private boolean sent = false;
    private boolean home = false;
    private ImageView dotted_line;
    private ImageView reason_dotted;

    /**
     * getArgumentsDetails must run first: setListeners reads actualReqStatus and getDetails sends
     * reqId and secretId.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.view_request, null);
        mContainer = (LinearLayout) mParentView.findViewById(R.id.container);
        secretName = (TextView) mParentView.findViewById(R.id.request_detail_name);
        comments = (TextView) mParentView.findViewById(R.id.request_detail_reason);
        requestTime = (TextView) mParentView.findViewById(R.id.request_detail_req_time);
        requestForTime = (TextView) mParentView.findViewById(R.id.request_detail_req_for_time);
        requestForLabel = (TextView) mParentView.findViewById(R.id.request_detail_req_for_time_label);
        requestStatusView = (TextView) mParentView.findViewById(R.id.request_status);
        dotted_line = (ImageView) mParentView.findViewById(R.id.dotted_line);
        approval_list = (LinearLayout) mParentView.findViewById(R.id.approval_list);
        reason_dotted = (ImageView) mParentView.findViewById(R.id.reason_dotted);
        getArgumentsDetails();
        setListeners();
        setActionBarTitle();
        getDetails();
        return mParentView;
    }

    private void getDetails() {
        // This fragment is the task's callback. The container stays hidden until setData calls
        // animateContainer.
        new GetRequestDetailsTask(this, reqId, secretId).execute();
    }

    private void setListeners() {
        // only a pending request can be cancelled
        if (actualReqStatus == 1) {
            mParentView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Online mode is checked at click time, not when the listener is attached.
                    if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                        showConfirmation();
                    } else {
                        ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
                    }
                }
            });
        } else {
            changeUI();
        }

    }

    private void changeUI() {
        mParentView.findViewById(R.id.doneButton).setVisibility(View.GONE);
    }

    private void getArgumentsDetails() {
        Bundle bundle = getArguments();
        secretName.setText(bundle.getString("secName"));
        secretId = bundle.getLong("sec_id");
        reqId = bundle.getLong("request_id");
        actualReqStatus = bundle.getInt("request_status");
    }

    private void setActionBarTitle() {
        VaultActivity activity = (VaultActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(VaultDelegate.dINSTANCE.getResources().getString(R.string.view_request));
        }
    }

    private void animateContainer() {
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
        if (sent && home) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (!sent && home) {
            home = false;
        }
    }

    @Override
    public void onFinishViewRequestTask(String response) {
        // Three outcomes: a success reply fills the view, a null reply shows a generic retry
        // error, and any other reply shows its own status message. The last two reveal emptyView
        // and leave the container hidden.
        if (response != null && JsonParser.getStatusMessage(response).equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
            setData(response);
            JSONArray approvals = JsonParser.getApprovalListJson(response);
            // With no approvals the list is hidden; otherwise the dotted line under the reason is
            // hidden and one row is added per approval.
            if (approvals.length() == 0) {
                approval_list.setVisibility(View.GONE);
            } else {
                reason_dotted.setVisibility(View.GONE);
                setApprovals(approvals);
            }
        } else if (response == null) {
            mParentView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
        } else {
            mParentView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            ((VaultActivity) getActivity()).showErrorAlert(JsonParser.getStatusMessage(response));
        }
    }

    private void setData(String response) {
        try {
            // Reads operation.Details. A missing key throws JSONException, which skips the
            // remaining fields but still reveals the container below.
            JSONObject detailsObj = (new JSONObject(response)).getJSONObject("operation").getJSONObject("Details");
            comments.setText(detailsObj.optString("reason"));
            // optString gives "" for a missing timestamp, so parseLong throws and the time for 0
            // is shown instead.
            try {
                requestTime.setText(VaultUtil.INSTANCE.getDateandTime(Long.parseLong(detailsObj.optString("timestamp"))));
            } catch (Exception e) {
                requestTime.setText(VaultUtil.INSTANCE.getDateandTime(0L));
            }
            requestStatusView.setText(VaultUtil.INSTANCE.getRequestStatus(detailsObj.optInt("status")));
            boolean requestLater = detailsObj.optBoolean("requestlater");
            int reqStatus = detailsObj.optInt("status");
            // The requested-for time row and its dotted line are shown only for requests made for
            // later.
            if (requestLater) {
                try {
                    requestForTime.setText(VaultUtil.INSTANCE.getDateandTime(Long.parseLong(detailsObj.optString("futuretime"))));
                } catch (Exception e) {
                    requestForTime.setText(VaultUtil.INSTANCE.getDateandTime(0L));
                }
                requestForLabel.setVisibility(View.VISIBLE);
                requestForTime.setVisibility(View.VISIBLE);
                dotted_line.setVisibility(View.VISIBLE);
            }
            // The server's status overrides the bundle status: Done is hidden whenever the status
            // is not 1, even if setListeners attached a click handler.
            if (reqStatus != 1) {
                mParentView.findViewById(R.id.doneButton).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        animateContainer();
    }

    @Override
    public void onFinishCancelRequestTask(String response) {
        // Success means the status text equals the localized success string, ignoring case; any
        // other text is shown as an error.
        String message = JsonParser.getStatusMessage(response);
        if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
            VaultAlert.INSTANCE.showMessage(JsonParser.getOperationMessage(response), Toast.LENGTH_SHORT);
            sent = true;
            // While paused, the pop is left to onResume.
            if (!home) {
                getActivity().getSupportFragmentManager().popBackStack();
            }

        } else {
            ((VaultActivity) getActivity()).showErrorAlert(message);
        }
    }

    private void showConfirmation() {
        // No dialog is built while the activity is finishing.
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_latest, null);
            TextView titleView = (TextView) alertView.findViewById(R.id.settings_title);
            TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
            titleView.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.cancel_request));
            msg.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.cancel_request_confirmation));
            ((TextView) alertView.findViewById(R.id.cancelButton)).setText(R.string.cancel);
            ((TextView) alertView.findViewById(R.id.doneButton)).setText(R.string.ok);
            // cancelDialog is assigned below before show, so both click handlers find it set when
            // they run.
            alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed right after the task starts; the reply is handled in
                    // onFinishCancelRequestTask.
                    new CancelRequestTask(AccessControlViewRequestFragment.this, reqId, secretId).execute();
                    cancelDialog.dismiss();
                }
            });
            alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialog.dismiss();
                }
            });
            alertDialog.setView(alertView);
            cancelDialog = alertDialog.create();
            cancelDialog.show();
        }
    }

    private void setApprovals(JSONArray approvals) {
        // A malformed entry is logged and skipped, so the other approvals still show.
        for (int i = 0; i < approvals.length(); i++) {
            try {
                addView(approvals.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addView(JSONObject jObj) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.approval_item, null);
        TextView approverName = (TextView) view.findViewById(R.id.approver_name);
        approverName.setText(jObj.optString("username"));
        approverName.setSelected(true);
        TextView approval_reason = (TextView) view.findViewById(R.id.approval_reason);
        approval_reason.setText(jObj.optString("reason"));
        // An empty or missing approver reason hides its text view, leaving only the name and
        // status.
        if (jObj.optString("reason").equals("")) {
            approval_reason.setVisibility(View.GONE);
        }
        TextView status = (TextView) view.findViewById(R.id.status);
        status.setText(VaultUtil.INSTANCE.getRequestStatus(jObj.optInt("status")));
        approval_list.addView(view);
    }


    @Override
    public void onPause() {
        // Set before the superclass call, so a cancel reply handled while paused defers its pop to
        // onResume.
        home = true;
        super.onPause();
    }
}

/*
 * Lets the user type feedback and uploads it, along with a block of device and app details, when
 * the send action is chosen. onCreateView inflates the layout once and reuses it on later calls.
 * The first time, it focuses the text box and forces the soft keyboard open. The send action
 * checks online mode, then sendFeedback checks for non-empty text and a network connection before
 * starting FeedbackTask. The task shows a progress dialog, uploads on a background thread and, on
 * success, clears the text and leaves the screen. The sent and home flags decide whether that pop
 * happens at once or on the next resume.
 */
package com.zoho.vault.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.FeedbackUtil;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedbackFragment extends Fragment {

	private EditText feedbackView;
	private LinearLayout mContainer;
	/**
	 * Inflated once and kept while the fragment lives; null means onCreateView has not yet built
	 * the layout.
	 */
	View parentView = null;
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	VaultAlert vaultAlert = VaultAlert.INSTANCE;
	/**
	 * Static, so it holds the activity from the latest first-time onCreateView; onResume and the
	 * task use it to pop the back stack.
	 */
	private static VaultActivity activity;
	/**
	 * Set true only after a successful upload; with home it lets onResume close the screen when
	 * the upload finished while paused.
	 */
	private boolean sent = false;
	/**
	 * Set true on each onPause; onResume clears it when nothing was sent, and onPostExecute pops
	 * the screen itself only while it is false.
	 */
	private boolean home = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the framework calls onCreateOptionsMenu and routes the send action to this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (parentView == null) {
			parentView = inflater.inflate(R.layout.layout_feedback, null);
			initFragment();
			feedbackView.requestFocus();
			// The keyboard is forced open only on first creation; hideKeyboard closes it on pause
			// and before sending.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			activity = ((VaultActivity) getActivity());
			mContainer = (LinearLayout) parentView.findViewById(R.id.feedback_container);
		} else {
			// parent may already have this layout attached, so remove it
			// before returning it
			if (parentView.getParent() != null) {
				ViewGroup parent = (ViewGroup) parentView.getParent();
				parent.removeView(parentView);
				// The animation replays each time the kept view is returned, not only on first
				// creation.
				animateContainer();
				return parentView;
			}
		}
		animateContainer();
		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			// The upload finished while paused, so the task skipped the pop; it is done now.
			if (sent && home) {
				activity.getSupportFragmentManager().popBackStack();
			} else if (!sent && home) {
				// The user came back without sending, so home is reset and a later successful
				// upload may pop the screen directly.
				home = false;
			}
			setActionBarTitle();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates through the activity's menu inflater rather than the supplied one; this menu
		// holds the send action handled below.
		getActivity().getMenuInflater().inflate(R.menu.feedback_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_send:
			// Runs before both the online and offline branches.
			hideKeyboard();
			if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
				sendFeedback();
			} else {
				// In offline mode only an alert is shown and no upload starts.
				VaultAlert.INSTANCE.showErrorMessage(R.string.error, R.string.offline_feedback, true);
			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Marks that the screen went to the background, so a finished upload leaves its pop to
		// onResume.
		home = true;
		hideKeyboard();
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(feedbackView.getWindowToken(), 0);
	}

	private void initFragment() {
		feedbackView = (EditText) parentView.findViewById(R.id.feedback_text);
	}

	private void setActionBarTitle() {
		VaultActivity activity = (VaultActivity) getActivity();
		if (activity != null) {
			activity.getSupportActionBar().setTitle(getTitle());
		}
	}

	private CharSequence getTitle() {
		return getString(R.string.feedback);
	}

	public void sendFeedback() {
		String message = feedbackView.getText().toString().trim();
		// The text is trimmed first, so input of only whitespace counts as empty and is rejected.
		if (message == null || message.length() == 0) {
			vaultAlert.showErrorMessage(R.string.error, R.string.empty_feedback_message, true);
			return;
		}
		// The caller checked online mode, but the device may still have no connection.
		if (!vaultUtil.checkNetworkConnection()) {
			vaultUtil.showNoNetworkMessage();
			return;
		}
		// The hosting activity is the context; FeedbackTask casts it to VaultActivity for the
		// progress dialog.
		new FeedbackTask(getActivity()).execute(message);
	}

	class FeedbackTask extends AsyncTask<String, Void, Boolean> {

		Context context = null;

		public FeedbackTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			VaultAlert.INSTANCE.showProgressDialog((VaultActivity) context, null,
					VaultDelegate.dINSTANCE.getResources().getString(R.string.feedback_dialog_message));
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String message = params[0];
			// Runs off the main thread and sends the user's email, the typed text and the details
			// block from getMessage; the boolean it returns becomes result in onPostExecute.
			return FeedbackUtil.uploadFile(VaultDelegate.dINSTANCE.getUserEmailId(), message, getMessage(), context);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			VaultAlert.INSTANCE.dismissProgressDialog();

			if (result) {
				sent = true;
				vaultAlert.displayMessage(getString(R.string.feedback_success_message));
				// Cleared so the sent text does not remain if the user comes back to this view.
				feedbackView.setText(null);
				// While paused, the pop is left to onResume, which then sees sent and home both
				// true.
				if (!home) {
					activity.getSupportFragmentManager().popBackStack();
				}
			} else {
				vaultAlert.showErrorMessage(R.string.error, R.string.feedback_failure_message, true);
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String getMessage() {
		String manufacturer = Build.MANUFACTURER;
		String device = Build.MODEL;
		String AndroidVersion = Build.VERSION.RELEASE;
		String buildNumber = Build.DISPLAY;
		Date currentDate = new Date();
		// The pattern kk gives hours 1 to 24, and z appends the time zone name.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d kk:mm:ss z yyyy");
		String feedbackTime = formatter.format(currentDate);

		String userName = VaultDelegate.dINSTANCE.getUserEmailId();
		// A null email becomes empty, so the user line holds only the label and a space.
		if (userName == null) {
			userName = "";
		}
		String versionName = VaultUtil.INSTANCE.getVersion();

		// Each line is a label from string resources, a space, the value and a newline; the
		// Android line joins the release and the build display string.
		String message = getString(R.string.feedback_extradetails_title) + " \n";
		message += getString(R.string.feedback_userdetails_user) + " " + userName + "\n";
		message += getString(R.string.feedback_devicedetails_manufacturer) + " " + manufacturer + "\n";
		message += getString(R.string.feedback_devicedetails_devicemodel) + " " + device + "\n";
		message += getString(R.string.feedback_devicedetails_androidversion) + " " + AndroidVersion + " " + buildNumber
				+ "\n";
		message += getString(R.string.feedback_devicedetails_devicetime) + " " + feedbackTime + "\n";
		message += getString(R.string.feedback_devicedetails_api_version) + " " + Build.VERSION.SDK_INT + "\n";
		message += getString(R.string.feedback_applicationdetails_version) + " " + versionName + "\n";

		return message;
	}

	private void animateContainer() {
		// Made visible before animating; the animation only starts while attached to an activity,
		// and its duration is set to 300 ms regardless of the resource.
		mContainer.setVisibility(View.VISIBLE);
		if (getActivity() != null) {
			Animation containerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_edit_secret);
			containerAnimation.setDuration(300L);
			mContainer.startAnimation(containerAnimation);
		}
	}

}

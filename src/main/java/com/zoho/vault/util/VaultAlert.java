/*
 * Shows alert dialogs, error dialogs, toasts, progress dialogs and a bottom hint popup from one
 * enum singleton, so every caller shares the same error dialog, toast, progress dialog and hint
 * window fields. Builders use a holo light theme on Honeycomb and later and the platform default
 * before it. The resource-id overloads resolve their text through the VaultDelegate application
 * instance and show on the activity that VaultUtil reports as current. A hint runs in two steps:
 * createHintWindow inflates the layout and fills it through setHintProperties, then
 * showHintMessage anchors it to the activity's decor view.
 */
package com.zoho.vault.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;

public enum VaultAlert {
	INSTANCE;

	/**
	 * Copied once when the enum is first initialised. VaultDelegate.dINSTANCE is only assigned in
	 * its onCreate, so if this enum is touched before that, delegate stays null for the life of
	 * the process.
	 */
	VaultDelegate delegate = VaultDelegate.dINSTANCE;
	ProgressDialog pd;
	/**
	 * Holds the most recent error dialog. showErrorMessage checks it so a second error is not
	 * stacked over a visible one, and the default OK listener dismisses whatever dialog it points
	 * to at click time.
	 */
	AlertDialog errorDialog = null;
	Toast toast;

	/**
	 * Does nothing when activity is null. The single OK button only dismisses the dialog, and the
	 * title is set only when one is given.
	 */
	@SuppressLint("NewApi")
	public void showDialog(Activity activity, String title,
			String exceptionMessage) {
		if (activity != null) {
			Builder builder;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				builder = new Builder(activity);
			} else {
				builder = new Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
			}
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			if (title != null) {
				dialog.setTitle(title);
			}
			dialog.setMessage(exceptionMessage);
			dialog.show();
		}
	}

	public void showErrorMessage(Activity activity, String title,
			String message, View.OnClickListener dialogInterface, boolean cancellable) {
		// A finishing activity is skipped, so no dialog is built for a screen that is going away.
		if (activity != null && !activity.isFinishing()) {
			// Writes the shared builder field, which is replaced on every call.
			builder = getAlertDialogBuilder(activity);
			View alertView = activity.getLayoutInflater().inflate(
					R.layout.dialog_latest, null);

			TextView titleView = (TextView) alertView.findViewById(R.id.settings_title);
			titleView.setText(title);
			TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
			msg.setText(message);
			TextView cancel = (TextView) alertView.findViewById(R.id.cancelButton);
			// Only the done button is shown, relabelled as OK.
			cancel.setVisibility(View.GONE);
			TextView done = (TextView) alertView.findViewById(R.id.doneButton);
			done.setText(R.string.ok);
			// With no listener, OK dismisses the current errorDialog. A caller-supplied listener
			// replaces that default and must dismiss the dialog itself.
			if (dialogInterface == null) {
				done.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						errorDialog.dismiss();
					}
				});
			} else {
				done.setOnClickListener(dialogInterface);
			}
			builder.setCancelable(cancellable);
			if (title != null) {
				titleView.setText(title);
			} else {
				// A null title hides the title view. The int-message overload below always passes
				// null, so its dialog shows no title.
				titleView.setVisibility(View.GONE);
			}
			builder.setView(alertView);

			// A new dialog is built and shown only when none exists or the previous one is no
			// longer showing. A second error raised while one is visible is dropped, together with
			// its text and listener.
			if (errorDialog == null
					|| (errorDialog != null && !errorDialog.isShowing())) {
				errorDialog = builder.create();
				errorDialog.show();
			}
		}
	}

	public void showErrorMessage(int message, boolean cancellable) {
		showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), null,
				delegate.getString(message), null, cancellable);
	}

	public void showErrorMessage(int title, int message, boolean cancellable) {
		showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(),
				delegate.getString(title), delegate.getString(message), null,
				cancellable);
	}

	/**
	 * Uses the R.string.error text as the title.
	 */
	public void showErrorMessage(String message, boolean cancellable) {
		showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(),
				delegate.getString(R.string.error), message, null, cancellable);
	}

	AlertDialog.Builder builder = null;

	/**
	 * Picks the holo light theme from Honeycomb (API 11) onward and the default theme below it.
	 * The builder it returns is not yet shown.
	 */
	public AlertDialog.Builder getAlertDialogBuilder(Activity activity) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB?new AlertDialog.Builder(activity):new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT));
	}
	
	/**
	 * A null title or message leaves that part of the builder unset.
	 */
	public Builder getAlertDialogBuilder(Activity activity, String title,String message) {
		Builder builder = getAlertDialogBuilder(activity);
		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		return builder;
	}

	public Builder getAlertDialogBuilder(Activity activity, int title,
			int message) {
		return getAlertDialogBuilder(activity, delegate.getString(title),
				delegate.getString(message));
	}

	public Builder getAlertDialogBuilder(Activity activity, int message) {
		return getAlertDialogBuilder(activity, null, delegate.getString(message));
	}

	public void displayMessage(String msg) {
		showMessage(msg,Toast.LENGTH_SHORT);
	}

	/**
	 * One Toast is reused: a later message replaces the text of the one on screen rather than
	 * queueing behind it. The toast is created with the application context, and setDuration
	 * overrides the initial LENGTH_SHORT with time.
	 */
	public void showMessage(String msg, int time) {
		if (toast == null) {
			toast = Toast.makeText(delegate, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.setDuration(time);
		toast.show();
	}
	
	public void displayLongMessage(String msg) {
		showMessage(msg,Toast.LENGTH_LONG);
	}

	@SuppressLint("InlinedApi")
	public ProgressDialog getProgressDialog(Activity activity) {
		ProgressDialog progressDialog = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			progressDialog = new ProgressDialog(activity);
		} else {
			progressDialog = new ProgressDialog(activity,
					ProgressDialog.THEME_HOLO_LIGHT);
		}
		return progressDialog;
	}

	public void showNoNetworkMessage() {
		showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(),delegate.getString(R.string.no_network_connectivity_title),delegate.getString(R.string.please_check_your_network_connection),null,true);
	}
	
	Animation hintMenuIn;
	PopupWindow menuWindow = null;
	View menuView = null;
	Activity activity;
	Animation hintMenuOut = null;

	/**
	 * Each call builds a fresh PopupWindow into menuWindow, so getPopUpInstance returns the most
	 * recent one.
	 */
	public void showHint(Activity activity,String message,int image,
			int bgImage) {
		createHintWindow(R.layout.hint_message_layout,message,image,bgImage
				);
		showHintMessage(activity);
	}
	
	public PopupWindow getPopUpInstance()
	{
		return menuWindow;
	}

	private void createHintWindow(int id,String message,int image,int bgImage
			) {
		// Inflated with the application context, not the activity passed to showHint.
		menuView = LayoutInflater.from(
				VaultDelegate.dINSTANCE)
				.inflate(id, null);
		menuView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		// Full width and 60 dp high. It is not focusable, so the activity keeps key input, but it
		// accepts touches, including touches outside it.
		menuWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, (int)dpToPx(60),false);
		menuWindow.setTouchable(true);
		menuWindow.setFocusable(false);
		menuWindow.setOutsideTouchable(true);
		// On older platform versions a PopupWindow needs a background drawable before outside
		// touches can dismiss it.
		menuWindow.setBackgroundDrawable(new BitmapDrawable());
		menuWindow.setAnimationStyle(R.style.hintMessageAnimtion);
		setHintProperties(message,image,bgImage
				);
	}
	
	/**
	 * Scales by densityDpi over the 160 dpi baseline. For example, at 320 dpi a 60 dp hint becomes
	 * 320 / 160 × 60 = 120 px.
	 */
	public float dpToPx(float dps) {

		Resources r = VaultDelegate.dINSTANCE.getResources();

		DisplayMetrics displayMetrics = r.getDisplayMetrics();

		return (displayMetrics.densityDpi / 160f) * dps;

	}

	
	private void setHintProperties(String message,int image,
			int bgImage) {
		TextView hintMessageTextView = (TextView) menuView
				.findViewById(R.id.hintMessage);
		hintMessageTextView.setText(message);
		TextView hintImg = (TextView) menuView.findViewById(R.id.hintImage);
		// Tapping the hint image closes the popup only while it is showing.
		hintImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (menuWindow != null && menuWindow.isShowing()) {
					menuWindow.dismiss();
				}
			}
		});
		menuView.setBackgroundResource(bgImage);
	}

	/**
	 * Relies on createHintWindow having set menuWindow first. It shows only when the activity, its
	 * window and its decor view exist and the activity is not finishing.
	 */
	private void showHintMessage(Activity activity) {
			this.activity = activity;
			if (activity!= null && activity.getWindow() != null) {
			View view = activity.getWindow().getDecorView();
			if (view != null && !activity.isFinishing()) {
				menuWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			}
			}
	}
	
	public void showProgressDialog(Activity activity, String title, String message) {
		// Closes any earlier dialog first, because pd can track only one.
		dismissProgressDialog();
		pd = new ProgressDialog(activity);
		pd.setMessage(message);
		if(title != null){
			pd.setTitle(title);
		}
		// The user cannot cancel it, so the caller must end it with dismissProgressDialog.
		pd.setCancelable(false);
		pd.show();
	}

	public void dismissProgressDialog() {
		// Does nothing when no dialog was shown or it is already gone. pd keeps its reference
		// either way.
		if(pd!=null && pd.isShowing()) {
			pd.dismiss();
		}
	}

}

/*
 * Watches accessibility focus events and, when a password field gains focus in another app, floats
 * system-alert windows that lead the user through a login or passphrase check to a list of stored
 * secrets matched against that app's label. Choosing a secret loads a hidden WebView with a local
 * decryption page; the page's script receives the keys, decrypts each queued username or password
 * value and calls back into WebInterface, which sorts the results into username and password
 * lists. Those lists feed the copy buttons and the autofill path, which pastes through the
 * clipboard into the focused node and a sibling EditText. All popups share one convertView and one
 * set of layout params, hide themselves on a timer and can be dragged.
 */
package com.zoho.vault.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.LoginActivity;
import com.zoho.vault.adapters.OptionsAdapter;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.model.Secret;
import com.zoho.vault.util.Encryptor;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance keeps all popup and decryption state in fields, so each new password focus
 * event resets the lists it will refill before it shows anything.
 */
@SuppressLint("NewApi")
public class CustomAccessibilityService extends AccessibilityService {
	@SuppressWarnings("deprecation")
	private final AccessibilityServiceInfo info = new AccessibilityServiceInfo();

	private static final String TAG = "MyAccessibilityService";

	WindowManager wm;
	Runnable r2;
	VaultUtil instance = VaultUtil.INSTANCE;

	EditText pass;
	TextView tv;
	AlertDialog alert;
	Handler handler = new Handler();
	VaultUtil vaultUtil = VaultUtil.INSTANCE;
	String appname, applicationName;

	CharSequence event_text;
	/**
	 * The password node from the focus event that opened the flow; autofill pastes into it and
	 * searches its parent's children for the username field.
	 */
	AccessibilityNodeInfo event_source;
	int x_cord = 0, y_cord = 0;

	int past_x, past_y;
	int diff_x, diff_y;
	WindowManager.LayoutParams params;
	WindowManager.LayoutParams params_toast;
	WindowManager wm_toast;
	/**
	 * Milliseconds a popup stays up before hideWindow removes it: 20000 gives 20 seconds, and each
	 * removeWindow call restarts the countdown.
	 */
	int timeout = 20000;
	int fill_index;

	int windowwidth, windowheight;

	/**
	 * Counts values delivered by getValue1, and its parity decides which list a value joins, so it
	 * is reset to 0 whenever the decrypted lists are cleared.
	 */
	int index = 0;

	/**
	 * Set from the chosen secret in decryption; it selects which key-setting script and which
	 * decrypt call the WebView receives.
	 */
	Boolean shared;

	VaultDelegate delegate = VaultDelegate.dINSTANCE;
	/**
	 * The one popup the service currently owns; each display method replaces it, so the removal
	 * calls always act on the latest popup.
	 */
	View convertView = null;

	LayoutInflater inflater = null;

	int outside_click = 0;

	/**
	 * Secrets returned for the current app name or search query; positions match secret_name, so a
	 * list click index maps straight back to its Secret.
	 */
	ArrayList<Secret> mMatchingSecrets;
	ArrayList<String> secret_name = new ArrayList<String>();

	ArrayList<String> decryptedvalues_username = new ArrayList<String>();

	ArrayList<String> decryptedvalues_password = new ArrayList<String>();

	String username = "";

	WebView mWebView;

	int autofill = 0;

	EditText query_string;

	private String mCustomColumn;

	private Handler mHandler;

	/**
	 * Posted by removeWindow after timeout ms to close a popup the user left open.
	 */
	Runnable wait_for_removal = new Runnable() {
		public void run() {
			hideWindow();
		}
	};

	/**
	 * Posted by removeToast to clear the message view two seconds after it was shown.
	 */
	Runnable wait_for_removal_toast = new Runnable() {
		public void run() {
			hideToast();
		}
	};

	/**
	 * Runs only on API 16 and above. A click in the system UI package closes any open popup, and
	 * keyguard events are dropped. For other packages, the ignored-app JSON array from the
	 * delegate is scanned for an entry whose appName equals the event package, and a match sets
	 * flag so no popup appears. Only a TYPE_VIEW_FOCUSED event on a password field that has a
	 * source node, coming from outside the vault package, starts the flow.
	 */
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		int flag = 0;
		if (Build.VERSION.SDK_INT >= 16) {
			int eventType = event.getEventType();
			String packageName = event.getPackageName().toString();
			if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED && packageName.contains("com.android.systemui")) {
				if (wm != null && convertView != null) {
					if (convertView.isShown()) {
						wm.removeView(convertView);
					}
				}
			} else if (packageName.contains("com.android.keyguard")) {

			} else {
				// Events from the service's own package skip the ignore-list check.
				if (!event.getPackageName().equals(
						getApplicationContext().getPackageName())) {
					String apps = VaultDelegate.dINSTANCE.GetIgnoredApp();
					if (!apps.equals("")) {
						JSONArray json = null;
						try {
							json = new JSONArray(apps);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// An entry that fails to parse is skipped by the catch below rather than
						// ending the scan.
						for (int i = 0; i < json.length(); i++) {
							try {
								String appname = json.getJSONObject(i)
										.optString("appName");
								if (event.getPackageName().toString()
										.equals(appname)) {
									flag = 1;
									break;
								}
							} catch (JSONException e) {
								continue;
							}
						}
					}
				}
				if (flag == 0) {
					if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
						if (event.getSource() != null) {
							if (event.isPassword()) {
								if (!event
										.getPackageName()
										.toString()
										.equals(
												"com.zoho.vault"))
								{
									// All per-flow state is reset before any popup appears, so
									// values from an earlier secret cannot mix with new ones;
									// index must return to 0 to keep the username and password
									// alternation aligned.
									mValuesToBeDecrypted.clear();
									decryptedvalues_username.clear();
									decryptedvalues_password.clear();
									secret_name.clear();
									index = 0;
									// Creates the window managers, layout params and message view
									// that every popup method below uses, so it must run before
									// any of them.
									displaySystemAlert();
									PackageManager pm = getPackageManager();
									ApplicationInfo appInfo = null;
									try {
										appInfo = pm
												.getApplicationInfo(event
														.getPackageName()
														.toString(), 0);
									} catch (final PackageManager.NameNotFoundException e) {
									}
									// The user-visible app label is what secrets are matched
									// against; it falls back to "(unknown)" when the package
									// lookup fails.
									applicationName = (String) (appInfo != null ? pm
											.getApplicationLabel(appInfo)
											: "(unknown)");
									VaultDelegate.dINSTANCE
											.setPackageName(event
													.getPackageName()
													.toString());
									// A logged-in user with a passphrase in memory goes straight
									// to matching; otherwise the login prompt is offered.
									if (delegate.isLoggedIn()) {
										if (vaultUtil.getPassphrase().equals(
												"")) {
											displayLoginPopup();
										} else {
											event_source = event.getSource();
											displaydialog(applicationName);
										}
									} else {
										displayLoginPopup();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shown when no secret matches. It offers a search box so the user can type another name, and
	 * the keyboard's Done action clicks the same search button and hides the keyboard.
	 */
	public void displayNoMatchPopup() {

		convertView = inflater.from(getApplicationContext()).inflate(
				R.layout.autofill_nomatch_layout, null);
		query_string = (EditText) convertView.findViewById(R.id.query_string);

		query_string
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							convertView.findViewById(R.id.search).performClick();
							InputMethodManager  imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					        imm.hideSoftInputFromWindow(query_string.getWindowToken(), 0);
						}
						return true;
					}
				});
		
		TextView view1 = (TextView) convertView.findViewById(R.id.title);

		setConvertViewListener(true);
		// Adding the view and then calling removeWindow starts the 20-second auto-hide for this
		// popup.
		wm.addView(convertView, params);
		removeWindow();
		convertView.findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						close();
					}
				});

		convertView.findViewById(R.id.ignore).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ignore();
					}
				});

		convertView.findViewById(R.id.search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						search();
					}
				});
	}

	/**
	 * A blank or whitespace-only query shows a two-second message instead. A non-empty query
	 * clears the previous results and reruns matching with the typed text in place of the app
	 * label, which can lead back to the no-match popup if nothing is found.
	 */
	public void search() {
		String query = query_string.getText().toString().trim();
		if (!query.equals("")) {
			decryptedvalues_username.clear();
			decryptedvalues_password.clear();
			secret_name.clear();
			index = 0;
			if (convertView != null) {
				wm.removeView(convertView);
			}
			displayConfirmationPopup(query);
		} else {
			if (tv != null && tv.isShown()) {
				wm_toast.removeView(tv);
			}

			tv.setText("   "
					+ VaultDelegate.dINSTANCE
							.getResources()
							.getString(
									R.string.accessibility_query_string_empty)
					+ "   ");
			wm_toast.addView(tv, params_toast);
			removeToast();
		}
	}

	/**
	 * Shown only when auto logon is enabled in the delegate; otherwise nothing appears. Its login
	 * button closes the popup and opens LoginActivity.
	 */
	public void displayLoginPopup() {
		if (delegate.getAutoLogOnEnabled()) {
			convertView = inflater.from(getApplicationContext()).inflate(
					R.layout.autofill_login_dialog, null);
			TextView view1 = (TextView) convertView.findViewById(R.id.title);
			setConvertViewListener(true);
			wm.addView(convertView, params);
			removeWindow();
			convertView.findViewById(R.id.login).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showLogin();
						}
					});
			convertView.findViewById(R.id.close).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							close();
						}
					});

			convertView.findViewById(R.id.ignore).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ignore();
						}
					});
		}
	}

	/**
	 * Both managers come from the same system service. params is used for the draggable popups and
	 * params_toast for centred messages. TYPE_SYSTEM_ALERT lets the windows float over the other
	 * app, FLAG_NOT_TOUCH_MODAL passes taps outside through to that app, and
	 * FLAG_WATCH_OUTSIDE_TOUCH makes those taps arrive as ACTION_OUTSIDE for
	 * setConvertViewListener.
	 */
	public void displaySystemAlert() {

		wm = (WindowManager) getApplicationContext().getSystemService(
				WINDOW_SERVICE);
		wm_toast = (WindowManager) getApplicationContext().getSystemService(
				WINDOW_SERVICE);

		params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		params.windowAnimations = android.R.style.Animation_Dialog;
		params.windowAnimations = android.R.style.Animation_Toast;

		params_toast = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		params_toast.windowAnimations = android.R.style.Animation_Toast;
		params_toast.gravity = Gravity.CENTER;

		tv = new TextView(getApplicationContext());

		tv.setBackgroundResource(R.drawable.toasts);
		tv.setTextColor(Color.parseColor("#ffffff"));

		final float scale = getApplicationContext().getResources()
				.getDisplayMetrics().density;

		// For example, a density of 2.0 gives 16 px of padding on each side.
		int padding_8dp = (int) (8 * scale);// converts 8dp to px

		tv.setPadding(padding_8dp, padding_8dp, padding_8dp, padding_8dp);

		ViewGroup.LayoutParams textviewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		tv.setLayoutParams(textviewParams);

	}

	@Override
	public void onInterrupt() {
	}

	/**
	 * Subscribes to focus and click events, the two types onAccessibilityEvent handles, with a 100
	 * ms notification timeout; feedbackType covers all feedback kinds.
	 */
	@Override
	public void onServiceConnected() {

		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		info.notificationTimeout = 100;
		info.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED | AccessibilityEvent.TYPE_VIEW_CLICKED;
		info.notificationTimeout = 100;

		setServiceInfo(info);
	}

	/**
	 * Wires the hidden WebView to the local decryption page. JavaScript is enabled and
	 * WebInterface is exposed under a fixed name so the page script can return results through
	 * getValue1. Keys and decrypt calls are sent only in onPageFinished, because the page's
	 * functions do not exist until the page has loaded.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebview() {
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.addJavascriptInterface(new WebInterface(this), "ZohoVaultJs");

		mWebView.setWebChromeClient(new WebChromeClient() {
			// Swallow console messages from the webview
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				return true;
			}

			// Listen for onJsAlert events from the webview
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

		});

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// JSONObject.quote escapes the passphrase into a valid JavaScript string literal,
				// while the other keys are placed between single quotes as they are.
				if (!shared) {
					// Set the secret key
					evaluateJavaScript("setSecretKey("
							+ JSONObject.quote(VaultUtil.INSTANCE.getPassphrase()) + ")");
				} else {
					evaluateJavaScript("setSharedSecretKey("
							+ JSONObject.quote(VaultUtil.INSTANCE.getPassphrase()) + ", '"
							+ VaultUtil.INSTANCE.getSharingKey() + "', '"
							+ VaultUtil.INSTANCE.getPrivateKey() + "', '"
							+ VaultUtil.INSTANCE.getSecuredKey() + "')");
				}
				// Custom column data is Base64 text. Its values are queued before the loop below
				// so they are decrypted along with the rest.
				if (mCustomColumn != null) {
					parseCustomColumns(new String(Base64.decode(
							mCustomColumn.getBytes(), Base64.DEFAULT)));
				}
				// Decrypt the collected values
				for (String valueToBeDecrypted : mValuesToBeDecrypted) {
					startDecryption(valueToBeDecrypted);
				}
			}
		});

		mWebView.loadUrl("file:///android_asset/decrypt.html");
	}

	/**
	 * Reads the stc_fields text from the first row for the given secret type through the content
	 * provider, and closes the cursor before returning. This JSON array describes the secret's
	 * fields.
	 */
	private String getSecretTypeCols(long secretTypeId) {
		final String[] projection = new String[] { "stc_fields" };
		final String selectionClause = "stc_secret_type_id = ?";
		final String[] selectionArgs = new String[] { String
				.valueOf(secretTypeId) };

		final Cursor secretTypeColCursor = getContentResolver().query(
				DBContract.SECRET_TYPE_COLUMNS_URI, projection, selectionClause,
				selectionArgs, null);
		secretTypeColCursor.moveToFirst();
		final int fieldsColIndex = secretTypeColCursor
				.getColumnIndex("stc_fields");
		final String secretTypeCols = secretTypeColCursor
				.getString(fieldsColIndex);
		secretTypeColCursor.close();
		return secretTypeCols;
	}

	/**
	 * Values still encrypted, queued by parseSecretDataAndColTypes and parseCustomColumns in the
	 * order onPageFinished sends them to the page; cleared at each new password focus event.
	 */
	private ArrayList<String> mValuesToBeDecrypted = new ArrayList<String>();

	/**
	 * For a personal secret the secured key is passed with each call. For a shared secret the
	 * second argument is empty, and decryption relies on the keys given earlier to
	 * setSharedSecretKey. The result comes back asynchronously through WebInterface.getValue1.
	 */
	private void startDecryption(String stringToBeDecrypt) {
		if (!shared) {
			// Decrypt
			evaluateJavaScript("Vault.decrypt('" + stringToBeDecrypt + "', '"
					+ vaultUtil.getSecuredKey() + "')");
		} else {
			// Decrypt share type password
			evaluateJavaScript("Vault.decrypt('" + stringToBeDecrypt + "', '')");
		}

	}

	/**
	 * Looks at the first two entries of the customcol array and queues the value of each entry
	 * whose colname is exactly username or password. Any JSONException, including one raised by
	 * fewer than two entries, is printed and stops the parse.
	 */
	private void parseCustomColumns(String customColsString) {

		// Check if custom cols string contains any values
		if (!"".equals(customColsString)) {
			try {
				final JSONArray custColJsonArray = new JSONObject(
						customColsString).getJSONArray("customcol");

				for (int i = 0; i < 2; i++) {
					final JSONObject customColumn = custColJsonArray
							.getJSONObject(i);
					final String label = customColumn.getString("colname");
					final String value = customColumn.getString("value");
					customColumn.getString("type");
					if ("username".equals(label) || "password".equals(label)) {
						mValuesToBeDecrypted.add(value);
					}
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks the secret type's field list, where each field is an object with NAME, LABEL and TYPE.
	 * It queues the stored value of every field that is a username or password by name
	 * (case-insensitive) or by label, and user name is also accepted as a label. Values are queued
	 * in field order, which is the order getValue1 later receives them. For example, fields
	 * username, password, url queue two values and skip url. One JSONException ends the whole
	 * loop, and the values queued so far are kept.
	 */
	private void parseSecretDataAndColTypes(String secretDataString,
			String secretTypeCols) {
		try {
			final JSONObject secretDataJsonObject = new JSONObject(
					secretDataString);
			final JSONArray secretTypeColsJsonArray = new JSONArray(
					secretTypeCols);
			for (int i = 0; i < secretTypeColsJsonArray.length(); i++) {
				final JSONObject field = secretTypeColsJsonArray
						.getJSONObject(i);
				final String fieldName = field.getString("NAME");
				final String label = field.getString("LABEL");
				field.getString("TYPE");
				if ("username".equalsIgnoreCase(fieldName)
						|| "password".equalsIgnoreCase(fieldName)
						|| label.equalsIgnoreCase("username")
						|| label.equalsIgnoreCase("password")
						|| label.equalsIgnoreCase("user name")) {
					final String value = secretDataJsonObject.getString(fieldName);
					mValuesToBeDecrypted.add(value);
				}
			}

		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Function to hide the pop after sometime.
	 */
	private void removeWindow() {
		// Dropping any pending callback first leaves only the latest popup's timer live, so an
		// older timer cannot close a newer popup early.
		handler.removeCallbacks(wait_for_removal);
		handler.postDelayed(wait_for_removal, timeout);
	}

	/**
	 * Runs on timeout. Only a popup still on screen is removed, and the user then sees a
	 * two-second timed-out message.
	 */
	private void hideWindow() {
		if (convertView != null && convertView.isShown()) {
			wm.removeView(convertView);

			if (tv != null && tv.isShown()) {
				wm_toast.removeView(tv);
			}

			tv.setText("   "
					+ VaultDelegate.dINSTANCE.getResources().getString(
							R.string.fill_window_timed_out) + "   ");
			wm_toast.addView(tv, params_toast);
			removeToast();
		}
	}

	/**
	 * Uses the same restart-the-timer pattern as removeWindow, with a fixed 2000 ms lifetime for
	 * messages.
	 */
	private void removeToast() {
		handler.removeCallbacks(wait_for_removal_toast);
		handler.postDelayed(wait_for_removal_toast, 2000);
	}

	private void hideToast() {
		if (tv != null && tv.isShown()) {
			wm.removeView(tv);
		}
	}

	/**
	 * Schedules the vault's clipboard clear after the configured delay in ms; a delay of 0 means
	 * no clear is scheduled.
	 */
	private void triggerClearClipboard() {
		long clipBoardTimeout = vaultUtil.getClearClipboardTime();
		if (clipBoardTimeout != 0) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// call function to clear clipboard
					vaultUtil.clearClipBoard();
				}
			}, clipBoardTimeout);
		}
	}

	/**
	 * Copies the first decrypted username. It needs getValue1 to have delivered at least one
	 * username, since get(0) on an empty list throws IndexOutOfBoundsException.
	 */
	public void copyusername() {
		outside_click = 0;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(decryptedvalues_username.get(0));
		// The confirmation appears only when the clipboard reports text. Any message already
		// showing is removed first so the same view is not added twice.
		if (clipboard.hasText()) {
			if (tv != null && tv.isShown()) {
				wm_toast.removeView(tv);
			}
			tv.setText("   "
					+ VaultDelegate.dINSTANCE.getResources().getString(
							R.string.username_copied) + "   ");

			wm_toast.addView(tv, params_toast);
			removeToast();
		}
		triggerClearClipboard();
	}

	/**
	 * Same as copyusername but for the first decrypted password, and it also sets the delegate's
	 * close flag to 1.
	 */
	public void copypassword() {
		outside_click = 0;
		VaultDelegate.dINSTANCE.setClose(1);
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(decryptedvalues_password.get(0));

		if (clipboard.hasText()) {
			if (tv != null && tv.isShown()) {
				wm_toast.removeView(tv);
			}

			tv.setText("   "
					+ VaultDelegate.dINSTANCE.getResources().getString(
							R.string.pwd_copied) + "   ");
			wm_toast.addView(tv, params_toast);
			removeToast();
		}
		triggerClearClipboard();
	}

	/**
	 * Closes the popup for this focus event only; close leaves the app eligible for future
	 * prompts.
	 */
	public void close() {
		if (convertView != null && convertView.isShown()) {
			wm.removeView(convertView);
		}
	}

	/**
	 * Closes like close, then calls the delegate's addCurrentApp.
	 */
	public void ignore() {
		if (convertView != null && convertView.isShown()) {
			wm.removeView(convertView);
		}
		VaultDelegate.dINSTANCE.addCurrentApp();
	}

	/**
	 * Inflates a layout only to obtain its WebView, and this method does not add that layout to
	 * the window manager. It then records whether the chosen secret is shared, queues its username
	 * and password values and loads the page. Results arrive later, so the caller cannot read the
	 * decrypted lists right away.
	 */
	public void decryption(int position) {
		convertView = inflater.from(getApplicationContext()).inflate(
				R.layout.autologondummylayout, null);
		mWebView = (WebView) convertView.findViewById(R.id.dummy_webview);
		final Secret sec = mMatchingSecrets.get(position);
		shared = sec.isShared();
		final String secretTypeCols = getSecretTypeCols(sec.getSecretTypeId());
		parseSecretDataAndColTypes(sec.getSecretDataString(), secretTypeCols);
		setUpWebview();
	}

	/**
	 * Checks the auto logon setting; when it is off, a short toast asks the user to turn on the
	 * prompt in settings.
	 */
	public void displaydialog(String appName) {
		if (delegate.getAutoLogOnEnabled()) {
			checkPassPhrase2(appName);
		} else {
			Toast.makeText(getApplicationContext(),
					"Enable Auto pwd prompt under vault settings",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Asks for the passphrase again if more time has passed since the vault activity stopped than
	 * the forget period allows. For example, with a period of 300000 ms and a stop 400000 ms ago,
	 * diff exceeds the period and the passphrase popup appears; after only 100000 ms the list is
	 * shown directly.
	 */
	public void checkPassPhrase2(String appName) {
		long forgetPassphrasePeriod = vaultUtil.getClearPassphrase();
		long diff = (System.currentTimeMillis() - VaultDelegate.dINSTANCE
				.getTimeWhenActivityStopped());
		if (diff > forgetPassphrasePeriod) {
			displayEnterPassPhrasePopup(appName);
		} else {
			displayConfirmationPopup(appName);
		}
	}

	/**
	 * The check button and the keyboard's Done action both run verifyPassPhrase with the same app
	 * name, and a tap outside closes the prompt.
	 */
	public void displayEnterPassPhrasePopup(String appName) {
		convertView = inflater.from(getApplicationContext()).inflate(
				R.layout.passphraselayout, null);
		pass = (EditText) convertView.findViewById(R.id.passphrase);
		pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					convertView.findViewById(R.id.passphrasecheck).performClick();
					InputMethodManager  imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
				}
				return true;
			}
		});
		TextView view1 = (TextView) convertView.findViewById(R.id.title);

		setConvertViewListener(true);
		wm.addView(convertView, params);
		removeWindow();
		convertView.findViewById(R.id.passphrasecheck).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						verifyPassPhrase(appName);
					}
				});
		convertView.findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						close();
					}
				});

		convertView.findViewById(R.id.ignore).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ignore();
					}
				});

	}

	/**
	 * Shows the copy username, copy password and autofill buttons for the chosen secret.
	 * setConvertViewListener(false) keeps the popup open when the user taps into the target app,
	 * so they can copy and paste more than once. The autofill button is hidden below API 18
	 * because AccessibilityNodeInfo.ACTION_PASTE does not exist there.
	 */
	public void displaypopup() {
		convertView = inflater.from(getApplicationContext()).inflate(
				R.layout.autofill_dialog2, null);
		wm.addView(convertView, params);
		removeWindow();
		TextView view1 = (TextView) convertView.findViewById(R.id.title);
		convertView.findViewById(R.id.username).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						copyusername();

					}

				});

		convertView.findViewById(R.id.password).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						copypassword();
					}
				});

		convertView.findViewById(R.id.close).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						close();
					}
				});

		convertView.findViewById(R.id.ignore).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ignore();
					}
				});

		convertView.findViewById(R.id.autofill).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						autofill();
					}
				});

		setConvertViewListener(false);

		if (Build.VERSION.SDK_INT < 18) {
			convertView.findViewById(R.id.autofill).setVisibility(View.GONE);
		}
	}

	/**
	 * Compares a hash of the typed passphrase plus a fixed suffix with the stored hash read from
	 * column_1 at the cursor's current row. A match closes the prompt and goes on to matching. A
	 * mismatch clears the field and shows a wrong-passphrase message, and an empty entry gets its
	 * own message.
	 */
	public void verifyPassPhrase(String appName) {
		Cursor c = vaultUtil.getPassPhrase();
		int colIndex = c.getColumnIndex("column_1");
		String passphrase = c.getString(colIndex);
		String user_passphrase = Encryptor.INSTANCE.getHashValue(pass.getText()
				.toString() + "SomethingRandom");
		if (!pass.getText().toString().equals("")) {
			if (user_passphrase.equals(passphrase)) {
				if (convertView != null) {
					wm.removeView(convertView);
				}
				displayConfirmationPopup(appName);
			} else {
				pass.setText("");

				if (tv != null && tv.isShown()) {
					wm_toast.removeView(tv);
				}

				tv.setText("   Wrong Passphrase   ");
				wm_toast.addView(tv, params_toast);
				removeToast();
			}
		} else {
			if (tv != null && tv.isShown()) {
				wm_toast.removeView(tv);
			}

			tv.setText("   "
					+ VaultDelegate.dINSTANCE.getResources().getString(
							R.string.passphrase_cannot_be_empty) + "   ");
			wm_toast.addView(tv, params_toast);
			removeToast();
		}
	}

	/**
	 * Matches stored secrets against the app label or search text and fills secret_name in the
	 * same order, which keeps list positions aligned with mMatchingSecrets. A null or empty result
	 * switches to the no-match popup; otherwise the list popup is shown with an auto-hide timer.
	 */
	public void displayConfirmationPopup(String appName) {
		mMatchingSecrets = vaultUtil.checkDbForAutoLogon(appName);
		if (mMatchingSecrets != null) {
			secret_name.clear();
			for (int i = 0; i < mMatchingSecrets.size(); i++) {
				Secret sec = mMatchingSecrets.get(i);
				secret_name.add(sec.getSecretNameString());

			}
		}
		if (mMatchingSecrets == null || mMatchingSecrets.size() == 0) {
			displayNoMatchPopup();
		} else {
			convertView = inflater.from(getApplicationContext()).inflate(
					R.layout.autofill_dialog1, null);
			Display d = wm.getDefaultDisplay();

			windowwidth = d.getWidth();
			windowheight = d.getHeight();

			TextView view1 = (TextView) convertView.findViewById(R.id.title);
			OptionsAdapter dataAdapter = new OptionsAdapter(
					getApplicationContext(), R.layout.option_list_item,
					secret_name);
			ListView lis = (ListView) convertView
					.findViewById(R.id.options_list);
			lis.setAdapter(dataAdapter);
			lis.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {

					if (convertView != null) {
						if (convertView.isShown()) {
							wm.removeView(convertView);
						}
					}

					// decryption only queues values and starts the page load, so this check shows
					// whether any username or password fields were found, not whether decryption
					// has finished.
					decryption(position);
					if (mValuesToBeDecrypted.isEmpty()) {
						Toast.makeText(
								getApplicationContext(),
								VaultDelegate
										.dINSTANCE
										.getResources()
										.getString(
												R.string.no_login_details),
								Toast.LENGTH_SHORT).show();
					} else {
						showclipboard();
					}

				}

			});

			wm.addView(convertView, params);
			removeWindow();
			convertView.findViewById(R.id.cancel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							close();
						}
					});

			convertView.findViewById(R.id.ignore).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ignore();
						}
					});

			setConvertViewListener(true);
		}
	}

	public void showclipboard() {
		displaypopup();
	}

	/**
	 * Removes the popup, puts the password on the clipboard and, one second later, runs
	 * setPassword and then setUsername, so the pastes happen after the overlay is gone.
	 */
	public void autofill() {
		if (convertView != null) {
			wm.removeView(convertView);
		}
		// A new Handler is assigned to the shared field here, so later removeWindow and
		// removeToast calls post to this handler.
		handler = new Handler();
		Runnable r1 = new Runnable() {
			public void run() {
				setPassword();
				setUsername();
			}
		};

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("");
		clipboard.setText(decryptedvalues_password.get(0));

		handler.postDelayed(r1, 1000);
	}

	/**
	 * Makes the popup draggable and, when check is true, closes it on a tap outside. Each
	 * ACTION_MOVE adds the raw movement since the last event to params.x and params.y: moving from
	 * (100,200) to (130,190) shifts the popup by +30 and -10.
	 */
	public void setConvertViewListener(final Boolean check) {

		convertView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					past_x = (int) event.getRawX();

					past_y = (int) event.getRawY();

					break;

				case (MotionEvent.ACTION_MOVE):
					x_cord = (int) event.getRawX();

					y_cord = (int) event.getRawY();
					diff_x = x_cord - past_x;
					diff_y = y_cord - past_y;
					past_x = x_cord;
					past_y = y_cord;

					params.x = params.x + diff_x;
					params.y = params.y + diff_y;
					if (convertView != null) {
						wm.updateViewLayout(convertView, params);
					}

					break;
				default:
				}
				if (check) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						if (convertView != null) {
							wm.removeView(convertView);
						}
					}
				}
				return true;
			}
		});
	}

	/**
	 * Closes the popup and opens LoginActivity. NEW_TASK is required because the start comes from
	 * the application context rather than from an activity.
	 */
	public void showLogin() {
		if (convertView != null) {
			wm.removeView(convertView);
		}
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getApplicationContext().startActivity(i);
	}

	/**
	 * Focuses the stored password node and pastes the clipboard, which autofill has just set to
	 * the password, then loads the first username onto the clipboard for setUsername.
	 */
	public void setPassword() {
		Boolean b1 = event_source
				.performAction(AccessibilityNodeInfo.ACTION_FOCUS);

		event_source
				.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
		b1 = event_source
				.performAction(AccessibilityNodeInfo.ACTION_PASTE);
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("");
		clipboard.setText(decryptedvalues_username.get(0));
	}

	/**
	 * After another second, scans the children of the password node's parent in order. It pastes
	 * into the first child whose class name is android.widget.EditText, provided the clipboard
	 * still holds the username; that field then loses focus and the scan stops. Fields outside the
	 * same parent are not reached.
	 */
	public void setUsername() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				int childCount = event_source.getParent().getChildCount();
				for (int i = 0; i < childCount; i++) {
					fill_index = i;
					if (event_source.getParent().getChild(i).getClassName()
							.equals("android.widget.EditText")) {
						event_source.getParent().getChild(i)
								.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
						event_source
								.getParent()
								.getChild(i)
								.performAction(
										AccessibilityNodeInfo.ACTION_FOCUS);
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboard.getText().equals(
								decryptedvalues_username.get(0))) {
							event_source
									.getParent()
									.getChild(fill_index)
									.performAction(
											AccessibilityNodeInfo.ACTION_PASTE);
							event_source.getParent().getChild(i)
									.performAction(AccessibilityNodeInfo.ACTION_CLEAR_FOCUS);
							break;
						}

					}
				}
			}
		}, 1000);

	}

	/**
	 * Shows a short back toast on the back key and otherwise leaves key handling to the base
	 * class.
	 */
	@Override
	protected boolean onKeyEvent(KeyEvent event) {

		// Handle key press event.

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(getApplicationContext(), "back", Toast.LENGTH_SHORT)
					.show();
		}

		return super.onKeyEvent(event);
	}

	/**
	 * Runs the given script in the decryption webview, using
	 * evaluateJavascript when available and a javascript: URL otherwise.
	 * 
	 * @param javascript
	 *            : The script to run.
	 */
	@SuppressLint("NewApi")
	public void evaluateJavaScript(final String javascript) {

		// The delegate flag picks the route: 1 uses evaluateJavascript with a callback that
		// ignores the result, 0 loads a javascript: URL, and any other value sends nothing.
		if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 1) {
			mWebView.evaluateJavascript(javascript,
					new ValueCallback<String>() {

						@TargetApi(11)
						@Override
						public void onReceiveValue(String s) {
						}
					});
		} else if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 0) {
			mWebView.loadUrl("javascript:" + javascript);
		}
	}

	public class WebInterface {
		Context mContext;

		public WebInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();

		}

		/**
		 * Called from the webview with each decrypted value. Values arrive
		 * alternately as username and password.
		 * @param value : the decrypted value
		 */
		@JavascriptInterface
		public void getValue1(String value) {
			// For example, a secret with its username queued before its password sends two values:
			// index 0 goes to the username list and index 1 to the password list. A second pair
			// would land at position 1 of each list, but the copy and autofill paths read only
			// position 0.
			if (index % 2 == 0) {
				decryptedvalues_username.add(value);
			} else {
				decryptedvalues_password.add(value);
			}
			index++;
		}
		
	}
}

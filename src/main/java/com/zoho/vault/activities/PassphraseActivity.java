/*
 * Unlocks the vault after login by asking for the passphrase and checking it against the server or
 * locally. In online mode, onCreate fetches the salt, login type, iteration count and encrypted
 * passphrase, and the open button then follows one of two paths. For the SHA256 type it hashes the
 * passphrase and sends it. For PBKDF2_AES it runs two hidden WebViews in turn: the first derives a
 * key, and its callback stores the key and loads the second, whose decryption result decides
 * whether OpenVaultTask runs. Outside online mode a local task checks the passphrase and reports
 * to finishVerification. A connectivity receiver, registered between onResume and onPause,
 * switches modes as the network changes, and onStart logs out once the keep-alive period has
 * passed.
 */
package com.zoho.vault.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.asynctasks.GetSaltTask;
import com.zoho.vault.asynctasks.ImageDownloaderTask;
import com.zoho.vault.asynctasks.LogOutTask;
import com.zoho.vault.asynctasks.OpenVaultTask;
import com.zoho.vault.asynctasks.VerifyPassphraseLocalTask;
import com.zoho.vault.data.DBHelper;
import com.zoho.vault.data.DatabaseProvider;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.Constants.ApplicationMode;
import com.zoho.vault.util.JcaUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.CircularImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between the UI listeners, the async task callbacks and the two JavaScript
 * bridges, which read and write the same salt, key and mode flags.
 */
@SuppressWarnings("deprecation")
public class PassphraseActivity extends ActionBarActivity {
	
	/**
	 * Salt, login type and iteration come from the server's salt response through setLoginType and
	 * are read when the open button is pressed; mLoginType stays null until that response has been
	 * parsed.
	 */
	private String mSalt;
	/**
	 * Encrypted passphrase from the same response, given as the first argument to the decryption
	 * page.
	 */
	private String mEncryptedPassphrase;
	private String mLoginType;
	private int mIteration;
	private String mAuthToken;
	private TextView mOpenVaultButton;
	private EditText mPassphraseEditText;
	private ProgressBar mProgressBar;
	/**
	 * Two separate WebViews, not added to any layout in this class: the first loads the
	 * key-derivation page and the second the decryption page; evaluateJavaScript picks between
	 * them with index 1 or 2.
	 */
	private WebView keyDerivationWebView;
	private WebView decryptionWebView;
	/**
	 * Key handed back by the key-derivation page through WebInterface.getValue1; startDecryption
	 * copies it into vaultUtil and it becomes the key argument of the decryption call.
	 */
	private String secured_key;
	private VaultUtil vaultUtil;
	private VaultAlert alert = VaultAlert.INSTANCE;
	public static final int PASSPHRASE_CODE = 1;
	private AlertDialog errordialog;
	/**
	 * Makes NetworkChangeReceiver ignore the first broadcast it receives, since registering for
	 * connectivity changes delivers the current state at once, which would otherwise look like a
	 * change.
	 */
	private boolean first = true;
	private AlertDialog restricteddialog;
	/**
	 * Set in onResume and cleared in onPause, so getInstance returns this activity only while it
	 * is resumed and null otherwise.
	 */
	static Activity thisActivity;

	/**
	 * Set only on the online PBKDF2_AES path; startDecryption loads the decryption page only when
	 * it is true, so the local path clears it first.
	 */
	private boolean is_online_passphrase_decryption = false;
	private VaultDelegate delegate = VaultDelegate.dINSTANCE;
	private UrlUtility urlUtil = UrlUtility.INSTANCE;
	Activity activity;
	public static final int PASSPHRASE_FINISH_ACTIVITY = 50;
	public static final int SIGNUP_FINISH_ACTIVITY = 54;
	NetworkChangeReceiver networkReceiver = null;
	/**
	 * Guards against registering twice and against unregistering a receiver that is not
	 * registered, which throws; onPause and onDestroy both call deRegisterNetworkReceiver, and the
	 * flag turns the second call into a no-op.
	 */
	boolean networkReceiverRegistered = false;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate and setContentView so the inflated views
		// pick it up.
		int appTheme = VaultDelegate.dINSTANCE.getAppTheme();
		setTheme(appTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_passphrase);	
		// initViews must run before the mode check because runGetSaltOperation reads mAuthToken,
		// which initViews sets.
		initViews();
		// Outside online mode the form appears at once for a registered vault user, and a blocking
		// dialog with the stored message appears otherwise; online mode keeps the spinner until
		// finishGetSalt handles the salt response.
		if(vaultUtil.getAppMode() != ApplicationMode.ONLINE_MODE) {
			if(delegate.isVaultUser()) {
				findViewById(R.id.passphrase_progress).setVisibility(View.GONE);
				findViewById(R.id.passphrase_center).setVisibility(View.VISIBLE);
				setUserName();
			}else {
				findViewById(R.id.passphrase_progress).setVisibility(View.GONE);
				showRestrictedErrorAlert(R.string.error, delegate.getVaultunRegUserMsg(), true, false);
			}
		}
		else {
			runGetSaltOperation();
		}
		// mPassphraseEditText and mProgressBar stay null until this call, so setProgress and
		// startVaultActivity must not be reached before it.
		setUpEditText();
	}

	private void initViews() {
		keyDerivationWebView = new WebView(this);
		decryptionWebView = new WebView(this);
		vaultUtil = VaultUtil.INSTANCE;
        // The token is copied from the delegate into vaultUtil and read back; a null or empty
        // result makes runGetSaltOperation close the activity.
        String authToken = VaultDelegate.dINSTANCE.getAuthToken();
        vaultUtil.setAuthToken(authToken);
        mAuthToken = vaultUtil.getAuthToken();
        activity = this;
        // Created here but registered only in onResume.
        networkReceiver = new NetworkChangeReceiver();
        setUpLogoutText();
		initOpenVaultButton();
		initUserDetails();
	}

	private void initUserDetails() {
		setDefaultUserImage(); 
		setUserImage();
	}

	private void setDefaultUserImage() {
		// The default picture is shown straight away so the view is not blank while the real
		// picture is loading.
		Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic_def);
		CircularImageView userImage = (CircularImageView) findViewById(R.id.user_image);
		userImage.setBorderColor(getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
		if(userImage != null){
			userImage.setImageBitmap(bMap);
		}
	}
	
	private void setUserName() {
		TextView welcomeString = (TextView)findViewById(R.id.welcomeString);
		String username = VaultDelegate.dINSTANCE.getUserEmailId();
		TextView userNameString = (TextView)findViewById(R.id.userName);
		// A null or empty email hides the name; otherwise only the first character is upper-cased,
		// so "abc" becomes "Abc".
		if(username == null || username.equals("")) {
			userNameString.setVisibility(View.INVISIBLE);
		}
		else {
			username = Character.toUpperCase(username.charAt(0)) + username.substring(1);
			userNameString.setText(username);
			userNameString.setSelected(true);
		}
		welcomeString.setText(getResources().getString(R.string.welcome_to_zvault));
	}
	
	public void startVaultActivity() {
		// Controls are re-enabled and the typed passphrase cleared before the vault screen opens
		// and this activity finishes.
		toggleLogoutSelection(true);
		mPassphraseEditText.setText("");
		Intent i = new Intent(this,VaultActivity.class); 
		startActivity(i);
		finish();
	}
	
	private void setUserImage() {
		// Online, the picture is fetched from the user image URL in the background; offline, a
		// copy saved under the app's files directory is used, falling back to the default picture
		// when it is missing or cannot be decoded.
		if(vaultUtil.getAppMode() == ApplicationMode.ONLINE_MODE){
			new ImageDownloaderTask(this).execute(UrlUtility.INSTANCE.getUserImageUrl());
		}
		else {
			File root = getFilesDir();
			Bitmap bMap = BitmapFactory.decodeFile(root+"/vault/user.png");
			if(bMap==null) {
				bMap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic_def);
			}
			CircularImageView userImage = (CircularImageView) findViewById(R.id.user_image);
			userImage.setBorderColor(getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
			if(userImage != null){
				userImage.setImageBitmap(bMap);
			}
		}
	}
	
	private void setUpLogoutText() {
		Drawable logOutImg = getResources().getDrawable(R.drawable.menu_logout);
		// SRC_ATOP tints only the icon's opaque pixels, so its shape is kept while its colour
		// becomes grey.
		logOutImg.setColorFilter(getResources().getColor(R.color.primary_grey_icon_color),PorterDuff.Mode.SRC_ATOP);
		TextView logout = (TextView)findViewById(R.id.logout_text);
		logout.setCompoundDrawablesWithIntrinsicBounds(logOutImg, null, null, null);
	}
	
	/**
	 * Crops a bitmap to the oval inscribed in its bounds: an opaque oval is drawn on a transparent
	 * ARGB_8888 canvas of the same size, then the source is drawn with SRC_IN so only pixels
	 * inside the oval remain. A 100x60 input gives a 100x60 output holding an ellipse. The input
	 * is recycled, so callers must not use it afterwards; a null input returns null.
	 */
	private Bitmap getCircleBitmap(Bitmap bitmap) {
		Bitmap bitmap1 = null;
		if(bitmap!=null){
			bitmap1 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap1);

			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);

			paint.setColor(0xFFFF0000);
			canvas.drawOval(rectF, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			bitmap.recycle();
		}
		return bitmap1;
	} 

	private void setUpEditText() {
		mPassphraseEditText = (EditText) findViewById(R.id.passphrase_edittext);
		mPassphraseEditText.setTypeface(Typeface.DEFAULT);
		// Masks the typed characters.
		mPassphraseEditText.setTransformationMethod(new PasswordTransformationMethod());
		mProgressBar = (ProgressBar) findViewById(R.id.passphrase_button_progress);
		// An optional intent extra replaces the prompt text when it is non-empty.
		String reneterText = getIntent().getStringExtra("passphrase_text");
		TextView enterPassphrasetxtView = ((TextView)findViewById(R.id.enter_passphrase_text));
		if(reneterText != null && !reneterText.equals("")) {
			enterPassphrasetxtView.setText(reneterText);
		}
		if(reneterText != null && !reneterText.equals("")) {
			enterPassphrasetxtView.setText(reneterText);
		}
		// Consuming long clicks and refusing to create a selection action mode keep the copy and
		// paste menu from opening on the passphrase field.
		mPassphraseEditText.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
		public boolean onLongClick(View v) {
              return true;
          }
		});
		mPassphraseEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
       
			public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {return false;}
           
			public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {return false;}
           
			public void onDestroyActionMode(ActionMode arg0) {}

			public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {return false;}
		});
		mPassphraseEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {      
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's done key acts like the open button and then hides the keyboard;
                // returning true for every action means other editor actions are consumed without
                // effect.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	mOpenVaultButton.performClick();
                	InputMethodManager imm = (InputMethodManager)getSystemService(
                		      INPUT_METHOD_SERVICE);
                		imm.hideSoftInputFromWindow(mPassphraseEditText.getWindowToken(), 0);
                }
                return true;
            }
        });
		mPassphraseEditText.setText("");
	}
	
	public void setImage(Bitmap result) {
		Bitmap bitmap = result;
		// A null bitmap falls back to the default picture.
		if(result == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic_def);
		}
		CircularImageView userImage = (CircularImageView) findViewById(R.id.user_image);
		userImage.setBorderColor(getResources().getColor(VaultUtil.INSTANCE.fetchAccentColor()));
		userImage.setImageBitmap(bitmap);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	   	// The receiver is registered on each resume and unregistered on each pause, so broadcasts
	   	// reach it only while the screen is in front.
	   	thisActivity = this;
	   	registerNetworkReceiver();
   }

	@Override
	   protected void onPause() {
	      super.onPause();
	      deRegisterNetworkReceiver();
		  thisActivity = null;
	   }
	
	/**
	 * In offline modes the activity returns FINISH_ACTIVITY and finishes; online, the task is only
	 * moved to the back so the session remains.
	 */
	@Override
	public void onBackPressed() {
		if(vaultUtil.getAppMode() != ApplicationMode.ONLINE_MODE) {
			setResult(LoginActivity.FINISH_ACTIVITY);
			finish();
		}
		else {
			moveTaskToBack(true);		
		}
	}

	public static Activity getInstance() {
		return thisActivity;
	}

	private void initOpenVaultButton() {
		FrameLayout fm = (FrameLayout)findViewById(R.id.open_vault_layout);
		Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.open_vault_bg);
		// SRC_ATOP keeps the background drawable's shape while replacing its colour with the
		// primary colour.
		d.setColorFilter(getResources().getColor(vaultUtil.fetchPrimaryColor()), PorterDuff.Mode.SRC_ATOP);
		fm.setBackgroundDrawable(d);
		mOpenVaultButton = (TextView) findViewById(R.id.openVaultText);
		mOpenVaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner is shown before validation; empty input restores the button and
				// shows an error without starting any task.
				setProgress(true);
				EditText passphraseEditText = (EditText) findViewById(R.id.passphrase_edittext);
				String passphrase = passphraseEditText.getText().toString();
				if (passphrase.equals("")) {
					setProgress(false);
					showErrorAlert(R.string.error, getResources().getString(R.string.passphrase_cannot_be_empty) , false);
				} else {
					// The field and the logout control stay locked while the check runs; the error
					// paths, finishVerification and startVaultActivity unlock them again.
					toggleLogoutSelection(false);
					if(vaultUtil.getAppMode() == ApplicationMode.ONLINE_MODE) {
						runOpenVaultOperation(passphrase);
					}
					else {
						// Clearing the flag keeps startDecryption from loading the decryption page
						// on the local path.
						is_online_passphrase_decryption = false;
						new VerifyPassphraseLocalTask(PassphraseActivity.this).execute(passphrase);
					}
				}
			}
		});
	}
	
	/**
	 * Passing true hides and disables the button and shows the spinner; false does the reverse.
	 */
	public void setProgress(boolean setProgress) {
		if (setProgress) {
			mOpenVaultButton.setVisibility(View.GONE);
		} else {
			mOpenVaultButton.setVisibility(View.VISIBLE);
		}
		mOpenVaultButton.setEnabled(!setProgress);
		mProgressBar.setVisibility(!setProgress ? View.GONE : View.VISIBLE);
	}
		
	public void toggleLogoutSelection(boolean enabled) {
		findViewById(R.id.logout_text).setClickable(enabled);
		if(!enabled) {
			findViewById(R.id.passphrase_edittext).clearFocus();
		}
		findViewById(R.id.passphrase_edittext).setEnabled(enabled);
	}

	/**
	 * With no token there is nothing to ask the server, so the activity just finishes.
	 */
	private void runGetSaltOperation() {
		if (mAuthToken == null || mAuthToken.length() == 0) {
			finish();
		} else {
			new GetSaltTask(PassphraseActivity.this).execute(urlUtil.getSaltUrl());
		}
	}
	
	public void finishGetSalt(String response) {
		findViewById(R.id.passphrase_progress).setVisibility(View.GONE);
		// A null response counts as a connection failure: the session is cleared, the server
		// setting is applied again and the user is sent back to LoginActivity.
		if (response == null) {
			VaultAlert.INSTANCE.showMessage(getResources().getString(R.string.problem_connecting_to_server), Toast.LENGTH_SHORT);
			delegate.setAuthToken(null);
			delegate.setLoggedIn(false);
			vaultUtil.setAuthToken(null);
			VaultUtil.INSTANCE.changeServer(VaultDelegate.dINSTANCE.getServerString());
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			String status = JsonParser.getStatus(response);
			String message = JsonParser.getMessage(response);
			// Success marks the user as a vault user and parses the salt details before the form
			// is shown; a failed status with a message opens the blocking dialog, and any other
			// status only hides the spinner.
			if (status.equalsIgnoreCase(getResources().getString(R.string.success_response_text))) {
				delegate.setIsVaultUser(true, "");
				getSaltFromResponse(response);
				findViewById(R.id.passphrase_progress).setVisibility(View.GONE);
				findViewById(R.id.passphrase_center).setVisibility(View.VISIBLE);
			} else if (getResources().getString(R.string.failed_text).equals(status) && message != null) {
				setProgress(false);
				showRestrictedErrorAlert(R.string.error, message, true, false);
			}
		}
	}

	private void runOpenVaultOperation(String passphrase) {
		// The parameters are stored in vaultUtil before either branch, so later steps and tasks
		// can read them.
		vaultUtil.setLoginType(mLoginType);
		vaultUtil.setIteration(mIteration);
		vaultUtil.setSalt(mSalt);
		// For SHA256, the value sent in the open-vault URL is sha256(sha256(passphrase) + salt),
		// with an empty secured key; PBKDF2_AES starts the WebView chain and sends nothing yet.
		// Any other login type starts no task.
		if (mLoginType.equals("SHA256")) {
			String intermediate = JcaUtil.sha256(passphrase);
			String authPass = JcaUtil.sha256(intermediate + mSalt);
			vaultUtil.setSecuredKey("");
			new OpenVaultTask(PassphraseActivity.this, mPassphraseEditText.getText().toString())
			.execute(urlUtil.getOpenVaultUrl(authPass));
		} else if (mLoginType.equals("PBKDF2_AES")) {
			is_online_passphrase_decryption = true;
			setUpWebView(passphrase);
		}
	}
	
	public void reinitDatabase() {
		// Deletes "vault.db" and replaces the shared static helper, so later database access goes
		// through a new helper.
		VaultDelegate.dINSTANCE.deleteDatabase("vault.db");
		DatabaseProvider.dbHelper = new DBHelper(getApplicationContext());
	}
	
	public void showErrorAlert(int title, String message, boolean isOnline) {
		showErrorAlert(title, message, isOnline, false);
	}
	
	/**
	 * The OK button logs out only when ticketIssue is set; the second button, labelled logout, is
	 * shown only for online errors without a ticket issue. The public overload always passes
	 * false, so its OK button only dismisses the dialog. Nothing is shown once the activity is
	 * finishing, and touching outside closes the dialog.
	 */
	private void showErrorAlert(int title, String message, boolean isOnline, final boolean ticketIssue) {
		if (!activity.isFinishing()) {
			AlertDialog.Builder alertDialog = alert.getAlertDialogBuilder(this);
			View alertView = getLayoutInflater().inflate(R.layout.dialog_latest,null);
			TextView titleView = (TextView) alertView.findViewById(R.id.settings_title);
			TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);

			titleView.setText(title);
			msg.setText(message);

			((TextView) alertView.findViewById(R.id.cancelButton)).setText(R.string.logout);
			((TextView) alertView.findViewById(R.id.doneButton)).setText(R.string.ok);


			alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {


				public void onClick(View v) {
					if(ticketIssue) {
						new LogOutTask(PassphraseActivity.this).execute();
					}
					errordialog.dismiss();
				}
			});
			alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new LogOutTask(PassphraseActivity.this).execute();
					errordialog.dismiss();
				}
			});
			if(isOnline && !ticketIssue) {
				alertView.findViewById(R.id.cancelButton).setVisibility(View.VISIBLE);
			}
			else {
				alertView.findViewById(R.id.cancelButton).setVisibility(View.GONE);
			}
			alertDialog.setView(alertView);
			errordialog = alertDialog.create();
			errordialog.setCanceledOnTouchOutside(true);
			errordialog.show();
		}
	}
	
	/**
	 * Blocking dialog that touch and back cannot close; its only way out is the logout button,
	 * shown only when isOnline is true and ticketIssue false. The server message is matched by
	 * substring: an invalid ticket also clears the token and login state, and an unregistered user
	 * is marked as such and offered a sign-up button. Logout runs only online with a network;
	 * otherwise a toast reports the problem, and the dialog closes either way.
	 */
	public void showRestrictedErrorAlert(int title, String message, boolean isOnline, boolean ticketIssue) {
		if (!activity.isFinishing()) {
			AlertDialog.Builder alertDialog = alert.getAlertDialogBuilder(this);
			View alertView = getLayoutInflater().inflate(R.layout.dialog_latest,null);
			TextView titleView = (TextView) alertView.findViewById(R.id.settings_title);
			TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);

			titleView.setText(title);
			msg.setText(message);
			
			alertView.findViewById(R.id.cancelButton).setVisibility(View.GONE);
			TextView done = (TextView) alertView.findViewById(R.id.doneButton);
			done.setText(R.string.logout);
			if(message.contains(getResources().getString(R.string.invalid_ticket_status))) {
				msg.setText(getResources().getString(R.string.invalid_ticket));
				delegate.setAuthToken(null);
				delegate.setLoggedIn(false);
			}
			else if(message.contains(getResources().getString(R.string.passphrase_not_in_sync_status))) {
				msg.setText(getResources().getString(R.string.passphrase_not_in_sync));
			}
			else if(message.contains(getResources().getString(R.string.mob_app_no_access))) {
				msg.setText(message);
			}
			else if(message.contains(getResources().getString(R.string.not_registered)) || message.contains(getResources().getString(R.string.not_registered2))) {
				String newMsg = getResources().getString(R.string.not_registered_user_msg);
				titleView.setText(R.string.info_title_text);
				msg.setText(newMsg);
				delegate.setIsVaultUser(false, newMsg);
				TextView b = (TextView) alertView.findViewById(R.id.cancelButton);
				b.setVisibility(View.VISIBLE);
				b.setText(getResources().getString(R.string.sign_up_text));
				alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSignup();
					restricteddialog.dismiss();
				}
				});
			}
			alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(vaultUtil.getAppMode() == ApplicationMode.ONLINE_MODE && vaultUtil.checkNetworkConnection()) {
						new LogOutTask(PassphraseActivity.this).execute();
					}
					else {
						Toast.makeText(PassphraseActivity.this, getString(R.string.logout_problem), Toast.LENGTH_SHORT).show();
					}
					restricteddialog.dismiss();
				}
			});
			if(isOnline && !ticketIssue) {
				done.setVisibility(View.VISIBLE);
			}
			else {
				done.setVisibility(View.GONE);
			}
			alertDialog.setView(alertView);
			restricteddialog = alertDialog.create();
			restricteddialog.setCanceledOnTouchOutside(false);
			restricteddialog.setCancelable(false);
			restricteddialog.show();
		}
	}
	
	/**
	 * First stage of the PBKDF2_AES check: enables JavaScript, exposes WebInterface to the page,
	 * swallows console messages, and once the bundled key-derivation page has loaded calls
	 * generateKey with the passphrase, the stored salt and the iteration count.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setUpWebView(final String passphrase){
		keyDerivationWebView.getSettings().setJavaScriptEnabled(true);
		keyDerivationWebView.addJavascriptInterface(new WebInterface(PassphraseActivity.this), "ZohoVaultJs2");
		keyDerivationWebView.setWebChromeClient(new WebChromeClient() {
			  @Override
		  public boolean onConsoleMessage(ConsoleMessage cm) {
		    return true;
		  }

		  @Override
		  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		      return super.onJsAlert(view, url, message, result);
		  }
		});
		keyDerivationWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				generateKey(passphrase, mSalt, mIteration);
			}
		});
		keyDerivationWebView.loadUrl("file:///android_asset/sjcl.html");
	}

	/**
	 * Second stage: the same setup on the decryption WebView with WebInterface2; once the
	 * decryption page has loaded, the encrypted passphrase from the salt response is decrypted
	 * with secured_key.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setUpWebView2(final String passphrase){
		decryptionWebView.getSettings().setJavaScriptEnabled(true);
		decryptionWebView.addJavascriptInterface(new WebInterface2(PassphraseActivity.this), "ZohoVaultJs");
		decryptionWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		decryptionWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				decrypt(mEncryptedPassphrase, secured_key);
			}
		});
		decryptionWebView.loadUrl("file:///android_asset/decrypt.html");
	}
	
	 /**
	  * The decryption result counts as correct only if it parses as a JSON object, and then
	  * OpenVaultTask starts with a null auth value and the typed passphrase. A result that fails
	  * to parse counts as a wrong passphrase: the button, field and logout control are re-enabled
	  * and the field gets focus back.
	  */
	 private void checkPassphraseValidity(String json) {	 
		 try {
			JSONObject jsonObject = new JSONObject(json);
			new OpenVaultTask(PassphraseActivity.this, mPassphraseEditText.getText().toString()).execute(urlUtil.getOpenVaultUrl(null));
		} catch (JSONException e) {
			 setProgress(false);
			 showErrorAlert(R.string.error, getResources().getString(R.string.wrong_passphrase), true);
			 toggleLogoutSelection(true);
			 findViewById(R.id.passphrase_edittext).requestFocus();
		} 
	 }

	/**
	 * An iteration of 1000 yields a call shaped like pbkdf2_key('...', '...', '1000'); the
	 * password and salt are escaped, while the int iteration is quoted as it is.
	 */
	private void generateKey(final String password, final String salt, final int iteration) {
		// Arguments are passed as JavaScript string literals
		evaluateJavaScript("pbkdf2_key(" + toJsStringLiteral(password) + ", " + toJsStringLiteral(salt) + ", '" +iteration+ "')" , 1);
	}
	
	/**
	 * Runs in the second WebView, index 2, with the encrypted passphrase first and the derived key
	 * second.
	 */
	private void decrypt(final String passphrase, final String key) {
		evaluateJavaScript("Vault.decrypt(" + toJsStringLiteral(passphrase) + ", " + toJsStringLiteral(key) + ")" , 2);	}

	private static String toJsStringLiteral(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	/**
	 * The delegate's flag chooses the mechanism: 1 uses evaluateJavascript with a callback that
	 * ignores the returned value, and 0 loads a javascript: URL. Any other flag value, or an index
	 * other than 1 or 2, runs nothing. Results reach Java only through the exposed interface
	 * objects.
	 */
	@SuppressLint("NewApi")
	public void evaluateJavaScript(final String javascript, final int webViewIndex) {
        if(VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 1) {
		    if(webViewIndex == 1) {
			    keyDerivationWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
				    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
				    @Override
				    public void onReceiveValue(String s) { }
			    });
		    }
		    else if(webViewIndex == 2) {
			    decryptionWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
				    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
				    @Override
				    public void onReceiveValue(String s) { }
			    });
		    }
        }
        else if(VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 0) {
            if(webViewIndex == 1) {
                keyDerivationWebView.loadUrl("javascript:" + javascript);
            }
            else if(webViewIndex == 2) {
                decryptionWebView.loadUrl("javascript:" + javascript);
            }
        }
		
	}
	
	/**
	 * Called from a JavaScript interface method, which runs off the UI thread, so loading the
	 * decryption page is posted with runOnUiThread because WebView must be driven from the UI
	 * thread; the key is stored in vaultUtil on every path.
	 */
	private void startDecryption() {
		vaultUtil.setSecuredKey(secured_key);
		if(is_online_passphrase_decryption) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			        setUpWebView2(secured_key);
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause has usually already unregistered the receiver; the registered flag makes this
		// call a no-op in that case.
		deRegisterNetworkReceiver();
	}
	
	/**
	 * The transition override comes after startActivity and finish so it applies to the switch to
	 * the sign-up screen.
	 */
	private void showSignup() {
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
	}

	@SuppressLint("NewApi")
	private void showLogoutConfirmation() {
	 	if (!isFinishing()) {
			AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(this);

			View alertView = getLayoutInflater().inflate(R.layout.dialog_latest, null);
			TextView title = (TextView) alertView.findViewById(R.id.settings_title);
			TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);

			title.setText(getString(R.string.action_logout));
			msg.setText(getString(R.string.logout_confirmation));

			((TextView) alertView.findViewById(R.id.doneButton)).setText(R.string.ok);


			alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {


				public void onClick(View v) {
					new LogOutTask(PassphraseActivity.this).execute();
					alertdialog.dismiss();
				}
			});
			alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertdialog.dismiss();
				}
			});
			alert.setView(alertView);
			alertdialog = alert.create();
			alertdialog.show();
		}
	 }
	
	/**
	 * Kept in a field so the button listeners created before it exists can dismiss it.
	 */
	AlertDialog alertdialog;
	
	/**
	 * Leaves mEncryptedPassphrase unchanged; the four-argument overload also sets it.
	 */
	public void setLoginType(String salt, String loginType, int iteration) {
		mSalt = salt;
		mLoginType = loginType;
		mIteration = iteration;
	}
	
	public void setLoginType(String salt, String loginType, int iteration, String encryptedPassPhrase) {
		mSalt = salt;
		mLoginType = loginType;
		mIteration = iteration;
		mEncryptedPassphrase = encryptedPassPhrase;
	}
	
	/**
	 * With a wrong result, isCursorEmpty picks the message: no cached passphrase when it is set,
	 * and wrong passphrase otherwise. A correct result marks the session logged in and opens the
	 * vault whatever isCursorEmpty is.
	 */
	public void finishVerification(boolean isCorrect, boolean isCursorEmpty) {
		toggleLogoutSelection(true);
		if(!isCorrect && !isCursorEmpty) {
			setProgress(false);
			showErrorAlert(R.string.error, getResources().getString(R.string.wrong_passphrase), false);
			toggleLogoutSelection(true);
		}
		else if(!isCorrect && isCursorEmpty) {
			setProgress(false);
			showErrorAlert(R.string.error, getResources().getString(R.string.no_cached_passphrase), false);
			toggleLogoutSelection(true);
		}
		else if (isCorrect) {
			VaultDelegate.dINSTANCE.setLoggedIn(true);
			setProgress(false);
			startVaultActivity();
		}
	}
	
	/**
	 * Posts setUpWebView to the UI thread so it can be called from a background thread.
	 */
	public void setUpNewAlgorithm(final String passphrase) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			 setUpWebView(passphrase);		
			}
		});
	}

	/**
	 * Takes a View, the shape a click handler needs; it only asks for confirmation before logging
	 * out.
	 */
	public void performLogout(View v) {
		showLogoutConfirmation();
	}
	
	/**
	 * Reads operation.details for USER, SALT, LOGIN, ITERATION, PASSPHRASE and LASTMODFIEDTIME; a
	 * missing key gives an empty string or 0. A missing operation or details section throws before
	 * any field is set, and the exception is printed and ignored.
	 */
	private void getSaltFromResponse(String response) {
		try {
			JSONObject responseJsonObject = new JSONObject(response);
			JSONObject operationJsonObject = responseJsonObject.optJSONObject("operation");
			JSONObject detailsJsonObject = operationJsonObject.optJSONObject("details");

			setUserDetail(detailsJsonObject.optString("USER"));
			// Runs after setUserDetail so the email just stored is the one shown.
			setUserName();
			setLoginType(detailsJsonObject.optString("SALT"), detailsJsonObject.optString("LOGIN"), detailsJsonObject.optInt("ITERATION"), detailsJsonObject.optString("PASSPHRASE"));

			String mod = detailsJsonObject.optString("LASTMODFIEDTIME");
			vaultUtil.setLastModified(mod);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * USER holds JSON as a string; unparsable text stores an empty email, and a missing EMAIL key
	 * also yields an empty string.
	 */
	public void setUserDetail(String userJson) {
		try {
			JSONObject user = new JSONObject(userJson);
			VaultDelegate.dINSTANCE.setUserEmailId(user.optString("EMAIL"));
		} catch (JSONException e) {
			VaultDelegate.dINSTANCE.setUserEmailId("");
			e.printStackTrace();
		} 
	}
	
	/**
	 * On connection in a mode that is neither online nor OFFLINE_USER, it shows the spinner,
	 * clears the field, fetches the salt again and switches to online mode. On loss of connection
	 * while online, it drops to OFFLINE_DEFAULT and shows a notice. OFFLINE_USER is not switched
	 * to online here.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	    	if(!first) {
	        if(vaultUtil.checkNetworkConnection()) {
	        	if(VaultUtil.INSTANCE.getAppMode() != ApplicationMode.ONLINE_MODE && 
	        			VaultUtil.INSTANCE.getAppMode() != ApplicationMode.OFFLINE_USER) {
	        		findViewById(R.id.passphrase_progress).setVisibility(View.VISIBLE);
					findViewById(R.id.passphrase_center).setVisibility(View.GONE);
					if(mPassphraseEditText!=null) {
						mPassphraseEditText.setText("");
					}
					// The salt request starts before the mode becomes online; its response reaches
					// finishGetSalt later.
					runGetSaltOperation();
					vaultUtil.setAppMode(ApplicationMode.ONLINE_MODE);
					VaultAlert.INSTANCE.displayMessage(getResources().getString(R.string.network_avail_online));
				}
	        }
	        else {
	        	if(VaultUtil.INSTANCE.getAppMode() == ApplicationMode.ONLINE_MODE) {
	        		vaultUtil.setAppMode(ApplicationMode.OFFLINE_DEFAULT);
	        		VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), getResources().getString(R.string.info_title_text),
							getString(R.string.offline_no_network), null, true);
	        	}
	        }
	     }
	     else first = false;
	    }
	} 
	
	private void deRegisterNetworkReceiver() {
		if(networkReceiverRegistered) {
			unregisterReceiver(networkReceiver);
			networkReceiverRegistered = false;
		}
	}	
	
	private void registerNetworkReceiver() {
		   if(!networkReceiverRegistered) {
			    registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			    networkReceiverRegistered = true;
		   }
	 }
	
	/**
	 * Rounds dp times screen density, so 16 dp gives 24 px at density 1.5 and 42 px at density
	 * 2.625.
	 */
	private int dpToPx(int dp) {
	 	   float density = getApplicationContext().getResources().getDisplayMetrics().density;
	 	   return Math.round(dp * density);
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

	     @JavascriptInterface
		 public void writeLog(String log) {
		 	Log.e("Zoho Vault", "Passphraseactivity---->" + log);
		 }
		     
	     /**
	      * Stores the derived key and starts the decryption stage directly on the calling thread;
	      * startDecryption moves the WebView work to the UI thread.
	      */
	     @JavascriptInterface 
	     public void getValue1(String value1) {
	     	secured_key = value1;
	     	startDecryption();
	     }
	 }

	/**
	 * Bridge for the decryption page; its getValue1 moves to the UI thread before
	 * checkPassphraseValidity because that method shows dialogs and touches views.
	 */
	public class WebInterface2 {
		Context mContext;

		public WebInterface2(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void writeLog(String toast) {
			Log.e("Zoho Vault", toast);
		}

		@JavascriptInterface
		public void getValue1(final String value1) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					checkPassphraseValidity(value1);
				}
			});
		}
	}

	/**
	 * Logs out only in online mode and only when a token is present.
	 */
	public void checkLoggedIn() {
    	if(vaultUtil.getAppMode() == ApplicationMode.ONLINE_MODE) {
    		if(vaultUtil.getAuthToken()!=null) {
    			new LogOutTask(this).execute();
    		}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A period of -1 disables the check. Otherwise logout starts once the current time reaches
        // the login time plus the period, so a login at 1,000,000 ms with a period of 600,000 ms
        // triggers it from 1,600,000 ms on.
        long keepAlivePeriod = vaultUtil.getKeepAlivePeriod();
    	if((vaultUtil.getAppMode() == ApplicationMode.ONLINE_MODE) && (keepAlivePeriod != -1)) {
            if(System.currentTimeMillis() >= delegate.getLoginTimeStamp() + keepAlivePeriod) {
                checkLoggedIn();
            }
    	}
    }
    
    /**
     * Public, so code that holds this activity can close it.
     */
    public void finishAct() {
    	finish();
    }
}

/*
 * Shows one stored secret's fields, decrypting them through a hidden WebView page before anything
 * is displayed. If the arguments ask for a checkout on first creation, a CheckoutRequestTask runs
 * first and its success callback loads the page; otherwise the page loads at once. When the page
 * finishes loading, preInitAll reads the secret row, the key material is pushed into the page, and
 * initAll builds one view per field while queueing each encrypted value. The page returns plain
 * values one at a time through WebInterface.getValue1, and postHandler fills the views once all of
 * them have arrived.
 */
package com.zoho.vault.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.asynctasks.CheckInRequestTask;
import com.zoho.vault.asynctasks.CheckoutRequestTask;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.util.AuditUtil;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.ObservableScrollView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both task callbacks: a checkout success starts the decryption page, and a check-in
 * success closes this screen. The host activity is cast to VaultActivity, ActionBarActivity and
 * VaultActivityCallback, so it must be all three.
 */
public class SecretDetailsFragment extends Fragment implements CheckoutRequestTask.ActivityCallBack,CheckInRequestTask.ActivityCallBack {

    LayoutInflater inflater;
    private VaultActivityCallback mCallback;
    private ProgressBar mProgressBar;
    private View mContainer;
    private WebView mWebView;
    private LinearLayout mSecretDataContainer;
    private Cursor mSecretCursor;
    /**
     * Read from the arguments under SECRET_ID. It is used both as the row selection for the
     * secrets query and as the id sent with audits, check-in and downloads.
     */
    private Long mSecretId;
    private Long reqId;
    public static final String SECRET_ID = "secret_id";
    private static final String DUMMY_PASSWORD = "password";
    private Handler mHandler;
    private ObservableScrollView scrollView;
    private String mSecretName, mCustomColumn;
    private boolean isShared;
    private int isAutoSubmit;
    private TextView emptyView;
	/**
	 * Set to true only by a successful check-in. Together with home, it decides whether onResume
	 * pops this screen off the back stack.
	 */
	private boolean sent =false;
	private int requestStatus;
	private JSONArray custColJsonArray;
	private Menu menu;
	private int fav;
	/**
	 * Set to true on every onPause. onResume resets it when no check-in was sent, so it stays true
	 * only across a pause that happened while a check-in was pending.
	 */
	private boolean home=false;
	/**
	 * Makes sure the checkout request runs at most once per fragment instance. Later onCreateView
	 * calls skip the checkout and go straight to loading the WebView.
	 */
	private boolean onCreated = true;
	private String tags="";
    private String mSecretClassification = "";
    /**
     * When this is 1 and the view is created for the first time, a checkout request must succeed
     * before any field is decrypted.
     */
    private int ischeckOutNeeded = 0;
	private AlertDialog checkInDialog;
    private int loaded = 0;
    private String file_info,file_name = "";
    private VaultUtil vaultUtil = VaultUtil.INSTANCE;
	private String mSharingDirection;
    /**
     * Stays -1 unless the row says the secret is shared to this user. Levels 10 and 40 allow
     * editing. Level 20 blocks password reveal, password copy and file download.
     */
    private int mSharingLevel = -1;
    public static final int SUCCESS = 0;
    public static final int RESPONSE_NULL = 1;
    public static final int PASSPHRASE_WRONG = 2;
    private String desc = "";
	/**
	 * Parallel lists filled by parseFileInfo: the same index gives the column value, the file's
	 * display name and its id. Only onResume clears them; otherwise each parse appends to them.
	 */
	ArrayList<String> fileValueList = new ArrayList<String>();
    ArrayList<String> fileNames = new ArrayList<String>();
    ArrayList<Long> fileIds = new ArrayList<Long>();
	private Context context;
    /**
     * Number of custom columns parsed. It is passed to the edit screen so that screen can tell
     * them apart from the type-defined fields.
     */
    private int cust_col_count = 0;

    /**
     * Callback interface that all activities containing this fragment must
     * implement.
     */
    public interface VaultActivityCallback {
        public void onUrlClicked(ArrayList<String> loginDecryptedValues, String url, int autoSubmit, String secretName);

		public void showPassphrasePage(String errorMessage);

		public void setResumeValSecFrag();

        public int getResumeVal();

        /**
         * The file id and name come from the list entry whose column value matches the decrypted
         * file field.
         */
        void downloadFile(long secretId, long fileId, String fileName, boolean isShared, String secretName);

        /**
         * details_list arrives in the order built by constructDetailsJson. mDecryptedValues here
         * is editDecryptedValues, which holds the decrypted values of the non-file fields in field
         * order.
         */
        void openEditSecret(String secretName, long secretId, long secret_type_id, long policy_id, ArrayList<String> details_list, ArrayList<String> mDecryptedValues, int cust_col_count, JSONArray custColJsonArray);
    }

    private AlertDialog makeRequestDialog = null;
    private View parentView;
    private long timeOut;
    private long secret_type_id;
    private long policy_id;

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

    /**
     * All views must be looked up before checkForAccessControl runs, because both of its branches
     * end up using mWebView and parentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Inflate the primary layout for this fragment
        View view = inflater.inflate(R.layout.frag_secret_details, container,
                false);
        loaded = 0;
        parentView = view;
        mContainer = parentView.findViewById(R.id.details_scroll_view);
        mSecretDataContainer = (LinearLayout) view.findViewById(R.id.details_secret_data_container_values);
        scrollView = (ObservableScrollView) view.findViewById(R.id.details_scroll_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.details_progress);
        mWebView = (WebView) view.findViewById(R.id.dummy_webview);
        scrollView.setOnScrollViewListener(new ObservableScrollView.OnScrollViewListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onScroll(View v, int l, int t, int oldl, int oldt) {
                // Passes the header image height and the new vertical scroll offset to the
                // activity, which uses them to draw its shadow.
                int imageViewHeight = parentView.findViewById(R.id.img_layout).getHeight();
                ((VaultActivity) getActivity()).showShadow(imageViewHeight,t);
            }
        });
        mHandler = new Handler();

        emptyView=(TextView)view.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        ImageView pwd_gen = (ImageView) parentView.findViewById(R.id.pwd_detail_img);
        PorterDuffColorFilter colorFilter2 = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        pwd_gen.setColorFilter(colorFilter2);
        // Runs last, because it may start the WebView load at once, and that load relies on the
        // fields assigned above.
        checkForAccessControl();
        setCheckInListener();
        return parentView;
    }

    private void setCheckInListener() {
        parentView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check-in talks to the server, so offline mode only shows an alert.
                if(VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE)
                    showOperationConfirmation();
                else{
                    ((VaultActivity)getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode));
                }
            }
        });
    }

    private void checkForAccessControl() {
        Bundle args = getArguments();
        ischeckOutNeeded = args.getInt("isCheckOutNeeded");
        mSecretId = args.getLong(SECRET_ID);
        reqId = args.getLong("request_id");
        timeOut = args.getLong("check_out_timeout");
        // Only the first creation with a checkout flag of 1 goes through the checkout task. Every
        // other case, including a view recreated after checkout, loads the decryption page
        // directly.
        if(onCreated && ischeckOutNeeded == 1 ) {
            runCheckOutTask();
            onCreated = false;
        }
        else
            setUpWebview();
    }

    /**
     * The task reports back through onFinishCheckOutRequestTask, which starts the WebView only on
     * a success response.
     */
    private void runCheckOutTask() {
        (new CheckoutRequestTask(this, reqId, mSecretId, timeOut)).execute();
    }

    /**
     * Divides raw pixels by the screen density and truncates the result. For example, 300 px at
     * density 2.0 gives 150, and 301 px at density 2.0 also gives 150.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

	/**
	 * Returns 0 when the theme does not resolve the action bar size attribute.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getActivity().getTheme()
				.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					VaultDelegate.dINSTANCE.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	private void setUpEditingButton() {
		parentView.findViewById(R.id.editActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing sent stops onResume from popping this screen when the user comes back
                // from the edit screen.
                sent = false;
                // The edit screen gets the metadata list and the decrypted non-file values in the
                // same field order used to build the views.
                ArrayList<String> details_list = constructDetailsJson();
                mCallback.openEditSecret(mSecretName, mSecretId, secret_type_id, policy_id, details_list, editDecryptedValues, cust_col_count, custColJsonArray);
            }
        });
	}
	
	@Override
	public void onCreateOptionsMenu(Menu themenu, MenuInflater inflater) {
		if(getActivity() != null){
			getActivity().getMenuInflater().inflate(R.menu.secret_details_menu, themenu);
			menu=themenu;
			// initAll makes the same check when the menu already exists, so the favourite icon
			// shows whichever of the two runs first.
			if(fav==1){
                menu.findItem(R.id.action_fav).setVisible(true);
            }
        }
		super.onCreateOptionsMenu(menu, inflater);
	}

    /**
     * Animated version of toggleFABInitially, for later changes in online state. A secret shared
     * to me with a level other than 10 or 40, or one with no sharing direction, leaves the button
     * as it is.
     */
    public void toggleFAB(){
        if(mSharingDirection != null && !mSharingDirection.equals("SHARED_TO_ME")) {
            if(vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE)
                startFadeIn();
            else
                startFadeOut();
        } else if(mSharingDirection != null && mSharingDirection.equals("SHARED_TO_ME")){
            if((mSharingLevel == 10) || (mSharingLevel == 40)) {// sharing levels allowed to edit
                if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE)
                    startFadeIn();
                else
                    startFadeOut();
            }
        }
    }

    /**
     * Sets the edit button's state at once, without animation. It is called when the details
     * container starts to appear.
     */
    public void toggleFABInitially(){
        if(mSharingDirection != null && !mSharingDirection.equals("SHARED_TO_ME")) {
            if(vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                parentView.findViewById(R.id.editActionButton).setVisibility(View.VISIBLE);
                parentView.findViewById(R.id.editActionButton).setClickable(true);
            }
            else {
                parentView.findViewById(R.id.editActionButton).setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.editActionButton).setClickable(false);
            }
        } else if(mSharingDirection != null && mSharingDirection.equals("SHARED_TO_ME")){
            if((mSharingLevel == 10) || (mSharingLevel == 40)) {// sharing levels allowed to edit
                if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                    parentView.findViewById(R.id.editActionButton).setVisibility(View.VISIBLE);
                    parentView.findViewById(R.id.editActionButton).setClickable(true);
                } else {
                    parentView.findViewById(R.id.editActionButton).setVisibility(View.INVISIBLE);
                    parentView.findViewById(R.id.editActionButton).setClickable(false);
                }
            }
        }
    }
    
    /**
     * The button stays clickable while it fades out. It becomes invisible and unclickable only
     * when the animation ends.
     */
    private void startFadeOut() {
        Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.edit_fab_exit);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parentView.findViewById(R.id.editActionButton).setVisibility(View.INVISIBLE);
                parentView.findViewById(R.id.editActionButton).setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        parentView.findViewById(R.id.editActionButton).startAnimation(animFadeOut);
    }

    /**
     * Visibility and clickability are restored only when the fade-in ends, so the button cannot be
     * tapped halfway through.
     */
    private void startFadeIn() {
        Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.edit_fab_enter);
        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                parentView.findViewById(R.id.editActionButton).setVisibility(View.VISIBLE);
                parentView.findViewById(R.id.editActionButton).setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        parentView.findViewById(R.id.editActionButton).startAnimation(animFadeIn);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Keeps a reference to the host activity, taken before super.onCreate runs.
		context = getActivity();
    	super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) {
            // Emptied on every resume, so any decryption queue left from before is not reused.
            mValuesToBeDecrypted.clear();
            ((VaultActivity)getActivity()).reduceActionBarshadow();
            if (mSecretName != null) {
                ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(mSecretName);
                ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(((VaultActivity) getActivity()).getActionBarSubtitle());
            }
            // A check-in that succeeded while this screen was paused could not pop it then, so the
            // pop happens here. Without a pending check-in, the pause flag is simply reset.
            if (sent && home) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (!sent && home)
                home = false;

			// When the activity reports a resume value of 1, every index-aligned list is reset so
			// the next load starts from index 0. This is the only place the file lists are
			// cleared.
			if(((VaultActivity)getActivity()).getResumeVal() == 1)
            {
                mCallback.setResumeValSecFrag();
                mTextViews.clear();
                mDecryptedValues.clear();
                loginDecryptedValues.clear();
                mPasswords.clear();
                mPasswordIndexes.clear();
                mIsPassshown.clear();
                mValuesToBeDecrypted.clear();
                fileIds.clear();
                fileNames.clear();
                fileValueList.clear();

            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clearer message when the host does not implement the callback.
            mCallback = (VaultActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSecretSelectedListener");
        }
    }

    /**
     * Reads the row flags that must be known before any view is built: sharing state, auto-submit,
     * custom columns and sharing level. The cursor is left open here so that initAll can read the
     * remaining columns from it.
     */
    private void preInitAll() {
        Bundle args = getArguments();
        if (args != null) {
            mSecretId = args.getLong(SECRET_ID);
            mSecretCursor = getSecretCursor();
            if (mSecretCursor != null && mSecretCursor.getCount() > 0) {
                mSecretCursor.moveToFirst();
                isShared =  (mSecretCursor.getInt(mSecretCursor.getColumnIndex("st_is_shared")) == 1);
                requestStatus = mSecretCursor.getInt(mSecretCursor.getColumnIndex("st_request_status"));
                // Only a request status equal to 4 shows the check-in button.
                if(requestStatus == 4){
                    parentView.findViewById(R.id.doneButton).setVisibility(View.VISIBLE);
                }
                isAutoSubmit = mSecretCursor.getInt(mSecretCursor.getColumnIndex("st_is_auto_submit"));
                mCustomColumn = mSecretCursor.getString(mSecretCursor.getColumnIndex("st_custom_column"));
                mSharingDirection = mSecretCursor.getString(mSecretCursor.getColumnIndex("st_sharing_direction"));
                // Secrets shared to this user start with the edit button hidden. Whether it may
                // come back is decided later from the sharing level.
                if(mSharingDirection != null && mSharingDirection.equals("SHARED_TO_ME")){
                    parentView.findViewById(R.id.editActionButton).setVisibility(View.GONE);
                    setSharingLevel();
                }
                setUpEditingButton();
            }


        }
    }

    /**
     * Reads the level from the first row of the open cursor. A missing or empty cursor leaves the
     * level at -1.
     */
    private void setSharingLevel() {
        int index;
        if(mSecretCursor != null && mSecretCursor.getCount() > 0) {
            mSecretCursor.moveToFirst();
            index = mSecretCursor.getColumnIndex("st_sharing_level");
            mSharingLevel = mSecretCursor.getInt(index);
        }
    }

    /*
	 * Initializes all UI components.
	 */
    private void initAll() {
        // Reset before parsing, so a secret without custom columns does not pass on a count from
        // an earlier load.
        cust_col_count = 0;
        if (mSecretCursor != null && mSecretCursor.getCount() > 0) {
            mSecretCursor.moveToFirst();
            mSecretName = mSecretCursor.getString(mSecretCursor
                    .getColumnIndex("st_secret_name"));
            // The file info must be parsed before the fields are built. addTextViews creates file
            // views only when file_info is non-empty, and postHandler looks up names in the lists
            // filled here.
            file_info = mSecretCursor.getString(mSecretCursor.getColumnIndex("st_file_name"));
            parseFileInfo();
            mSecretClassification = mSecretCursor.getString(mSecretCursor.getColumnIndex("st_classification"));
            secret_type_id = mSecretCursor.getLong(mSecretCursor.getColumnIndex("st_secret_type_id"));
            policy_id = mSecretCursor.getLong(mSecretCursor.getColumnIndex("st_policy_id"));
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(mSecretName);
            ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(((VaultActivity)getActivity()).getActionBarSubtitle());
            String cols = null;
            // This is a JSON array describing the secret type's fields. When the type has no row,
            // it is an empty string, the array parse throws, and the exception is caught and
            // printed, so no type fields are shown.
            cols = getSecretTypeCols(mSecretCursor.getLong(mSecretCursor.getColumnIndex("st_secret_type_id")));

            fav = mSecretCursor.getInt(mSecretCursor.getColumnIndex("st_is_favourite"));
            // Covers the case where the options menu was created before the row was read.
            // onCreateOptionsMenu covers the opposite order.
            if(fav==1){
                try{
                    if(menu  != null)
                        menu.findItem(R.id.action_fav).setVisible(true);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }

            // The order of the addTextViews calls fixes each field's index in mTextViews and
            // mValuesToBeDecrypted. Type fields come first, then custom columns, then notes.
            parseSecretDataAndColTypes(mSecretCursor.getString(mSecretCursor
                    .getColumnIndex("st_secret_data")), cols);

            // The custom columns are stored Base64-encoded with the default flags and decode to
            // JSON text.
            if (mCustomColumn != null)
                parseCustomColumns(new String(Base64.decode(mCustomColumn.getBytes(), 0)));

            // Add URL, description, notes and tags
            initOtherSecretDetails();

            // Each call only sends the value to the page. Results come back asynchronously through
            // getValue1, in the order of this list.
            for (String val : mValuesToBeDecrypted) {
                startDecryption(val);
            }
            // Closing the cursor here means any later read of the row needs a new query.
            if (mSecretCursor != null)
                mSecretCursor.close();
        }
    }

    /**
     * Expects a JSON object with a "customcol" array of objects holding colname, value and type.
     * Each entry becomes a field through addTextViews. If the JSON cannot be parsed, the count is
     * left unchanged.
     */
    private void parseCustomColumns(String result) {
        if(!"".equals(result)){
            try {
                JSONObject jsonObj = new JSONObject(result);
                custColJsonArray = jsonObj.getJSONArray("customcol");
                for(int i=0;i<custColJsonArray.length();i++){
                    JSONObject jObj = custColJsonArray.getJSONObject(i);
                    String label = jObj.optString("colname");
                    String value = jObj.optString("value");
                    String type = jObj.optString("type");
                    addTextViews(label, type, value);
                }
                cust_col_count = custColJsonArray.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The URL, description and tags are shown as stored and never queued for decryption. Only the
     * notes go through addTextViews and are decrypted.
     */
    private void initOtherSecretDetails() {
        url = mSecretCursor.getString(mSecretCursor.getColumnIndex("st_secret_url"));
        if (url != null && !"".equals(url) && !url.equals("http://")) {

            View view = getViewWithTextSet(R.layout.secret_detail_url_view, VaultDelegate.dINSTANCE.getResources().getString(R.string.label_url), url);

            TextView et = (TextView) view.findViewById(R.id.secret_detail_value);
            et.setText(url);
            // A position of -1 together with a false password flag makes initCopy copy the visible
            // text.
            addOnClickCopy((ImageView) view.findViewById(R.id.secret_detail_copy), et, -1, false);
            et.setSelected(true);
            // Both the open icon and a tap on the text open the URL through the activity, along
            // with the decrypted login values.
            addOnClickShow((ImageView) view.findViewById(R.id.secret_detail_show), et);
            addOnClickUrl(et);

            mSecretDataContainer.addView(view);
        }
        desc = mSecretCursor.getString(mSecretCursor.getColumnIndex("st_desc"));
        if (desc != null && !"".equals(desc)) {

            View view = getViewWithTextSet(R.layout.secret_details_text_copy, VaultDelegate.dINSTANCE.getResources().getString(R.string.label_description), desc);

            TextView et = (TextView) view.findViewById(R.id.secret_detail_value);
            ImageView imageView = (ImageView) view.findViewById(R.id.secret_detail_copy);
            addOnClickCopy(imageView, et, -1, false);

            mSecretDataContainer.addView(view);
        }

        // Notes are always added, even when empty, so they take the last index in the decryption
        // queue. postHandler removes their view when the decrypted value is empty.
        mNotesEncrypted = mSecretCursor.getString(mSecretCursor.getColumnIndex("st_notes"));
        if(mNotesEncrypted == null || mNotesEncrypted.length() == 0)
            mNotesEncrypted = "";
        addTextViews(VaultDelegate.dINSTANCE.getResources().getString(R.string.label_notes), "text", mNotesEncrypted);


        tags = mSecretCursor.getString(mSecretCursor.getColumnIndex("st_tags"));

            if (tags != null && !"".equals(tags)) {
                View view = getViewWithTextSet(R.layout.secret_detail_text_normal, VaultDelegate.dINSTANCE.getResources().getString(R.string.label_tags), tags);
                mSecretDataContainer.addView(view);
            }
    }

    /**
     * Inflates a row and fills in its label and value. The caller decides whether and where to add
     * it.
     */
    private View getViewWithTextSet(int resourceLayout, String title, String value){
        View view = getViewSecretDetail(resourceLayout);
        TextView labelTV = (TextView) view.findViewById(R.id.secret_detail_label);
        TextView valueTV = (TextView) view.findViewById(R.id.secret_detail_value);
        labelTV.setText(title);
        valueTV.setText(value);

        return view;
    }

    /**
     * The work is posted to the main-thread Handler because getValue1 is called from the WebView's
     * JavaScript bridge thread, and views may only be touched on the main thread.
     */
    private void postHandler(){
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Rebuilt from scratch on each pass, so only the current values reach the edit
                // screen.
                editDecryptedValues.clear();
                // Stops at the shortest of the three lists. Every index used below therefore
                // exists in all of them.
                for (int i = 0; i < mTextViews.size()
                        && i < mDecryptedValues.size()
                        && i < mValuesToBeDecrypted.size(); i++) {
                    // Non-password fields are shown at once. They get null placeholders in
                    // mPasswords and mIsPassshown so that a password field's index still lines up
                    // with its position in mTextViews.
                    if (!mPasswordIndexes.contains(i)) {
                        // Only the first field goes into loginDecryptedValues, and only if it is
                        // not a password. For example, with user (text), pass (password) and notes
                        // (text), the list becomes [user, pass].
                        if (i == 0)
                            loginDecryptedValues.add(mDecryptedValues.get(i));
                        String val = mDecryptedValues.get(i);
                            mTextViews.get(i).setText(val);
                            mPasswords.add(null);
                            mIsPassshown.add(null);
                    } else {
                        loginDecryptedValues.add(mDecryptedValues.get(i));
                        String val = mDecryptedValues.get(i);
                            mPasswords.add(mDecryptedValues.get(i));
                            mIsPassshown.add(false);
                    }

                    // Check if it contains file values.
					// view's tags are set to the value to be decrypted earlier.Hence using it to find the view.
					View fieldView = mSecretDataContainer.findViewWithTag(mValuesToBeDecrypted.get(i));
					ImageView downloadButton = (ImageView) fieldView.findViewById(R.id.secret_detail_download);
					TextView txtView = (TextView) fieldView.findViewById(R.id.secret_detail_value);
					// Only views without a download button, which means every type except file,
					// contribute to the values sent to the edit screen.
					if (downloadButton == null)
                        editDecryptedValues.add(mDecryptedValues.get(i));

					// Only the last queued value, which is the notes field, is dropped when empty.
					// Other empty fields keep their rows.
					if ((i == mDecryptedValues.size()-1) && mDecryptedValues.get(i).equals(""))
						mSecretDataContainer.removeView(fieldView);
					else if (downloadButton != null) {
						downloadButton.setTag(mDecryptedValues.get(i));
						if (txtView != null) {
							String fileName = getFileName(mDecryptedValues.get(i));
							txtView.setText(fileName);
						}
					}
				}

                mProgressBar.setVisibility(View.GONE);
				// When every row has been removed or none was built, the empty message is shown
				// instead.
				if(mSecretDataContainer.getChildCount() == 0)
					emptyView.setVisibility(View.VISIBLE);
				animateContainer();
            }
        });
    }

    /**
     *  Animates content including viewcontainer and fab button if necessary.
     */
    private void animateContainer() {
        // The container is made visible before the animation starts. The animation itself only
        // runs while the fragment is attached.
        mContainer.setVisibility(View.VISIBLE);
        if(getActivity() != null) {
            Animation containerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_secret_details);
            containerAnimation.setDuration(300);
            containerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The edit button's state is set when the content begins to animate in, so it
                    // appears together with the fields.
                    toggleFABInitially();
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mContainer.startAnimation(containerAnimation);
        }
    }


    /**
     * Removes any earlier rows and resets the index-aligned lists, so field indexes start at 0 for
     * this secret.
     */
    private void parseSecretDataAndColTypes(String data, String cols) {
        mSecretDataContainer.removeAllViews();

        mTextViews.clear();
        mDecryptedValues.clear();
        loginDecryptedValues.clear();
        mPasswords.clear();
        mPasswordIndexes.clear();
        mIsPassshown.clear();
        mValuesToBeDecrypted.clear();
        try {
            // data is a JSON object keyed by each column's NAME, and cols is an array of objects
            // with NAME, LABEL and TYPE. A column missing from data gets an empty value through
            // optString.
            JSONObject jsonObj = new JSONObject(data);
            JSONArray jsonArray = new JSONArray(cols);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObj = jsonArray.getJSONObject(i);
                String key = jObj.optString("NAME");
                String displayName = jObj.optString("LABEL");
                String colType = jObj.optString("TYPE");
                String value = jsonObj.optString(key);
                    addTextViews(displayName, colType, value);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each supported field adds one view to mTextViews and its raw value to mValuesToBeDecrypted,
     * at the same index. Text and password match their type case-insensitively, while file matches
     * exactly. Any other type adds nothing and is never decrypted.
     */
    private void addTextViews(String name, String inputType, String value) {
        View view = null;
        TextView et = null;
        if (inputType.equalsIgnoreCase("text")) {
            view = getViewSecretDetail(R.layout.secret_details_text_copy);
            ((TextView) view.findViewById(R.id.secret_detail_label)).setText(name);
            et = (TextView) view.findViewById(R.id.secret_detail_value);
            et.setSelected(true);
            mTextViews.add((TextView) view.findViewById(R.id.secret_detail_value));
            mValuesToBeDecrypted.add(value);
            mSecretDataContainer.addView(view);
            // The raw value becomes the row's tag, so postHandler can find the row again once it
            // has the decrypted value.
            view.setTag(value);
        } else if (inputType.equalsIgnoreCase("password")) {
            view = getViewSecretDetail(R.layout.secret_detail_password_copy);
            ((TextView) view.findViewById(R.id.secret_detail_label)).setText(name);
            et = (TextView) view.findViewById(R.id.secret_detail_value);
            et.setSelected(true);
			// mTextViews.size() is read before this field is appended, so it equals the index this
			// password will have in the aligned lists.
			addOnButtonClick((ImageView) view.findViewById(R.id.secret_detail_show), (TextView) view.findViewById(R.id.secret_detail_value), mTextViews.size(), (TextView) view.findViewById(R.id.secret_detail_dummy_value));
			mPasswordIndexes.add(mTextViews.size());
			mTextViews.add((TextView) view.findViewById(R.id.secret_detail_value));
			mValuesToBeDecrypted.add(value);
			view.setTag(value);
            mSecretDataContainer.addView(view);

        } else if(inputType.equals("file")) {
			if(file_info != null && !file_info.equals("")) {
				view = getViewSecretDetail(R.layout.secret_detail_file);

				((TextView) view.findViewById(R.id.secret_detail_label)).setText(name);
				et = (TextView) view.findViewById(R.id.secret_detail_value);
				et.setSelected(true);
				et.setText(file_info);
				addOnDownloadButtonClick((ImageView) view.findViewById(R.id.secret_detail_download));
				mTextViews.add((TextView) view.findViewById(R.id.secret_detail_value));
				mValuesToBeDecrypted.add(value);
				view.setTag(value);
				mSecretDataContainer.addView(view);
			}
		}

		if(!inputType.equals("file")) {
			if (et != null) {
				ImageView img = (ImageView) view.findViewById(R.id.secret_detail_copy);
				// Here the size is read after the append, so it is one more than the field's
				// index. initCopy subtracts one before using it.
				addOnClickCopy(img, et, mTextViews.size(), inputType.equals("password"));
			}
		}
    }

    /**
     * fromWhere is the field's index into mPasswords and mIsPassshown. Those lists are filled in
     * postHandler, so the toggle relies on decryption having finished.
     */
    private void addOnButtonClick(final ImageView show, final TextView et,
                                  final int fromWhere, final TextView dummyValue) {
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
        show.setColorFilter(colorFilter);
        show.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every tap, so level 20 never reveals the value.
                if (mSharingLevel == 20)// sharing level without permission to view passwords
                    VaultAlert.INSTANCE.showErrorMessage(R.string.info_title_text, R.string.no_permission, true);
                else if (mIsPassshown.get(fromWhere)) {
                    show.setImageResource(R.drawable.show_pass);
                    mIsPassshown.set(fromWhere, false);
                    et.setVisibility(View.GONE);
                    dummyValue.setVisibility(View.VISIBLE);

                } else {
                    show.setImageResource(R.drawable.hide_pass);
                    mIsPassshown.set(fromWhere, true);
					et.setSelected(true);
                    et.setText(mPasswords.get(fromWhere));
                    et.setVisibility(View.VISIBLE);
                    dummyValue.setVisibility(View.GONE);

                    // Start timer for 15 sec
                    et.setText(mPasswords.get(fromWhere));
                    // After 15000 ms the password is hidden again, unless the user already hid it.
                    int showTimeout = 15000;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Skipped when the fragment has been removed or is hidden, because the
                            // views may no longer be on screen.
                            if(isAdded() && isVisible()) {
                                if (mIsPassshown.get(fromWhere)) {
                                    show.setImageResource(R.drawable.show_pass);
                                    mIsPassshown.set(fromWhere, false);
                                    et.setVisibility(View.GONE);
                                    dummyValue.setVisibility(View.VISIBLE);

                                }
                            }
                        }
                    }, showTimeout);
                    // Each reveal sends an audit with the secret's name, its id and the current
                    // time.
                    AuditUtil.INSTANCE.sendAudit(mSecretName, mSecretId,
                            System.currentTimeMillis());
                }
            }
        });
    }


    private void addOnDownloadButtonClick(final ImageView img){
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
        img.setColorFilter(colorFilter);
        img.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
			{
				// The tag is the decrypted file value that postHandler set on the button.
				String temp = (String) v.getTag();
				if (mSharingLevel == 20)// sharing level without permission to download files
					VaultAlert.INSTANCE.showErrorMessage(R.string.info_title_text, R.string.no_permission, true);
				else
					startFileDownload(temp);

			}
		});
	}
	
	/**
	 * Resolves the file from the tapped value, guesses its MIME type from the file name, and
	 * allows only text or image types. Online, the activity downloads the file. Offline, the file
	 * is first checked in the app's local storage.
	 */
	private void startFileDownload(String temp)
    {
		file_name = "";
        // Sets file_name as a side effect, so the MIME checks below must come after this call.
        Long file_id = getFileId(temp); // Get the file id to which the download button is clicked.
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String file_extension = MimeTypeMap.getFileExtensionFromUrl(file_name);
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        // URLConnection's file-name map guesses the content type from the extension and returns
        // null when it has no match.
        String type = fileNameMap.getContentTypeFor(file_name);
	  if (file_id != null) {
		  // For example, a file named "notes" with no known extension becomes "notes.txt" with
		  // type text/plain.
		  if (type == null) {
              type = "text/plain";
			  file_name = file_name + ".txt";
          }
		  if (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
			  if (type.contains("text") || type.contains("image")) {
				  mCallback.downloadFile(mSecretId, file_id, file_name, isShared, mSecretName);
              }
              else
			  Toast.makeText(getActivity(), getString(R.string.unsupported_file_View), Toast.LENGTH_SHORT).show();
          } else{
              if (type.contains("text") || type.contains("image")) {
                   FileInputStream input_stream = null;
                  try {
                      // A stored copy is named by the file id, an underscore and the name with
                      // spaces turned into %20. For example, id 42 and "my file.png" give
                      // "42_my%20file.png".
                      String replace_file_name = file_name.replaceAll(" ", "%20");
                      String encoded_file_name = file_id+"_"+replace_file_name;
                      // Opening the file only confirms that a local copy exists. The stream is
                      // closed in the finally block, and a missing file shows the offline message.
                      input_stream = VaultDelegate.dINSTANCE.openFileInput(encoded_file_name);
					  mCallback.downloadFile(mSecretId, file_id, file_name, isShared, mSecretName);
                  } catch (FileNotFoundException e) {
                            Toast.makeText(getActivity(), getString(R.string.app_offline), Toast.LENGTH_SHORT).show();
                  } finally {
                      if( input_stream != null)
                    try {
                        input_stream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
              }
                  }
                  else
                      Toast.makeText(getActivity(), getString(R.string.unsupported_file_View), Toast.LENGTH_SHORT).show();
			  }
	  } else
		((VaultActivity) getActivity()).showErrorAlert("Invalid file mapping!!");
	}

    /**
     * A long press on the value copies too, so both gestures share the same password and
     * permission rules.
     */
    private void addOnClickCopy(ImageView img, final TextView textView, final int position, final boolean isPasword) {
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
        img.setColorFilter(colorFilter);
        img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				initCopy(textView, position, isPasword);
            }
        });

        textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				initCopy(textView, position, isPasword);
				return true;
			}
		});
    }

    /**
     * Opening the URL also sends an audit, because the login values are passed along with it.
     */
    private void addOnClickShow(ImageView img, final TextView textView) {

        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
        img.setColorFilter(colorFilter);
        img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				AuditUtil.INSTANCE.sendAudit(mSecretName, mSecretId,
						System.currentTimeMillis());
				mCallback.onUrlClicked(loginDecryptedValues, textView.getText().toString(), isAutoSubmit, mSecretName);

            }
        });
    }

    /**
     * A password is copied from mPasswords, not from the view, because the view may be hidden. The
     * copy also schedules a clipboard clear and sends an audit. Any other field copies its visible
     * text.
     */
    private void initCopy(TextView textView, int position, boolean isPasword) {
        if (mSharingLevel != 20 && isPasword) {
            // position is the count of text views after adding this one
            VaultUtil.INSTANCE.copyToClipBoard(mPasswords.get(position - 1));
            triggerClearClipboard();
            AuditUtil.INSTANCE.sendAudit(mSecretName, mSecretId,
                    System.currentTimeMillis());
        } else if (mSharingLevel == 20 && isPasword) {
            VaultAlert.INSTANCE.showErrorMessage(VaultDelegate.dINSTANCE.getResources().getString(R.string.no_permission), true);
        } else {
            VaultUtil.INSTANCE.copyToClipBoard(textView.getText().toString());
        }
    }

    /**
     * Same action as the open icon, triggered by tapping the URL text itself.
     */
    private void addOnClickUrl(final TextView textView) {
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AuditUtil.INSTANCE.sendAudit(mSecretName, mSecretId,
                        System.currentTimeMillis());
                mCallback.onUrlClicked(loginDecryptedValues, textView.getText().toString(), isAutoSubmit, mSecretName);
            }
        });
    }

	/**
	 * Queries the secrets provider for the one row whose id matches mSecretId. Returns null when
	 * the fragment is not attached.
	 */
	private Cursor getSecretCursor() {
		String[] projection = { "st_secret_name",
				"st_secret_data",
				"st_secret_url",
				"st_desc",
				"st_secret_type_id",
				"st_is_favourite",
				"st_is_shared",
				"st_policy_id",
				"st_is_auto_submit",
				"st_custom_column",
                "st_tags",
                "st_notes",
                "st_sharing_direction",
                "st_sharing_level",
                "st_classification",
                "st_owner_id",
                "st_checkout_timeout",
                "st_request_id",
                "st_request_status",
                "st_access_control_configured",
                "st_file_name" };

        String secretSelection = "st_secret_id = ?";

        String[] secretSelectionArgs = { String.valueOf(mSecretId) };

        if (getActivity() != null)
            return getActivity()
                    .getContentResolver()
                    .query(DBContract.SECRETS_URI, projection, secretSelection,
                            secretSelectionArgs, null);

        return null;
    }

	/**
	 * Returns the fields definition for the secret type. Returns an empty string when the query
	 * finds no row.
	 */
	private String getSecretTypeCols(long secretTypeId) {
		String projection[] = { "stc_fields" };
		String selectionClause = "stc_secret_type_id = ?";
		String[] selectionArgs = { String.valueOf(secretTypeId) };

		Cursor cursor = getActivity().getContentResolver().query(
				DBContract.SECRET_TYPE_COLUMNS_URI, projection,
				selectionClause, selectionArgs, null);
		String value = "";
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			value = cursor.getString(cursor.getColumnIndex("stc_fields"));
			cursor.close();
		}
		return value;
	}

    /**
     * A clear time of 0 means the clipboard is never cleared automatically. Otherwise it is
     * cleared after that many milliseconds.
     */
    private void triggerClearClipboard() {
        long clearTime = VaultUtil.INSTANCE.getClearClipboardTime();
        if(clearTime != 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VaultUtil.INSTANCE.clearClipBoard();
                }
            }, clearTime);
        }
    }

	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebview() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new WebInterface(getActivity()),
				"ZohoVaultJs");

        mWebView.setWebChromeClient(new WebChromeClient() {

			// Returning true consumes console messages, so nothing from the page is logged.
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// An alert containing this text sends the user to the passphrase page with the
				// message. Other alerts get the default handling.
				if (message.contains("Invalid RSA private key")) {
					mCallback.showPassphrasePage(message);
					return true;
				} else
					return super.onJsAlert(view, url, message, result);
			}

		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// init js all here
				preInitAll();
				// A shared secret needs the passphrase, the sharing key, the private key and the
				// secured key. An owned secret needs only the passphrase.
				if (!isShared) {
                    // The passphrase is quoted as a JavaScript string literal so it cannot end the
                    // literal early.
                    evaluateJavaScript("setSecretKey("
                            + toJsString(VaultUtil.INSTANCE.getPassphrase()) + ")");

				} else {
					evaluateJavaScript("setSharedSecretKey("
                            + toJsString(VaultUtil.INSTANCE.getPassphrase())
							+ ", " + toJsString(VaultUtil.INSTANCE.getSharingKey())
							+ ", " + toJsString(VaultUtil.INSTANCE.getPrivateKey())
							+ ", " + toJsString(VaultUtil.INSTANCE.getSecuredKey()) + ")");
				}
				initAll();

			}
		});
		mWebView.loadUrl("file:///android_asset/decrypt.html");

    }

	/**
	 * These lists are aligned by field index: a view, its encrypted value, and its decrypted value
	 * arriving from the page. mPasswords and mIsPassshown gain one entry per index in postHandler,
	 * and mPasswordIndexes holds the indexes of password fields.
	 */
	private ArrayList<TextView> mTextViews = new ArrayList<TextView>();
	private ArrayList<String> mDecryptedValues = new ArrayList<String>();
	private ArrayList<String> editDecryptedValues = new ArrayList<String>();
	private ArrayList<String> loginDecryptedValues = new ArrayList<String>();
	private ArrayList<String> mPasswords = new ArrayList<String>();
	private ArrayList<Integer> mPasswordIndexes = new ArrayList<Integer>();
	private ArrayList<Boolean> mIsPassshown = new ArrayList<Boolean>();
	private ArrayList<String> mValuesToBeDecrypted = new ArrayList<String>();
	private String url = "";
	String mNotesEncrypted = "";

	/**
	 * An owned secret is decrypted with the secured key. For a shared secret the second argument
	 * is an empty string, and the page uses the keys set earlier.
	 */
	private void startDecryption(String valToDecrypt) {
		String securedKey = vaultUtil.getSecuredKey();
		if (!isShared) {
			evaluateJavaScript("Vault.decrypt(" + toJsString(valToDecrypt) + ", " + toJsString(securedKey) + ")");
		} else {
			evaluateJavaScript("Vault.decrypt(" + toJsString(valToDecrypt) + ", '')");
		}
	}

	/**
	 * JSONObject.quote returns a double-quoted, escaped literal; for example ab"c becomes "ab\"c".
	 * U+2028 and U+2029 are escaped as well, because older JavaScript treats them as line breaks
	 * inside string literals.
	 */
	private static String toJsString(String value) {
		return JSONObject.quote(value)
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	/**
	 * Inflating with a null parent drops the root's layout parameters. The caller adds the view to
	 * its container afterwards.
	 */
	private View getViewSecretDetail(int layoutId) {
		View view = null;
        inflater = LayoutInflater.from(getActivity());
        view = inflater.inflate(layoutId, null);
		vaultUtil.disableHardwareRendering(view.findViewById(R.id.secret_detail_dot));
		return view;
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
		public void writeLog(String msg){
			// Messages from the page are logged at error level with a fixed prefix.
			Log.e("Zoho Vault", "Secret details fragment---->" + msg);
		}
		@JavascriptInterface
		public void getValue1(String val) {
			mDecryptedValues.add(val);
			if (mDecryptedValues.size() == mTextViews.size()) {
				postHandler();
			}
		}
	}
	
	public class CustomBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// For the "create_dialog" action, the intent's "dialog_data" text is shown as an error
			// alert on the host activity.
			if(intent.getAction().equals("create_dialog")){
				String msg = intent.getStringExtra("dialog_data");
				((VaultActivity)getActivity()).showErrorAlert(msg);
			}
			
		}

	}

	@Override
	public void onStop() {
		super.onStop();
        // Restores the shadow that onResume reduced, while an activity is still attached.
        if(getActivity() != null)
		    ((VaultActivity)getActivity()).setActualActionBarshadow();
	}
	
	@SuppressLint("NewApi")
	public void evaluateJavaScript(String script) {

		// A value of 1 uses evaluateJavascript and ignores the result. A value of 0 loads a
		// javascript: URL instead. Any other value runs nothing.
		if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 1) {
			mWebView.evaluateJavascript(script, new ValueCallback<String>() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onReceiveValue(String stringResponse) {

				}
			});
		} else if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 0) {
			mWebView.loadUrl("javascript:" + script);
		}
	}

	/**
	 * Despite the name, this returns a plain list, not JSON. The order is name, description,
	 * "true" or "false" for shared, URL, tags and classification, and the edit screen reads it by
	 * position.
	 */
	private ArrayList<String> constructDetailsJson() {

		ArrayList<String> details_list = new ArrayList<String>();
		details_list.add(mSecretName);

		details_list.add(desc);
		details_list.add("" + isShared);
		details_list.add(url);
		details_list.add(tags);
        details_list.add(mSecretClassification);

		return details_list;
	}

	/**
	 * file_info is expected to be a JSON array of objects with column, name and fileId. Each entry
	 * appends one value to each of the three parallel lists. If the text cannot be parsed, the
	 * lists are left as they were.
	 */
	private void parseFileInfo() {
		if(file_info != null && !file_info.equals(""))
		{
			try {
				JSONArray jsonArray = new JSONArray(file_info);

				for(int i=0;i<jsonArray.length();i++){
                    JSONObject jObj = jsonArray.getJSONObject(i);
					fileValueList.add(jObj.optString("column"));
					fileNames.add(jObj.optString("name"));
                    // fileId may be missing or not a number; fall back to 0.
                    try {
                        fileIds.add(Long.parseLong(jObj.optString("fileId")));
                    }
                    catch (Exception e){
                        fileIds.add(0l);
                    }
                }

			}
			catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns null when the value is not in the list. On a match, it also sets file_name for the
	 * caller.
	 */
	private Long getFileId(String tag)
	{
		int itemPos = fileValueList.indexOf(tag); // find the index of the tag from value list
        Long file_id=null;
		if(itemPos != -1)
		{ // file name is kept for opening the file.
			file_name = fileNames.get(itemPos);
            file_id = fileIds.get(itemPos);
		}
		return file_id;
	}

	/**
	 * Returns an empty string when the list is empty or has no match.
	 */
	private String getFileName(String tag) {
		String fileName = "";
		if (fileValueList.size() != 0) {
			int itemPos = fileValueList.indexOf(tag); // find the index of the tag from value list
			if (itemPos != -1) { // Suppose the index is not found simply returns blank
										// fileName .
				fileName = fileNames.get(itemPos);
			}
		}
		return fileName;
	}

	@Override
	public void onFinishCheckOutRequestTask(String response) {
		// The status text is compared case-insensitively with the success text. Only a success
		// starts the WebView.
		if(response != null && JsonParser.getStatusMessage(response).equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))){
            updateData(response);
        }
        else if(response == null){
            ((VaultActivity)getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
            // On failure no decryption runs. The screen shows a generic title and the empty
            // message, and the edit button is hidden.
            mProgressBar.setVisibility(View.GONE);
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(VaultDelegate.dINSTANCE.getResources().getString(R.string.sec_details_title));
            ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(((VaultActivity)getActivity()).getActionBarSubtitle());
            animateContainer();
            emptyView.setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.editActionButton).setVisibility(View.INVISIBLE);
        }
		else {
            ((VaultActivity)getActivity()).showErrorAlert(JsonParser.getStatusMessage(response));
            mProgressBar.setVisibility(View.GONE);
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(VaultDelegate.dINSTANCE.getResources().getString(R.string.sec_details_title));
            ((ActionBarActivity)getActivity()).getSupportActionBar().setSubtitle(((VaultActivity)getActivity()).getActionBarSubtitle());
            animateContainer();
            emptyView.setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.editActionButton).setVisibility(View.INVISIBLE);
         }
	}

	/**
	 * Decryption starts only after the server accepts the checkout.
	 */
	private void updateData(String response) {
        setUpWebview();
    }

	@Override
	public void onFinishCheckInRequestTask(String response) {
		String status = JsonParser.getStatusMessage(response);
		if(status.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
            VaultAlert.INSTANCE.showMessage(JsonParser.getOperationMessage(response), Toast.LENGTH_SHORT);
			// The screen closes right away when it is in the foreground. Otherwise onResume closes
			// it, using sent and home.
			sent = true;
			if (!home)
				getActivity().getSupportFragmentManager().popBackStack();
		} else {
            ((VaultActivity)getActivity()).showErrorAlert(status);
		}
	}
    private void showOperationConfirmation() {
        // No dialog is built while the activity is finishing.
        if(!getActivity().isFinishing()) {
            AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(
                    R.layout.dialog_latest, null);
            TextView title = ((TextView) view.findViewById(R.id.settings_title));
            TextView msg = ((TextView) view.findViewById(R.id.settings_subtitle));
            title.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.check_in_dialog_title));
            msg.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.check_in_confirmation));
            ((TextView) view.findViewById(R.id.doneButton)).setText(R.string.ok);
            view.findViewById(R.id.doneButton).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            checkInDialog.dismiss();
                            // Online mode is checked again because it may have changed while the
                            // dialog was open.
                            if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE)
                                (new CheckInRequestTask(SecretDetailsFragment.this, mSecretId, reqId)).execute();
                            else
                                VaultAlert.INSTANCE.showMessage(VaultDelegate.dINSTANCE.getResources().getString(R.string.app_in_offline_mode), Toast.LENGTH_SHORT);
                        }
                    });
            view.findViewById(R.id.cancelButton).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            checkInDialog.dismiss();
                        }
                    });

            alert.setView(view);

            checkInDialog = alert.create();
            checkInDialog.show();

        }
    }


	@Override
	public void onPause() {
		// Marks this screen as paused, so a check-in that finishes now leaves the pop to onResume.
		home =true;
		super.onPause();
	}
}

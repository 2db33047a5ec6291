/*
 * Lets the user edit a stored secret. onCreateView reads the secret's fields and decrypted values
 * from the fragment arguments, fills the fixed fields, and builds one text or password row per
 * column of the secret type. On the edit action, performEdit validates the form. Under policy
 * usage 2 or 3 it also checks each password against rules that GetPwdPolicyFromDB delivers through
 * onFinishTask. getParameters then queues every detail value plus the notes, and a hidden WebView
 * running decrypt.html encrypts them one by one. Once WebInterfaceforEncryption has collected
 * every result, concatenateParameters builds the body that EditTask posts, and the returned
 * secrets are stored locally.
 */
package com.zoho.vault.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zoho.utils.hybridicsspinner.HybridICSSpinner;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.CustomArray;
import com.zoho.vault.asynctasks.GetPwdPolicyFromDB;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.exceptions.ResponseFailureException;
import com.zoho.vault.model.Secret;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.JsonParser;
import com.zoho.vault.util.UrlUtility;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;
import com.zoho.vault.views.CustomEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class EditSecret.
 */
public class EditSecret extends Fragment implements GetPwdPolicyFromDB.ActivityCallback {

    /** The parent view. */
    private View parentView;

    /** The secret name, description, url, notes and tags fields. */
    private CustomEditText sec_name, sec_desc, sec_url, sec_notes, sec_tags;

    /** The params. */
    private String params = "";

    /** The enclosing layout. */
    private LinearLayout enclosing_layout;

    /** The error icon. */
    private Drawable errorIcon;

    /** The edit secret url. */
    private String editSecretUrl = "";


    /**
     * Holds the policy spinner; setUpPwdPolicies shows it only when policy usage is 2 and hides it
     * otherwise.
     */
    private LinearLayout policy_layout;
    private HybridICSSpinner policy_spinner;
    private HybridICSSpinner sec_classification;
    /**
     * True only when the secret's shared flag is "true" and a non-empty sharing key is loaded. It
     * selects the shared key setup and the empty-key encrypt call, and it sends IS_SHARED as YES.
     */
    private boolean isShared;
    /**
     * The web view.
     */
    WebView mWebView;
    /**
     * The secured key.
     */
    private String tempSecuredKey;
    /**
     * The passphrase.
     */
    private String mEncryptedPassphrase;
    /**
     * The con.
     */
    private Context con;
    /**
     * The m secret data container.
     */
    private LinearLayout mSecretDataContainer;

    /**
     * The mandatory_details_fields.
     */
    CustomEditText[] mandatory_details_fields;
    /**
     * The mandatory field index.
     */
    private int mandatory_index;

    /**
     * The edit_index.
     */
    int edit_index = 0;

    /**
     * The handler.
     */
    private Handler mHandler;

    /**
     * The sec_details.
     */
    ArrayList<String> sec_details = new ArrayList<String>();

    /**
     * Decrypted values from the arguments: one per detail column in column order, with the secure
     * notes as the last entry. checkPasswordModified and setUpLayout read them by index.
     */
    ArrayList<String> decrypted_values = new ArrayList<String>();
    /**
     * The sent.
     */
    private boolean sent = false;

    /** The validation error flags. */
    private boolean invalid_url = false, invalid_sec_name = false, invalid_sec_desc = false, invalid_tags = false;
    
    /** CLASSIFICATION STRING **/
    private String classification_string = "";

    /** The listener. */
    private VaultActivityEditCallback mCallback;

    /** The s_name. */
    private String s_name;
    /** The home. */
    private boolean home = false;
    /** The details_fields. */
    CustomEditText[] details_fields = new CustomEditText[0];

    // To check whether the password field value is valid
    /** The is valid. */
    String isValid = null;

    /** The name. */
    private String name;

    /** The sec id. */
    private long sec_id;

    /**
     * Holds "E" or "P" once setUpSecretClassification has mapped the stored code. checkPwdPolicy
     * enforces rules only for "E", and the value is sent as CLASSIFICATION.
     */
    String classification_type;


    /**
     * The policy id.
     */
    private Long policy_id;


    /**
     * The sec_type_id.
     */
    private long sec_type_id;


    /**
     * The policy_adapter.
     */
    ArrayAdapter<String> policy_adapter;


    /** The Constant FILTER_REGULAR. */
    public static final int FILTER_REGULAR = 0;

    /** The Constant FILTER_CHAMBER. */
    public static final int FILTER_CHAMBER = 1;

    /** The Constant FILTER_SECRET_TYPE. */
    public static final int FILTER_SECRET_TYPE = 2;


    /**
     * Labels for the classification spinner, with enterprise at position 0 and personal at
     * position 1.
     */
    ArrayList<String> sec_classification_list = new ArrayList<String>();


    /** The sec_type_selected. */
    long sec_type_selected;

    /** The inflater. */
    LayoutInflater inflater;

    /** The json object. */
    JSONObject jObj;

    /** The fields list. */
    ArrayList<Map<String, String>> fieldsList;

    /** The typeName. */
    String typeName;

    /** The valueName. */
    String valueName;

    /** The secret_details. */
    private JSONObject secret_details;

    /**
     * The mWebView1.
     */
    WebView dummymWebView1;

    /**
     * The mWebView2.
     */
    WebView dummymWebView2;

    /** The Values to be encrypted. */
    ArrayList<String> values_to_be_encrypted = new ArrayList<String>();

    /** The encrypted_values.*/
    ArrayList<String> encrypted_values = new ArrayList<String>();

    /** The cust cols map list. */
    ArrayList<Map<String, String>> cust_cols_list = new ArrayList<Map<String, String>>();

    /** The array list. */
    ArrayList<String> arrayList = new ArrayList<String>();


    /** The url. */
    private String url = "";

    private VaultUtil vaultUtil = VaultUtil.INSTANCE;

    /**
     * Result of checkPasswordModified, captured in getParameters and sent as PASSWORDMODIFIED.
     */
    boolean check_modified = false;


    /**
     * Policy rules filled by onFinishTask. begin, mixed, numerals and spl_char_reqd are compared
     * against the string "true", spl_no is the required count of special characters, not_reqd
     * lists characters that may not appear, and min and max bound the length.
     */
    String begin;
    String mixed;
    String numerals;
    String spl_char_reqd;
    private int spl_no;
    String not_reqd;
    private int min;
    private int max;

    /**
     * Set by checkPwdPolicy when the last checked password broke a rule; performEdit sends the
     * update under usage 2 or 3 only while it is false.
     */
    private boolean pwd_policy_error = false;
    /**
     * Runs pwd.html to generate passwords. The result lands in generated_pwd and is written into
     * password_view, the field whose generate link was tapped.
     */
    WebView dummyWebView;
    private String generated_pwd;
    CustomEditText password_view;

    /**
     * Set on each onCreateView; EditTask.onPostExecute only dismisses the dialog and reports
     * results when it is set.
     */
    Context context;


    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onCreateOptionsMenu is called and the edit action appears in the action bar.
        setHasOptionsMenu(true);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so setup runs only once. On later
        // calls the view is only detached from its old parent, because a view that still has a
        // parent cannot be added to a new container.
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.edit_secret, null);
            parentView.findViewById(R.id.sec_name).requestFocus();
            con = (VaultActivity) getActivity();
            initialiseViews();
            arrayList.add("Text");
            arrayList.add("Password");
            Bundle args = getArguments();
            mHandler = new Handler();

            // sec_details must hold at least six entries, because setUpSecretClassification and
            // setUpDetailValues read it by index.
            sec_id = args.getLong("sec_id");
            sec_type_id = args.getLong("sec_type_id");
            policy_id = args.getLong("policy_id");
            s_name = args.getString("sec_name");
            sec_details = args.getStringArrayList("sec_details");
            decrypted_values = args.getStringArrayList("sec_decrypted_details");
            // Keep this order: onItemSelected treats any label other than the enterprise string as
            // personal.
            sec_classification_list.add(getString(R.string.enterprise_sec));
            sec_classification_list.add(getString(R.string.personal_sec));

            dummyWebView = new WebView(getActivity());
            dummymWebView1 = new WebView(VaultDelegate.dINSTANCE);
            dummymWebView2 = new WebView(VaultDelegate.dINSTANCE);

            // setUpFields needs the views from initialiseViews and the argument values above, so
            // it runs last.
            setUpFields();
        } else {
            if (parentView.getParent() != null) {
                ((ViewGroup) parentView.getParent()).removeView(parentView);
            }
        }

        // Runs on every view creation, including a reused view, so the form slides in each time it
        // is shown.
        animateContainer();
        context = getActivity();
        return parentView;
    }

    /**
     * Animate container.
     */
    private void animateContainer() {
        enclosing_layout.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            Animation slide_up = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.anim_edit_secret);
            // Overrides whatever duration the animation resource declares with 300 ms.
            slide_up.setDuration(300);
            enclosing_layout.startAnimation(slide_up);
        }
    }

    /**
     * Sets the action bar title.
     */
    private void setActionBarTitle() {
        VaultActivity activity = (VaultActivity) getActivity();
        if (activity != null) {
            // The title is the secret name from the arguments, not the current text of the name
            // field.
            activity.getSupportActionBar().setTitle(getTitle());
        }
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        return s_name;
    }

    /**
     * Sets the up secret classification.
     */
    private void setUpSecretClassification() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                ((ActionBarActivity) getActivity()).getSupportActionBar()
                        .getThemedContext(), R.layout.add_secret_sec_types, R.id.text1,
                sec_classification_list);
        sec_classification.setAdapter(adapter);
        sec_classification.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The focus change and keyboard hiding are posted for later; returning false lets
                // the spinner still handle the touch and open its list.
                focusSpinner(v);
                return false;
            }
        });

        // Index 2 holds the shared flag as a string. A shared secret counts as unshared when no
        // sharing key is loaded, which then selects the unshared encryption path.
        if (sec_details.get(2).equals("true")) {
            if (vaultUtil.getSharingKey() != null && !vaultUtil.getSharingKey().equals("")) {
                isShared = true;

            } else {
                isShared = false;
            }
        } else {
            isShared = false;
        }
        // Index 5 holds the stored classification code. Any code other than E or P leaves
        // classification_string empty, so indexOf below yields -1.
        classification_type = sec_details.get(5);
        if (classification_type.equals("E")) {
            classification_string = "Enterprise";
        } else if (classification_type.equals("P")) {
            classification_string = "Personal";
        }

        sec_classification.setSelection(sec_classification_list.indexOf(classification_string));
            
        sec_classification.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                // Any label other than the enterprise one means personal. Personal secrets skip
                // policy checks, so a pending policy error is cleared here.
                if (sec_classification_list.get(position).equals(
                        getString(R.string.enterprise_sec))) {
                    classification_type = "E";

                } else {
                    classification_type = "P";
                    pwd_policy_error = false;

                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Focus spinner.
     *
     * @param v The View
     */
    private void focusSpinner(final View v) {
        // Posting defers the work until the current touch has been dispatched. The fragment may be
        // detached by then, so the activity is checked before the keyboard is hidden.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                enclosing_layout.requestFocus();
                if (isAdded() && getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Sets the up listeners.
     *
     * @param txt The EditText
     */
    private void setUpListeners(final EditText txt) {
        // Shows a Mandatory error when the field loses focus while empty, and clears the error in
        // every other case, including when the field gains focus.
        txt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && (txt.getText().toString().length() == 0)) {
                    txt.setError(Html.fromHtml("<font color='#ffffff'>Mandatory</font>"),
                            errorIcon);

                } else {
                    txt.setError(null);
                }
            }
        });
    }


    /**
     * Sets up mandatory fields.
     */
    private void setUpMandatoryFields() {
        // The superscript star marks the name as required, matching the hints that setUpLayout
        // builds for mandatory detail fields.
        sec_name.setHint(Html.fromHtml("<font size=\"30\">Secret Name<sup>*</sup></font>"));
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates with the activity's menu inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.edit_secret_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            setActionBarTitle();
            // home is set by onPause. If the edit finished while the fragment was paused,
            // onPostExecute skipped the pop, so the callback and the pop happen here; otherwise
            // the flag is reset so that later results pop directly.
            if (sent && home) {
                mCallback.setResumeVal();
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (!sent && home) {
                home = false;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case R.id.action_edit_sec:
                performEdit();
                flag = true;
                break;

            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    /**
     * Perform edit.
     */
    private void performEdit() {
        // validateFields returns true when something is wrong, so val means failure. Only the
        // first problem found sets its specific flag, so a failure with no flag set means an empty
        // required field came first, and the generic mandatory message is shown. Example: an empty
        // name plus a description containing '<' shows the mandatory message, not the description
        // error.
        boolean val = validateFields();
        if (val && (!invalid_url) && (!invalid_sec_name) && (!invalid_sec_desc) && !invalid_tags) {
            VaultAlert.INSTANCE.showErrorMessage(
                    VaultUtil.INSTANCE.getCurrentActivity(),
                    VaultDelegate.dINSTANCE.getResources().getString(R.string.error),
                    getString(R.string.mandatory_fields_error), null, true);
        } else if (val) {
            if (invalid_url) {
                VaultAlert.INSTANCE.showErrorMessage(
                        VaultUtil.INSTANCE.getCurrentActivity(),
                        VaultDelegate.dINSTANCE.getResources().getString(R.string.error),
                        getString(R.string.invalid_url), null, true);
            } else if (invalid_sec_name) {
                VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(),
                        VaultDelegate.dINSTANCE.getResources().getString(R.string.error),
                        getString(R.string.invalid_sec_name), null, true);
            } else if (invalid_sec_desc) {
                VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(),
                        VaultDelegate.dINSTANCE.getResources().getString(R.string.error),
                        getString(R.string.invalid_desc), null, true);
            } else if (invalid_tags) {
                VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(),
                        VaultDelegate.dINSTANCE.getResources().getString(R.string.error),
                        getString(R.string.invalid_tags), null, true);
            }
        } else {
            // Usage 2 or 3 re-checks every password field that is mandatory or non-empty. The loop
            // stops at the first failing field, whose error text checkPwdPolicy has already set.
            if ((VaultDelegate.dINSTANCE.getPolicyUsage() == 3 || VaultDelegate.dINSTANCE.getPolicyUsage()
                    == 2)) {
                pwd_policy_error = false;
                int i;
                for (i = 0; i < details_fields.length; i++) {
                    if (details_fields[i].getTag(R.id.is_password_edittext).equals("true") && (details_fields[i].getTag(R.id.is_mandatory_field)
                            .toString().equals("true") || (details_fields[i].getTag(
                            R.id.is_mandatory_field).toString().equals("false") && !details_fields[i].getText()
                            .toString().equals("")))) {
                        if (checkPwdPolicy(details_fields[i], details_fields[i].getText().toString())) {
                            VaultAlert.INSTANCE.showErrorMessage(
                                    VaultUtil.INSTANCE.getCurrentActivity(),
                                    VaultDelegate.dINSTANCE.getResources().getString(R.string.error),
                                    getString(R.string.pwd_policy_error), null, true);
                            break;
                        }

                    }
                }
                // checkPwdPolicy resets the flag on each call, so the flag is false here only when
                // every checked field passed.
                if (!pwd_policy_error) {
                    updateSecret();
                }
            } else if (VaultDelegate.dINSTANCE.getPolicyUsage() == 1) {
                updateSecret();
            } else {
                if (pwd_policy_error) {
                    VaultAlert.INSTANCE.showErrorMessage(
                            VaultUtil.INSTANCE.getCurrentActivity(),
                            VaultDelegate.dINSTANCE.getResources().getString(R.string.error),
                            getString(R.string.pwd_policy_error), null, true);

                }
            }
        }
    }

    /**
     * Validate fields.
     *
     * @return true, if successful
     */
    private boolean validateFields() {
        // Flags are reset on every call so results from a previous attempt do not linger.
        boolean flag = false;
        invalid_url = false;
        invalid_sec_name = false;
        invalid_sec_desc = false;
        invalid_tags = false;
        
        // The name is checked first, so an empty or invalid name takes focus ahead of every later
        // field.
        if (sec_name.getText().toString().trim().equals("")) {
            sec_name.setError(Html.fromHtml("<font color='#ffffff'>Mandatory</font>"), errorIcon);
            sec_name.requestFocus();
            flag = true;
        } else if (VaultUtil.INSTANCE.getRegexMatchCount(sec_name.getText().toString(),
                "[<>\"&\\/()\\[\\]\\^\\`\\~\\#\\%\\*\\+\\={}\\|\\\\\\;]+") > 0) {
            // Once an earlier problem exists, later problems set no specific flag, so performEdit
            // reports only the first one.
            if (flag) {
                invalid_sec_name = false;
            } else {
                invalid_sec_name = true;
                sec_name.requestFocus();
            }
            flag = true;
        }
        // Description and tags are optional; they are checked for the same forbidden characters
        // only when they are not blank.
        if (!sec_desc.getText().toString().trim().equals("")
                && VaultUtil.INSTANCE.getRegexMatchCount(sec_desc.getText().toString(),
                "[<>\"&\\/()\\[\\]\\^\\`\\~\\#\\%\\*\\+\\={}\\|\\\\\\;]+") > 0) {
            if (flag) {
                invalid_sec_desc = false;
            } else {
                invalid_sec_desc = true;
                sec_desc.requestFocus();
            }
            flag = true;
        }
        if (!sec_tags.getText().toString().trim().equals("")
                && VaultUtil.INSTANCE.getRegexMatchCount(sec_tags.getText().toString(),
                "[<>\"&\\/()\\[\\]\\^\\`\\~\\#\\%\\*\\+\\={}\\|\\\\\\;]+") > 0) {
            if (flag) {
                invalid_tags = false;
            } else {
                invalid_tags = true;
                sec_tags.requestFocus();
            }
            flag = true;
        }
        int i;
        // Only the first mandatory_index slots are filled. The loop marks every empty one but
        // moves focus only if nothing earlier failed.
        for (i = 0; i < mandatory_index; i++) {
            // In plain text blank-only text counts as empty; other types count whitespace as a
            // real value.
            if (((mandatory_details_fields[i].getInputType() == InputType.TYPE_CLASS_TEXT) && mandatory_details_fields[i]
                    .getText().toString().trim().equals(""))
                    || ((mandatory_details_fields[i].getInputType() != InputType.TYPE_CLASS_TEXT) && mandatory_details_fields[i]
                    .getText().toString().equals(""))) {
                mandatory_details_fields[i].setError(
                        Html.fromHtml("<font color='#ffffff'>Mandatory</font>"), errorIcon);
                if (!flag) {
                    mandatory_details_fields[i].requestFocus();
                }
                flag = true;
            }
        }

        if (!sec_url.getText().toString().trim().equals("")
                && !sec_url.getText().toString().equals("http://")) {
            // The URL must start with http, https, ftp or ftps followed by "://". A value typed
            // without a scheme, such as one starting with www, fails and gets an Invalid URL
            // error.
            if (!sec_url
                    .getText()
                    .toString()
                    .matches(
                            "^(ht|f)tp(s?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'/\\+=&%$#_@*|~]*)?$")) {
                if (flag) {
                    invalid_url = false;
                } else {
                    invalid_url = true;
                    sec_url.requestFocus();
                }
                flag = true;
                sec_url.setError(Html.fromHtml("<font color='#ffffff'>Invalid URL</font>"),
                        errorIcon);
            }
        }
        return flag;
    }

    /**
     * Sets the error icon.
     */
    private void setErrorIcon() {
        // The bounds are set to the drawable's own size because setError with an explicit drawable
        // draws it only if its bounds are already set.
        errorIcon = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.ic_error);
        errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon
                .getIntrinsicHeight()));
    }

    /**
     * Show pwd.
     *
     * @param v   the v
     * @param txt the txt
     */
    private void showPwd(View v, TextView txt) {
        // An empty field keeps its input type and its link text; the toggle applies only when
        // there is something to show.
        if (!((CustomEditText) (v)).getText().toString().equals("")) {
            // A hidden field may carry the password variation alone or combined with the text
            // class, so both forms count as hidden.
            if (((CustomEditText) (v)).getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || ((CustomEditText) (v)).getInputType() == (InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                txt.setText(getString(R.string.hide_pwd));
                ((CustomEditText) (v)).setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (((CustomEditText) (v)).getInputType() == InputType.TYPE_CLASS_TEXT) {

                // Switching input type can change the font, so the typeface is reset to the
                // default afterwards to keep the shown and hidden states alike.
                txt.setText(getString(R.string.show_pwd));
                ((CustomEditText) (v)).setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
        ((CustomEditText) (v)).setTypeface(Typeface.DEFAULT);
    }

    /**
     * Generate pwd.
     *
     * @param v the v
     */
    private void generatePwd(View v) {
        // The target field is remembered because the generated value arrives later from JavaScript
        // and must be written into it.
        password_view = (CustomEditText) (v);
        setUpWebView();
    }

    /**
     * Sets the up web view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setUpWebView() {
        // Each tap registers the interface and loads pwd.html again. Generation starts only from
        // onPageFinished, once the page has loaded.
        dummyWebView.getSettings().setJavaScriptEnabled(true);
        dummyWebView.addJavascriptInterface(new WebInterface(getActivity()), "ZohoVaultpwd");
        dummyWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Binding with PWDGEN
        dummyWebView.setWebViewClient(new WebViewClient() {
            // The page's script must be defined before generatePassword calls into it, so the call
            // waits for the load to finish.
            public void onPageFinished(WebView view, String url) {
                generatePassword();
            }
        });
        // Load PWDGEN
        dummyWebView.loadUrl("file:///android_asset/pwd.html");
    }

    /**
     * Generate password.
     */
    private void generatePassword() {

        // The length is drawn between the policy's min and max. The other arguments are the policy
        // flags and characters from onFinishTask, each passed as a quoted string.
        int pwd_length = generateRandomNumber();
        evaluateJavaScript(
                dummyWebView,
                "generatePassword('" + pwd_length + "','" + mixed + "','"
                        + spl_char_reqd + "','" + spl_no + "','" + begin + "','"
                        + numerals + "','" + not_reqd + "')");

    }

    /**
     * Sets the pwd txt.
     */
    private void setPwdTxt() {
        // Reached only through getValue1, which moves this call onto the UI thread.
        password_view.setText(generated_pwd);
    }

    @SuppressLint("NewApi")
    public void evaluateJavaScript(WebView webview, String javascript) {
        // A flag of 1 uses evaluateJavascript, 0 falls back to loading a javascript: URL, and any
        // other value runs nothing. The return value is ignored, because results come back through
        // the registered interfaces.
        if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 1) {
            webview.evaluateJavascript(javascript, new ValueCallback<String>() {
                @TargetApi(11)
                @Override
                public void onReceiveValue(String value) {

                }
            });
        } else if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 0) {
            webview.loadUrl("javascript:" + javascript);
        }

    }

    /**
     * Generate random number.
     *
     * @return the int
     */
    private int generateRandomNumber() {
        Random random = new Random();
        // nextInt(max + 1 - min) yields 0 through max - min, so the length falls between min and
        // max inclusive. With min 8 and max 12 it returns 8 to 12. The bound must be positive, so
        // max must not be below min.
        return min + random.nextInt(((max + 1) - min));
    }

    /**
     * Update secret.
     */
    private void updateSecret() {
        // Validation has already passed at this point; the request itself is sent only after
        // encryption finishes asynchronously.
        getParameters();
    }

    /**
     * Encrypt details.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void encryptDetails() {
        // The same WebView is reused: each attempt registers the interface again and reloads
        // decrypt.html, and the key setup and encrypt calls run only after the page has loaded.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new WebInterfaceforEncryption(getActivity()),
                "ZohoVaultJs");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The key must be set before any value is encrypted, so both steps run in this
                // callback in this order. Shared secrets also pass the sharing, private and
                // secured keys.
                if (!isShared) {
                    evaluateJavaScript(
                            mWebView,
                            "setSecretKey("
                                    + JSONObject.quote(VaultUtil.INSTANCE.getPassphrase()) + ")");
                } else {
                    evaluateJavaScript(
                            mWebView,
                            "setSharedSecretKey("
                                    + JSONObject.quote(VaultUtil.INSTANCE.getPassphrase()) + ", '"
                                    + VaultUtil.INSTANCE.getSharingKey()
                                    + "', '" + VaultUtil.INSTANCE.getPrivateKey()
                                    + "', '" + VaultUtil.INSTANCE.getSecuredKey()
                                    + "')");
                }
                // Issues one call per queued value, in queue order; each result returns through
                // WebInterfaceforEncryption.getValue.
                for (int i = 0; i < values_to_be_encrypted.size(); i++) {
                    startEncryption(values_to_be_encrypted.get(i));
                }
            }
        });
        mWebView.loadUrl("file:///android_asset/decrypt.html");
    }

    /**
     * Start encryption.
     *
     * @param value The values to encrypted
     */
    private void startEncryption(String value) {
        // getParameters has already escaped the value for a single-quoted JavaScript string.
        // Unshared secrets pass the secured key; shared ones pass an empty second argument.
        String securedKey = vaultUtil.getSecuredKey();
        if (!isShared) {
            evaluateJavaScript(mWebView, "Vault.encrypt('" + value + "', '"
                    + securedKey + "')");
        } else {
            evaluateJavaScript(mWebView, "Vault.encrypt('" + value + "', '')");
        }
    }

    /**
     * Initialise views.
     */
    private void initialiseViews() {
        // This WebView is not added to the layout; it only hosts the encryption script.
        mWebView = new WebView(getActivity());
        policy_layout = (LinearLayout) parentView.findViewById(R.id.policy_layout);
        policy_spinner = (HybridICSSpinner) parentView.findViewById(R.id.pwd_policy);
        policy_spinner.setBackgroundDrawable(VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.spinner_selector));
        sec_classification = (HybridICSSpinner) parentView
                .findViewById(R.id.secret_classification);
        
        sec_name = (CustomEditText) parentView.findViewById(R.id.sec_name);
        sec_desc = (CustomEditText) parentView.findViewById(R.id.sec_desc);
        sec_url = (CustomEditText) parentView.findViewById(R.id.url);
        sec_notes = (CustomEditText) parentView.findViewById(R.id.notes);
        sec_tags = (CustomEditText) parentView.findViewById(R.id.tags);
        enclosing_layout = (LinearLayout) parentView.findViewById(R.id.enclosing_layout);
        mSecretDataContainer = (LinearLayout) parentView.findViewById(R.id.details_layout);
    }

    /**
     * Check password modified.
     *
     * @return true, if successful
     */
    private boolean checkPasswordModified() {
        // The result is sent as PASSWORDMODIFIED, so only changes to password fields are reported.
        boolean isModified = false;
        for (int i = 0; i < details_fields.length; i++) {
            // Only password fields count, so a text-only change leaves
            // PASSWORDMODIFIED false; fields past the decrypted list are never compared.
            if ("true".equals(details_fields[i].getTag(R.id.is_password_edittext))
                    && (i < decrypted_values.size() && !decrypted_values
                    .get(i).equals(details_fields[i].getText().toString()))) {

                isModified = true;
                break;
            }
        }
        return isModified;
    }

    /**
     * Collects the field values and starts their encryption.
     */
    private void getParameters() {
        // Runs before the values are queued, comparing the current field text with the decrypted
        // originals.
        check_modified = checkPasswordModified();
        name = sec_name.getText().toString().trim();
        url = sec_url.getText().toString().trim();
        if (url.equals("http://")) {
            url = "";
        }

        // Both lists must be cleared because getValue compares their sizes; leftovers from an
        // earlier attempt would start the request at the wrong count.
        values_to_be_encrypted.clear();
        encrypted_values.clear();
        // Queues one entry per secret type column, in column order, so each encrypted result's
        // index matches fieldsList in constructDetailsJson. Example: two columns give entries 0
        // and 1, with the notes at 2.
        for (int i = 0; i < fieldsList.size(); i++) {
            // Escaped for use inside a single-quoted JavaScript string
            values_to_be_encrypted.add(details_fields[i].getText().toString()
                    .replace("\\", "\\\\").replace("'", "\\'"));
        }
        // Backslashes, line breaks and single quotes are escaped so the notes fit
        // inside the single-quoted JavaScript call in startEncryption.
        String secNotes = sec_notes.getText().toString().trim().replace("\\", "\\\\")
                .replace("\r", "\\r").replace("\n", "\\n").replace("'", "\\'");
        values_to_be_encrypted.add(secNotes);
        // Returns immediately; the request is built later, once getValue has received every
        // result.
        encryptDetails();
    }


    private void postHandler() {
        // Concatenating the secret details
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // getValue runs on a thread owned by the WebView, while building the parameters
                // reads view text, so the work is posted to the handler created on the UI thread.
                concatenateParameters();
            }
        });
    }

    /**
     * Concatenate parameters.
     */
    private void concatenateParameters() {
        String isshared;
        if (isShared) {
            isshared = "YES";
        } else {
            isshared = "NO";
        }
        // Must run before params is built, because params reads secret_details.
        constructDetailsJson();
        try {
            // Name, URL, description, notes and tags are URL-encoded here. SECRET_DATA's JSON is
            // appended as text, because constructDetailsJson already encoded its values one by
            // one.
            params = "SECRETNAME="
                    + URLEncoder.encode(name, "UTF-8")
                    + "&SECRETURL="
                    + URLEncoder.encode(url, "UTF-8")
                    + "&IS_SHARED="
                    + isshared
                    + "&CLASSIFICATION=" + classification_type
                    + "&PASSWORDMODIFIED=" + check_modified
                    + "&SECRET_DATA=" + secret_details.toString()
                    + "&SECRET_AUTO_ID=" + sec_id;
            // policy_id is a boxed Long that getLong always fills, so this is always appended.
            if (policy_id != null) {
                params = params + "&POLICYID=" + policy_id;
            }
            // The secure notes are the last encrypted value, because getParameters queues them
            // after every detail field. An empty list sends empty notes.
            params += "&DESCRIPTION="
                    + URLEncoder.encode(sec_desc.getText().toString().trim(), "UTF-8")
                    + "&SECURE_NOTES="
                    + URLEncoder.encode(encrypted_values.size() > 0
                    ? encrypted_values.get(encrypted_values.size() - 1) : "", "UTF-8")
                    + "&SECRET_TAGS=" + URLEncoder.encode(sec_tags.getText().toString().trim(), "UTF-8");

            editSecretUrl = UrlUtility.INSTANCE.getEditUrl();

            // The request goes out only with a network connection in online mode; otherwise an
            // offline error is shown and nothing is sent.
            if (vaultUtil.checkNetworkConnection()
                    && vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
                new EditTask().execute();
            } else {
                VaultAlert.INSTANCE.showErrorMessage(R.string.error, R.string.app_in_offline_mode, true);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run.
            e.printStackTrace();
        }
    }

    /**
     * Posts the edited secret to the server.
     */
    private class EditTask extends AsyncTask<String, Void, String> {

        /** The m secrets. */
        List<Secret> mSecrets = null;

        /** The message. */
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips the progress dialog when the fragment is no longer attached to its activity.
            if (isAdded()) VaultAlert.INSTANCE.showProgressDialog((VaultActivity) con, null,
                    VaultDelegate.dINSTANCE.getResources().getString(R.string.edit_secret_progress_dialog_msg));
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                // Runs off the UI thread with the params string built in concatenateParameters. A
                // null response or a ResponseFailureException leaves the result null.
                response = VaultUtil.INSTANCE.getResponse(editSecretUrl,
                        vaultUtil.getAuthToken(), "POST", EditSecret.this.params);
                if (response != null) {
                    message = JsonParser.getStatusMessage(response);
                    // Only a success status stores the returned secrets and notifies observers of
                    // the raw secrets URI. Any other status returns "failed", so onPostExecute
                    // shows the server's message.
                    if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources()
                                    .getString(R.string.success_response_text))
                            ) {
                        mSecrets = JsonParser.getSecDetailsFromResp(response);
                        DBUtil.INSTANCE.insertSecrets(mSecrets);
                        VaultDelegate.dINSTANCE.getContentResolver().notifyChange(
                                DBContract.SECRETS_RAW_QUERY_URI, null);
                    } else {
                        response = "failed";
                    }
                }
            } catch (ResponseFailureException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed only when context is set, and results are shown
            // only while the fragment is still added.
            if (context != null) {
                VaultAlert.INSTANCE.dismissProgressDialog();
                if (isAdded()) {
                    if (result == null) {
                        VaultAlert.INSTANCE.showErrorMessage(R.string.error,
                                R.string.problem_try_again, true);
                        return;
                    }

                    // fetch_error is handled like a finished edit: besides showing the error, it
                    // marks the edit sent, notifies the activity and pops unless paused.
                    if (result.equals("fetch_error")) {
                        VaultAlert.INSTANCE.showErrorMessage(R.string.error,
                                R.string.edit_sec_fetch_error, true);
                        sent = true;
                        mCallback.setResumeVal();
                        // While paused, the pop is left to onResume, which then sees both sent and
                        // home set.
                        if (!home)
                            ((VaultActivity) context).getSupportFragmentManager().popBackStack();
                        return;
                    } else if (result.equals("failed")) {
                        ((VaultActivity)context).showErrorAlert(message);

                        return;
                    }

                    // A result that lacks the success text returns here without any message.
                    if (result != null
                            && result.contains(VaultDelegate.dINSTANCE.getResources().getString(
                            R.string.success_response_text))) {
                        sent = true;
                        VaultAlert.INSTANCE.displayMessage(
                                context.getString(R.string.edit_sec_success));

                        mCallback.setResumeVal();
                        if (!home)
                            ((VaultActivity) context).getSupportFragmentManager().popBackStack();
                        return;
                    }
                    return;
                }
            }
            super.onPostExecute(result);
        }
    }

        /* (non-Javadoc)
         * @see android.support.v4.app.Fragment#onPause()
         */
    @Override
    public void onPause() {
        // Tells onResume and onPostExecute that the fragment is paused, so a result arriving
        // meanwhile defers the back-stack pop.
        home = true;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the fragment's own view, which shares the window of any focused view.
        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

        super.onPause();
    }

    /**
     * Sets the done ime action.
     */
    private void setDoneImeOption() {
        sec_tags.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the tags field submits the edit; returning true consumes every editor
                // action on this field.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performEdit();
                }
                return true;
            }
        });
    }

    /**
     * Sets the up detail values.
     */
    private void setUpDetailValues() {
        sec_name.setText(sec_details.get(0));
        sec_desc.setText(sec_details.get(1));
        if (sec_details.get(3).equals("")) {
            sec_url.setText("http://");
        } else {
            sec_url.setText(sec_details.get(3));
        }
        sec_tags.setText(sec_details.get(4));

        // The notes are the last decrypted value; with no decrypted values the notes field stays
        // empty.
        if (decrypted_values.size() > 0) {
            sec_notes.setText(decrypted_values.get(decrypted_values.size() - 1));
        }
    }

    /**
     * Callback notified after a secret has been edited.
     */
    public interface VaultActivityEditCallback {

        /**
         * Called when an edit completes or returns fetch_error, just before the fragment pops
         * itself or defers that to onResume.
         */
        void setResumeVal();

    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the callback; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mCallback = (VaultActivityEditCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSecretSelectedListener");
        }

    }

    /**
     * The Class WebInterface.
     */
    public class WebInterface {

        /** The m context. */
        Context mContext;

        /**
         * Instantiates a new web interface.
         *
         * @param c The activity context
         */
        @SuppressWarnings("unused")
        public WebInterface(Context c) {
            mContext = c;
        }

        /**
         * Show toast.
         *
         * @param toast The notification
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showToast(String toast) {
            // Called from page script to show a short toast on the given context.
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Gets the value.
         *
         * @param value1 the value
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void getValue1(String value1) {
            // JavaScript interface methods run on a WebView thread, not the UI thread, so the
            // field update is moved onto the UI thread.
            generated_pwd = value1;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPwdTxt();

                }
            });


        }

    }

    /**
     * The Class WebInterfaceforEncryption.
     */
    public class WebInterfaceforEncryption {

        /** The m context. */
        Context mContext;

        /**
         * Instantiates a new web interface for encryption.
         *
         * @param c The activity context
         */
        @SuppressWarnings("unused")
        public WebInterfaceforEncryption(Context c) {
            mContext = c;
        }

        /**
         * Show toast.
         *
         * @param toast The notification
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /**
         * Write log.
         *
         * @param log the log
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void writeLog(String log) {
            // Lets the encryption page write to the error log under a fixed tag.
            Log.e("Zoho Vault", "Edit Secret fragment---->" + log);
        }

        /**
         * Gets the value.
         *
         * @param value The value that is encrypted
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void getValue(String value) {
            // Results are appended in arrival order, and constructDetailsJson pairs them by index
            // with the encrypt calls made in queue order. When the count reaches the queue size,
            // every value is in and the request is built.
            encrypted_values.add(value);
            if (encrypted_values.size() == values_to_be_encrypted.size()) {
                postHandler();
            }

        }
    }


    /**
     * Evalutate the javascript.
     *
     * @param javascript     The javascript to be evaluated.
     * @param webViewIndex   The WebView Index
     */
    @SuppressLint("NewApi")
    public void evaluateJavaScript(String javascript, int webViewIndex) {
        if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 1) {

            // Indexes 1 and 2 select the two WebViews; any other index does nothing, and evaluated
            // results are discarded.
            if (webViewIndex == 1) {
                dummymWebView1.evaluateJavascript(
                        javascript,
                        new ValueCallback<String>() {
                            @TargetApi(11)
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
            } else if (webViewIndex == 2) {
                dummymWebView2.evaluateJavascript(
                        javascript,
                        new ValueCallback<String>() {
                            @TargetApi(11)
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
            }

        } else if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 0) {

            if (webViewIndex == 1) {
                // The fallback loads the script as a javascript: URL into the same indexed
                // WebView.
                dummymWebView1.loadUrl("javascript:" + javascript);
            } else if (webViewIndex == 2) {
                dummymWebView2.loadUrl("javascript:" + javascript);

            }
        }
    }
/**
 * Constructs the secret details JSON from the encrypted values
 * **/

    private void constructDetailsJson() {
        try {
            // A fresh object on each call, so only the current attempt's values are sent.
            secret_details = new JSONObject();
            for (int i = 0; i < fieldsList.size(); i++) {
                Map<String, String> map = new HashMap<String, String>();
                map = fieldsList.get(i);
                // Keys are the columns' NAME values, and a column without an encrypted value is
                // left out. Each value is URL-encoded here because concatenateParameters appends
                // the JSON text unencoded.
                if (i < encrypted_values.size()) {
                    secret_details.put(map.get("NAME"),
                            URLEncoder.encode(encrypted_values.get(i), "UTF-8"));
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs an Edit Task.
     */
    private void performEditTask() {
        // Uses the same network and online-mode check as concatenateParameters before starting the
        // task.
        if (vaultUtil.checkNetworkConnection()
                && vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            new EditTask().execute();
        } else {
            VaultAlert.INSTANCE.showErrorMessage(R.string.error, R.string.app_in_offline_mode, true);
        }
    }

    /**
     * Loads the columns of the secret type
     **/

    private void getSecretTypeCols() {
        String fields;
        fieldsList = new ArrayList<Map<String, String>>();
        // Column 1 of the first row holds the JSON for the type's columns. JsonParser turns it
        // into one map per column, read later by the keys NAME, TYPE, LABEL and ISMANDATORY.
        Cursor cursor = DBUtil.INSTANCE.getSecretTypeColumns(sec_type_id);

        // When the secret type has no stored columns, fieldsList stays empty and no detail fields
        // are built, so details_fields stays empty and mandatory_details_fields unset.
        if (cursor != null && cursor.moveToFirst()) {
            fields = cursor.getString(1);
            cursor.close();
            fieldsList = JsonParser.generateSecretTypeColumnsMap(fields);
            parseMap();
        }
    }


    /**
     * Parses map and constructs Text field/Password Fields based on the fetched database details
     **/

    private void parseMap() {
        // Reset so a rebuild fills the mandatory array from slot 0. Both arrays are sized to the
        // column count, and clearing the container keeps rows from being duplicated.
        mandatory_index = 0;

        mandatory_details_fields = new CustomEditText[fieldsList.size()];
        details_fields = new CustomEditText[fieldsList.size()];

        mSecretDataContainer.removeAllViews();
        for (int i = 0; i < fieldsList.size(); i++) {
            Map<String, String> map = new HashMap<String, String>();
            map = fieldsList.get(i);

            // Constructing the Text field and password field

            setUpLayout(map, i);


        }


    }

    /**
     * Constructs Password Fields and Text fields with customized settings
     *
     * @param map - Map which contains the Secret Type details
     * @param ind - index for the attached field
     */

    private void setUpLayout(Map<String, String> map, int ind) {
        boolean isPass = false;
        // Only a TYPE of "password" produces a password row with show and generate links; any
        // other or missing type gives a text row.
        isPass = "password".equals(map.get("TYPE"));

        View secretDetailView;

        if (!isPass) {
            secretDetailView = getViewSecretDetail(R.layout.add_sec_texttype_layout);

        } else {
            secretDetailView = getViewSecretDetail(R.layout.add_sec_passwordtype_layout);
            final TextView show = (TextView) secretDetailView.findViewById(R.id.show_pwd);

            // The click handlers look the field up by index because setId below gives each value
            // field its column index as its id. The lookup runs at click time, after the id is
            // set.
            final int index = ind;
            final View detailView = secretDetailView;

            show.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPwd(detailView.findViewById(index), show);

                }
            });
            final TextView generatepwd = (TextView) secretDetailView
                    .findViewById(R.id.generate_pwd);
            generatepwd.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    generatePwd(detailView.findViewById(index));

                }
            });

        }

        CustomEditText valueEditText = (CustomEditText) secretDetailView
                .findViewById(R.id.secret_detail_value);
        // Password rows start in the default typeface, the same one showPwd restores after each
        // toggle.
        if (isPass) valueEditText.setTypeface(Typeface.DEFAULT);

        valueEditText.setHint(map.get("LABEL"));
        // ISMANDATORY must be present. "true" adds the field to the mandatory list checked in
        // validateFields and stars its label.
        if (map.get("ISMANDATORY").equals("true")) {
            // This editText is mandatory always and so add it to the list.
            mandatory_details_fields[mandatory_index] = valueEditText;
            valueEditText.setHint(Html.fromHtml(map.get("LABEL") + "<sup>*</sup>"));
            mandatory_index++;
        }

        // The last decrypted value is the notes, so only indexes below it get text. With three
        // decrypted values, columns 0 and 1 are filled and index 2 is left to the notes field;
        // with none, every field starts empty.
        if (ind < (decrypted_values.size() - 1)) {
            String txt = decrypted_values.get(ind);
            valueEditText.setText(txt);
        }

        details_fields[ind] = valueEditText;
        // performEdit and checkPasswordModified read these string tags back to find the password
        // and mandatory fields.
        if (isPass) {
            details_fields[ind].setTag(R.id.is_password_edittext, "true");
        } else {
            details_fields[ind].setTag(R.id.is_password_edittext, "false");
        }

        if (map.get("ISMANDATORY").equals("true")) {
            details_fields[ind].setTag(R.id.is_mandatory_field, "true");
        } else {
            details_fields[ind].setTag(R.id.is_mandatory_field, "false");
        }
        valueEditText.setId(ind);

        // The watcher is added after the stored text is set, so prefilling does not trigger a
        // policy check.
        if (isPass && (VaultDelegate.dINSTANCE.getPolicyUsage() == 3 || VaultDelegate.dINSTANCE.getPolicyUsage() == 2)) {
            setPwdPolicyListener(valueEditText);
        }

        mSecretDataContainer.addView(secretDetailView);
    }

    /**
     * Returns the View
     *
     * @param resId - The resource layout id
     */

    private View getViewSecretDetail(int resId) {
        // Inflated without a parent; setUpLayout then adds the row to the details container.
        inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(resId, null);
    }





    /**
     * Sets the values to the secret edit layout
     **/
    private void setUpFields() {
        // Classification runs first so classification_type is set before any policy check reads
        // it. The type's rows are built before setUpDetailValues fills the fixed fields.
        setUpSecretClassification();
        setUpPwdPolicies();
        setActionBarTitle();
        setErrorIcon();
        getSecretTypeCols();
        setDoneImeOption();
        setUpMandatoryFields();
        setUpDetailValues();



	}


    private void setPwdPolicyListener(final EditText edit) {
        // Checks the password on every keystroke so the error appears while typing; only
        // onTextChanged does any work.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                checkPwdPolicy(edit, charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Returns true and sets pwd_policy_error when the password breaks a rule. Only enterprise
     * secrets are checked; any other classification clears the error. Rules are tried in a fixed
     * order and only the first failure is shown, using the rule fields that onFinishTask fills.
     */
    private boolean checkPwdPolicy(EditText editText, String password) {
        pwd_policy_error = false;
        if (classification_type.equals("E")) {
            if (password != null) {

                // Example with min 8, max 12 and begin true: "1abcdefgh" fails the begin rule
                // first, while "abc" passes it but fails the minimum length.
                if (password.length() > max) {
                    editText.setError(Html.fromHtml("<font color='#ffffff'>Password cannot have more than " + max + " characters.</font>"), errorIcon);
                    pwd_policy_error = true;
                } else if (begin.equals("true") && VaultUtil.INSTANCE.getRegexMatchCount(password, "^[a-zA-Z]") == 0) {
                    editText.setError(Html.fromHtml("<font color='#ffffff'>Password must begin with an alphabet.</font>"), errorIcon);
                    pwd_policy_error = true;
                } else if (password.length() < min) {
                    editText.setError(Html.fromHtml("<font color='#ffffff'>Password should have min " + min + " characters</font>"), errorIcon);
                    pwd_policy_error = true;
                } else if (mixed.equals("true") && VaultUtil.INSTANCE.getRegexMatchCount(password, "[A-Z]+") == 0) {
                    editText.setError(Html.fromHtml("<font color='#ffffff'>Password must contain at least one uppercase letter.</font>"), errorIcon);
                    pwd_policy_error = true;
                } else if (numerals.equals("true") && VaultUtil.INSTANCE.getRegexMatchCount(password, "[0-9]+") == 0) {
                    editText.setError(Html.fromHtml("<font color='#ffffff'>Password must contain at least one number</font>"), errorIcon);
                    pwd_policy_error = true;
                } else if (spl_char_reqd.equals("true") && (spl_no > 0 && VaultUtil.INSTANCE.getRegexMatchCount(password, "[^a-zA-Z0-9]+") < spl_no)) {
                    editText.setError(Html.fromHtml("<font color='#ffffff'>Password must contain at least " + spl_no + " special characters.</font>"), errorIcon);
                    pwd_policy_error = true;
                } else if (not_reqd.length() > 0) {
                    for (int i = 0; i < not_reqd.length(); i++) {

                        if (password.contains(Character.toString(not_reqd.charAt(i)))) {
                            editText.setError(Html.fromHtml("<font color='#ffffff'>Character '" + Character.toString(not_reqd.charAt(i)) + "' is not allowed in password.  </font>"), errorIcon);
                            pwd_policy_error = true;
                            break;
                        }
                    }

                }
                // Only a password that passed every rule clears an earlier error on the field.
                if (!pwd_policy_error) {
                    editText.setError(null);
                }
            }
        } else {
            editText.setError(null);
        }
        return pwd_policy_error;
    }


    /**
     * Parallel lists filled row by row from the policy table, so the same position gives one
     * policy's name, id and default flag.
     */
    ArrayList<Long> policy_Ids = new ArrayList<>();
    ArrayList<Integer> policy_default = new ArrayList<>();
    ArrayList<String> pwd_policies = new ArrayList<>();

    private void setUpPwdPolicies() {
        pwd_policies.clear();
        policy_Ids.clear();
        policy_default.clear();
        // Outside usage 2 no policy can be chosen: the task starts without a policy id and the
        // spinner row is hidden.
        if (VaultDelegate.dINSTANCE.getPolicyUsage() != 2) {

            new GetPwdPolicyFromDB(this).execute();

            policy_layout.setVisibility(View.GONE);
        } else {

            Cursor c = DBUtil.INSTANCE.getPwdPolicy();
            // Reads the cursor to the end, so each spinner position equals the matching list
            // position.
            while (c.moveToNext()) {
                pwd_policies.add(c.getString(c.getColumnIndex("pwd_name")));
                policy_Ids.add(c.getLong(c.getColumnIndex("pwd_policy_id")));
                policy_default.add(c.getInt(c.getColumnIndex("pwd_is_default")));

            }
            // The adapter is created once and keeps the same pwd_policies list, which is cleared
            // and refilled above.
            if (policy_adapter == null) {
                policy_adapter = new CustomArray(
                        ((ActionBarActivity) getActivity()).getSupportActionBar()
                                .getThemedContext(), R.layout.add_secret_sec_types, pwd_policies);
            }
            policy_spinner.setAdapter(policy_adapter);
            policy_adapter.notifyDataSetChanged();
            // With no stored id, the row whose default flag is 1 is chosen; otherwise the stored
            // id's row is. An id or default not found gives index -1.
            if (policy_id == null) {
                int index = policy_default.indexOf(1);
                policy_spinner.setSelection(index);
            } else {
                int index = policy_Ids.indexOf(policy_id);
                policy_spinner.setSelection(index);
            }
            policy_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {


                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Choosing a policy stores its id, which is later sent as POLICYID, and loads
                    // its rules, which arrive in onFinishTask.
                    policy_id = policy_Ids.get(position);
                    new GetPwdPolicyFromDB(EditSecret.this, policy_id.longValue()).execute();


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            policy_spinner.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    focusSpinner(v);
                    return false;
                }
            });
        }

    }


    @Override
    public void onFinishTask(int min, int max, int spl_no, String pwd_begin, String numerals_reqd, String mixed_case, String spl_char, String pwd_name, String pwd_desc, int age, String notReqd) {

        // The new rules replace the previous ones and are read by checkPwdPolicy and
        // generatePassword; the name, description and age are not kept.
        this.min = min;
        this.max = max;
        this.begin = pwd_begin;
        this.numerals = numerals_reqd;
        this.spl_char_reqd = spl_char;
        this.not_reqd = notReqd;
        this.mixed = mixed_case;
        this.spl_no = spl_no;


    }
}

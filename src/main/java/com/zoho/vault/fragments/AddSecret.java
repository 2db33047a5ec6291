/*
 * Builds and submits the form that creates a new secret. Spinners for secret type, classification,
 * chamber and password policy are filled from the local database, and the chosen type's column
 * definitions become one input row per field. On submit, performAdd validates the form and checks
 * password policy. getParameters then queues every field value, with the notes last, for a hidden
 * WebView page that encrypts them one at a time and returns each result through a JavaScript
 * interface. When the last result arrives, concatenateParameters builds the request body and
 * AddTask posts it. Results are matched to fields purely by position, so fieldsList,
 * details_fields, values_to_be_encrypted and encrypted_values must stay in the same order.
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
import android.os.Build;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.utils.hybridicsspinner.HybridICSSpinner;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.CustomArray;
import com.zoho.vault.asynctasks.GetPwdPolicyFromDB;
import com.zoho.vault.asynctasks.GetSecretTypesTask;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives password-policy rules through onFinishTask and the outcome of the secret-type refresh
 * through onFinishSecretTypesTask. The host activity must implement VaultActivityAddCallback,
 * which onAttach enforces.
 */
public class AddSecret extends Fragment implements GetPwdPolicyFromDB.ActivityCallback, GetSecretTypesTask.ActivityCallback {

    /**
     * Set in onAttach. After a successful add, setResumeVal is called on it just before the
     * fragment is popped off the back stack.
     */
    VaultActivityAddCallback mCallback;
    /**
     * mWebView loads the encryption page and dummyWebView loads the password generator page. Both
     * are created off screen and never added to the layout.
     */
    WebView mWebView, dummyWebView, dummymWebView1, dummymWebView2;
    ArrayList<String> arrayList = new ArrayList<>();
    /**
     * Holds one map per column of the selected secret type, read by key as NAME, TYPE, LABEL and
     * ISMANDATORY. Entry i corresponds to details_fields[i] and to the i-th encrypted value.
     */
    ArrayList<Map<String, String>> fieldsList;
    private Context con;
    /**
     * mFilterActive takes one of these values from the arguments, and AddTask uses it to choose
     * the key for the local insert.
     */
    public static final int FILTER_REGULAR = 0;
    public static final int FILTER_CHAMBER = 1;
    public static final int FILTER_SECRET_TYPE = 2;
    private int mFilterActive;
    private Handler mHandler;
    private boolean isShared;
    /**
     * Ids passed in the arguments to preselect a type and a chamber. onCreateView turns null into
     * an empty string, which means no preselection.
     */
    String type_id, chamber_type_id;
    /**
     * sec_types, chambers and their id lists below are parallel: spinner position i maps to index
     * i of the matching id list.
     */
    ArrayList<String> sec_types = new ArrayList<>();
    ArrayList<String> chambers = new ArrayList<>();
    ArrayList<String> sec_classification_list = new ArrayList<>();
    private HybridICSSpinner secret_types, chamber_spinner, sec_classification, policy_spinner;
    private CustomEditText sec_name, sec_desc, sec_url, sec_notes, sec_tags;
    private LinearLayout mSecretDataContainer, policy_layout;
    private LinearLayout chamber_layout;
    /**
     * Holds one escaped value per detail field, followed by the notes as the last entry.
     * saveSecretState and restoreStateIfNeeded also reuse it to carry unescaped values across
     * state saves.
     */
    ArrayList<String> values_to_be_encrypted = new ArrayList<>();
    /**
     * Filled by WebInterfaceforEncryption.getValue in the order results come back from the page.
     */
    ArrayList<String> encrypted_values = new ArrayList<>();
    private Drawable errorIcon;
    CustomEditText password_view;
    private String generated_pwd;
    private String mEncryptedPassphrase;
    private String tempSecuredKey;
    /**
     * details_fields has one slot per column. mandatory_details_fields holds only the mandatory
     * ones, in slots 0 to mandatory_index - 1; the remaining slots stay null.
     */
    CustomEditText[] mandatory_details_fields, details_fields;
    private int mandatory_index;
    private LinearLayout enclosing_layout;
    private String params = "";
    /**
     * Written by checkPwdPolicy and read by performAdd to decide whether the secret may be sent.
     */
    private boolean pwd_policy_error = false;
    private String addSecretUrl = "";
    private JSONObject secret_details;
    long sec_type_selected;
    /**
     * policy_Ids, policy_default and pwd_policies are parallel lists, refilled together in
     * setUpPwdPolicies.
     */
    ArrayList<Long> sec_type_Ids = new ArrayList<>();
    ArrayList<Long> chamber_Ids = new ArrayList<>();
    ArrayList<Long> policy_Ids = new ArrayList<>();
    ArrayList<Integer> policy_default = new ArrayList<>();
    ArrayList<String> pwd_policies = new ArrayList<>();
    /**
     * sent becomes true once the server has accepted the secret. home becomes true in onPause.
     * onResume and onPostExecute read both to decide who pops the back stack.
     */
    private boolean sent = false;
    int edit_index = 0;
    /**
     * validateFields sets at most the flag of the first field that fails a character or URL check.
     */
    private boolean invalid_url = false, invalid_sec_name = false, invalid_sec_desc = false, invalid_tags = false;
    private boolean home = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the add action does not
        // appear.
        setHasOptionsMenu(true);
    }

    ArrayList<Map<String, String>> cust_cols_list = new ArrayList<>();
    ArrayAdapter<String> chamber_adapter, adapter, policy_adapter;
    private View parentView;
    String classification_type;
    /**
     * Set from chamber_Ids, where -1 stands for the placeholder entry. concatenateParameters sends
     * CHAMBERID for any value other than -1.
     */
    long chamber_selected = 0;
    /**
     * Stays null unless the policy spinner is shown and an item is picked. While it is null,
     * POLICYID is left out of the request.
     */
    Long pwd_policy_selected = null;
    /**
     * Policy limits delivered by onFinishTask and used by both checkPwdPolicy and
     * generateRandomNumber.
     */
    private int min, max, spl_no;
    LayoutInflater inflater;
    /**
     * Policy rule flags kept as strings and compared with "true". not_reqd lists the characters a
     * password may not contain.
     */
    String begin, numerals, spl_char_reqd, mixed, not_reqd, encryption = "";
    JSONObject jObj;
    private String name;
    private String desc;
    private String tag_value;
    private String url;
    CustomEditText tags;
    String isValid = null;
    private VaultUtil vaultUtil = VaultUtil.INSTANCE;
    /**
     * Records whether the view was first built with a saved state. Only in that case does
     * setUpLayout refill field rows from values_to_be_encrypted.
     */
    private boolean isStateSaved = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in parentView and reused when the fragment's view is rebuilt,
        // for example on returning from the back stack. All setup below therefore runs once, and
        // the typed content and listeners survive.
        if (parentView == null) {
            if (savedInstanceState != null) {
                isStateSaved = true;
            } else {
                isStateSaved = false;
            }

            parentView = inflater.inflate(R.layout.add_secret, null);
            parentView.findViewById(R.id.sec_name).requestFocus();
            // Runs first because every setUp method below uses the views it looks up.
            initialiseViews();

            // Arguments are required, since mFilterActive and the preselected ids are read from
            // them without a null check.
            Bundle args = getArguments();
            arrayList.add("Text");
            arrayList.add("Password");
            mHandler = new Handler();

            mFilterActive = args.getInt("mFilterActive");
            type_id = args.getString("type_id");
            chamber_type_id = args.getString("chamber_type_id");

            // The setUp methods compare these ids with "" to decide whether to preselect, so null
            // is normalised first.
            if (type_id == null) {
                type_id = "";
            }
            if (chamber_type_id == null) {
                chamber_type_id = "";
            }

            // Enterprise comes first, and setUpSecretClassification selects position 0, so
            // Enterprise is the default classification.
            sec_classification_list.add(getString(R.string.enterprise_sec));
            sec_classification_list.add(getString(R.string.personal_sec));

            dummyWebView = new WebView(getActivity());
            dummymWebView1 = new WebView(VaultDelegate.dINSTANCE);
            dummymWebView2 = new WebView(VaultDelegate.dINSTANCE);

            // setUpSecretClassification opens chambersCursor, which generateChambersList later
            // reads when the classification listener fires.
            setUpSecretTypes();
            setUpSecretClassification();
            setUpChambers();
            setUpPwdPolicies();
            setActionBarTitle();
            setErrorIcon();
            setDoneImeOption();
            setUpMandatoryFields();
            // Refreshes secret types in the background. When result is 0, onFinishSecretTypesTask
            // calls notifyAdapter, which rebuilds the type and chamber lists.
            new GetSecretTypesTask(this).execute();

        } else {
            // A view can have only one parent, so the reused view is detached from its old
            // container before it is returned and attached again.
            if (parentView.getParent() != null) {
                ((ViewGroup) parentView.getParent()).removeView(parentView);
            }
        }

        // The entry animation runs every time the view is handed out, including when the saved
        // view is reused.
        animateContainer();
        con = getActivity();


        return parentView;
    }

    /**
     * Fills the type spinner from the database and preselects a type. Its selection listener then
     * loads that type's columns and builds the field rows.
     */
    private void setUpSecretTypes() {
        sec_types.clear();
        sec_type_Ids.clear();
        Cursor c = DBUtil.INSTANCE.getSecretTypesCursor();
        while (c.moveToNext()) {
            // Types for which checkFileType returns true are skipped in both lists, which keeps
            // names and ids aligned with spinner positions.
            if (!checkFileType(c.getLong(c.getColumnIndex("stt_secret_type_id")))) {
                sec_types.add(c.getString(c.getColumnIndex("stt_secret_type_name")));
                sec_type_Ids.add(c.getLong(c.getColumnIndex("stt_secret_type_id")));
            }
        }

        adapter = new CustomArray(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.add_secret_sec_types, sec_types);
        secret_types.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no id in the arguments, the entry whose name equals the web_acc_type string is
        // preselected. indexOf returns -1 when that name is missing.
        if (type_id.equals("")) {
            int ind = sec_types.indexOf(getString(R.string.web_acc_type));
            secret_types.setSelection(ind);
        } else {
            // Long.parseLong throws NumberFormatException for a non-numeric id. indexOf compares
            // boxed Longs by value, so a type id of 7 finds the entry holding 7L.
            int index = sec_type_Ids.indexOf(Long.parseLong(type_id));
            secret_types.setSelection(index);
        }

        secret_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Changing the type rebuilds every field row through getSecretTypeCols, so values
                // typed in the previous rows are dropped.
                sec_type_selected = sec_type_Ids.get(position);
                getSecretTypeCols();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        secret_types.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the spinner still opens after
                // focusSpinner is queued.
                focusSpinner(v);
                return false;
            }
        });
    }

    /**
     * Reads the column-definition JSON from the second cursor column and lets JsonParser judge it.
     * It returns false when no row exists, and closes the cursor only when a row was read.
     */
    private boolean checkFileType(long id) {
        boolean isFileTypeMandatory = false;

        Cursor cursor = DBUtil.INSTANCE.getSecretTypeColumns(id);
        if (cursor != null && cursor.moveToFirst()) {
            String fields = cursor.getString(1);
            cursor.close();
            isFileTypeMandatory = JsonParser.checkAddSecretTypeColumnsMap(fields);
        }
        return isFileTypeMandatory;
    }

    private void setUpChambers() {
        // A chamber id from the arguments selects by id. indexOf returns -1 when that id is not in
        // chamber_Ids at this moment.
        if (chamber_type_id.equals("")) {
            chamber_spinner.setSelection(0);
        } else {
            int index = chamber_Ids.indexOf(Long.parseLong(chamber_type_id));
            chamber_spinner.setSelection(index);
        }

        chamber_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the placeholder, so choosing it sets chamber_selected to -1.
                chamber_selected = chamber_Ids.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        chamber_spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                focusSpinner(v);
                return false;
            }
        });
    }

    /*Binds the chamber spinner to the current chamber list, hiding it when there is only the placeholder entry*/
    private void setChamberAdapter() {
        if (chambers.size() == 1) {
            chamber_layout.setVisibility(View.GONE);
        } else {
            chamber_layout.setVisibility(View.VISIBLE);
            chamber_adapter = new CustomArray(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.add_secret_sec_types, chambers);
            chamber_spinner.setAdapter(chamber_adapter);
            chamber_adapter.notifyDataSetChanged();
            // Keeps the previous choice if it survives the rebuild. For example, chamber 42 stays
            // selected after switching to Personal only if it is a non-shared chamber; otherwise
            // the placeholder is selected.
            if (chamber_selected != 0 && chamber_Ids.contains(chamber_selected)) {
                chamber_spinner.setSelection(chamber_Ids.indexOf(chamber_selected));
            } else {
                chamber_spinner.setSelection(0);
            }

        }
    }

    /**
     * With a policy usage of 2, the user picks a policy from a spinner. With any other value, the
     * rules of the policy that GetPwdPolicyFromDB loads without an id arrive through onFinishTask
     * and the spinner layout is hidden.
     */
    private void setUpPwdPolicies() {
        pwd_policies.clear();
        policy_Ids.clear();
        policy_default.clear();
        if (VaultDelegate.dINSTANCE.getPolicyUsage() != 2) {
            // pwd_policy_selected stays null on this path, so no POLICYID is sent.
            new GetPwdPolicyFromDB(this).execute();
            policy_layout.setVisibility(View.GONE);
        } else {
            Cursor c = DBUtil.INSTANCE.getPwdPolicy();
            while (c.moveToNext()) {
                pwd_policies.add(c.getString(c.getColumnIndex("pwd_name")));
                policy_Ids.add(c.getLong(c.getColumnIndex("pwd_policy_id")));
                policy_default.add(c.getInt(c.getColumnIndex("pwd_is_default")));
            }

            // The adapter is created once and wraps pwd_policies. Since that list was cleared and
            // refilled above, notifyDataSetChanged is enough to show the new rows.
            if (policy_adapter == null) {
                policy_adapter = new CustomArray(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.add_secret_sec_types, pwd_policies);
            }
            policy_spinner.setAdapter(policy_adapter);
            policy_adapter.notifyDataSetChanged();

            // Selects the first policy whose pwd_is_default is 1. indexOf gives -1 when no policy
            // is marked as the default.
            int index = policy_default.indexOf(1);

            policy_spinner.setSelection(index);
            policy_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Maps the position into policy_Ids. The rules for that id come back later
                    // through onFinishTask.
                    pwd_policy_selected = policy_Ids.get(position);
                    //reload the rules of the selected pwd policy
                    new GetPwdPolicyFromDB(AddSecret.this, pwd_policy_selected).execute();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            policy_spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    focusSpinner(v);
                    return false;
                }
            });

        }

    }

    /**
     * Posted to mHandler so it runs after the current touch event. Moving focus to
     * enclosing_layout takes it away from any edit text, and the soft keyboard is hidden.
     */
    private void focusSpinner(final View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                enclosing_layout.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    private void setActionBarTitle() {
        VaultActivity activity = (VaultActivity) getActivity();
        if(activity!=null){
            activity.getSupportActionBar().setTitle(getTitle());
        }
    }

    public String getTitle() {
        return getString(R.string.add_sec);
    }

    /**
     * chambersCursor is opened once here and read again on every classification change, and the
     * adapter is bound to the fixed two-entry list.
     */
    private void setUpSecretClassification() {

        chambersCursor = DBUtil.INSTANCE.getChambersCursor();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.add_secret_sec_types, R.id.text1, sec_classification_list);
        sec_classification.setAdapter(adapter);
        sec_classification.setSelection(0);

        sec_classification.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                focusSpinner(v);
                return false;
            }
        });

        sec_classification.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Enterprise counts as shared only when a non-empty sharing key exists. isShared
                // chooses setSharedSecretKey during encryption and IS_SHARED=YES in the request.
                if (sec_classification_list.get(position).equals(getString(R.string.enterprise_sec))) {
                    if (vaultUtil.getSharingKey() != null && !vaultUtil.getSharingKey().equals("")) {
                        isShared = true;
                    } else {
                        isShared = false;
                    }
                    classification_type = "E";
                } else {
                    // Personal secrets are never shared, and checkPwdPolicy enforces nothing for
                    // them, so a pending policy error is cleared.
                    isShared = false;
                    pwd_policy_error = false;
                    classification_type = "P";
                }
                // Each classification change rebuilds the chamber list, because Personal shows
                // only non-shared chambers.
                generateChambersList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Rebuilds chambers with the placeholder first, carrying id -1. Only chambers whose ct_user_id
     * equals the current account are added: Enterprise takes all of them, while Personal takes
     * only rows with ct_is_shared equal to 0.
     */
    private void generateChambersList() {
        chambers.clear();
        chamber_Ids.clear();
        chambers.add(VaultDelegate.dINSTANCE.getResources().getString(R.string.select_chamber));
        chamber_Ids.add(new Long(-1));
        if (chambersCursor.getCount() > 0) {
            // The same cursor is read on every call, so it is rewound before looping.
            chambersCursor.moveToFirst();

            for (int i = 0; i < chambersCursor.getCount(); i++) {
                if (chambersCursor.getLong(chambersCursor.getColumnIndex("ct_user_id")) == VaultDelegate.dINSTANCE.getUserAccountId()) {
                    if (classification_type != null && !classification_type.equals("") && classification_type.equals("E")) {
                        chambers.add(chambersCursor.getString(chambersCursor.getColumnIndex("ct_chamber_name")));
                        chamber_Ids.add(chambersCursor.getLong(chambersCursor.getColumnIndex("ct_chamber_id")));

                    } else if ("P".equals(classification_type)) {
                        if (chambersCursor.getInt(chambersCursor.getColumnIndex("ct_is_shared")) == 0) {
                            chambers.add(chambersCursor.getString(chambersCursor.getColumnIndex("ct_chamber_name")));
                            chamber_Ids.add(chambersCursor.getLong(chambersCursor.getColumnIndex("ct_chamber_id")));

                        }
                    }
                }
                chambersCursor.moveToNext();

            }
        }
        // With only the placeholder left, setChamberAdapter hides the chamber row.
        setChamberAdapter();
    }

    private Cursor chambersCursor;

    /**
     * The condition is true whenever the text is empty, whether the field gained or lost focus. An
     * empty field therefore shows the Mandatory error on every focus change, and a filled one has
     * its error cleared.
     */
    private void setUpListeners(final EditText txt) {
        txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && txt.getText().toString().length() == 0 || hasFocus && txt.getText().toString().length() == 0) {
                    txt.setError(Html.fromHtml("<font color='#ffffff'>Mandatory</font>"), errorIcon);
                } else {
                    txt.setError(null);
                }
            }

        });

    }

    private void setUpMandatoryFields() {
        // The superscript star marks the name as mandatory, in the same way setUpLayout marks
        // mandatory detail fields.
        sec_name.setHint(Html.fromHtml("<font size=\"30\">" + VaultDelegate.dINSTANCE.getResources().getString(R.string.search_hint) + "<sup>*</sup></font>"));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.add_secret_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onResume() {
        // If the add finished while the fragment was paused, onPostExecute skipped popBackStack,
        // so it happens here. If nothing was sent, home is reset so a later result can pop
        // directly.
        super.onResume();
        if (getActivity() != null) {
            setActionBarTitle();
            if (sent && home) {
                mCallback.setResumeVal();
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (!sent && home) {
                home = false;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_add_sec:
                performAdd();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * validateFields returns true when any check fails. A failure with no invalid_ flag shows the
     * mandatory message, a failure with a flag shows the message for that field, and a passing
     * form goes through the policy checks chosen by the policy usage value.
     */
    private void performAdd() {
        boolean val = validateFields();

        // For example, an empty name sets flag before any character check runs, so no invalid_
        // flag is set and the mandatory-fields message is shown.
        if (val && !invalid_url && !invalid_sec_name && !invalid_sec_desc && !invalid_tags) {
            VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.error), getString(R.string.mandatory_fields_error), null, true);
        } else if (val) {
            if (invalid_url) {
                VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.error), getString(R.string.invalid_url), null, true);

            } else if (invalid_sec_name) {
                VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.error), getString(R.string.invalid_sec_name), null, true);
            } else if (invalid_sec_desc) {
                VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.error), getString(R.string.invalid_desc), null, true);
            } else if (invalid_tags) {
                VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.error), getString(R.string.invalid_tags), null, true);
            }
        } else {
            // With usage 2 or 3, each password field that is mandatory or non-empty is checked.
            // The first violation shows an error and stops the loop, leaving pwd_policy_error set
            // so addSecret is skipped.
            if (VaultDelegate.dINSTANCE.getPolicyUsage() == 3 || VaultDelegate.dINSTANCE.getPolicyUsage() == 2) {
                pwd_policy_error = false;
                for (int i = 0; i < details_fields.length; i++) {

                    if (details_fields[i].getTag(R.id.is_password_edittext).toString().equals("true")) {


                        // Optional password fields left empty are not checked against the policy.
                        if (details_fields[i].getTag(R.id.is_mandatory_field).toString().equals("true") ||
                                details_fields[i].getTag(R.id.is_mandatory_field).toString().equals("false") && !details_fields[i].getText().toString().equals(""))
                            if (checkPwdPolicy(details_fields[i], details_fields[i].getText().toString())) {
                                VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.error), getString(R.string.pwd_policy_error), null, true);
                                break;
                            }

                    }
                }
                if (!pwd_policy_error) {
                    addSecret();
                }

            } else if (VaultDelegate.dINSTANCE.getPolicyUsage() == 1) {
                addSecret();
            } else {
                // For any other usage value, addSecret is not called. Only the policy error is
                // shown, and only if the flag is still set.
                if (pwd_policy_error) {
                    VaultAlert.INSTANCE.showErrorMessage(VaultUtil.INSTANCE.getCurrentActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.error), getString(R.string.pwd_policy_error), null, true);
                }

            }
        }
    }

    /**
     * Returns true if any check fails. The checks run in the order name, description, tags,
     * mandatory detail fields, URL, and only the first failure gets its invalid_ flag and the
     * focus.
     */
    private boolean validateFields() {
        boolean flag = false;
        invalid_url = false;
        invalid_sec_name = false;
        invalid_sec_desc = false;
        invalid_tags = false;

        if (sec_name.getText().toString().trim().equals("")) {
            sec_name.setError(Html.fromHtml("<font color='#ffffff'>Mandatory</font>"), errorIcon);
            sec_name.requestFocus();
            flag = true;
        } else if (VaultUtil.INSTANCE.getRegexMatchCount(sec_name.getText().toString(), "[<>\"&\\/()\\[\\]\\^\\`\\~\\#\\%\\*\\+\\={}\\|\\\\\\;]+") > 0) {
            if (flag) {
                invalid_sec_name = false;
            } else {
                invalid_sec_name = true;
                sec_name.requestFocus();
            }
            flag = true;
        }

        if (!sec_desc.getText().toString().trim().equals("")) {
            if (VaultUtil.INSTANCE.getRegexMatchCount(sec_desc.getText().toString(), "[<>\"&\\/()\\[\\]\\^\\`\\~\\#\\%\\*\\+\\={}\\|\\\\\\;]+") > 0) {
                // When an earlier field already failed, this one is not flagged. For example, name
                // "a#b" and description "x;y" set only invalid_sec_name.
                if (flag) {
                    invalid_sec_desc = false;
                } else {
                    invalid_sec_desc = true;
                    sec_desc.requestFocus();
                }
                flag = true;
            }
        }
        if (!sec_tags.getText().toString().trim().equals("")) {
            if (VaultUtil.INSTANCE.getRegexMatchCount(sec_tags.getText().toString(), "[<>\"&\\/()\\[\\]\\^\\`\\~\\#\\%\\*\\+\\={}\\|\\\\\\;]+") > 0) {
                if (flag) {
                    invalid_tags = false;
                } else {
                    invalid_tags = true;
                    sec_tags.requestFocus();
                }
                flag = true;
            }

        }


        // Fields with plain text input are trimmed before the emptiness test, while other input
        // types, including password rows, are not. A password made only of spaces therefore counts
        // as filled.
        for (int i = 0; i < mandatory_index; i++) {
            if ((mandatory_details_fields[i].getInputType() == InputType.TYPE_CLASS_TEXT && mandatory_details_fields[i].getText().toString().trim().equals("")) || (mandatory_details_fields[i].getInputType() != InputType.TYPE_CLASS_TEXT && mandatory_details_fields[i].getText().toString().equals(""))) {
                mandatory_details_fields[i].setError(Html.fromHtml("<font color='#ffffff'>Mandatory</font>"), errorIcon);
                if (!flag) {
                    mandatory_details_fields[i].requestFocus();
                }
                flag = true;
            }
        }
        if (!sec_url.getText().toString().trim().equals("")) {
            if (!sec_url.getText().toString().equals("http://")) {
                if (!sec_url.getText().toString().matches("^(ht|f)tp(s?)\\:\\/\\/[-.\\w]*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'/\\+=&%$#_@*|~]*)?$")) {
                    if (flag) {
                        invalid_url = false;
                    } else {
                        invalid_url = true;
                        sec_url.requestFocus();
                    }
                    flag = true;
                    // The URL error icon is set even when an earlier field already took the
                    // failure flag.
                    sec_url.setError(Html.fromHtml("<font color='#ffffff'>Invalid URL</font>"), errorIcon);

                }

            }
        }

        return flag;
    }

    /**
     * setError with a drawable needs its bounds set, which is why the icon's intrinsic size is
     * applied once here.
     */
    private void setErrorIcon() {
        errorIcon = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.ic_error);
        errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
    }

    /**
     * Switches a non-empty field between masked and plain text, with the label reading hide or
     * show to match. An empty field is left as it is.
     */
    private void showPwd(View v, TextView txt) {
        if (!((CustomEditText) v).getText().toString().equals("")) {
            // Both the combined class-and-variation value and the bare password variation count as
            // masked.
            if (((CustomEditText) v).getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) || ((CustomEditText) v).getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                txt.setText(getString(R.string.hide_pwd));
                ((CustomEditText) v).setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (((CustomEditText) v).getInputType() == InputType.TYPE_CLASS_TEXT) {
                txt.setText(getString(R.string.show_pwd));
                ((CustomEditText) v).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
        ((CustomEditText) v).setTypeface(Typeface.DEFAULT);
    }

    /**
     * Remembers which field receives the result. The password arrives later, asynchronously,
     * through WebInterface.getValue1.
     */
    private void generatePwd(View v) {
        password_view = (CustomEditText) v;
        setUpWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setUpWebView() {
        dummyWebView.getSettings().setJavaScriptEnabled(true);
        dummyWebView.addJavascriptInterface(new WebInterface(getActivity()), "ZohoVaultpwd");
        dummyWebView.setWebChromeClient(new WebChromeClient() {

            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }

            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });
        dummyWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                generatePassword();

            }
        });
        dummyWebView.loadUrl("file:///android_asset/pwd.html");
    }

    /**
     * The length is drawn from min to max, and every rule is passed to the page as a quoted string
     * argument.
     */
    private void generatePassword() {
        int pwd_length = generateRandomNumber();
        evaluateJavaScript(dummyWebView, "generatePassword('" + pwd_length + "','" + mixed + "','" + spl_char_reqd + "','" + spl_no + "','" + begin + "','" + numerals + "','" + not_reqd + "')");
    }

    private void setPwdTxt() {
        password_view.setText(generated_pwd);
    }

    /**
     * Uses evaluateJavascript when the flag is 1 and a javascript: URL when it is 0; any other
     * value runs nothing. The return value is ignored, because results come back through the
     * JavaScript interfaces.
     */
    @SuppressLint("NewApi")
    public void evaluateJavaScript(WebView webview, String javascript) {

        if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 1) {
            webview.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onReceiveValue(String s) {

                }
            });
        } else if (VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable() == 0) {
            webview.loadUrl("javascript:" + javascript);
        }

    }

    public class WebInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        public WebInterface(Context c) {
            mContext = c;
        }


        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void getValue1(String value1) {

            // Stored in a field so that setPwdTxt can read it on the UI thread.
            generated_pwd = value1;
            getActivity().runOnUiThread(new Runnable() { //run on UI thread
                @Override
                public void run() {
                    setPwdTxt();
                }
            });

        }

    }

    // Picks a password length within the policy's min..max range
    private int generateRandomNumber() {
        Random random = new SecureRandom();
        // For example, min 8 and max 12 give nextInt(5), which returns 0 to 4; adding 8 makes 8 to
        // 12. If max + 1 - min is not positive, nextInt throws IllegalArgumentException.
        return random.nextInt(max + 1 - min) + min;
    }


    /**
     * Only queues values and starts encryption. The request is sent later, once getValue has
     * collected every encrypted result.
     */
    private void addSecret() {
        getParameters();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void encryptDetails() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new WebInterfaceforEncryption(getActivity()), "ZohoVaultJs");
        mWebView.setWebChromeClient(new WebChromeClient() {

            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }

            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                if (!isShared) {
                    // The passphrase is quoted as a JavaScript string, so it keeps its quotes and
                    // backslashes.
                    evaluateJavaScript(mWebView, "setSecretKey(" + JSONObject.quote(vaultUtil.getPassphrase()) + ")");
                } else {
                    // The shared variant also passes the sharing, private and secured keys from
                    // VaultUtil.
                    evaluateJavaScript(mWebView, "setSharedSecretKey(" + JSONObject.quote(vaultUtil.getPassphrase()) + ", '" + vaultUtil.getSharingKey() + "', '" + vaultUtil.getPrivateKey() + "', '" + vaultUtil.getSecuredKey() + "')");
                }

                // Values go out in list order. constructDetailsJson and concatenateParameters
                // assume the results come back in that same order.
                for (int i = 0; i < values_to_be_encrypted.size(); i++) {
                    startEncryption(values_to_be_encrypted.get(i));

                }
            }
        });
        mWebView.loadUrl("file:///android_asset/decrypt.html");
    }

    /**
     * The value is already escaped by getParameters. Without sharing, the secured key is passed
     * along; with sharing, the second argument is empty and the page relies on the keys given to
     * setSharedSecretKey.
     */
    private void startEncryption(String value) {

        String securedKey = vaultUtil.getSecuredKey();
        if (!isShared) {
            evaluateJavaScript(mWebView, "Vault.encrypt('" + value + "', '" + securedKey + "')");
        } else {
            evaluateJavaScript(mWebView, "Vault.encrypt('" + value + "', '" + "" + "')");
        }

    }

    /**
     * Must run after parentView is inflated. Every later setup step depends on the views it
     * assigns.
     */
    private void initialiseViews() {
        mWebView = new WebView(getActivity());
        chamber_layout = (LinearLayout) parentView.findViewById(R.id.chamber_layout);
        policy_layout = (LinearLayout) parentView.findViewById(R.id.policy_layout);
        secret_types = (HybridICSSpinner) parentView.findViewById(R.id.secret_types);
        secret_types.setBackgroundDrawable(VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.spinner_selector));
        chamber_spinner = (HybridICSSpinner) parentView.findViewById(R.id.chambers);
        chamber_spinner.setBackgroundDrawable(VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.spinner_selector));
        policy_spinner = (HybridICSSpinner) parentView.findViewById(R.id.pwd_policy);
        policy_spinner.setBackgroundDrawable(VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.spinner_selector));
        sec_classification = (HybridICSSpinner) parentView.findViewById(R.id.secret_classification);
        sec_name = (CustomEditText) parentView.findViewById(R.id.sec_name);
        sec_desc = (CustomEditText) parentView.findViewById(R.id.sec_desc);
        sec_url = (CustomEditText) parentView.findViewById(R.id.url);
        sec_url.setText("http://");
        sec_notes = (CustomEditText) parentView.findViewById(R.id.notes);
        sec_tags = (CustomEditText) parentView.findViewById(R.id.tags);
        enclosing_layout = (LinearLayout) parentView.findViewById(R.id.enclosing_layout);
        mSecretDataContainer = (LinearLayout) parentView.findViewById(R.id.details_layout);

    }

    private void getParameters() {
        name = sec_name.getText().toString().trim();
        url = sec_url.getText().toString().trim();
        if (url.equals("http://")) {
            url = "";
        }
        values_to_be_encrypted.clear();
        encrypted_values.clear();

        // values are placed inside single-quoted JavaScript strings, so escape backslashes and quotes
        for (int i = 0; i < fieldsList.size(); i++) {
            // Backslashes are doubled before quotes are escaped, so the added backslashes are not
            // doubled again. For example, it's becomes it\'s.
            values_to_be_encrypted.add(details_fields[i].getText().toString().replace("\\", "\\\\").replace("'", "\\'"));
        }

        // Notes may hold line breaks, which would end the JavaScript string literal, so they
        // become a literal \r or \n as well.
        String secNotes = sec_notes.getText().toString().trim().replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replaceAll("'", "\\\\'");
        // The notes go last, because concatenateParameters reads the final encrypted value as
        // SECURE_NOTES.
        values_to_be_encrypted.add(secNotes);

        encryptDetails();
    }

    /**
     * getValue runs on a WebView thread, and mHandler was created on the UI thread in
     * onCreateView. Posting to it lets concatenateParameters read the views safely from the UI
     * thread.
     */
    private void postHandler() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                concatenateParameters();
            }
        });
    }

    /**
     * Builds the form body. Name, URL, description, notes and tags are URL-encoded, while
     * SECRET_DATA is the JSON text whose values constructDetailsJson has already encoded.
     */
    private void concatenateParameters() {
        String isshared;
        if (isShared) {
            isshared = "YES";
        } else {
            isshared = "NO";
        }
        constructDetailsJson();
        try {
            params = "SECRETNAME=" + URLEncoder.encode(name, "UTF-8") + "&SECRETURL=" + URLEncoder.encode(url, "UTF-8") + "&IS_SHARED=" + isshared + "&CLASSIFICATION=" + classification_type + "&SECRET_DATA=" + secret_details.toString()+"&secretTypeId="+ sec_type_selected;
            // The placeholder id -1 means no chamber, so CHAMBERID is omitted.
            if (chamber_selected != -1) {
                params += "&CHAMBERID=" + chamber_selected;
            }
            if(pwd_policy_selected!=null){
                params+="&POLICYID="+pwd_policy_selected;
            }

            params += "&DESCRIPTION=" + URLEncoder.encode(sec_desc.getText().toString().trim(), "UTF-8") + "&SECURE_NOTES=" + URLEncoder.encode(encrypted_values.get(encrypted_values.size() - 1), "UTF-8") + "&SECRET_TAGS=" + URLEncoder.encode(sec_tags.getText().toString().trim(), "UTF-8");
            addSecretUrl = UrlUtility.INSTANCE.getAddUrl();
            // Posts only when a network is available and the app is in online mode; otherwise an
            // error is shown and nothing is sent.
            if ((vaultUtil.checkNetworkConnection() && (vaultUtil.getAppMode() == Constants.ApplicationMode.ONLINE_MODE))) {
                new AddTask().execute(addSecretUrl);
            } else {
                VaultAlert.INSTANCE.showErrorMessage(R.string.error, R.string.app_in_offline_mode, true);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each field's NAME to the URL-encoded ciphertext at the same index. The size check skips
     * any field that has no result yet.
     */
    private void constructDetailsJson() {
        try {
            secret_details = new JSONObject();
            for (int i = 0; i < fieldsList.size(); i++) {
                Map<String, String> m = fieldsList.get(i);

                if(i < encrypted_values.size()) {
                    secret_details.put(m.get("NAME"), URLEncoder.encode(encrypted_values.get(i), "UTF-8"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * fieldsList is reset before the lookup. When the type has no column row, it stays empty and
     * the existing rows are not rebuilt.
     */
    private void getSecretTypeCols() {
        fieldsList = new ArrayList<>();
        Cursor cursor = DBUtil.INSTANCE.getSecretTypeColumns(sec_type_selected);
        if (cursor != null && cursor.moveToFirst()) {
            String fields = cursor.getString(1);
            cursor.close();
            fieldsList = JsonParser.generateSecretTypeColumnsMap(fields);
            parseMap();

        }
    }

    /**
     * Both arrays are sized to the column count, and the container is cleared so that only the new
     * type's rows remain.
     */
    private void parseMap() {
        mandatory_index = 0;
        mandatory_details_fields = new CustomEditText[fieldsList.size()];
        details_fields = new CustomEditText[fieldsList.size()];
        mSecretDataContainer.removeAllViews();
        for (int i = 0; i < fieldsList.size(); i++) {
            Map<String, String> m = fieldsList.get(i);
            setUpLayout(m, i);


        }
    }

    /**
     * Inflates a text or password row. Password rows also get show and generate actions. Each edit
     * text gets the id ind and tags marking it as a password and as mandatory, which performAdd
     * reads later.
     */
    private void setUpLayout(Map<String, String> m, final int ind) {
        final Map<String, String> map = m;
        final View view;
        boolean isPass = ("password").equals(m.get("TYPE"));

        if (!isPass) {

            view = getViewSecretDetail(R.layout.add_sec_texttype_layout);
        } else {
            view = getViewSecretDetail(R.layout.add_sec_passwordtype_layout);
            final View view1 = view;

            final TextView show = (TextView) view.findViewById(R.id.show_pwd);
            show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit text's id was set to ind before any click can happen, so this
                    // lookup inside the row finds it.
                    showPwd(view1.findViewById(ind), show);
                }
            });

            TextView generatepwd = (TextView) view.findViewById(R.id.generate_pwd);
            generatepwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    generatePwd(view1.findViewById(ind));
                }
            });
        }

        CustomEditText valueEditText = (CustomEditText) view.findViewById(R.id.secret_detail_value);
        if (isPass) {
            valueEditText.setTypeface(Typeface.DEFAULT);
            // Live policy checking while typing is attached only when the policy usage is 2 or 3.
            if (VaultDelegate.dINSTANCE.getPolicyUsage() == 3 || VaultDelegate.dINSTANCE.getPolicyUsage() == 2) {
                setPwdPolicyListener(valueEditText);
            }
        }
        valueEditText.setHint(map.get("LABEL"));
        // ISMANDATORY must be present in every column map, because it is compared with "true"
        // without a null check.
        if (map.get("ISMANDATORY").equals("true")) {
            mandatory_details_fields[mandatory_index] = valueEditText;
            valueEditText.setHint(Html.fromHtml(map.get("LABEL") + "<sup>*</sup>"));
            mandatory_index++;
        }
        valueEditText.setId(ind);
        details_fields[ind] = valueEditText;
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

        // After a restore, values are matched to rows by index.
        if (isStateSaved && ind < values_to_be_encrypted.size()) {

            valueEditText.setText(values_to_be_encrypted.get(ind));

        }

        mSecretDataContainer.addView(view);
    }


    private View getViewSecretDetail(int resId) {
        inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(resId, null);

    }

    /**
     * Invoked after a successful add, before the fragment is popped.
     */
    public interface VaultActivityAddCallback {
        void setResumeVal();
    }

    @Override
    public void onPause() {
        // While home is true, onPostExecute does not pop the back stack, and onResume finishes
        // that step instead.
        home = true;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment's own view, which shares the window of any focused view.
        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement VaultActivityAddCallback fails
        // immediately with a ClassCastException.
        try {
            mCallback = (VaultActivityAddCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSecretSelectedListener");
        }
    }

    private void setDoneImeOption() {
        // Pressing Done on the tags field submits the form. Returning true consumes every editor
        // action on that field.
        sec_tags.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performAdd();
                }
                return true;
            }
        });
    }

    private void animateContainer() {
        // Made visible before animating, so the animation is seen even if the layout starts
        // hidden.
        enclosing_layout.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            Animation containerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_edit_secret);
            containerAnimation.setDuration(300);
            enclosing_layout.startAnimation(containerAnimation);
        }
    }

    /**
     * Runs only while attached. It rebuilds the type list, reopens the chambers cursor, rebuilds
     * the chamber list, then reapplies the chamber preselection from the arguments.
     */
    public void notifyAdapter() {
        //reload secret types and chambers
        if (isAdded()) {
            setUpSecretTypes();
            chambersCursor = DBUtil.INSTANCE.getChambersCursor();
            generateChambersList();
            setChamberAdapter();
            setUpChambers();

            if(getActivity()!=null) {
                ((VaultActivity) getActivity()).refreshDrawer();
            }
        }
    }

    /**
     * Saves the header fields and spinner positions, plus the trimmed, unescaped detail values
     * with the notes last. Line breaks in the notes are stored as a literal \n, and
     * values_to_be_encrypted is overwritten along the way.
     */
    private void saveSecretState(Bundle outState) {
        outState.putString("name", sec_name.getText().toString().trim());
        outState.putString("url", sec_url.getText().toString().trim());
        outState.putString("desc", sec_desc.getText().toString().trim());
        outState.putString("tags", sec_tags.getText().toString().trim());
        outState.putInt("type_spinner", secret_types.getSelectedItemPosition());
        outState.putInt("classification_spinner", sec_classification.getSelectedItemPosition());
        values_to_be_encrypted.clear();
        for (int i = 0; i < fieldsList.size(); i++) {
            values_to_be_encrypted.add(details_fields[i].getText().toString().trim());
        }
        values_to_be_encrypted.add(sec_notes.getText().toString().trim().replace("\n", "\\n"));
        outState.putStringArrayList("values_to_be_encrypted", values_to_be_encrypted);

    }

    /**
     * Reads the notes from the last saved entry. Setting the spinner positions triggers their
     * listeners, which rebuild the rows that setUpLayout then refills from the restored values.
     */
    private void restoreStateIfNeeded(Bundle bundle) {
        if (bundle != null) {
            name = bundle.getString("name");
            url = bundle.getString("url");
            desc = bundle.getString("desc");
            tag_value = bundle.getString("tags");
            values_to_be_encrypted.clear();
            encrypted_values.clear();
            values_to_be_encrypted = bundle.getStringArrayList("values_to_be_encrypted");
            sec_name.setText(name);
            sec_url.setText(url);
            sec_desc.setText(desc);
            sec_tags.setText(tag_value);
            sec_notes.setText(values_to_be_encrypted.get(values_to_be_encrypted.size() - 1));
            sec_classification.setSelection(bundle.getInt("classification_spinner"));
            secret_types.setSelection(bundle.getInt("type_spinner"));

        }
    }

    /**
     * Stores only the rules used by checkPwdPolicy and generatePassword. The name, description and
     * age arguments are ignored.
     */
    @Override
    public void onFinishTask(int min, int max, int spl_no, String begin, String numerals, String mixed, String spl_char_reqd, String pwd_name, String pwd_desc, int pwd_age, String pwd_not_reqd) {
        this.min = min;
        this.max = max;
        this.begin = begin;
        this.numerals = numerals;
        this.spl_char_reqd = spl_char_reqd;
        this.mixed = mixed;
        this.spl_no = spl_no;
        this.not_reqd = pwd_not_reqd;

    }

    @Override
    public void onFinishSecretTypesTask(int result, String message) {
        // A result of 0 means the refresh succeeded, so the lists are reloaded. toggleFocus is
        // called whatever the result.
        if (result == 0) {
            notifyAdapter();
        }

        vaultUtil.toggleFocus();


    }

    public class WebInterfaceforEncryption {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        public WebInterfaceforEncryption(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void writeLog(String log) {
            Log.e("Zoho Vault", "Add Secret fragment---->" + log);
        }

        /**
         * Each ciphertext is appended as it arrives. For example, three fields plus notes make
         * four values, and the fourth callback posts the request.
         */
        @JavascriptInterface
        public void getValue(String value) {
            encrypted_values.add(value);
            if (encrypted_values.size() == values_to_be_encrypted.size()) {
                postHandler();
            }

        }

    }

    private class AddTask extends AsyncTask<String, Void, String> {
        List<Secret> mSecrets = null;
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAdded()) {
                // The progress dialog is shown only while the fragment is attached.
                VaultAlert.INSTANCE.showProgressDialog(getActivity(), null, VaultDelegate.dINSTANCE.getResources().getString(R.string.add_secret_progress));
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                response = VaultUtil.INSTANCE.getResponse(addSecretUrl, vaultUtil.getAuthToken(), "POST", AddSecret.this.params);
                if (response != null) {
                    {
                        message = JsonParser.getStatusMessage(response);
                        // On success, the returned secrets are inserted locally, keyed by the
                        // secret type id, the chamber id, or "ALL", depending on mFilterActive.
                        if (message.equalsIgnoreCase(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                            mSecrets = JsonParser.getSecDetailsFromResp(response);
                            if (mFilterActive == FILTER_SECRET_TYPE) {
                                vaultUtil.performInserts(mSecrets, sec_type_selected + "", mFilterActive);
                            } else if (mFilterActive == FILTER_CHAMBER) {
                                vaultUtil.performInserts(mSecrets, chamber_selected + "", mFilterActive);
                            } else {
                                vaultUtil.performInserts(mSecrets, "ALL", mFilterActive);
                            }
                        } else {
                            // A non-success status turns the response into "failed", and
                            // onPostExecute then shows the server message.
                            response = "failed";
                        }


                    }
                }
            } catch (ResponseFailureException e) {
                // When the request throws, response stays null, and the generic retry error is
                // shown.
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            // con is set in onCreateView. The dialog is dismissed whenever it exists, even when
            // the fragment is no longer added.
            if (con != null) {
                VaultAlert.INSTANCE.dismissProgressDialog();
                if (isAdded()) {
                    if (result == null) {
                        VaultAlert.INSTANCE.dismissProgressDialog();
                        VaultAlert.INSTANCE.showErrorMessage(R.string.error, R.string.problem_try_again, true);
                    } else if (result.equals("fetch_error")) {
                        VaultAlert.INSTANCE.showErrorMessage(R.string.error, R.string.add_secret_fetch_error, true);
                        sent = true;

                        if (!home) {
                            ((VaultActivity) con).getSupportFragmentManager().popBackStack();
                        }
                    } else if (result.contains("failed")) {
                        ((VaultActivity) con).showErrorAlert(message);
                    } else if (result != null && result.contains(VaultDelegate.dINSTANCE.getResources().getString(R.string.success_response_text))) {
                        // While paused, only sent is recorded here, and onResume calls
                        // setResumeVal and pops the fragment later.
                        sent = true;
                        VaultAlert.INSTANCE.displayMessage(con.getString(R.string.add_secret_success_message));
                        if (!home) {
                            mCallback.setResumeVal();
                            ((VaultActivity) con).getSupportFragmentManager().popBackStack();
                        }
                    }
                }
            }

            super.onPostExecute(result);
        }


    }

    private void setPwdPolicyListener(final EditText edit) {
        // The password is checked again on every text change, so the error icon follows the
        // current value.
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkPwdPolicy(edit, s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Applies only to Enterprise secrets. Rules are tested in the order max length, letter first,
     * min length, uppercase, digit, special count, forbidden characters, and only the first
     * failure is shown. For example, with min 8 and begin true, "1abc" fails the letter-first rule
     * before the length rule.
     */
    private boolean checkPwdPolicy(EditText editText, String str) {
        pwd_policy_error = false;
        if (classification_type.equals("E")) {
            if (str.length() > max) {
                editText.setError(Html.fromHtml("<font color='#ffffff'>Password cannot have more than " + max + " characters.</font>"), errorIcon);
                pwd_policy_error = true;
            } else if ((begin.equals("true") && VaultUtil.INSTANCE.getRegexMatchCount(str, "^[a-zA-Z]") == 0)) {
                editText.setError(Html.fromHtml("<font color='#ffffff'>Password must begin with an alphabet.</font>"), errorIcon);
                pwd_policy_error = true;
            } else if (str.length() < min) {
                editText.setError(Html.fromHtml("<font color='#ffffff'>Password should have min " + min + " characters</font>"), errorIcon);
                pwd_policy_error = true;
            } else if (mixed.equals("true") && VaultUtil.INSTANCE.getRegexMatchCount(str, "[A-Z]+") == 0) {
                editText.setError(Html.fromHtml("<font color='#ffffff'>Password must contain at least one uppercase letter.</font>"), errorIcon);
                pwd_policy_error = true;
            } else if (numerals.equals("true") && VaultUtil.INSTANCE.getRegexMatchCount(str, "[0-9]+") == 0) {
                editText.setError(Html.fromHtml("<font color='#ffffff'>Password must contain at least one number</font>"), errorIcon);
                pwd_policy_error = true;
            } else if (spl_char_reqd.equals("true") && spl_no > 0 && VaultUtil.INSTANCE.getRegexMatchCount(str, "[^a-zA-Z0-9]+") < spl_no) {
                editText.setError(Html.fromHtml("<font color='#ffffff'>Password must contain at least " + spl_no + " special characters.</font>"), errorIcon);
                pwd_policy_error = true;
            } else if (not_reqd.length() > 0) {
                for (int i = 0; i < not_reqd.length(); i++) {
                    if (str.contains(Character.toString(not_reqd.charAt(i)))) {
                        editText.setError(Html.fromHtml("<font color='#ffffff'>Character '" + Character.toString(not_reqd.charAt(i)) + "' is not allowed in password.  </font>"), errorIcon);
                        pwd_policy_error = true;
                        break;
                    }
                }


            }
            if (!pwd_policy_error) {
                editText.setError(null);
            }
        } else {
            // Personal secrets have any shown error cleared, and the method returns false.
            editText.setError(null);
        }
        return pwd_policy_error;

    }


}

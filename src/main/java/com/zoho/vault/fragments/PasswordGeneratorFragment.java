/*
 * Generates passwords according to a selected password policy and shows them with copy and refresh
 * controls. On first view creation the policies are fetched: in online mode GetPwdPolicyTask runs
 * and reports to onFinishPwdPolicyTask, while offline the dropdown is filled straight from the
 * local database. Picking a policy loads its rules through GetPwdPolicyFromDB into onFinishTask,
 * which fills the length spinner and loads a bundled HTML page in a hidden WebView. When the page
 * finishes loading it is called with the rules, and it returns the password through the
 * ZohoVaultpwd bridge, which posts the text onto the UI thread. The rule fields filled by
 * onFinishTask are shared state read by the later generation calls.
 */
package com.zoho.vault.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.utils.hybridicsspinner.HybridICSSpinner;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.CustomArray;
import com.zoho.vault.asynctasks.GetPwdPolicyFromDB;
import com.zoho.vault.asynctasks.GetPwdPolicyTask;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

import java.util.ArrayList;

public class PasswordGeneratorFragment extends Fragment implements GetPwdPolicyFromDB.ActivityCallback, GetPwdPolicyTask.ActivityCallback {
    private ActionBarActivity activity;
    private TextView password;
    View refresh_button;
    private HybridICSSpinner pwd_policy_spinner, pwdLengthSpinner;
    private String generated_pwd = "";
    private WebView dummyWebView;
    private View mParentView = null;
    private ImageView pwd_copy;
    private AlertDialog policydialog;

    /**
     * Policy rules written by onFinishTask; min and max bound the length spinner and spl_no is
     * passed to the page as the special-character count.
     */
    int min, max, spl_no, index, diff = 0;
    String begin, numerals, mixed, spl_char_reqd, not_reqd;
    String pwd_name, pwd_desc;
    TextView regenerate_button, pwdpolicy_text;
    int pwd_length = 0;
    Long pwd_policy_selected = null;
    private RelativeLayout mContainer;
    VaultActivityPwdCallback mCallback;
    ArrayAdapter<String> adapter;
    View pwd_policy_view;
    /**
     * Result codes compared in onFinishPwdPolicyTask against what GetPwdPolicyTask reports.
     */
    public static final int SUCCESS = 0, RESPONSE_NULL = 1, RESPONSE_FAILED = 4;
    /**
     * Parallel lists filled row by row from one cursor, so one index gives a policy's name, id and
     * default flag.
     */
    ArrayList<String> pwd_policy_name = new ArrayList<>();
    ArrayList<Long> pwd_policy_id = new ArrayList<>();
    ArrayList<Integer> pwd_policy_default = new ArrayList<>();

    public static interface VaultActivityPwdCallback{
        public void onRefreshPolicyClicked();
        public void unlockNavDrawer();
        public void showPwdPolicy(long pwd_Id);
        public void displaySettings();
        public void refreshPolicy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Needs mParentView to be inflated already, so it can only run after onCreateView has built
     * the layout.
     */
    private void setLoading(boolean shouldShowLoading) {
        mParentView.findViewById(R.id.details_progress).setVisibility(shouldShowLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations; a later call reuses it, detaching it
        // from any old parent first, so the fields and the loaded policy survive and only the
        // entry animation replays.
        if (mParentView == null) {
            mParentView = inflater.inflate(R.layout.layout_password_generator, container, false);
            activity = (ActionBarActivity) getActivity();
            dummyWebView = new WebView(getActivity());
            initialiseViews();
            fetchPwdPolicy();
        } else {
            if (mParentView.getParent() == null) {
                animateContainer();
                return mParentView;
            } else {
                ((ViewGroup) mParentView.getParent()).removeView(mParentView);
                animateContainer();
            }
        }
        return mParentView;
    }

    private void fetchPwdPolicy(){
        // Online mode first refreshes policies from the server and rebuilds the dropdown in
        // onFinishPwdPolicyTask; offline mode uses the stored policies at once.
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            setLoading(true);
            refreshPolicy(false);
        } else {
            setUpPwdPolicyDropDown();
            setLoading(false);
            animateContainer();
        }
    }

    /**
     * Shows the refresh control only in online mode, with no animation;
     * toggleRefreshOnNetworkChange is the animated variant.
     */
    public void toggleRefresh(){
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE) {
            refresh_button.setVisibility(View.VISIBLE);
            refresh_button.setClickable(true);
        } else {
            refresh_button.setVisibility(View.INVISIBLE);
            refresh_button.setClickable(false);
        }
    }

    private void initialiseViews() {
        mContainer = (RelativeLayout) mParentView.findViewById(R.id.container);
        regenerate_button = (TextView) mParentView.findViewById(R.id.regenerate);
        refresh_button = mParentView.findViewById(R.id.refreshActionButton);
        pwd_policy_spinner = (HybridICSSpinner) mParentView.findViewById(R.id.pwdname_spinner);
        pwd_policy_spinner.setBackgroundDrawable(VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.spinner_selector));
        pwd_policy_view = getActivity().getLayoutInflater().inflate(R.layout.layout_pwd_policy, null);
        Drawable pwd_policy_img = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.pwd_policy_button);
        pwd_policy_img.setColorFilter(activity.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
        Drawable regenImg = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.regen_pwd);
        regenImg.setColorFilter(activity.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
        refresh_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refreshing is delegated to the host activity through the callback attached in
                // onAttach.
                mCallback.refreshPolicy();
            }
        });
        pwd_copy = (ImageView) mParentView.findViewById(R.id.pwd_copy);
        ColorFilter colorFilter = new PorterDuffColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(R.color.drawer_child_text), PorterDuff.Mode.SRC_ATOP);
        pwd_copy.setColorFilter(colorFilter);
        pwd_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VaultUtil.INSTANCE.copyToClipBoard(password.getText().toString());
                // Schedules the clipboard to be cleared once the password is copied.
                triggerClearClipboard();
            }
        });
        pwdLengthSpinner = (HybridICSSpinner) mParentView.findViewById(R.id.pwdlength_num);
        pwdpolicy_text = (TextView) mParentView.findViewById(R.id.pwd_policy_txt);
        pwdpolicy_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The policy screen is not opened before a policy is selected or while the policy
                // dialog is showing.
                if(pwd_policy_selected!=null && (policydialog==null || !policydialog.isShowing())){
                    mCallback.showPwdPolicy(pwd_policy_selected);
                }
            }
        });
        regenerate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                regeneratePassword();
            }
        });
        password = (TextView) mParentView.findViewById(R.id.Password);
        password.setSelected(true);
    }

    private void setUpPwdPolicyDropDown() {
        // The lists and the selection are reset so a rebuild after a refresh does not keep stale
        // rows.
        pwd_policy_name.clear();
        pwd_policy_id.clear();
        pwd_policy_default.clear();
        pwd_policy_selected = null;
        // A policy usage of 2 lists every stored policy; any other value lists only the default
        // policy.
        if (VaultDelegate.dINSTANCE.getPolicyUsage() == 2) {
            Cursor c = DBUtil.INSTANCE.getPwdPolicy();
            while (c.moveToNext()) {
                pwd_policy_name.add(c.getString(c.getColumnIndex("pwd_name")));
                pwd_policy_id.add(c.getLong(c.getColumnIndex("pwd_policy_id")));
                pwd_policy_default.add(c.getInt(c.getColumnIndex("pwd_is_default")));
            }
            c.close();
        } else {
            Cursor c = DBUtil.INSTANCE.getDefaultPwdPolicy();
            c.moveToFirst();
            pwd_policy_name.add(c.getString(c.getColumnIndex("pwd_name")));
            pwd_policy_id.add(c.getLong(c.getColumnIndex("pwd_policy_id")));
            pwd_policy_default.add(c.getInt(c.getColumnIndex("pwd_is_default")));
            c.close();
        }
        // The adapter is created once over the same name list object that this method clears and
        // refills, and later calls rebind it and signal the change.
        if (adapter == null) {
            adapter = new CustomArray(((ActionBarActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.pwd_generator_spinner_layout, pwd_policy_name);
        }
        pwd_policy_spinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if(pwd_policy_selected==null||pwd_policy_selected==0){
            // Selects the row whose default flag is 1; pwd_policy_selected was reset above, so
            // this branch is the one taken after each rebuild.
            int ind = pwd_policy_default.indexOf(1);
            pwd_policy_spinner.setSelection(ind);
        }else if(pwd_policy_selected!=pwd_policy_spinner.getSelectedItem()){
            int ind = pwd_policy_id.indexOf(pwd_policy_id);
            pwd_policy_spinner.setSelection(ind);
        }
        pwd_policy_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Maps the spinner position to the policy id through the parallel list, then loads
                // that policy's rules.
                pwd_policy_selected = pwd_policy_id.get(position);
                getPwdPolicy();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void startFadeOut() {
        Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.edit_fab_exit);
        animFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                    // Hides and disables the button only after the fade ends, so the exit
                    // animation stays visible.
                    refresh_button.setVisibility(View.INVISIBLE);
                    refresh_button.setClickable(false);
            }
        });
        refresh_button.startAnimation(animFadeOut);
    }

    private void startFadeIn() {
        Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.edit_fab_enter);
        animFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Enables the button only once the fade-in has finished.
                refresh_button.setVisibility(View.VISIBLE);
                refresh_button.setClickable(true);
            }
        });
        refresh_button.startAnimation(animFadeIn);
    }

    public void toggleRefreshOnNetworkChange() {
        if (VaultUtil.INSTANCE.getAppMode() == Constants.ApplicationMode.ONLINE_MODE)
            startFadeIn();
        else
            startFadeOut();
    }

    public void initialisePwdLengthSpinner() {
        // Starts from the policy minimum; for min 8 and max 12 the spinner offers 8, 9, 10, 11 and
        // 12, and position 2 yields length 10.
        pwd_length = min;
        final ArrayList<Integer> length_values = new ArrayList<Integer>();
        for (int i = min; i <= max; i++)
            length_values.add(i);
        // This local adapter is separate from the policy adapter field of the same name.
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(activity.getSupportActionBar().getThemedContext(), R.layout.pwd_generator_spinner_layout, R.id.text1, length_values);
        pwdLengthSpinner.setAdapter(adapter);
        pwdLengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                pwd_length = length_values.get(position);
                // Each new length reloads the page, which generates a fresh password of that
                // length.
                setUpWebView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against running while detached, since the title updates cast the activity to
        // VaultActivity.
        if (getActivity() != null) {
            mCallback.unlockNavDrawer();
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(((VaultActivity) getActivity()).getActionBarTitle());
            ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(((VaultActivity) getActivity()).getActionBarSubtitle());
            ((VaultActivity) getActivity()).reduceActionBarshadow();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement VaultActivityPwdCallback, otherwise attaching fails with a
            // ClassCastException.
            mCallback = (VaultActivityPwdCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSecretSelectedListener");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
     public void setUpWebView() {
        // Each call re-registers the bridge and clients and reloads the page, so a password is
        // produced only after loading completes, via onPageFinished.
        dummyWebView.getSettings().setJavaScriptEnabled(true);
        dummyWebView.addJavascriptInterface(new WebInterface(getActivity()), "ZohoVaultpwd");
        dummyWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks page console messages as handled.
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        dummyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Generation waits for the page to load so its generatePassword function exists
                // when called.
                generatePassword();
            }
        });
        dummyWebView.loadUrl("file:///android_asset/pwd.html");
    }

    private void generatePassword() {
        // Every argument is sent as a quoted string, numbers included; with length 10 and spl_no 2
        // the call starts generatePassword('10', and carries '2' as the fourth argument.
        evaluateJavaScript("generatePassword('" + pwd_length + "','" + jsEscape(mixed) + "','" + jsEscape(spl_char_reqd) + "','" + spl_no + "','" + jsEscape(begin) + "','" + jsEscape(numerals) + "','" + jsEscape(not_reqd) + "')");
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String jsEscape(String value) {
        // A null value is returned unchanged, and the concatenation in generatePassword then
        // writes the word null between the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added by the later replacements are not
        // doubled again; a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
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
        public void getValue1(String value1) {
            // Bridge methods are called on a thread other than the UI thread, so the field is set
            // here and the text view update is posted to the UI thread.
            generated_pwd = value1;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPwdTxt();
                }
            });
        }
    }

    private void setPwdTxt() {
        password.setText(generated_pwd);
    }

    private void getPwdPolicy() {
        if (pwd_policy_selected == null)
            pwd_policy_selected = 0l;
        new GetPwdPolicyFromDB(this, pwd_policy_selected).execute();
    }

    @Override
    public void onFinishTask(int min, int max, int spl_no, String begin, String numerals, String mixed, String spl_char_reqd, String pwd_name, String pwd_desc, int pwd_age, String not_reqd) {
        this.min = min;
        this.max = max;
        this.begin = begin;
        this.numerals = numerals;
        this.spl_char_reqd = spl_char_reqd;
        this.not_reqd = not_reqd;
        this.mixed = mixed;
        this.spl_no = spl_no;
        this.pwd_desc = pwd_desc;
        this.pwd_name = pwd_name;
        // The length is reset to the new policy's minimum before the spinner and page are rebuilt.
        pwd_length = min;
        initialisePwdLengthSpinner();
        setUpWebView();
    }

    private void triggerClearClipboard(){
        final long clipBoardTimeout = VaultUtil.INSTANCE.getClearClipboardTime();
        // A timeout of 0 turns off automatic clearing; any other value is the delay in
        // milliseconds before clearing.
        if(clipBoardTimeout!=0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VaultUtil.INSTANCE.clearClipBoard();
                }
            }, clipBoardTimeout);
        }
    }

    public void refreshPolicy(boolean isDialogToShow){
        // The endpoint is the delegate's root URL followed by the policy path from resources.
        final String getPwdPolicyUrl = VaultDelegate.dINSTANCE.getRootUrl() + VaultDelegate.dINSTANCE.getResources().getString(R.string.pwd_policy_url);
        new GetPwdPolicyTask(this, isDialogToShow).execute(getPwdPolicyUrl);
    }

    private void regeneratePassword(){
        setUpWebView();
    }

    @SuppressLint("NewApi")
    public void evaluateJavaScript(String javascript_method){
        // A flag of 1 uses evaluateJavascript, a flag of 0 loads a javascript: URL, and any other
        // value runs nothing.
        if(VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable()==1){
            dummyWebView.evaluateJavascript(javascript_method, new ValueCallback<String>() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }else if(VaultDelegate.dINSTANCE.getIsWebViewMethodAvailable()==0){
            dummyWebView.loadUrl("javascript:"+javascript_method);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu themenu,MenuInflater inflater){
        getActivity().getMenuInflater().inflate(R.menu.password_generator_menu, themenu);
        super.onCreateOptionsMenu(themenu, inflater);
    }

    private void animateContainer() {
        // If no activity is attached the container is only made visible, with no animation and no
        // refresh-button update.
        mContainer.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            Animation containerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_secret_details);
            containerAnimation.setDuration(300);
            containerAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The refresh button's state is set as the container starts to appear.
                    toggleRefresh();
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

    @Override
    public void onFinishPwdPolicyTask(int result, String errorMessage, boolean isDialogToShow) {
        // Errors raise an alert; the success toast appears only for a refresh with the dialog flag
        // set.
        if(result == RESPONSE_NULL){
            ((VaultActivity) getActivity()).showErrorAlert(VaultDelegate.dINSTANCE.getResources().getString(R.string.problem_try_again));
        }else if(result == RESPONSE_FAILED){
            ((VaultActivity) getActivity()).showErrorAlert(errorMessage);
        }else if(isDialogToShow){
            Toast.makeText(getActivity(), VaultDelegate.dINSTANCE.getResources().getString(R.string.pwd_policy_refreshed), Toast.LENGTH_SHORT).show();
        }
        // Without the dialog flag this is the initial load, so the container is revealed and the
        // progress view hidden.
        if(!isDialogToShow) {
            animateContainer();
            setLoading(false);
        }
        // The dropdown is rebuilt from the database whatever the result, so stored policies are
        // still listed after a failed refresh.
        setUpPwdPolicyDropDown();
    }

    @Override
    public void onStop(){
        // Restores the action bar shadow that onResume reduced.
        super.onStop();
        ((VaultActivity) getActivity()).setActualActionBarshadow();
    }
}

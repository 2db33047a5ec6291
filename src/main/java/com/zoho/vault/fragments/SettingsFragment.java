/*
 * Builds the settings screen, which shows the stored values for session keep-alive, clipboard
 * clearing, passphrase clearing, theme and auto logon, and lets the user change them. onCreateView
 * inflates the layout once and caches it. initFragment fills each summary row and routes row
 * clicks to onClick. onClick either opens a list dialog or hands the action to the host activity
 * through VaultActivityCallback. Each list dialog preselects the label for the current value,
 * turns the chosen position into milliseconds or a style id, stores it through VaultUtil or
 * VaultDelegate, and then redraws its summary. Clearing offline data runs on an AsyncTask, and a
 * theme change restarts the activity.
 */
package com.zoho.vault.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.adapters.ValueSelectionAdapter;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.VaultAlert;
import com.zoho.vault.util.VaultDelegate;
import com.zoho.vault.util.VaultUtil;

/**
 * Settings fragment whose host must implement VaultActivityCallback, which onAttach enforces with
 * a cast. It keeps its inflated view and its open dialogs in fields so they outlive view
 * recreation and repeated taps.
 */
@SuppressLint("NewApi")
public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in onAttach; onResume and onClick dereference it without a null check, so they rely
     * on the fragment being attached.
     */
    VaultActivityCallback mCallback;
    /**
     * Cached so the settings layout is inflated only once per fragment instance; later
     * onCreateView calls hand back this same view.
     */
    View parentView = null;
    AlertDialog customAlertDialog = null;
    VaultUtil vaultUtil = VaultUtil.INSTANCE;
    VaultDelegate del = VaultDelegate.dINSTANCE;
    /**
     * Held so showKeepAlivePeriod can refuse to open a second copy while one is showing, and so
     * the dialog's own buttons can dismiss it.
     */
    AlertDialog keepAlivePeriodAlert = null;
    ProgressDialog mProgressDialog;
    /**
     * Position last tapped in the keep-alive list; the OK handler reads the adapter's selection,
     * not this field.
     */
    int keepAliveselectedItem = 0;
    AlertDialog clearClipBoardPeriodAlert = null;
    int clearClipBoardselectedItem = 0;
    LinearLayout mContainer;
    AlertDialog clearPassphraseAlert = null;
    int clearPassphraseSelectedItem = 0;
    /**
     * Tinted once in initFragment and shared as the left icon of three summary rows, so it must be
     * set before any of their setters run.
     */
    Drawable timer;

    public SettingsFragment() {

    }


    /**
     * On the first call it inflates the view, sets the title, wires the rows and animates the
     * container. On later calls a cached view that still sits in an old parent is detached and
     * returned at once, without animation. Otherwise control falls through and the container
     * animates again.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (parentView == null) {
            // Inflated with a null root so the view is not attached to any container and can be
            // handed back on later calls.
            parentView = inflater.inflate(R.layout.layout_settings, null);
            mContainer = (LinearLayout) parentView.findViewById(R.id.settings_container);
            setActionBarTitle();
            initFragment();
            animateContainer();
        } else if (parentView.getParent() != null) {
            ((ViewGroup) parentView.getParent()).removeView(parentView);
            return parentView;
        }

        animateContainer();
        return parentView;
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen contributes no items to the action bar menu.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        // The user may come back from the system accessibility settings with the service toggled,
        // so the title and the auto logon row are refreshed on every resume. The parentView check
        // covers a resume that happens before any view exists.
        super.onResume();
        if (getActivity() != null) {
            mCallback.unlockDrawer();
            setActionBarTitle();
            if (parentView != null) {
                setAutoLogonText();
            }
        }

    }

    /**
     * Must run after parentView is inflated. The tinted timer drawable is built first because the
     * summary setters below attach it to their rows.
     */
    private void initFragment() {
        timer = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.timer);
        // SRC_ATOP paints the primary color only over the drawable's opaque pixels, which keeps
        // the icon's shape while recoloring it.
        timer.setColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(vaultUtil.fetchPrimaryColor()), PorterDuff.Mode.SRC_ATOP);

        View clearOfflineDataLayout = parentView.findViewById(R.id.clear_offline_data);
        clearOfflineDataLayout.setOnClickListener(this);

        setKeepAlivePeriodTextView();


        setClearClipBoardTextView();


        setClearPassphraseTextView();

        setThemePositionTextView();

        setAutoLogonText();

        View keepAliveLayout = parentView.findViewById(R.id.keep_alive_period_layout);
        keepAliveLayout.setOnClickListener(this);

        View logoutLayout = parentView.findViewById(R.id.logout_layout);
        logoutLayout.setOnClickListener(this);

        View clearClipboardLayout = parentView.findViewById(R.id.clipboard_time_layout);
        clearClipboardLayout.setOnClickListener(this);

        View clearPassphraseLayout = parentView.findViewById(R.id.clear_passphrase_layout);
        clearPassphraseLayout.setOnClickListener(this);


        View feedBackLayout = parentView.findViewById(R.id.feedback_layout);
        feedBackLayout.setOnClickListener(this);

        View themeLayout = parentView.findViewById(R.id.theme_layout);
        themeLayout.setOnClickListener(this);

        View aboutlayout = parentView.findViewById(R.id.about_vault_layout);
        aboutlayout.setOnClickListener(this);

        View auto_logon_layout = parentView.findViewById(R.id.auto_logon_layout);
        auto_logon_layout.setOnClickListener(this);
    }

    @SuppressWarnings("deprecation")
    public void setAutoLogonText(){
        // On API 16 and later the row reflects the live accessibility state; on older platforms it
        // is disabled and stays unclickable.
        if(Build.VERSION.SDK_INT >= 16){
            changeText();
        } else {
            // Auto logon is unavailable on older platforms: show the row greyed out
            LinearLayout autologon = (LinearLayout) parentView.findViewById(R.id.auto_logon_layout);
            autologon.setEnabled(false);
            autologon.setClickable(false);
            // An alpha animation fixed at 0.5 with zero duration, combined with
            // setFillAfter(true), leaves the row drawn at half opacity after the animation ends.
            AlphaAnimation animation = new AlphaAnimation(0.5f, 0.5f);
            animation.setDuration(0);
            animation.setFillAfter(true);
            autologon.startAnimation(animation);        }
    }
    private void setVersionTextView() {
        TextView versionTextView = (TextView) parentView.findViewById(R.id.version_textview);
        // Produces the localized version label, a space, and the version string from VaultUtil.
        versionTextView.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.version) + " " + VaultUtil.INSTANCE.getVersion());
    }

    private void setActionBarTitle() {
        // getActivity returns null once the fragment is detached, so the title is only set while
        // attached.
        VaultActivity activity = (VaultActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(getTitle());
        }
    }

    public String getTitle() {
        return getString(R.string.settings);
    }


    /**
     * The keep-alive period is stored in milliseconds, and -1 means always logged in. Dividing by
     * 86,400,000 gives whole days; for example, 604,800,000 becomes 7, which is shown as "1"
     * followed by the week string. Only the day counts 1, 7, 14 and 30, which are the ones
     * setKeepAlivePeriod stores, get a label; any other value leaves the text as it was.
     */
    public void setKeepAlivePeriodTextView() {
        long keepAlivePeriodValue = vaultUtil.getKeepAlivePeriod();
        // Integer division truncates, so a stored value that is not a whole number of days rounds
        // down before it is matched.
        long keepAlivePeriod = vaultUtil.getKeepAlivePeriod() / (24 * 3600 * 1000);
        TextView keepAlivePeriodTextView = (TextView) parentView.findViewById(R.id.keepAlivePeriodTextView);
        if (keepAlivePeriodValue != -1) {
            if (keepAlivePeriod == 1)
                keepAlivePeriodTextView.setText("1" + getString(R.string.day));
            else if (keepAlivePeriod == 7)
                keepAlivePeriodTextView.setText("1" + getString(R.string.week));
            else if (keepAlivePeriod == 14)
                keepAlivePeriodTextView.setText("2" + getString(R.string.weeks));
            else if (keepAlivePeriod == 30)
                keepAlivePeriodTextView.setText("1" + getString(R.string.month));
        } else {
            keepAlivePeriodTextView.setText(getString(R.string.logged_in_always));
        }

        keepAlivePeriodTextView.setCompoundDrawablesWithIntrinsicBounds(timer, null, null, null);
    }

    private void setClearClipBoardTextView() {
        // Milliseconds become seconds: 30,000 is shown as "30" plus the seconds string, and 0 is
        // shown as never.
        long clearClipBoard = vaultUtil.getClearClipboardTime() / 1000;
        TextView clearClipBoardTextView = (TextView) parentView.findViewById(R.id.clearClipBoardTextview);
        clearClipBoardTextView.setText(clearClipBoard != 0 ? clearClipBoard + getString(R.string.seconds) : getString(R.string.never));

        clearClipBoardTextView.setCompoundDrawablesWithIntrinsicBounds(timer, null, null, null);
    }

    private void setClearPassphraseTextView() {
        // Milliseconds become minutes: 900,000 gives "15" plus the plural string, 60,000 gives the
        // singular, and 0 shows the when-application-inactive text.
        long clearPassphrase = vaultUtil.getClearPassphrase() / (60 * 1000);
        TextView clearPassphraseTextView = (TextView) parentView.findViewById(R.id.clearPassphraseTextView);
        clearPassphraseTextView.setText(clearPassphrase != 0 ? (clearPassphrase == 1 ? clearPassphrase + getString(R.string.minute) : clearPassphrase + getString(R.string.minutes)) : getString(R.string.when_application_inactive));

        clearPassphraseTextView.setCompoundDrawablesWithIntrinsicBounds(timer, null, null, null);
    }


    /**
     * Routes by view id. The picker rows and the clear-data row are handled here, while feedback,
     * about and logout go to the host activity. Clicks from ids not listed are ignored.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.keep_alive_period_layout:
                showKeepAlivePeriod();
                break;
            case R.id.clear_passphrase_layout:
                showClearPassphrase();
                break;
            case R.id.clipboard_time_layout:
                showClearClipBoardAlert();
                break;
            case R.id.clear_offline_data:
                showConfirmation();
                break;
            case R.id.auto_logon_layout:
                showAccessibilitySettings();
                break;
            case R.id.theme_layout:
                showThemeDialog();
                break;
            case R.id.feedback_layout:
                mCallback.onFeedbackClicked();
                break;
            case R.id.about_vault_layout:
                mCallback.onAboutClicked();
                break;
            case R.id.logout_layout:
                mCallback.performLogoutfromSettings();
                break;
        }
    }

    /**
     * Reads the global accessibility_enabled flag. If the setting is missing, the exception is
     * printed and the value stays 0. When the flag is on, the system accessibility settings open
     * with request code 22 so onActivityResult can refresh the row. When it is off, the host shows
     * its own prompt.
     */
    private void showAccessibilitySettings() {
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(getActivity().getContentResolver(), "accessibility_enabled");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
            if (accessibilityEnabled == 1) {
                startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 22);
            } else {
                mCallback.showAccessibility();
            }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the accessibility dialog, if one is open, whatever request is returning.
        if (accessibility_dialog != null) {
            if (accessibility_dialog.isShowing()) {
                accessibility_dialog.dismiss();
            }
        }
        // Only the accessibility request redraws the auto logon row; request 23 from the input
        // method settings gets no further handling here.
        if (requestCode == 22) {
            setAutoLogonText();
        }

    }

    /**
     * Marks auto logon as on only when global accessibility is enabled and
     * ENABLED_ACCESSIBILITY_SERVICES lists a component containing the app package. The result is
     * drawn as the row's right-hand check icon and is also stored through del.setAutoLogOnEnabled.
     * If accessibility is on but the services setting is null, neither the row nor the stored flag
     * changes.
     */
    private void changeText() {

        if (parentView != null) {

            TextView autologon = (TextView) parentView.findViewById(R.id.robotoTextView_set_autologon);
            int accessibilityEnabled = 0;
            try {
                accessibilityEnabled = Settings.Secure.getInt(getActivity().getContentResolver(), "accessibility_enabled");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(
                    ':');
            if (accessibilityEnabled == 1) {
                // The setting is a colon-separated list of component names. For example,
                // "pkg.one/.ServiceA:com.zoho.vault/.ServiceB" yields two entries, and the second
                // one matches.
                String settingValue = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    mStringColonSplitter.setString(settingValue);

                    // Checked when this app's accessibility service is among the enabled ones
                    boolean flag = false;
                    TextUtils.SimpleStringSplitter splitter = mStringColonSplitter;
                    while (splitter.hasNext()) {
                        String componentName = splitter.next();
                        // This is a substring test, so any entry whose name contains the package
                        // string counts. The loop stops at the first match.
                        if (componentName.contains("com.zoho.vault")) {
                            Drawable img = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.checked);
                            img.setColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(vaultUtil.fetchAccentColor()), PorterDuff.Mode.SRC_ATOP);
                            autologon.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                            del.setAutoLogOnEnabled(true);
                            flag = true;
                            break;
                        }

                    }
                    // Reached when no entry matched, including an empty list; the row shows
                    // unchecked and auto logon is stored as off.
                    if (!flag) {
                        Drawable img = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.unchecked);
                        img.setColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(vaultUtil.fetchAccentColor()), PorterDuff.Mode.SRC_ATOP);
                        autologon.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                        del.setAutoLogOnEnabled(false);

                    }

                }

            } else {
                // Global accessibility is off, so auto logon cannot be active no matter which
                // services are listed.
                Drawable img = VaultDelegate.dINSTANCE.getResources().getDrawable(R.drawable.unchecked);
                img.setColorFilter(VaultDelegate.dINSTANCE.getResources().getColor(vaultUtil.fetchAccentColor()), PorterDuff.Mode.SRC_ATOP);
                autologon.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                del.setAutoLogOnEnabled(false);
            }
        }
    }

    private void showAboutDialog() {
        // Shows a one-button dialog with the app description; OK only dismisses it.
        AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
        alertDialog.setTitle(R.string.about);
        alertDialog.setMessage(R.string.about_vault_desc);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.create().show();
    }

    /**
     * Opens only when a current activity exists, that activity is not finishing, and this dialog
     * is not already showing. This avoids attaching a dialog to a closing window and stops rapid
     * taps from stacking copies. Cancel closes without saving; OK stores the adapter's selection
     * and redraws the summary.
     */
    private void showKeepAlivePeriod() {
        if (VaultUtil.INSTANCE.getCurrentActivity() != null && !VaultUtil.INSTANCE.getCurrentActivity().isFinishing() && (keepAlivePeriodAlert == null || !keepAlivePeriodAlert.isShowing())) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_settings_content, null);
            ListView listView = (ListView) view.findViewById(R.id.settings_content_list);
            TextView descTextView = (TextView) view.findViewById(R.id.settings_subtitle);
            TextView titleView = (TextView) view.findViewById(R.id.settings_title);
            descTextView.setText(R.string.keep_alive_desc);
            String[] values = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.keep_alive_period);
            // The current value is passed as its display label, from getKeepAliveDefaultValue, so
            // the adapter can preselect the matching row.
            final ValueSelectionAdapter adapter = new ValueSelectionAdapter(getActivity(), values, getKeepAliveDefaultValue());
            AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            ((TextView) view.findViewById(R.id.doneButton)).setText(R.string.ok);
            view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the field, which is assigned just before show(), so it is already set
                    // by the time any button can be pressed.
                    keepAlivePeriodAlert.dismiss();
                }
            });
            view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Converts the list position to milliseconds, persists it, and then re-reads
                    // the stored value to redraw the summary; the order matters.
                    setKeepAlivePeriod(adapter.getSelection());
                    setKeepAlivePeriodTextView();
                    keepAlivePeriodAlert.dismiss();
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    keepAliveselectedItem = position;
                    adapter.setSelection(keepAliveselectedItem);
                }
            });
            titleView.setText(R.string.keep_alive_period_alert_title);
            listView.setAdapter(adapter);

            alertDialog.setView(view);
            keepAlivePeriodAlert = alertDialog.create();
            keepAlivePeriodAlert.show();
        }
    }

    /**
     * The array order must match setKeepAlivePeriod: index 0 is 1 day, 1 is 7 days, 2 is 14 days,
     * 3 is 30 days and 4 is always. For example, 1,209,600,000 ms divided by 86,400,000 is 14,
     * which gives values[2]. A stored -1, or any unmatched day count, gives values[4].
     */
    public String getKeepAliveDefaultValue() {
        String[] values = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.keep_alive_period);
        long keepAlivePeriodValue = vaultUtil.getKeepAlivePeriod();
        long keepAlivePeriod = vaultUtil.getKeepAlivePeriod() / (24 * 3600 * 1000);
        if (keepAlivePeriodValue != -1) {
            if (keepAlivePeriod == 1)
                return values[0];
            else if (keepAlivePeriod == 7)
                return values[1];
            else if (keepAlivePeriod == 14)
                return values[2];
            else if (keepAlivePeriod == 30)
                return values[3];
        }
        return values[4];
    }

    public String getThemeDefaultValue() {
        // Maps the stored style id onto the same 0 to 4 order that setThemePosition uses; an
        // unknown id falls back to the first label.
        String[] values = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.themes_array);
        int theme = VaultDelegate.dINSTANCE.getAppTheme();
        return theme == R.style.CustomActionBarTheme ? values[0] :
                theme == R.style.CustomActionBarTheme2 ? values[1] :
                        theme == R.style.CustomActionBarTheme3 ? values[2] :
                                theme == R.style.CustomActionBarTheme4 ? values[3] :
                                        theme == R.style.CustomActionBarTheme5 ? values[4] : values[0];
    }

    /**
     * Index 3 uses 30L so the product is computed as a long: 30 × 86,400,000 is 2,592,000,000,
     * which is above Integer.MAX_VALUE (2,147,483,647). The 14-day value, 1,209,600,000, still
     * fits in an int. Positions outside 0 to 4 change nothing.
     */
    private void setKeepAlivePeriod(int position) {
        if (position == 0) {
            vaultUtil.setKeepAlivePeriod(24 * 3600 * 1000);
        } else if (position == 1) {
            vaultUtil.setKeepAlivePeriod(7 * 24 * 3600 * 1000);
        } else if (position == 2) {
            vaultUtil.setKeepAlivePeriod(14 * 24 * 3600 * 1000);
        } else if (position == 3) {
            vaultUtil.setKeepAlivePeriod(30L * 24 * 3600 * 1000);
        } else if (position == 4) {
            vaultUtil.setKeepAlivePeriod(-1);
        }
    }

    private void setThemePosition(int position) {
        // Each branch runs only when the chosen style differs from the current one, so picking the
        // theme already in use does not restart the activity. Otherwise the style is saved, the
        // label is redrawn, and changeTheme relaunches.
        if (position == 0 && VaultDelegate.dINSTANCE.getAppTheme() != R.style.CustomActionBarTheme) {
            VaultDelegate.dINSTANCE.setAppTheme(R.style.CustomActionBarTheme);
            setThemePositionTextView();
            changeTheme();
        } else if (position == 1 && VaultDelegate.dINSTANCE.getAppTheme() != R.style.CustomActionBarTheme2) {
            VaultDelegate.dINSTANCE.setAppTheme(R.style.CustomActionBarTheme2);
            setThemePositionTextView();
            changeTheme();
        } else if (position == 2 && VaultDelegate.dINSTANCE.getAppTheme() != R.style.CustomActionBarTheme3) {
            VaultDelegate.dINSTANCE.setAppTheme(R.style.CustomActionBarTheme3);
            setThemePositionTextView();
            changeTheme();
        } else if (position == 3 && VaultDelegate.dINSTANCE.getAppTheme() != R.style.CustomActionBarTheme4) {
            VaultDelegate.dINSTANCE.setAppTheme(R.style.CustomActionBarTheme4);
            setThemePositionTextView();
            changeTheme();
        } else if (position == 4 && VaultDelegate.dINSTANCE.getAppTheme() != R.style.CustomActionBarTheme5) {
            VaultDelegate.dINSTANCE.setAppTheme(R.style.CustomActionBarTheme5);
            setThemePositionTextView();
            changeTheme();
        }
    }

    private void showClearClipBoardAlert() {
        // Uses the same guarded, single-instance dialog pattern as the keep-alive picker, here for
        // the clipboard timeout list.
        if (VaultUtil.INSTANCE.getCurrentActivity() != null && !VaultUtil.INSTANCE.getCurrentActivity().isFinishing() && (clearClipBoardPeriodAlert == null || !clearClipBoardPeriodAlert.isShowing())) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_settings_content, null);
            ListView listView = (ListView) view.findViewById(R.id.settings_content_list);
            TextView titleView = (TextView) view.findViewById(R.id.settings_title);
            titleView.setText(R.string.clear_clipboard_alert_title);
            TextView descTextView = (TextView) view.findViewById(R.id.settings_subtitle);
            descTextView.setText(VaultDelegate.dINSTANCE.getResources().getString(R.string.clear_clipboard_desc));
            String[] values = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.clipboard_timeout);
            final ValueSelectionAdapter adapter = new ValueSelectionAdapter(getActivity(), values, getClipboardDefaultValue());
            AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            ((TextView) view.findViewById(R.id.doneButton)).setText(R.string.ok);
            view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clearClipBoardPeriodAlert.dismiss();

                }
            });
            view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Persists the chosen timeout before redrawing, because
                    // setClearClipBoardTextView reads the stored value back.
                    setClearClipboardPeriod(adapter.getSelection());
                    setClearClipBoardTextView();
                    clearClipBoardPeriodAlert.dismiss();
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    clearClipBoardselectedItem = position;
                    adapter.setSelection(clearClipBoardselectedItem);
                }
            });
            listView.setAdapter(adapter);
            alertDialog.setView(view);
            clearClipBoardPeriodAlert = alertDialog.create();
            clearClipBoardPeriodAlert.show();
        }
    }

    /**
     * Stored milliseconds become seconds, and 30, 60, 90 and 120 map to indexes 0 to 3. For
     * example, 90,000 ms gives values[2]. Any other value, including 0, preselects values[0].
     */
    public String getClipboardDefaultValue() {
        String[] values = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.clipboard_timeout);
        long clearClipboardSeconds = vaultUtil.getClearClipboardTime() / 1000;
        return clearClipboardSeconds == 30 ? values[0] : clearClipboardSeconds == 60 ? values[1] : clearClipboardSeconds == 90 ? values[2] : clearClipboardSeconds == 120 ? values[3] : values[0];

    }

    /**
     * The positions match the clipboard_timeout array order; a position outside 0 to 3 leaves the
     * stored time unchanged.
     */
    private void setClearClipboardPeriod(int position) {
        if (position == 0) {
            vaultUtil.setClearClipBoardTime(30 * 1000);

        } else if (position == 1) {
            vaultUtil.setClearClipBoardTime(60 * 1000);

        } else if (position == 2) {
            vaultUtil.setClearClipBoardTime(90 * 1000);

        } else if (position == 3) {
            vaultUtil.setClearClipBoardTime(120 * 1000);
        }
    }

    private void showClearPassphrase() {
        // Uses the same guarded, single-instance dialog pattern for the passphrase-clearing list.
        if (VaultUtil.INSTANCE.getCurrentActivity() != null && !VaultUtil.INSTANCE.getCurrentActivity().isFinishing() && (clearPassphraseAlert == null || !clearPassphraseAlert.isShowing())) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_settings_content, null);
            ListView listView = (ListView) view.findViewById(R.id.settings_content_list);
            TextView descTextView = (TextView) view.findViewById(R.id.settings_subtitle);
            TextView titleView = (TextView) view.findViewById(R.id.settings_title);
            descTextView.setText(R.string.clear_passphrase_desc);
            String[] values = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.clear_passphrase);
            final ValueSelectionAdapter adapter = new ValueSelectionAdapter(getActivity(), values, getClearPassphraseDefaultValue());
            AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            ((TextView) view.findViewById(R.id.doneButton)).setText(R.string.ok);
            view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearPassphraseAlert.dismiss();
                }
            });
            view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the new period first so that setClearPassphraseTextView shows the
                    // updated value.
                    setClearPassphrase(adapter.getSelection());
                    setClearPassphraseTextView();
                    clearPassphraseAlert.dismiss();
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    clearPassphraseSelectedItem = position;
                    adapter.setSelection(clearPassphraseSelectedItem);
                }
            });
            titleView.setText(R.string.clear_passphrase_period_alert_title);
            listView.setAdapter(adapter);

            alertDialog.setView(view);
            clearPassphraseAlert = alertDialog.create();
            clearPassphraseAlert.show();
        }
    }

    /**
     * Stored milliseconds become minutes. 0 maps to values[3], 5 to values[0], 15 to values[1] and
     * 30 to values[2]; any other count preselects values[1]. For example, 1,800,000 ms is 30
     * minutes, which gives values[2].
     */
    public String getClearPassphraseDefaultValue() {
        String[] values = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.clear_passphrase);
        long clearPassphrase = vaultUtil.getClearPassphrase() / (60 * 1000);
        return clearPassphrase == 0 ? values[3] : clearPassphrase == 5 ? values[0] : clearPassphrase == 15 ? values[1] : clearPassphrase == 30 ? values[2] : values[1];
    }

    /**
     * Position 3 stores 0, which the summary shows as the when-application-inactive option.
     */
    private void setClearPassphrase(int position) {
        if (position == 0) {
            vaultUtil.setClearPassphrase(5 * 60 * 1000);
        } else if (position == 1) {
            vaultUtil.setClearPassphrase(15 * 60 * 1000);
        } else if (position == 2) {
            vaultUtil.setClearPassphrase(30 * 60 * 1000);
        } else if (position == 3) {
            vaultUtil.setClearPassphrase(0 * 60 * 1000);
        }
    }

    /**
     * Shows an explanation first; OK then opens the system input method settings with request code
     * 23. It is skipped while no current activity exists or that activity is finishing.
     */
    public void showKeyboardSettings() {
        if (VaultUtil.INSTANCE.getCurrentActivity() != null && !VaultUtil.INSTANCE.getCurrentActivity().isFinishing()) {
            AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            alert.setTitle("Enable Vault Input method");
            alert.setMessage("To enable or disable the Zoho Vault input method for filling usernames and passwords into applications,toggle the Zoho Vault checkbox");
            alert.setPositiveButton(VaultDelegate.dINSTANCE.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                    startActivityForResult(intent, 23);
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();

        }
    }

    /**
     * Splits ENABLED_INPUT_METHODS on colons and returns true as soon as any entry contains the
     * app package string; otherwise it returns false.
     */
    public boolean enabledInputMethods() {
        final String id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
        final TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(
                ':');
        boolean enabled = false;
        TextUtils.SimpleStringSplitter mSplitter = mStringColonSplitter;
        mSplitter.setString(id);
        while (mSplitter.hasNext()) {
            String componentName = mSplitter.next();
            if (componentName.contains("com.zoho.vault")) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }


    /**
     * The cast makes the host contract explicit at attach time. A host that does not implement
     * VaultActivityCallback fails here with a ClassCastException that names the activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (VaultActivityCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSecretSelectedListener");
        }
    }

    /**
     * The host activity implements this interface. This fragment calls five of its methods,
     * unlockDrawer, onFeedbackClicked, onAboutClicked, performLogoutfromSettings and
     * showAccessibility; the two title getters are not called here.
     */
    public interface VaultActivityCallback {
        public String getActionBarTitle();

        public String getActionBarSubtitle();

        public void onFeedbackClicked();

        public void onAboutClicked();

        public void performLogoutfromSettings();

        public void unlockDrawer();

        public void showAccessibility();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and manage the progress dialog, while
     * doInBackground clears the database off the UI thread. The dialog lives in a fragment field
     * so the post step can reach it.
     */
    private class ClearOffDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(VaultDelegate.dINSTANCE.getResources().getString(R.string.clearing_offline_data));
            // Not cancelable, so the user cannot dismiss it while the clear is still running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Void s) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Confirms completion with a short toast once the progress dialog is gone.
            VaultAlert.INSTANCE.showMessage(VaultDelegate.dINSTANCE.getResources().getString(R.string.cleared_successfully), Toast.LENGTH_SHORT);
        }

        @Override
        protected Void doInBackground(Void... params) {
            DBUtil.INSTANCE.clearOfflineData();
            return null;
        }
    }


    /**
     * Read by onActivityResult, which dismisses it if it is still showing.
     */
    AlertDialog accessibility_dialog;

    AlertDialog themeAlert;
    /**
     * Position last tapped in the theme list; the OK handler reads the adapter's selection
     * instead.
     */
    int themePosition;

    /**
     * Asks for confirmation before deleting offline data. Cancel just closes the dialog; OK starts
     * the clearing task and closes the dialog so the task's progress dialog takes over.
     */
    private void showConfirmation() {
        AlertDialog.Builder alert = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_latest, null);
        TextView title = (TextView) alertView.findViewById(R.id.settings_title);
        TextView msg = (TextView) alertView.findViewById(R.id.settings_subtitle);
        title.setText(getString(R.string.clear_offline_data));
        msg.setText(getString(R.string.clear_offline_data_confirmation));
        alertView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customAlertDialog.dismiss();
            }
        });
        alertView.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each confirmation starts a new task instance, because an AsyncTask can be
                // executed only once.
                new ClearOffDataTask().execute();
                customAlertDialog.cancel();
            }
        });
        alert.setView(alertView);
        customAlertDialog = alert.create();
        customAlertDialog.show();
    }

    private void animateContainer(){
        // The container is made visible before the animation starts, so it stays shown even when
        // there is no activity to load the animation from.
        mContainer.setVisibility(View.VISIBLE);
        if(getActivity()!=null) {
            // Loading the animation needs a context, which is only available while the fragment is
            // attached.
            Animation containerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_secret_details);
            containerAnimation.setDuration(300);
            mContainer.startAnimation(containerAnimation);
        }
    }

    /**
     * An Android theme is applied when an activity is created, so a fresh VaultActivity is started
     * and the current one is flagged with setFinish(true) and then finished. The delegate's
     * settings-to-be-shown flag is set before the restart.
     */
    private void changeTheme(){
        VaultDelegate.dINSTANCE.setIsSettingsToBeShownShown(true);
        Intent vaultActivity = new Intent(getActivity(), VaultActivity.class);
        vaultActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(vaultActivity);
        ((VaultActivity)getActivity()).setFinish(true);
        getActivity().finish();
    }

    private void showThemeDialog(){
        // Uses the same guarded, single-instance list dialog for the five themes. OK does not
        // redraw the label itself; setThemePosition does that only when the theme actually
        // changes.
        if (VaultUtil.INSTANCE.getCurrentActivity() != null && !VaultUtil.INSTANCE.getCurrentActivity().isFinishing() && (themeAlert == null || !themeAlert.isShowing())) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_settings_content, null);
            ListView listView = (ListView) view.findViewById(R.id.settings_content_list);
            TextView descTextView = (TextView) view.findViewById(R.id.settings_subtitle);
            TextView titleView = (TextView) view.findViewById(R.id.settings_title);
            descTextView.setText(R.string.choose_theme_desc);
            String[] values = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.themes_array);
            final ValueSelectionAdapter adapter = new ValueSelectionAdapter(getActivity(), values, getThemeDefaultValue());
            AlertDialog.Builder alertDialog = VaultAlert.INSTANCE.getAlertDialogBuilder(getActivity());
            ((TextView) view.findViewById(R.id.doneButton)).setText(R.string.ok);
            view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    themeAlert.dismiss();
                }
            });
            view.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setThemePosition(adapter.getSelection());
                    themeAlert.dismiss();
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    themePosition = position;
                    adapter.setSelection(themePosition);
                }
            });
            titleView.setText(R.string.theme_alert_title);
            listView.setAdapter(adapter);

            alertDialog.setView(view);
            themeAlert = alertDialog.create();
            themeAlert.show();
        }

    }

    /**
     * Maps the stored style id onto the themes_array label in the same 0 to 4 order as the picker;
     * any other style id leaves the label blank.
     */
    private void setThemePositionTextView(){
        int themeId = VaultDelegate.dINSTANCE.getAppTheme();
        String[] themeArray = VaultDelegate.dINSTANCE.getResources().getStringArray(R.array.themes_array);
        String theme_text="";
        switch (themeId){
            case R.style.CustomActionBarTheme:
                theme_text = themeArray[0];
                break;
            case R.style.CustomActionBarTheme2:
                theme_text = themeArray[1];
                break;
            case R.style.CustomActionBarTheme3:
                theme_text = themeArray[2];
                break;
            case R.style.CustomActionBarTheme4:
                theme_text = themeArray[3];
                break;
            case R.style.CustomActionBarTheme5:
                theme_text = themeArray[4];
                break;
        }

        TextView themeTextView = (TextView) parentView.findViewById(R.id.theme_name);
        themeTextView.setText(theme_text);
    }

}

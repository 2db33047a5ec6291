/*
 * Robolectric tests that drive the settings screen through the app's own views, for a user created
 * on a StubServer in each test, and then check that each choice takes effect: timeouts, theme,
 * offline data, auto-logon, feedback and the rate popup. Each test signs in with Journey.unlock
 * and reaches settings through the navigation drawer with settings(). Options are changed with
 * choose(), which taps a row, an entry in the dialog it opens, and OK. reopen() relaunches and
 * unlocks with the passphrase while the account stays signed in, and every caller runs
 * Journey.end() just before it. Device.run and ShadowLooper advance the main looper's clock, so
 * timed behaviour is reached without real waiting.
 */
package com.zoho.vault.fragments;

import static com.zoho.vault.fragments.PasswordGeneratorFragmentTest.drawer;
import static com.zoho.vault.fragments.PasswordGeneratorFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.zoho.utils.customapprate.CustomAppRate;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.LoginActivity;
import com.zoho.vault.activities.PassphraseActivity;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.services.CustomAccessibilityService;
import com.zoho.vault.util.VaultDelegate;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stub.Device;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class SettingsFragmentTest {

    /**
     * JUnit runs this after every test, including one stopped by a failed assertion, so a Journey
     * is always ended even if the test never reached its own Journey.end() call.
     */
    @After
    public void closeApp() {
        Journey.end();
    }

    /**
     * Uses the drawer helper shared with PasswordGeneratorFragmentTest to open Settings under the
     * "Others" group. It returns the same activity so calls can be chained, as in
     * settings(Journey.unlock(...)).
     */
    private static VaultActivity settings(VaultActivity vault) {
        drawer(vault, vault.getString(R.string.others), vault.getString(R.string.action_settings));
        return vault;
    }

    /** Taps the settings row, then the choice at this position in its dialog, then OK. */
    private static void choose(VaultActivity vault, int row, int position) {
        // The dialog is read only after this click and a 100 ms run, because getLatestDialog
        // returns whichever dialog was shown most recently. getChildAt(position) indexes the
        // visible rows, so the list must be unscrolled for the child index and the adapter
        // position to match.
        vault.findViewById(row).performClick();
        Device.run(vault, 100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.settings_content_list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        dialog.findViewById(R.id.doneButton).performClick();
        Device.run(vault, 100);
    }

    /** Starts the app again from the launcher and unlocks it (still signed in). */
    private static VaultActivity reopen() {
        // No sign-in is expected here: after launch the passphrase screen must come first.
        // "correct horse" is the passphrase every test gives its user, and the vault is taken only
        // once that screen is finishing.
        Journey.launch();
        PassphraseActivity screen = Journey.next(PassphraseActivity.class);
        Journey.open(screen, "correct horse");
        Journey.waitUntil(screen::isFinishing);
        return Journey.next(VaultActivity.class);
    }

    /**
     * resolveRefs=true follows theme references down to the final value, so data holds the colour
     * int itself and can be compared with Resources.getColor.
     */
    private static int themeColor(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * Reads the latest popup window the application shadow recorded. The result is false both when
     * no popup was ever shown and when the last one was dismissed.
     */
    private static boolean ratePopupShowing() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing();
    }

    /**
     * Only valid after ratePopupShowing() is true; with no popup recorded, getLatestPopupWindow()
     * gives null and this throws.
     */
    private static void tapInRatePopup(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /**
     * The chosen entries map as the assertions show: keep-alive position 0 is "1 day", clipboard
     * position 0 is "30 seconds", and clear-passphrase position 3 is "when application inactive".
     */
    @Test
    public void chosenTimesAreKeptAfterARestartAndUsed() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        VaultActivity vault = settings(Journey.unlock("alice@example.test", "pw", "correct horse"));
        choose(vault, R.id.keep_alive_period_layout, 0);
        choose(vault, R.id.clipboard_time_layout, 0);
        choose(vault, R.id.clear_passphrase_layout, 3);
        Journey.end();

        // Running Application.onCreate again after the journey ended starts the app from scratch,
        // so the three values shown below must come from stored settings rather than from memory.
        RuntimeEnvironment.getApplication().onCreate();
        VaultActivity again = settings(reopen());
        assertEquals("1 day", text(again, R.id.keepAlivePeriodTextView));
        assertEquals("30 seconds", text(again, R.id.clearClipBoardTextview));
        assertEquals(again.getString(R.string.when_application_inactive), text(again, R.id.clearPassphraseTextView));

        drawer(again, again.getString(R.string.others), again.getString(R.string.password_generator));
        Journey.waitUntil(() -> !text(again, R.id.Password).isEmpty());
        again.findViewById(R.id.pwd_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) again.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clock moves 29 s and then 2 s more, bracketing the 30-second choice: the password is
        // still on the clipboard at 29 s and is gone at 31 s.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(text(again, R.id.Password), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // With "when application inactive" chosen, leaving the app and coming back finishes the
        // vault and asks for the passphrase again.
        Journey.home(again);
        Journey.returnTo(again);
        assertTrue(again.isFinishing());
        PassphraseActivity locked = Journey.next(PassphraseActivity.class);
        // The token is read now, while it is still active, so it can be looked up among the
        // revoked ones after the keep-alive check.
        String token = server.tokens(alice).get(0);
        // a day and an hour since the sign-in: past the chosen keep-alive, not the default two weeks
        VaultDelegate.dINSTANCE.setLoginTimeStamp(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
        // Leaving and returning once more runs the check against the back-dated sign-in: 25 hours
        // exceeds the one-day period, so the token is revoked and the login screen follows.
        Journey.home(locked);
        Journey.returnTo(locked);
        Journey.waitUntil(locked::isFinishing);
        assertTrue(server.revokedTokens().contains(token));
        Journey.next(LoginActivity.class);
    }

    /**
     * Green is the starting theme and dialog position 1 is Blue, as the assertions show.
     */
    @Test
    public void choosingAThemeRestartsTheVaultInItOnSettings() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        VaultActivity vault = settings(Journey.unlock("alice@example.test", "pw", "correct horse"));
        assertEquals("Green", text(vault, R.id.theme_name));
        choose(vault, R.id.theme_layout, 1);
        // Picking a theme finishes the current vault activity. A new one is started, and it must
        // both use the blue colorPrimary and open on the settings page, whose title is checked.
        assertTrue(vault.isFinishing());

        VaultActivity themed = Journey.next(VaultActivity.class);
        Device.run(themed, 500);
        assertEquals(themed.getResources().getColor(R.color.blue_theme_primary_color), themeColor(themed, R.attr.colorPrimary));
        assertEquals("Blue", text(themed, R.id.theme_name));
        assertEquals(themed.getString(R.string.settings), themed.getSupportActionBar().getTitle());
    }

    /**
     * The user has one secret ("Mail"), so an offline list that kept data would show a row for it.
     */
    @Test
    public void clearingOfflineDataEmptiesTheOfflineList() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        server.addSecret(alice, "Mail", "username", "alice", "password", "s3cret!");
        VaultActivity vault = settings(Journey.unlock("alice@example.test", "pw", "correct horse"));
        vault.findViewById(R.id.clear_offline_data).performClick();
        // OK on the confirmation dialog; the test then waits for the success toast before ending,
        // so the clearing has finished first.
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        Journey.waitUntil(() -> vault.getString(R.string.cleared_successfully).equals(ShadowToast.getTextOfLatestToast()));
        Journey.end();

        // The network is off before launch. The dialog an offline launch shows has to be dismissed
        // before the passphrase screen appears.
        Device.network(false);
        Journey.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        PassphraseActivity screen = Journey.next(PassphraseActivity.class);
        Journey.open(screen, "correct horse");
        Journey.waitUntil(screen::isFinishing);
        VaultActivity offline = Journey.next(VaultActivity.class);
        Device.run(offline, 1000);
        ListView list = (ListView) offline.findViewById(R.id.secrets_listview);
        // With footers, ListView.getAdapter() returns the wrapper adapter, whose count includes
        // footer rows. Count equal to footer count therefore means no secret rows: one footer
        // gives 1 == 1, while one offline secret would make it 2.
        assertEquals(list.getFooterViewsCount(), list.getAdapter().getCount());
        assertTrue(offline.findViewById(R.id.emptyView).isShown());
    }

    /**
     * The tapped path is row, "how", then "got it". The last tap must start the system
     * accessibility settings for a result.
     */
    @Test
    public void autoLogonRowLeadsToAccessibilitySettingsAndShowsTheServiceOn() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        VaultActivity vault = settings(Journey.unlock("alice@example.test", "pw", "correct horse"));
        vault.findViewById(R.id.auto_logon_layout).performClick();
        Device.run(vault, 500);
        vault.findViewById(R.id.how).performClick();
        Device.run(vault, 500);
        vault.findViewById(R.id.gotit).performClick();
        Intent settings = shadowOf(vault).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());

        // These two writes stand for the user switching the app's service on in system settings:
        // accessibility is enabled and the enabled-services list holds this service's flattened
        // component name.
        ContentResolver resolver = vault.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(vault, CustomAccessibilityService.class).flattenToString());
        // The result comes back as RESULT_CANCELED, so the check mark can only appear if the app
        // reads the secure settings itself rather than relying on the result code.
        shadowOf(vault).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Device.run(vault, 500);
        // Index 2 of getCompoundDrawables() is the right-hand drawable. The shadow records which
        // resource it was created from.
        Drawable mark = ((TextView) vault.findViewById(R.id.robotoTextView_set_autologon)).getCompoundDrawables()[2];
        assertEquals(R.drawable.checked, shadowOf(mark).getCreatedFromResId());
    }

    /**
     * The same text is sent twice: first while the server is made to answer 503, then after the
     * failures are cleared. Nothing may be recorded for the failed send.
     */
    @Test
    public void feedbackReachesTheServerOrSaysItFailedAndIsRefusedOffline() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        VaultActivity vault = settings(Journey.unlock("alice@example.test", "pw", "correct horse"));
        vault.findViewById(R.id.feedback_layout).performClick();
        Device.run(vault, 500);
        ((EditText) vault.findViewById(R.id.feedback_text)).setText("Please add dark mode");
        Menu menu = ((Toolbar) vault.findViewById(R.id.toolbar)).getMenu();
        server.fail("feedback", 503, null);
        menu.performIdentifierAction(R.id.action_send, 0);
        Journey.waitUntil(() -> vault.getString(R.string.feedback_failure_message).equals(Journey.dialogMessage()));
        assertEquals(0, server.feedback().size());

        // OK closes the failure dialog. The failure setting is then cleared and the same menu
        // action is repeated.
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        server.clearFailures();
        menu.performIdentifierAction(R.id.action_send, 0);
        Journey.waitUntil(() -> vault.getString(R.string.feedback_success_message).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> sent = server.feedback().get(0);
        assertEquals("Please add dark mode", sent.get("userMessage"));
        assertEquals("alice@example.test", sent.get("fromAddress"));
        // The upload file is passed as the assertion message so a failure prints it. It must
        // contain the 2.5.1 version shown on the about screen.
        assertTrue(sent.get("uploadfile"), sent.get("uploadfile").contains("2.5.1"));

        vault.findViewById(R.id.feedback_layout).performClick();
        Device.run(vault, 500);
        ((EditText) vault.findViewById(R.id.feedback_text)).setText("Sent offline");
        // Device.network(false) sends the connectivity broadcast and runs the looper, so the open
        // feedback screen shows the no-network dialog before any send.
        Device.network(false);
        assertEquals(vault.getString(R.string.offline_no_network), Journey.dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        menu.performIdentifierAction(R.id.action_send, 0);
        // Sending while offline gives a dialog instead of a request, so the server still holds
        // only the one earlier message.
        assertEquals(vault.getString(R.string.offline_feedback), Journey.dialogMessage());
        assertEquals(1, server.feedback().size());
    }

    /**
     * The stored version name is set to 2.5.0, while the about screen reports 2.5.1. With that
     * difference the popup appears at the first unlock.
     */
    @Test
    public void aboutShowsTheVersionAndTheRatePopupFollowsTheVersionAndTheReminder() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        VaultDelegate.dINSTANCE.setVersionName("2.5.0");
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        Device.run(vault, 500);
        assertTrue(ratePopupShowing());
        tapInRatePopup(R.id.remind_me_later);
        assertFalse(ratePopupShowing());

        settings(vault).findViewById(R.id.about_vault_layout).performClick();
        Device.run(vault, 500);
        assertEquals("Version 2.5.1", text(vault, R.id.version));
        vault.findViewById(R.id.on_rate_app).performClick();
        // The about screen's rate link uses a market: URI, whereas the popup's "rate us" further
        // down opens the https store page.
        assertEquals("market://details?id=com.zoho.vault", shadowOf(vault).getNextStartedActivity().getDataString());

        SharedPreferences prefs = vault.getSharedPreferences(CustomAppRate.PREFS_FILE_NAME, 0);
        // "Remind me later" must have written a non-zero timestamp into CustomAppRate's
        // preferences file under this key.
        long remindedAt = prefs.getLong("rateDialogRemindedTime", 0);
        assertTrue(remindedAt > 0);
        // three days pass
        prefs.edit().putLong("rateDialogRemindedTime", remindedAt - TimeUnit.DAYS.toMillis(3)).commit();
        // After the timestamp is moved three days back, the next open sees an old reminder and
        // shows the popup again.
        Journey.end();
        VaultActivity later = reopen();
        Device.run(later, 500);
        assertTrue(ratePopupShowing());
        tapInRatePopup(R.id.rate_us);
        assertFalse(ratePopupShowing());
        assertEquals("https://play.google.com/store/apps/details?id=com.zoho.vault",
                shadowOf(later).getNextStartedActivity().getDataString());

        // After "rate us" was chosen, one more reopen must show no popup at all.
        Journey.end();
        Device.run(reopen(), 500);
        assertFalse(ratePopupShowing());
    }
}

/*
 * Robolectric tests of the app's accessibility service, which reacts when a password field in
 * another app gains focus by adding overlay windows. The overlays are a login offer when signed
 * out, a passphrase check, a secret picker or search, and an autofill panel that copies values and
 * pastes them into the form. enableService binds the service the way the system would after the
 * user switches it on. focusPasswordField then sends it a synthetic focus event whose nodes record
 * every paste into the shared pasted list. overlay() and overlayMessage() find what the service
 * put on screen by scanning the views held by Robolectric's window manager.
 */
package com.zoho.vault.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.ClipboardManager;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.LoginActivity;
import com.zoho.vault.activities.VaultActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import stub.Device;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class CustomAccessibilityServiceTest {

    /**
     * The Robolectric application of the running test; every helper looks up its system services
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeApp() {
        Journey.end();
    }

    /** Another app on the device, with its label. */
    private void install(String packageName, String label) {
        // The package is registered with the shadow package manager. nonLocalizedLabel is what
        // ApplicationInfo.loadLabel returns, so any lookup of the app's label gives the given
        // string.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The user turns the app's service on in the system settings; the system binds it. */
    private CustomAccessibilityService enableService() throws Exception {
        // Restricting the query to the app's own package means its manifest must declare exactly
        // one accessibility service. GET_META_DATA is needed so AccessibilityServiceInfo can read
        // the service's configuration.
        Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(found.get(0), app);
        AccessibilityManager manager = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The manager is made to report the service as enabled and accessibility as on, so code
        // asking AccessibilityManager sees the service running.
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
        shadowOf(manager).setEnabled(true);
        CustomAccessibilityService service = Robolectric.buildService(CustomAccessibilityService.class,
                bind.setClassName(app, found.get(0).serviceInfo.name)).create().bind().get();
        // The test calls onServiceConnected itself, as the system does once it has bound an
        // accessibility service. Device.idle then runs whatever that call posted.
        service.onServiceConnected();
        Device.idle();
        return service;
    }

    /** What the other app's fields received by paste: "user=..." / "password=...". */
    private final List<String> pasted = new ArrayList<>();

    /** What a password field gaining focus in another app sends: its node sits in a form with a user name field. */
    private void focusPasswordField(AccessibilityService service, String packageName) {
        // Every call builds new nodes: a form holding a user field and then a password field, both
        // EditText in the given package. Only the password node and the event carry the password
        // flag.
        AccessibilityNodeInfo form = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo user = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo password = AccessibilityNodeInfo.obtain();
        for (AccessibilityNodeInfo field : new AccessibilityNodeInfo[] {user, password}) {
            field.setClassName("android.widget.EditText");
            field.setPackageName(packageName);
            // Compared by identity, so each listener captures its own field's label.
            String name = field == user ? "user=" : "password=";
            shadowOf(field).setOnPerformActionListener((action, args) -> {
                if (action == AccessibilityNodeInfo.ACTION_PASTE) pasted.add(name + clipboard());
                // Reporting true tells the caller the action was performed, for paste and for any
                // other action alike.
                return true;
            });
            shadowOf(form).addChild(field);
        }
        password.setPassword(true);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        event.setPackageName(packageName);
        event.setClassName("android.widget.EditText");
        event.setPassword(true);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(password);
        service.onAccessibilityEvent(event);
        Device.idle();
    }

    /** The overlay window on screen that holds the given view, or null. */
    private View overlay(int id) {
        // Searches every root view the shadow window manager holds. The last root in its list that
        // contains the id wins, and null means no such window is on screen.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View found = null;
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (root.findViewById(id) != null) found = root;
        }
        return found;
    }

    /**
     * The focus in the app's own package must bring no overlay; the same focus in the other app
     * brings the login offer. After "ignore", a later focus in that app brings none.
     */
    @Test
    public void signedOutTheServiceOffersLoginAndIgnoreStopsItForThatApp() throws Exception {
        install("com.example.shop", "Shop");
        CustomAccessibilityService service = enableService();
        focusPasswordField(service, app.getPackageName());
        assertNull(overlay(R.id.login));
        focusPasswordField(service, "com.example.shop");
        View popup = overlay(R.id.login);
        assertNotNull(popup);
        popup.findViewById(R.id.login).performClick();
        assertNull(overlay(R.id.login));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        focusPasswordField(service, "com.example.shop");
        overlay(R.id.login).findViewById(R.id.ignore).performClick();
        assertNull(overlay(R.id.login));
        focusPasswordField(service, "com.example.shop");
        assertNull(overlay(R.id.login));
    }

    private String clipboard() {
        // Uses the older android.text.ClipboardManager text API. It is read inside the paste
        // listener, so it records what the clipboard held at paste time.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    /** The text of the toast-like overlay the service shows last. */
    private String overlayMessage() {
        // Only roots that are themselves TextViews count, as a toast-like window's are. The last
        // one wins, trimmed, and null is returned when there is none.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        String text = null;
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (root instanceof TextView) text = ((TextView) root).getText().toString().trim();
        }
        return text;
    }

    /**
     * The picker must offer exactly one entry, the named secret, whose adapter item is that name
     * as a String. Device.run(null, ...) moves the clock without drawing any activity.
     */
    private void pick(String secretName) {
        ListView options = (ListView) overlay(R.id.options_list).findViewById(R.id.options_list);
        Device.run(null, 100);
        assertEquals(1, options.getCount());
        assertEquals(secretName, options.getAdapter().getItem(0));
        options.performItemClick(options.getChildAt(0), 0, 0);
        Device.run(null, 500);
    }

    /**
     * Two secrets exist, but for the package labelled "Shop" the picker offers only "Shop
     * account".
     */
    @Test
    public void unlockedVaultFillsTheOtherAppsLoginFromTheMatchingSecret() throws Exception {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        server.addSecret(alice, "Shop account", "username", "alice", "password", "s3cret!");
        server.addSecret(alice, "Mail", "username", "alice@mail", "password", "other");
        install("com.example.shop", "Shop");
        install("com.example.notes", "Notes");
        CustomAccessibilityService service = enableService();
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");

        // the vault screen was never stopped: the service asks for the passphrase first
        focusPasswordField(service, "com.example.shop");
        View ask = overlay(R.id.passphrasecheck);
        ((EditText) ask.findViewById(R.id.passphrase)).setText("wrong horse");
        ask.findViewById(R.id.passphrasecheck).performClick();
        // A wrong passphrase shows this message and leaves the passphrase window open for another
        // try.
        assertEquals("Wrong Passphrase", overlayMessage());
        assertNotNull(overlay(R.id.passphrasecheck));
        ((EditText) ask.findViewById(R.id.passphrase)).setText("correct horse");
        ask.findViewById(R.id.passphrasecheck).performClick();
        assertNull(overlay(R.id.passphrasecheck));
        pick("Shop account");
        View fill = overlay(R.id.autofill);
        // The username and password buttons each put their value on the clipboard, replacing the
        // previous one.
        fill.findViewById(R.id.username).performClick();
        assertEquals("alice", clipboard());
        fill.findViewById(R.id.password).performClick();
        assertEquals("s3cret!", clipboard());
        fill.findViewById(R.id.autofill).performClick();
        assertNull(overlay(R.id.autofill));
        // After 2.5 s both pastes have happened, with the password field first and then the user
        // field, as the list order checks.
        Device.run(null, 2500);
        assertEquals(Arrays.asList("password=s3cret!", "user=alice"), pasted);

        // back in the other app within the forget-passphrase period: no passphrase; no match -> search
        Journey.home(vault);
        // "Notes" has no matching secret, so the search window appears and a query for "shop"
        // leads to the same secret.
        focusPasswordField(service, "com.example.notes");
        View search = overlay(R.id.query_string);
        ((EditText) search.findViewById(R.id.query_string)).setText("shop");
        search.findViewById(R.id.search).performClick();
        pick("Shop account");
        overlay(R.id.autofill).findViewById(R.id.ignore).performClick();
        assertNull(overlay(R.id.autofill));
        // After "ignore" on the autofill panel, the next focus in Notes shows neither the search
        // nor the picker.
        focusPasswordField(service, "com.example.notes");
        assertNull(overlay(R.id.query_string));
        assertNull(overlay(R.id.options_list));
    }
}

package com.zoho.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.zoho.vault.activities.LoginActivity;
import com.zoho.vault.activities.PassphraseActivity;
import com.zoho.vault.activities.VaultActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stub.Device;
import stub.SignInPage;
import stub.StubServer;

/** What a user does to reach each screen, from the launcher on, against the stand-ins. */
public final class Journey {

    /**
     * Every controller started, in order. end(), next(), recreate(), home() and returnTo() all
     * look activities up here.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Journey() {
    }

    /** Builds and shows an activity from its intent, as Android does. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Ends the test's app process: what is still open is paused and destroyed. */
    public static void end() {
        for (ActivityController<?> controller : started) {
            Activity activity = controller.get();
            // Already destroyed ones are skipped. The catch covers ones that cannot take pause or
            // stop from their current state.
            if (activity.isDestroyed()) continue;
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already past that state
            }
        }
        started.clear();
        // Runs what the teardown posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server with a clean state (one per test sandbox). */
    public static StubServer server() {
        StubServer server = StubServer.get();
        // Reset on every call, so a test never sees another test's server state.
        server.reset();
        return server;
    }

    /** The message of the app's dialog on top, or null when none shows. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has a settings_subtitle view counts. Any other dialog gives
        // null.
        return dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.settings_subtitle) == null ? null
                : ((TextView) dialog.findViewById(R.id.settings_subtitle)).getText().toString();
    }

    /** Idles the main looper while background tasks run, until the condition holds (30 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        // Background tasks run on real threads, so the limit uses the wall clock. Idling the
        // looper each turn delivers their results to the main thread.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app from the launcher, after its splash. */
    public static LoginActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
        LoginActivity login = start(LoginActivity.class, launcher);
        // 5000 ms so the launch gets past its splash.
        Device.run(login, 5000);
        return login;
    }

    /** Long-press on the logo, pick a server by its label. */
    public static void chooseServer(LoginActivity login, String label) {
        login.findViewById(R.id.logo_img).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.radioServer);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            // Clicks every button whose text equals the label. If none matches, the previous
            // choice stays.
            if (button.getText().toString().equals(label)) button.performClick();
        }
        Device.run(login, 500);
    }

    /**
     * The activity the app started last, started as Android starts it; as Android does, the
     * activities that finished are paused, stopped and destroyed first.
     */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        for (ActivityController<?> controller : started) {
            // Finished activities are destroyed before the next one starts, as the platform does.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        return start(type, intent);
    }

    /** Launch, choose the "Local" server, sign in on the accounts page: the passphrase screen. */
    public static PassphraseActivity signIn(String email, String password) {
        Device.network(true);
        LoginActivity login = launch();
        chooseServer(login, "Local");
        if (!SignInPage.signIn(login, email, password)) fail("sign-in refused");
        // The login screen finishes only once sign-in succeeds in the background.
        waitUntil(login::isFinishing);
        return next(PassphraseActivity.class);
    }

    /** Types the passphrase and taps Open once the screen shows its panel. */
    public static void open(PassphraseActivity screen, String passphrase) {
        waitUntil(() -> screen.findViewById(R.id.passphrase_center).isShown());
        ((EditText) screen.findViewById(R.id.passphrase_edittext)).setText(passphrase);
        screen.findViewById(R.id.openVaultText).performClick();
    }

    /** Signs in and unlocks: the vault screen. */
    public static VaultActivity unlock(String email, String password, String passphrase) {
        PassphraseActivity screen = signIn(email, password);
        open(screen, passphrase);
        waitUntil(screen::isFinishing);
        return next(VaultActivity.class);
    }

    /**
     * Recreates an activity as Android does on a configuration change for this app (targetSdk 22,
     * before API 28): pause, save the state, stop, destroy, and a new instance restored from it.
     * Robolectric's own recreate saves after stop, as Android does only for API 28+ targets.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() != activity) continue;
            android.os.Bundle state = new android.os.Bundle();
            // Saving between pause and stop is the order used before API 28.
            controller.pause().saveInstanceState(state).stop().destroy();
            // Built from the old intent and restored from the saved state. The old controller
            // stays in the list as destroyed.
            ActivityController<T> again = Robolectric.buildActivity((Class<T>) activity.getClass(),
                    activity.getIntent()).setup(state);
            started.add(again);
            return again.get();
        }
        throw new IllegalArgumentException("not started by Journey");
    }

    /** The user presses Home: the activity is paused and stopped and stays in memory. */
    public static void home(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) controller.pause().stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user comes back to an activity left with home(), a moment later (the app reads the wall clock). */
    public static void returnTo(Activity activity) {
        try {
            // The 20 ms pause makes sure the wall clock has moved between leaving and coming back.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        for (ActivityController<?> controller : started) {
            // Restart, then resume, as after onStop.
            if (controller.get() == activity) controller.restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Drives the passphrase screen end to end under Robolectric against a stub server. Each test seeds
 * users and secrets on the server, then signs in or launches the app. It enters passphrases
 * through Journey.open and waits for a dialog message or for the screen to finish. It then checks
 * the next activity, the rows the content provider holds, or what the server recorded. Tests that
 * call Journey.end and then Journey.launch depend on the token, flags and cached data in
 * VaultDelegate and the database surviving that restart.
 */
package com.zoho.vault.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.data.DBContract;
import com.zoho.vault.util.VaultDelegate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stub.Device;
import stub.SignInPage;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class PassphraseActivityTest {

    @After
    public void closeApp() {
        // Runs after every test, whether it passes or fails, so one test's journey is closed
        // before the next test seeds its own server.
        Journey.end();
    }

    /**
     * Counts every row behind a provider URI, using no projection, filter or sort. The
     * try-with-resources block closes the cursor once the count has been read.
     */
    private static int rows(Uri uri) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Returns the name column of the first row in the provider's default order. It assumes at
     * least one secret exists: on an empty table moveToFirst returns false and getString throws.
     */
    private static String firstSecretName() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(DBContract.SECRETS_URI, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(DBContract.Column.ST_SECRET_NAME));
        }
    }

    /**
     * The empty passphrase is asserted without waiting, so its message must already be showing
     * when open returns. The wrong passphrase is awaited, and the screen must stay open after it.
     */
    @Test
    public void pbkdf2PassphraseOpensTheVaultAfterTheFirstSync() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        server.addSecret(alice, "Mail", "username", "alice", "password", "s3cret!");
        server.addChamber(alice, "Team", "shared logins", false);
        PassphraseActivity screen = Journey.signIn("alice@example.test", "pw");
        Journey.waitUntil(() -> screen.findViewById(R.id.passphrase_center).isShown());
        assertEquals("Alice@example.test", ((TextView) screen.findViewById(R.id.userName)).getText().toString());

        Journey.open(screen, "");
        assertEquals(screen.getString(R.string.passphrase_cannot_be_empty), Journey.dialogMessage());
        Journey.open(screen, "wrong horse");
        Journey.waitUntil(() -> screen.getString(R.string.wrong_passphrase).equals(Journey.dialogMessage()));
        assertFalse(screen.isFinishing());

        Journey.open(screen, "correct horse");
        Journey.waitUntil(screen::isFinishing);
        // After the first sync the provider holds the one seeded secret (Mail), one secret type
        // and the one chamber (Team). It also holds as many password-policy rows as the server
        // lists, so that count follows the stub server rather than a fixed number.
        Journey.next(VaultActivity.class);
        assertEquals("Mail", firstSecretName());
        assertEquals(1, rows(DBContract.SECRET_TYPES_URI));
        assertEquals(1, rows(DBContract.CHAMBERS_URI));
        assertEquals(server.policies().size(), rows(DBContract.PWDPOLICY_URI));
    }

    /**
     * This user is created with an explicit SHA256 scheme and a salt the server supplies. Only a
     * non-empty message is awaited after the wrong passphrase, so any error text passes.
     */
    @Test
    public void sha256PassphraseIsCheckedByTheServer() {
        StubServer server = Journey.server();
        server.addUser("bob@example.test", "pw", "correct horse", "SHA256", "s4lt-From-Server", 1000);
        PassphraseActivity screen = Journey.signIn("bob@example.test", "pw");
        Journey.open(screen, "wrong horse");
        Journey.waitUntil(() -> Journey.dialogMessage() != null && !Journey.dialogMessage().isEmpty());
        assertFalse(screen.isFinishing());

        // The error dialog is dismissed first so that the next attempt is not made with it still
        // on top.
        ShadowDialog.getLatestDialog().dismiss();
        Journey.open(screen, "correct horse");
        Journey.waitUntil(screen::isFinishing);
        Journey.next(VaultActivity.class);
    }

    /**
     * The first part unlocks once while online and closes the app. With the network off, the
     * launch shows a dialog, and its done button leads to the passphrase screen. There the wrong
     * passphrase is rejected, and the right one opens the vault with Mail read from local data.
     */
    @Test
    public void offlineUnlockChecksThePassphraseCachedAtTheLastOnlineUnlock() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        server.addSecret(alice, "Mail", "username", "alice", "password", "s3cret!");
        Journey.unlock("alice@example.test", "pw", "correct horse");
        Journey.end();

        Device.network(false);
        Journey.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        PassphraseActivity screen = Journey.next(PassphraseActivity.class);
        Journey.open(screen, "wrong horse");
        Journey.waitUntil(() -> screen.getString(R.string.wrong_passphrase).equals(Journey.dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        Journey.open(screen, "correct horse");
        Journey.waitUntil(screen::isFinishing);
        Journey.next(VaultActivity.class);
        assertEquals("Mail", firstSecretName());
    }

    /**
     * No sign-in or unlock happens here. The token and the logged-in flag are set directly, so the
     * offline launch goes to the passphrase screen with nothing cached, and any passphrase gets
     * no_cached_passphrase.
     */
    @Test
    public void offlineUnlockWithNothingCachedSaysSo() {
        VaultDelegate.dINSTANCE.setAuthToken("token-of-an-earlier-sign-in");
        VaultDelegate.dINSTANCE.setHasEverLoggedIn(true);
        Device.network(false);
        Journey.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        PassphraseActivity screen = Journey.next(PassphraseActivity.class);
        Journey.open(screen, "correct horse");
        Journey.waitUntil(() -> screen.getString(R.string.no_cached_passphrase).equals(Journey.dialogMessage()));
    }

    /**
     * A null passphrase makes a user without a vault. After signing in, the not-registered
     * dialog's cancel button opens sign-up, which is given 1000 ms to run before SignInPage fills
     * it. Sign-up creates the vault on the server and returns to the passphrase screen, where the
     * new passphrase opens the vault.
     */
    @Test
    public void userWithoutVaultSignsUpAndOpensTheNewVault() {
        StubServer server = Journey.server();
        server.addUser("dave@example.test", "pw", null);
        PassphraseActivity screen = Journey.signIn("dave@example.test", "pw");
        Journey.waitUntil(() -> screen.getString(R.string.not_registered_user_msg).equals(Journey.dialogMessage()));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        SignUpActivity signUp = Journey.next(SignUpActivity.class);
        Device.run(signUp, 1000);
        assertTrue(SignInPage.signUp(signUp, "dave@example.test", "new horse"));
        Journey.waitUntil(signUp::isFinishing);
        assertTrue(server.user("dave@example.test").hasVault());

        PassphraseActivity again = Journey.next(PassphraseActivity.class);
        Journey.open(again, "new horse");
        Journey.waitUntil(again::isFinishing);
        Journey.next(VaultActivity.class);
    }

    /**
     * The token is read before the app closes, so it can later be looked up among the revoked
     * tokens. After logout the token is null and vault.db is gone. The login screen, run for 5000
     * ms, loads web_view_url formatted with the three values shown.
     */
    @Test
    public void logoutRevokesTheTokenAndDeletesTheLocalData() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        Journey.unlock("alice@example.test", "pw", "correct horse");
        String token = VaultDelegate.dINSTANCE.getAuthToken();
        Journey.end();

        Device.network(true);
        LoginActivity login = Journey.launch();
        PassphraseActivity screen = Journey.next(PassphraseActivity.class);
        screen.findViewById(R.id.logout_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        Journey.waitUntil(screen::isFinishing);
        assertTrue(server.revokedTokens().contains(token));
        assertEquals(null, VaultDelegate.dINSTANCE.getAuthToken());
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("vault.db").exists());
        LoginActivity again = Journey.next(LoginActivity.class);
        Device.run(again, 5000);
        assertEquals(String.format(again.getString(R.string.web_view_url), "https://accounts.devlocal.example/",
                "2.5.1", StubServer.SERVICE_URL),
                shadowOf((WebView) again.findViewById(R.id.mobile_sso_wv)).getLastLoadedUrl());
    }

    /**
     * 15L * 24 * 3600 * 1000 = 1,296,000,000 ms, which is 15 days. Moving the login time that far
     * back makes the passphrase screen finish on its own at launch, revoke the token and hand over
     * to login.
     */
    @Test
    public void keepAliveExpiryLogsOutOnStart() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        Journey.unlock("alice@example.test", "pw", "correct horse");
        String token = VaultDelegate.dINSTANCE.getAuthToken();
        Journey.end();
        VaultDelegate.dINSTANCE.setLoginTimeStamp(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);

        Device.network(true);
        Journey.launch();
        PassphraseActivity screen = Journey.next(PassphraseActivity.class);
        Journey.waitUntil(screen::isFinishing);
        assertTrue(server.revokedTokens().contains(token));
        Journey.next(LoginActivity.class);
    }
}

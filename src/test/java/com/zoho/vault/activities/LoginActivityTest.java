/*
 * Drives LoginActivity from the launcher through the Journey helpers and checks what a user sees:
 * first the splash and then the accounts sign-in page. It also covers the offer to continue
 * offline when a token is stored and there is no network, the choice of the local server, and
 * sign-in by password and by SAML domain, each ending on the passphrase screen. Each test runs in
 * its own app process.
 */
package com.zoho.vault.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.util.VaultDelegate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zoho.vault.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stub.Device;
import stub.SignInPage;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class LoginActivityTest {

    @After
    public void closeApp() {
        // Destroys the activities still open and idles the main looper, so no pending work runs
        // after the test.
        Journey.end();
    }

    @Test
    public void launcherShowsSplashThenTheAccountsLoginPage() {
        Device.network(true);
        LoginActivity login = Journey.launch();
        // The other tests set state on VaultDelegate.dINSTANCE, so it must be the running
        // application.
        assertSame(RuntimeEnvironment.getApplication(), VaultDelegate.dINSTANCE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.logo_img).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.saml_button).getVisibility());
        WebView web = (WebView) login.findViewById(R.id.mobile_sso_wv);
        // With the default server, the web view loads the web_view_url format filled with the
        // accounts host, a client version and the vault host.
        assertEquals(String.format(login.getString(R.string.web_view_url), "https://accounts.zoho.com/", "2.5.1",
                "https://vault.zoho.com"), shadowOf(web).getLastLoadedUrl());
        // Nothing leaves the login screen until the user signs in.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void storedTokenWithoutNetworkAsksToContinueOffline() {
        // A stored token and the flag of an earlier sign-in, with no network, make the app offer
        // offline use instead of the sign-in page.
        VaultDelegate.dINSTANCE.setAuthToken("token-of-an-earlier-sign-in");
        VaultDelegate.dINSTANCE.setHasEverLoggedIn(true);
        Device.network(false);
        LoginActivity login = Journey.launch();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(R.id.settings_title);
        assertEquals(login.getString(R.string.confirm_offline), title.getText().toString());
        // Accepting the offer leads straight to the passphrase screen without signing in.
        dialog.findViewById(R.id.doneButton).performClick();
        assertTrue(login.isFinishing());
        Journey.next(PassphraseActivity.class);
    }

    @Test
    public void localServerMovesTheAppToTheDevHostsAndStaysChosen() {
        Device.network(true);
        LoginActivity login = Journey.launch();
        Journey.chooseServer(login, "Local");
        VaultDelegate app = VaultDelegate.dINSTANCE;
        assertEquals("https://vault.devlocal.example/", app.getRootUrl());
        assertEquals("https://accounts.devlocal.example/", app.getAccountsUrl());
        WebView web = (WebView) login.findViewById(R.id.mobile_sso_wv);
        assertEquals(String.format(login.getString(R.string.web_view_url), "https://accounts.devlocal.example/",
                "2.5.1", "https://vault.devlocal.example"), shadowOf(web).getLastLoadedUrl());

        // Reopening the server dialog shows that the choice was kept.
        login.findViewById(R.id.logo_img).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.local_server)).isChecked());
    }

    @Test
    public void signInTakesTheTokenAndDataCentreFromTheCookies() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw-alice", "correct horse");
        Device.network(true);
        LoginActivity login = Journey.launch();
        Journey.chooseServer(login, "Local");

        // signIn returns false for a refused password. Idling lets pending work finish before the
        // test checks that the screen stayed open.
        assertFalse(SignInPage.signIn(login, "alice@example.test", "wrong"));
        Device.idle();
        assertFalse(login.isFinishing());

        assertTrue(SignInPage.signIn(login, "alice@example.test", "pw-alice"));
        Journey.waitUntil(login::isFinishing);
        VaultDelegate app = VaultDelegate.dINSTANCE;
        // The app's token must be the first one the server issued to this user, and its root URL
        // must be the server's vault URL.
        assertEquals(server.tokens(server.user("alice@example.test")).get(0), app.getAuthToken());
        assertEquals(server.vaultUrl(), app.getRootUrl());
        Journey.next(PassphraseActivity.class);
    }

    @Test
    public void samlDomainLeadsToThePassphraseScreenAndAnUnknownOneIsRefused() {
        StubServer server = Journey.server();
        // addUser returns the new user, which is then tied to the SAML domain.
        server.addSamlDomain("corp.example.test", server.addUser("carol@corp.example.test", "pw", "correct horse"));
        Device.network(true);
        LoginActivity login = Journey.launch();
        Journey.chooseServer(login, "Local");

        askSaml(login, "unknown.example.test");
        // The refusal appears in the subtitle of a dialog, so the wait polls the latest dialog
        // until it shows the invalid_domain text.
        Journey.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.settings_subtitle) != null
                && login.getString(R.string.invalid_domain).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.settings_subtitle)).getText().toString()));
        assertFalse(login.isFinishing());

        askSaml(login, "corp.example.test");
        Journey.waitUntil(login::isFinishing);
        assertEquals(server.tokens(server.user("carol@corp.example.test")).get(0), VaultDelegate.dINSTANCE.getAuthToken());
        Journey.next(PassphraseActivity.class);
    }

    /**
     * Opens the SAML dialog, types the domain and confirms it. The outcome arrives later, so
     * callers wait for it.
     */
    private static void askSaml(LoginActivity login, String domain) {
        login.findViewById(R.id.saml_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.saml_domain)).setText(domain);
        dialog.findViewById(R.id.doneButton).performClick();
    }
}

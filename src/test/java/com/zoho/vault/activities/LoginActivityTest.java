package com.zoho.vault.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.zoho.vault.R;
import com.zoho.vault.util.VaultDelegate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.Device;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static LoginActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsSplashThenTheAccountsLoginPage() {
        Device.network(true);
        LoginActivity login = launch();
        assertSame(RuntimeEnvironment.getApplication(), VaultDelegate.dINSTANCE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.logo_img).getVisibility());
        assertTrue(login.findViewById(R.id.saml_button).getVisibility() != View.VISIBLE);

        Device.run(login, 5000);
        assertEquals(View.VISIBLE, login.findViewById(R.id.saml_button).getVisibility());
        WebView web = (WebView) login.findViewById(R.id.mobile_sso_wv);
        assertEquals(String.format(login.getString(R.string.web_view_url), "https://accounts.zoho.com/", "2.5.1",
                "https://vault.zoho.com"), shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void storedTokenWithoutNetworkAsksToContinueOffline() {
        VaultDelegate.dINSTANCE.setAuthToken("token-of-an-earlier-sign-in");
        VaultDelegate.dINSTANCE.setHasEverLoggedIn(true);
        Device.network(false);
        LoginActivity login = launch();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = (TextView) dialog.findViewById(R.id.settings_title);
        assertEquals(login.getString(R.string.confirm_offline), title.getText().toString());
        dialog.findViewById(R.id.cancelButton).performClick();
        assertTrue(login.isFinishing());
    }
}

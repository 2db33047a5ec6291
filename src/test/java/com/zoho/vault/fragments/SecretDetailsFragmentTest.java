package com.zoho.vault.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.database.Cursor;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stub.Device;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class SecretDetailsFragmentTest {

    @After
    public void closeApp() {
        Journey.end();
    }

    /** Taps the secret in the list: its details, once decrypted. */
    static View open(VaultActivity vault, String name) {
        Journey.waitUntil(() -> AddSecretTest.listed(vault, name));
        ListView rows = (ListView) vault.findViewById(R.id.secrets_listview);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.secret_name);
            if (title != null && title.getText().toString().equals(name))
                rows.performItemClick(rows.getChildAt(i), rows.getFirstVisiblePosition() + i, 0);
        }
        return shown(vault);
    }

    /** The details screen on top, once its values are decrypted. */
    static View shown(VaultActivity vault) {
        Journey.waitUntil(() -> {
            SecretDetailsFragment details = (SecretDetailsFragment) vault.getSupportFragmentManager().findFragmentByTag("details");
            return details != null && details.isResumed()
                    && details.getView().findViewById(R.id.details_progress).getVisibility() == View.GONE;
        });
        Device.run(vault, 500);
        return vault.getSupportFragmentManager().findFragmentByTag("details").getView();
    }

    /** The row of the details screen with this label. */
    static View row(View details, String label) {
        ViewGroup rows = (ViewGroup) details.findViewById(R.id.details_secret_data_container_values);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView l = (TextView) rows.getChildAt(i).findViewById(R.id.secret_detail_label);
            if (l != null && l.getText().toString().equals(label)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    static String value(View details, String label) {
        return ((TextView) row(details, label).findViewById(R.id.secret_detail_value)).getText().toString();
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip() == null ? null : cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void detailsShowDecryptedFieldsRevealForAWhileAndCopyUntilTheClipboardIsCleared() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        server.addSecret(alice, "Bank", "username", "alice.b").customColumn("Branch", "North 12", "text")
                .note("teller: Bob");
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        AddSecretTest.add(vault, "Mail", "alice", "s3cret!", "", "gate code 1234");

        View details = open(vault, "Mail");
        assertEquals("alice", value(details, "User Name"));
        assertEquals("gate code 1234", value(details, vault.getString(R.string.label_notes)));
        View password = row(details, "Password");
        View plain = password.findViewById(R.id.secret_detail_value);
        assertFalse(plain.isShown());
        password.findViewById(R.id.secret_detail_show).performClick();
        assertTrue(plain.isShown());
        assertEquals("s3cret!", value(details, "Password"));
        Device.run(vault, 15100);
        assertFalse(plain.isShown());

        password.findViewById(R.id.secret_detail_copy).performClick();
        assertEquals("s3cret!", clipboard());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("s3cret!", clipboard());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", clipboard());

        vault.onBackPressed();
        details = open(vault, "Bank");
        assertEquals("North 12", value(details, "Branch"));
        assertEquals("teller: Bob", value(details, vault.getString(R.string.label_notes)));
    }

    private static int offlineAudits() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBContract.OFFLINE_AUDITS_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Reveal, copy and open the URL, a moment apart as a user taps. */
    private static void revealCopyAndOpenUrl(VaultActivity vault, View details) {
        row(details, "Password").findViewById(R.id.secret_detail_show).performClick();
        Device.run(vault, 200);
        row(details, "Password").findViewById(R.id.secret_detail_copy).performClick();
        Device.run(vault, 200);
        row(details, vault.getString(R.string.label_url)).findViewById(R.id.secret_detail_show).performClick();
        Device.run(vault, 200);
    }

    @Test
    public void revealCopyAndOpenUrlAreAuditedAndOfflineAuditsAreSentOnceBackOnline() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        AddSecretTest.add(vault, "Mail", "alice", "s3cret!", StubServer.SERVICE_URL + "/home", "");
        long id = server.secretNamed("Mail").id;

        revealCopyAndOpenUrl(vault, open(vault, "Mail"));
        Journey.waitUntil(() -> server.audits().size() == 3);
        for (Map<String, Object> audit : server.audits()) {
            assertEquals(String.valueOf(id), String.valueOf(audit.get("operatedOnId")));
            assertEquals("Mail", audit.get("operatedOnName"));
            assertEquals("alice@example.test", audit.get("user"));
        }
        vault.onBackPressed();
        vault.onBackPressed();
        Device.run(vault, 500);

        vault.findViewById(R.id.toggle_button).performClick();
        revealCopyAndOpenUrl(vault, open(vault, "Mail"));
        assertEquals(vault.getString(R.string.offline_url_click_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.settings_subtitle)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(3, offlineAudits());
        assertEquals(3, server.audits().size());

        vault.onBackPressed();
        Device.run(vault, 500);
        vault.findViewById(R.id.toggle_button).performClick();
        Journey.waitUntil(() -> server.audits().size() == 6 && offlineAudits() == 0);
    }
}

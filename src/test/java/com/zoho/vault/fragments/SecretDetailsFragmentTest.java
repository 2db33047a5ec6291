/*
 * End-to-end tests of the secret details screen, run in the app process against a StubServer. Each
 * test seeds users and secrets on the server, unlocks the vault through Journey, opens a secret
 * from the list and checks one area of behaviour: decrypted values, the timed reveal, copying and
 * clipboard clearing, audit records online and offline, opening a URL with auto-login, attached
 * files, and permission refusals. The helpers open and shown block until the details fragment is
 * resumed and its progress view is gone, so assertions run only on decrypted values. The helpers
 * row and value then find fields by their visible label.
 */
package com.zoho.vault.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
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

    /**
     * Runs after every test, failing ones included, so the app started by Journey does not carry
     * over into the next test.
     */
    @After
    public void closeApp() {
        Journey.end();
    }

    /** Taps the secret in the list: its details, once decrypted. */
    static View open(VaultActivity vault, String name) {
        // The list row exists only once the list has loaded, so the lookup waits first. It is then
        // fetched again because the wait's lambda only yields a boolean.
        Journey.waitUntil(() -> AddSecretTest.listed(vault, name) != null);
        View row = AddSecretTest.listed(vault, name);
        ListView rows = (ListView) vault.findViewById(R.id.secrets_listview);
        // Clicking with the row's adapter position goes through the list's item click listener, as
        // a real tap would.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        return shown(vault);
    }

    /** The details screen on top, once its values are decrypted. */
    static View shown(VaultActivity vault) {
        // The fragment is found by its "details" tag. getView is read only after the null and
        // resumed checks, because a fragment that is not yet resumed may have no view.
        Journey.waitUntil(() -> {
            SecretDetailsFragment details = (SecretDetailsFragment) vault.getSupportFragmentManager().findFragmentByTag("details");
            return details != null && details.isResumed()
                    && details.getView().findViewById(R.id.details_progress).getVisibility() == View.GONE;
        });
        // Runs the app for another 500 ms after the progress view hides, before the view is
        // returned to the caller.
        Device.run(vault, 500);
        return vault.getSupportFragmentManager().findFragmentByTag("details").getView();
    }

    /** The row of the details screen with this label. */
    static View row(View details, String label) {
        // Compares each child's label text exactly. Children without a label view are skipped, and
        // a missing label fails here with its name rather than later with a NullPointerException.
        ViewGroup rows = (ViewGroup) details.findViewById(R.id.details_secret_data_container_values);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView l = (TextView) rows.getChildAt(i).findViewById(R.id.secret_detail_label);
            if (l != null && l.getText().toString().equals(label)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    static String value(View details, String label) {
        // Reads the text whether or not the value view is visible, so a hidden password's text can
        // be read only after the test has revealed it.
        return ((TextView) row(details, label).findViewById(R.id.secret_detail_value)).getText().toString();
    }

    private static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing was ever copied. The clearing test expects a cleared clipboard
        // to read as an empty string, not as null.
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
        // The password row's value view stays hidden until its show button is tapped.
        assertFalse(plain.isShown());
        password.findViewById(R.id.secret_detail_show).performClick();
        assertTrue(plain.isShown());
        assertEquals("s3cret!", value(details, "Password"));
        // Running 15.1 s of app time must hide the revealed password again, so the reveal lasts
        // less than that.
        Device.run(vault, 15100);
        assertFalse(plain.isShown());

        password.findViewById(R.id.secret_detail_copy).performClick();
        assertEquals("s3cret!", clipboard());
        // After 59 s the copied password is still there, and 2 s later it is gone. This brackets
        // the clearing delay between 59 and 61 seconds after the copy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("s3cret!", clipboard());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", clipboard());

        // Back leaves the details screen so the list is on top for the next open.
        vault.onBackPressed();
        details = open(vault, "Bank");
        assertEquals("North 12", value(details, "Branch"));
        assertEquals("teller: Bob", value(details, vault.getString(R.string.label_notes)));
    }

    private static int offlineAudits() {
        // Counts the rows in the local offline-audit table. The try-with-resources closes the
        // cursor after counting.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DBContract.OFFLINE_AUDITS_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Reveal, copy and open the URL, a moment apart as a user taps. */
    private static void revealCopyAndOpenUrl(VaultActivity vault, View details) {
        // The 200 ms gaps between taps give each action's work a chance to run before the next
        // tap.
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
        // Ids are compared as strings, so the check passes whatever numeric type the audit map
        // holds. Each audit must name the secret, its server id and the signed-in user's email.
        for (Map<String, Object> audit : server.audits()) {
            assertEquals(String.valueOf(id), String.valueOf(audit.get("operatedOnId")));
            assertEquals("Mail", audit.get("operatedOnName"));
            assertEquals("alice@example.test", audit.get("user"));
        }
        vault.onBackPressed();
        vault.onBackPressed();
        Device.run(vault, 500);

        // The drawer header toggle switches the app to offline mode.
        vault.findViewById(R.id.toggle_button).performClick();
        revealCopyAndOpenUrl(vault, open(vault, "Mail"));
        // Offline, the URL action shows the offline message dialog rather than opening the page,
        // but it is still audited.
        assertEquals(vault.getString(R.string.offline_url_click_msg), Journey.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // All three offline actions are queued locally, and the server still holds only the three
        // online audits.
        assertEquals(3, offlineAudits());
        assertEquals(3, server.audits().size());

        vault.onBackPressed();
        Device.run(vault, 500);
        vault.findViewById(R.id.toggle_button).performClick();
        // Waiting on both counts checks that the queued audits are sent and then removed locally:
        // 3 + 3 = 6 on the server and 0 left queued.
        Journey.waitUntil(() -> server.audits().size() == 6 && offlineAudits() == 0);
    }

    @Test
    public void urlOpensInTheAppWithTheDecryptedLoginForAutoLogin() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        String url = StubServer.SERVICE_URL + "/login?next=home";
        AddSecretTest.add(vault, "Mail", "alice", "s3cret!", url, "");

        ((TextView) row(open(vault, "Mail"), vault.getString(R.string.label_url))
                .findViewById(R.id.secret_detail_value)).performClick();
        Device.run(vault, 500);
        WebView page = (WebView) vault.findViewById(R.id.webview_main);
        Journey.waitUntil(() -> page.getVisibility() == View.VISIBLE);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        String login = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(login, login.endsWith(" f(\"s3cret!\",\"alice\",0)"));
    }

    @Test
    public void attachedTextAndImageShowDecryptedOnlineAndFromTheEncryptedCacheOffline() throws Exception {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        StubServer.SecretType files = server.addType("Files", StubServer.field("doc", "Document", "file", false),
                StubServer.field("photo", "Photo", "file", false));
        // The decoded bytes are attached as the photo. The test later expects them to show as a 2
        // by 3 drawable.
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR4nGP4z8AARAwoFABE0AX7pM/egAAAAABJRU5ErkJggg==");
        StubServer.Secret docs = server.addSecret(alice, files, "Docs")
                .file("doc", "notes.txt", "text/plain", "hello file\n".getBytes(StandardCharsets.UTF_8))
                .file("photo", "door.png", "image/png", png);
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");

        View details = open(vault, "Docs");
        assertEquals("notes.txt", value(details, "Document"));
        // The download button opens the file screen. Back returns to details, which shown waits
        // for again before the photo row is used.
        row(details, "Document").findViewById(R.id.secret_detail_download).performClick();
        TextView text = (TextView) shownFile(vault, R.id.file_contents_text);
        assertEquals("hello file\n", text.getText().toString());
        vault.onBackPressed();
        row(shown(vault), "Photo").findViewById(R.id.secret_detail_download).performClick();
        ImageView image = (ImageView) shownFile(vault, R.id.file_contents);
        assertEquals(2, image.getDrawable().getIntrinsicWidth());
        assertEquals(3, image.getDrawable().getIntrinsicHeight());
        vault.onBackPressed();
        vault.onBackPressed();
        Device.run(vault, 500);

        long fileId = docs.files.get(0).fileId;
        // The cached copy sits in the app's files directory, named by file id, an underscore and
        // the file name.
        byte[] cached = Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath(fileId + "_notes.txt").toPath());
        // ISO-8859-1 maps every byte to one character, so any bytes can be searched. The plain
        // text "hello" must not appear, so the cache is stored in a form other than plain text.
        assertFalse(new String(cached, StandardCharsets.ISO_8859_1).contains("hello"));
        // Offline, the download is served from that cache and must still show the decrypted text.
        vault.findViewById(R.id.toggle_button).performClick();
        row(open(vault, "Docs"), "Document").findViewById(R.id.secret_detail_download).performClick();
        assertEquals("hello file\n", ((TextView) shownFile(vault, R.id.file_contents_text)).getText().toString());
    }

    /** The file screen's view of that id once it shows. */
    private static View shownFile(VaultActivity vault, int id) {
        // isShown also requires every ancestor to be visible, so the wait ends only when the file
        // screen is really on top.
        Journey.waitUntil(() -> {
            View v = vault.findViewById(id);
            return v != null && v.isShown();
        });
        return vault.findViewById(id);
    }

    @Test
    public void secretSharedForOneClickLoginDecryptsButCannotBeRevealedCopiedDownloadedOrEdited() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse").joinOrg();
        StubServer.User bob = server.addUser("bob@example.test", "pw", "bob's horse").joinOrg();
        server.addSecret(bob, "Shop").enterprise().set("username", "bob").set("password", "b0b!")
                .file("attachment", "r.txt", "text/plain", "receipt".getBytes(StandardCharsets.UTF_8)).shareWith(alice, 20);
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");

        View details = open(vault, "Shop");
        assertEquals("bob", value(details, "User Name"));
        assertFalse(details.findViewById(R.id.editActionButton).isShown());
        String denied = vault.getString(R.string.no_permission);
        row(details, "Password").findViewById(R.id.secret_detail_show).performClick();
        assertEquals(denied, Journey.dialogMessage());
        assertFalse(row(details, "Password").findViewById(R.id.secret_detail_value).isShown());
        ShadowDialog.getLatestDialog().dismiss();
        row(details, "Password").findViewById(R.id.secret_detail_copy).performClick();
        assertEquals(denied, Journey.dialogMessage());
        // The clipboard must stay null, not merely empty: nothing was copied at all.
        assertEquals(null, clipboard());
        ShadowDialog.getLatestDialog().dismiss();
        row(details, "File").findViewById(R.id.secret_detail_download).performClick();
        assertEquals(denied, Journey.dialogMessage());
        // Refused actions are not audited, so the server receives no audit records.
        assertTrue(server.audits().isEmpty());
    }
}

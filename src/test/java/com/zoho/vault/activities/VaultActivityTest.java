/*
 * Tests the vault screen against the stub server in three scenarios. The first switches between
 * online and offline modes from the drawer and through network changes. The second refreshes the
 * chamber and secret-type headers in the drawer while a list filter stays selected. The third
 * downloads a chamber's secrets for offline use through BulkDownloadService and checks its
 * notifications and failure alert. List, filter, mode and drawer helpers come from
 * SecretsFragmentTest. The service the app starts is run by runStartedService, since Robolectric
 * only records started services.
 */
package com.zoho.vault.activities;

import static com.zoho.vault.fragments.SecretsFragmentTest.alert;
import static com.zoho.vault.fragments.SecretsFragmentTest.drawerRow;
import static com.zoho.vault.fragments.SecretsFragmentTest.tapFilter;
import static com.zoho.vault.fragments.SecretsFragmentTest.toggleMode;
import static com.zoho.vault.fragments.SecretsFragmentTest.unlock;
import static com.zoho.vault.fragments.SecretsFragmentTest.waitFor;
import static com.zoho.vault.fragments.SecretsFragmentTest.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.model.Group;
import com.zoho.vault.services.BulkDownloadService;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.Device;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class VaultActivityTest {

    @After
    public void closeApp() {
        Journey.end();
    }

    /**
     * Text of the user_status view, which reads "Online" or "Offline" in these tests.
     */
    private static String status(VaultActivity vault) {
        return ((TextView) vault.findViewById(R.id.user_status)).getText().toString();
    }

    /**
     * Child names of one drawer group by index. The tests find the new chamber under index 1 and
     * the new secret type under index 2.
     */
    private static List<String> drawerChildren(VaultActivity vault, int group) {
        ExpandableListView list = (ExpandableListView) vault.findViewById(R.id.drawer_list);
        return ((Group) list.getExpandableListAdapter().getGroup(group)).getChildren();
    }

    /**
     * Mail is Alice's favourite and Bank is not, so the favourites filter separates the two rows.
     */
    @Test
    public void drawerToggleAndNetworkSwitchTheMode() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        server.addSecret(alice, "Mail", "username", "alice", "password", "m").favouriteOf(alice);
        server.addSecret(alice, "Bank", "username", "alice", "password", "b");

        VaultActivity vault = unlock();
        waitForList(vault, "Mail", "Bank");
        assertEquals("Online", status(vault));
        toggleMode(vault);
        assertEquals("Offline", status(vault));
        assertEquals(vault.getString(R.string.switch_to_offline_mode), ShadowToast.getTextOfLatestToast());
        // offline the list shows what was kept for offline, not what the server holds now
        server.addSecret(alice, "Shop", "username", "alice", "password", "s").favouriteOf(alice);
        // Shop was added on the server as a favourite after going offline, yet only Mail shows,
        // because the offline list comes from what was kept locally.
        tapFilter(vault, R.string.favourites_text);
        waitForList(vault, "Mail");
        tapFilter(vault, R.string.all_secrets);
        waitForList(vault, "Mail", "Bank");
        // the user's own choice stays when the network changes
        Device.network(true);
        // Running the screen for 300 ms lets it react to the network change before the status is
        // read.
        Device.run(vault, 300);
        assertEquals("Offline", status(vault));

        toggleMode(vault);
        assertEquals("Online", status(vault));
        assertEquals(vault.getString(R.string.switch_back_to_online_mode), ShadowToast.getTextOfLatestToast());
        // This offline switch is forced by losing the network, not chosen by the user. Unlike the
        // manual switch earlier, it shows the offline_no_network alert and is undone when the
        // network returns.
        Device.network(false);
        Device.run(vault, 300);
        assertEquals("Offline", status(vault));
        assertEquals(vault.getString(R.string.offline_no_network), alert());
        ShadowDialog.getLatestDialog().dismiss();
        Device.network(true);
        Device.run(vault, 300);
        assertEquals("Online", status(vault));
        assertEquals(vault.getString(R.string.network_avail_online), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Bob shares Team with Alice, so the shared filter lists only Team. That lets the test check
     * the filter after each refresh.
     */
    @Test
    public void drawerHeadersRefreshChambersAndSecretTypesAndKeepTheSelection() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        StubServer.User bob = server.addUser("bob@example.test", "pw", "bob horse");
        server.addChamber(alice, "Work", "", false);
        server.addSecret(alice, "Mail", "username", "alice", "password", "m");
        server.addSecret(bob, "Team", "username", "bob", "password", "t").shareWith(alice, 30);

        VaultActivity vault = unlock();
        waitForList(vault, "Mail", "Team");
        tapFilter(vault, R.string.shared_to_me_text);
        waitForList(vault, "Team");

        // Home and Wifi are added only on the server after the unlock. They reach the drawer only
        // through the header refresh.
        StubServer.Chamber home = server.addChamber(alice, "Home", "", false);
        server.addSecret(alice, "Wifi", "username", "alice", "password", "w").inChamber(home);
        drawerRow(vault, vault.getString(R.string.chambers), null, false).findViewById(R.id.header_refresh).performClick();
        waitFor(vault, () -> drawerChildren(vault, 1).contains("Home"));
        assertEquals(vault.getString(R.string.refresh_complete), ShadowToast.getTextOfLatestToast());
        // The list still shows only Team, so the refresh kept the shared filter. The title check
        // below confirms the same after the type refresh.
        waitForList(vault, "Team");

        server.addType("Note", StubServer.field("text", "Text", "text", true));
        drawerRow(vault, vault.getString(R.string.secret_types), null, false).findViewById(R.id.header_refresh).performClick();
        waitFor(vault, () -> drawerChildren(vault, 2).contains("Note"));
        waitForList(vault, "Team");
        assertEquals(vault.getString(R.string.shared_to_me_text), vault.getActionBarTitle());

        // With true, drawerRow selects the row and the list switches to the chamber's secrets. The
        // other calls pass false and only use the returned row view.
        drawerRow(vault, vault.getString(R.string.chambers), "Home", true);
        waitForList(vault, "Wifi");
    }

    /**
     * Mail is in the Work chamber and Bank is not. Wiki joins Work only after the first sync, so
     * it can reach the offline list only through the download.
     */
    @Test
    public void bulkDownloadKeepsAChambersSecretsForOfflineAndReportsAFailure() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        StubServer.Chamber work = server.addChamber(alice, "Work", "", false);
        server.addSecret(alice, "Mail", "username", "alice", "password", "m").inChamber(work);
        server.addSecret(alice, "Bank", "username", "alice", "password", "b");

        VaultActivity vault = unlock();
        waitForList(vault, "Mail", "Bank");
        server.addSecret(alice, "Wiki", "username", "alice", "password", "w").inChamber(work);
        NotificationManager notifications = (NotificationManager) vault.getSystemService(Context.NOTIFICATION_SERVICE);
        String chambers = vault.getString(R.string.chambers);
        // Holding the server's monitor keeps the download before its first page. This way there is
        // exactly one notification while the block runs, and it must be ongoing. Leaving the block
        // lets the download finish.
        synchronized (server) {
            // the server is busy: the download waits for its first page
            drawerRow(vault, chambers, "Work", false).findViewById(R.id.download_image).performClick();
            runStartedService();
            Journey.waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
            Notification progress = shadowOf(notifications).getAllNotifications().get(0);
            assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        }
        String done = "Chamber(Work) downloaded successfully";
        // The count stays at one, so the success text replaces the progress notification rather
        // than adding a second one.
        waitFor(vault, () -> shadowOf(notifications).getAllNotifications().size() == 1
                && done.equals(text(shadowOf(notifications).getAllNotifications().get(0))));
        TextView downloaded = (TextView) drawerRow(vault, chambers, "Work", false).findViewById(R.id.downloaded_at);
        assertTrue(downloaded.isShown());
        assertTrue(downloaded.getText().toString().startsWith(vault.getString(R.string.download_text)));

        // Offline, the Work chamber lists Mail and Wiki, both taken from the download.
        toggleMode(vault);
        drawerRow(vault, chambers, "Work", true);
        waitForList(vault, "Mail", "Wiki");

        toggleMode(vault);
        // From here the chamber's secrets call fails with this message. The second download must
        // then report it as an alert and as a download_failed notification.
        server.fail("chamberSecrets", 200, "Chamber is not available");
        drawerRow(vault, chambers, "Work", false).findViewById(R.id.download_image).performClick();
        runStartedService();
        waitFor(vault, () -> "Chamber is not available".equals(alert()));
        boolean failed = false;
        // Every notification is scanned, because the earlier success notification may still be
        // listed next to the failure one.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            failed |= vault.getString(R.string.download_failed).equals(text(n));
        }
        assertTrue(failed);
        int alerts = 0;
        // Only dialogs still showing with this text are counted. Exactly one means the failure is
        // reported once.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && "Chamber is not available".equals(alertText(dialog))) alerts++;
        }
        assertEquals(1, alerts);
    }

    /** Android runs the service the app started, from its intent. */
    private static void runStartedService() {
        // Takes the next started-service intent, so each call consumes one download tap. It then
        // runs create and a single startCommand with flags 0 and start id 1, the way the system
        // would.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BulkDownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(BulkDownloadService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Reads EXTRA_TEXT from the notification's extras and returns null when it is absent. Callers
     * compare with the expected string on the left for that reason.
     */
    private static String text(Notification notification) {
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        return text == null ? null : text.toString();
    }

    /**
     * The alert's text is the settings_subtitle view. Dialogs without that view give null and are
     * not counted.
     */
    private static String alertText(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(R.id.settings_subtitle);
        return message == null ? null : message.getText().toString();
    }
}

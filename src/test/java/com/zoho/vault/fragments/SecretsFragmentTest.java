/*
 * Journey tests of the secrets list screen. Each test seeds a StubServer, unlocks the vault and
 * then drives the list through drawer filters, pull-to-refresh, paging, search, favourite stars,
 * the sharing popup and multi-select delete, usually both online and offline. The helpers read the
 * list's contents from the cursor behind its adapter, not from drawn rows, so rows scrolled off
 * screen still count. waitFor advances app time 100 ms per poll, so frames and delayed posts run
 * while background work finishes. unlock turns on real view animations after signing in, and the
 * restart test switches them off around a relaunch and on again afterwards.
 */
package com.zoho.vault.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.HintActivity;
import com.zoho.vault.activities.PassphraseActivity;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.model.Group;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import stub.Device;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class SecretsFragmentTest {

    /**
     * Runs after every test, failing ones included, so each test starts a fresh app.
     */
    @After
    public void closeApp() {
        Journey.end();
    }

    /**
     * Signs in and unlocks alice; from then on view animations move as the device draws frames
     * (the pull-to-refresh spinner reports its end through View.onAnimationEnd, which
     * Robolectric's own animation runner never calls).
     */
    public static VaultActivity unlock() {
        // Signing in happens before animations are switched over, so the unlock journey runs with
        // Robolectric's default animation handling.
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        ShadowView.setUseRealViewAnimations(true);
        return vault;
    }

    /** Lets the app's time run (frames, delayed posts) while background tasks work, until the condition holds. */
    public static void waitFor(VaultActivity vault, BooleanSupplier condition) {
        // Each poll first runs 100 ms of app time and then checks the condition, so even a
        // condition that already holds costs one step.
        Journey.waitUntil(() -> {
            Device.run(vault, 100);
            return condition.getAsBoolean();
        });
    }

    /** The list of the fragment on screen (secrets or search results). */
    public static ListView list(VaultActivity vault) {
        // Uses whichever fragment is current, so the same lookup serves the secrets list and the
        // search results.
        return (ListView) vault.getCurrentFragment().getView().findViewById(R.id.secrets_listview);
    }

    /** The cursor rows of the list on screen, as column -> value of one column. */
    public static List<String> shown(VaultActivity vault, String column) {
        // The list has a footer, so its adapter is a HeaderViewListAdapter. Unwrapping it gives
        // the CursorAdapter, whose count covers data rows only, without the footer.
        CursorAdapter adapter = (CursorAdapter) ((HeaderViewListAdapter) list(vault).getAdapter()).getWrappedAdapter();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A CursorAdapter's getItem moves its one cursor to position i and returns it, so the
            // value is read at once, before the next move.
            Cursor c = (Cursor) adapter.getItem(i);
            values.add(c.getString(c.getColumnIndex(column)));
        }
        return values;
    }

    /** Waits until the list shows exactly these names (any order), then checks its footer or empty view. */
    public static void waitForList(VaultActivity vault, String... names) {
        // Both lists are sorted in natural order, so the match ignores order but still counts
        // duplicates. For example, wanting Mail and Bank matches a list showing Bank then Mail.
        List<String> want = new ArrayList<>(Arrays.asList(names));
        want.sort(null);
        try {
            waitFor(vault, () -> {
                List<String> got = shown(vault, "st_secret_name");
                got.sort(null);
                // Also requires the update progress view to be hidden, so a list that is still
                // refreshing does not pass early.
                return got.equals(want) && !vault.getCurrentFragment().getView()
                        .findViewById(R.id.secrets_update_progress).isShown();
            });
        } catch (AssertionError e) {
            // Replaces a failed wait's AssertionError with one that names what the list showed and
            // what was wanted.
            throw new AssertionError("list shows " + shown(vault, "st_secret_name") + ", not " + want);
        }
        View root = vault.getCurrentFragment().getView();
        // For four names the footer must read "Showing 4 secrets." An empty list must show the
        // empty view instead.
        if (names.length > 0) {
            assertEquals("Showing " + names.length + " secrets.",
                    ((TextView) root.findViewById(R.id.footer_text)).getText().toString());
        } else {
            assertTrue(root.findViewById(R.id.emptyView).isShown());
        }
    }

    /** The row of the list on screen that shows this secret. */
    public static View row(VaultActivity vault, String name) {
        ListView list = list(vault);
        int position = shown(vault, "st_secret_name").indexOf(name);
        // Scrolling to the row first makes it a laid-out child. Its child index is the adapter
        // position minus the first visible position; for example, position 150 with 148 first
        // visible gives child 2.
        list.setSelection(position);
        Device.run(vault, 200);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens the drawer and returns the row of a group header (child null) or of a child, tapped if asked. */
    public static View drawerRow(VaultActivity vault, String group, String child, boolean tap) {
        ((DrawerLayout) vault.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        // Opens the drawer and runs 500 ms so it is laid out before its list is read.
        Device.run(vault, 500);
        ExpandableListView list = (ExpandableListView) vault.findViewById(R.id.drawer_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            Group entry = (Group) adapter.getGroup(g);
            if (!entry.getName().equals(group)) continue;
            // A child has a flat list position only while its group is expanded, so a collapsed
            // group is expanded by clicking its header first.
            if (child != null && !list.isGroupExpanded(g)) {
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
                Device.run(vault, 500);
            }
            // The child's index comes from the group's own child list, which this lookup expects
            // to match the adapter's order.
            long packed = child == null ? ExpandableListView.getPackedPositionForGroup(g)
                    : ExpandableListView.getPackedPositionForChild(g, entry.getChildren().indexOf(child));
            int flat = list.getFlatListPosition(packed);
            list.setSelection(flat);
            Device.run(vault, 200);
            View row = list.getChildAt(flat - list.getFirstVisiblePosition());
            if (tap) {
                list.performItemClick(row, flat, 0);
                Device.run(vault, 500);
            }
            return row;
        }
        // Reached only when no group has the given name.
        throw new AssertionError("no drawer group " + group);
    }

    public static void tapFilter(VaultActivity vault, int filterName) {
        // Filters are children of the drawer's filters group, matched by their displayed string.
        drawerRow(vault, vault.getString(R.string.filters), vault.getString(filterName), true);
    }

    /** The drawer header's online/offline toggle. */
    public static void toggleMode(VaultActivity vault) {
        vault.findViewById(R.id.toggle_button).performClick();
        Device.run(vault, 300);
    }

    /** The message of the alert on screen, or null. */
    public static String alert() {
        // Only the most recent dialog is checked, and one that has been dismissed counts as no
        // alert.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = (TextView) dialog.findViewById(R.id.settings_subtitle);
        // The message is read from the settings_subtitle view, so a dialog without that view also
        // yields null.
        return message == null ? null : message.getText().toString();
    }

    /** A finger pulls the list down from its top. */
    static void pullDown(VaultActivity vault) {
        View layout = vault.findViewById(R.id.swiperefresh_listview);
        // Every event shares one down time. Each move's event time is t + y, so a move at y = 400
        // is stamped 400 ms after the press.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // Moves 25 px at a time from 25 to 800, which is 32 moves, then lifts at 900 ms. The final
        // 1000 ms of app time lets the refresh start and its spinner animate.
        for (int y = 25; y <= 800; y += 25) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
        Device.run(vault, 1000);
    }

    /** Taps the search action, types the query and submits it. */
    static void search(VaultActivity vault, String query) {
        Device.run(vault, 300);
        MenuItem item = ((Toolbar) vault.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search view is expanded before the query is set. Passing true to setQuery submits
        // the query as well as typing it.
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
        Device.run(vault, 300);
    }

    static StubServer.User alice(StubServer server) {
        // Adds the user with the email and passphrase that unlock signs in with.
        return server.addUser("alice@example.test", "pw", "correct horse");
    }

    @Test
    public void browseShowsEachDrawerEntrysSecretsAndRefreshes() {
        StubServer server = Journey.server();
        StubServer.User alice = alice(server);
        StubServer.User bob = server.addUser("bob@example.test", "pw", "bob horse");
        StubServer.Chamber work = server.addChamber(alice, "Work", "", false);
        StubServer.SecretType note = server.addType("Note", StubServer.field("text", "Text", "text", true));
        server.addSecret(alice, "Mail", "username", "alice", "password", "m").favouriteOf(alice).inChamber(work);
        server.addSecret(alice, "Bank", "username", "alice", "password", "b").shareWith(bob, 30);
        server.addSecret(bob, "Team", "username", "bob", "password", "t").shareWith(alice, 30);
        server.addSecret(alice, note, "Wifi", "text", "w");

        VaultActivity vault = unlock();
        waitForList(vault, "Mail", "Bank", "Team", "Wifi");
        // The hint screen starts after the first list load. A tap on its content finishes it.
        HintActivity hint = Journey.next(HintActivity.class);
        ((ViewGroup) hint.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(hint.isFinishing());

        // Added only on the server, so it can appear in the list only through the pull-to-refresh
        // that follows.
        server.addSecret(alice, "Shop", "username", "alice", "password", "s");
        pullDown(vault);
        waitForList(vault, "Mail", "Bank", "Team", "Wifi", "Shop");

        tapFilter(vault, R.string.favourites_text);
        waitForList(vault, "Mail");
        tapFilter(vault, R.string.shared_by_me_text);
        waitForList(vault, "Bank");
        tapFilter(vault, R.string.shared_to_me_text);
        waitForList(vault, "Team");
        tapFilter(vault, R.string.all_shared_secrets_text);
        waitForList(vault, "Bank", "Team");
        drawerRow(vault, vault.getString(R.string.chambers), "Work", true);
        waitForList(vault, "Mail");
        drawerRow(vault, vault.getString(R.string.secret_types), "Note", true);
        waitForList(vault, "Wifi");
        tapFilter(vault, R.string.all_secrets);
        waitForList(vault, "Mail", "Bank", "Team", "Wifi", "Shop");
        // the hint shows once only
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void scrollingToTheEndOfAFullPageLoadsTheNextPage() {
        StubServer server = Journey.server();
        StubServer.User alice = alice(server);
        // 201 secrets named S001 to S201, one more than the first page of 200 the test expects.
        for (int i = 1; i <= 201; i++) server.addSecret(alice, String.format("S%03d", i));

        VaultActivity vault = unlock();
        waitFor(vault, () -> shown(vault, "st_secret_name").size() == 200);
        ListView list = list(vault);
        // the last row on screen, and with it the footer
        list.setSelection(list.getCount() - 2);
        waitFor(vault, () -> shown(vault, "st_secret_name").size() == 201);
        // The name at index 200 is the 201st entry, which the test expects to be S201.
        assertEquals("S201", shown(vault, "st_secret_name").get(200));
        // Scrolling to the end again after the second page arrives lets the footer update to the
        // new total.
        list.setSelection(list.getCount() - 2);
        Device.run(vault, 1000);
        assertEquals("Showing 201 secrets.", ((TextView) vault.findViewById(R.id.footer_text)).getText().toString());
    }

    @Test
    public void searchShowsOnlyMatchingSecretsOnlineAndOffline() {
        StubServer server = Journey.server();
        StubServer.User alice = alice(server);
        server.addSecret(alice, "Mail", "username", "alice", "password", "m");
        server.addSecret(alice, "Gmail", "username", "alice", "password", "g");
        server.addSecret(alice, "Bank", "username", "alice", "password", "b");

        VaultActivity vault = unlock();
        waitForList(vault, "Mail", "Gmail", "Bank");
        // Added after the list has loaded, so it exists on the server but not in the local cache.
        server.addSecret(alice, "Mail archive", "username", "alice", "password", "a");
        search(vault, "mail");
        // Online search includes the server-only secret, and "mail" also matches "Gmail", so the
        // match is a substring match.
        waitForList(vault, "Mail", "Gmail", "Mail archive");
        vault.onBackPressed();
        search(vault, "zzz");
        waitForList(vault);
        vault.onBackPressed();
        // Back restores the full list, still without the server-only secret.
        waitForList(vault, "Mail", "Gmail", "Bank");

        toggleMode(vault);
        search(vault, "MAIL");
        // Offline search on the cache ignores case but cannot find the secret added only on the
        // server.
        waitForList(vault, "Mail", "Gmail");
    }

    @Test
    public void starTogglesTheFavouriteOnlineAndQueuesItOffline() {
        StubServer server = Journey.server();
        StubServer.User alice = alice(server);
        StubServer.Secret mail = server.addSecret(alice, "Mail", "username", "alice", "password", "m");
        StubServer.Secret bank = server.addSecret(alice, "Bank", "username", "alice", "password", "b");

        VaultActivity vault = unlock();
        waitForList(vault, "Mail", "Bank");
        row(vault, "Bank").findViewById(R.id.secret_fav_image).performClick();
        // Waits on the cursor's favourite column for that row, which must become "1".
        waitFor(vault, () -> shown(vault, "st_is_favourite").get(shown(vault, "st_secret_name").indexOf("Bank")).equals("1"));
        assertEquals(Arrays.asList(bank.id), new ArrayList<>(alice.favourites));
        tapFilter(vault, R.string.favourites_text);
        waitForList(vault, "Bank");
        row(vault, "Bank").findViewById(R.id.secret_fav_image).performClick();
        // Unstarring from the favourites filter removes the favourite on the server.
        waitFor(vault, () -> alice.favourites.isEmpty());
        tapFilter(vault, R.string.all_secrets);
        waitForList(vault, "Mail", "Bank");

        // Offline, the star changes the local cursor and the favourites filter, but the server
        // keeps no favourites until the app is online again.
        toggleMode(vault);
        row(vault, "Mail").findViewById(R.id.secret_fav_image).performClick();
        waitFor(vault, () -> shown(vault, "st_is_favourite").get(shown(vault, "st_secret_name").indexOf("Mail")).equals("1"));
        assertTrue(alice.favourites.isEmpty());
        tapFilter(vault, R.string.favourites_text);
        waitForList(vault, "Mail");
        toggleMode(vault);
        waitFor(vault, () -> alice.favourites.contains(mail.id));
    }

    @Test
    public void favouriteQueuedOfflineIsSentOnlyOnce() {
        StubServer server = Journey.server();
        StubServer.User alice = alice(server);
        StubServer.Secret mail = server.addSecret(alice, "Mail", "username", "alice", "password", "m");
        VaultActivity vault = unlock();
        waitForList(vault, "Mail");
        // Drops the device's network rather than using the mode toggle; the header status must
        // then read offline.
        Device.network(false);
        Device.run(vault, 300);
        assertEquals(vault.getString(R.string.offline), ((TextView) vault.findViewById(R.id.user_status)).getText().toString());
        row(vault, "Mail").findViewById(R.id.secret_fav_image).performClick();
        // Index 0 is used because Mail is the only row.
        waitFor(vault, () -> shown(vault, "st_is_favourite").get(0).equals("1"));
        Device.run(vault, 1000);
        // Ends the app with the favourite still queued, so the queue must survive a restart.
        Journey.end();

        // the app starts again without a network, which comes back at the passphrase screen
        ShadowView.setUseRealViewAnimations(false);
        Journey.launch();
        PassphraseActivity screen = Journey.next(PassphraseActivity.class);
        Device.network(true);
        Device.run(screen, 300);
        Journey.open(screen, "correct horse");
        Journey.waitUntil(screen::isFinishing);
        VaultActivity again = Journey.next(VaultActivity.class);
        ShadowView.setUseRealViewAnimations(true);
        // After unlocking with the network back, the queued favourite reaches the server.
        waitFor(again, () -> alice.favourites.contains(mail.id));
        waitForList(again, "Mail");
        // Unstarring online clears the server favourite. This lets the later check catch a second
        // send of the old queued star.
        row(again, "Mail").findViewById(R.id.secret_fav_image).performClick();
        waitFor(again, () -> alice.favourites.isEmpty());

        Device.network(false);
        Device.run(again, 300);
        Device.network(true);
        // A network drop and return shows the back-online toast.
        waitFor(again, () -> again.getString(R.string.network_avail_online).equals(ShadowToast.getTextOfLatestToast()));
        Device.run(again, 1000);
        // One second later the server still has no favourite, so the star queued offline was not
        // sent a second time.
        assertTrue(alice.favourites.isEmpty());
    }

    @Test
    public void sharedIconShowsWhoTheSecretIsSharedWithOnlineAndFromTheCacheOffline() {
        StubServer server = Journey.server();
        StubServer.User alice = alice(server);
        StubServer.User bob = server.addUser("bob@example.test", "pw", "bob horse");
        StubServer.User carol = server.addUser("carol@example.test", "pw", "carol horse");
        server.addSecret(alice, "Bank", "username", "alice", "password", "b").shareWith(bob, 30).shareWith(carol, 40);
        server.addSecret(bob, "Team", "username", "bob", "password", "t").shareWith(alice, 30);

        VaultActivity vault = unlock();
        waitForList(vault, "Bank", "Team");
        List<String> expected = Arrays.asList("bob@example.test View", "carol@example.test Modify");
        row(vault, "Bank").findViewById(R.id.img_shared).performClick();
        // The popup fills its user list from the server online, so the test waits for it to have
        // entries.
        waitFor(vault, () -> !sharedWith().isEmpty());
        assertEquals(expected, sharedWith());
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        // Team is shared to the user, not by them, so its shared icon gives the denial alert
        // instead of a list.
        row(vault, "Team").findViewById(R.id.img_shared).performClick();
        assertEquals(vault.getString(R.string.share_permission_denial), alert());

        // Offline, the same list comes from the cache and is expected at once, without waiting.
        toggleMode(vault);
        row(vault, "Bank").findViewById(R.id.img_shared).performClick();
        assertEquals(expected, sharedWith());
    }

    /** "email permission" of each user in the sharing popup on screen. */
    static List<String> sharedWith() {
        List<String> users = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog showing, the list is null and an empty list is returned.
        LinearLayout list = dialog == null || !dialog.isShowing() ? null : (LinearLayout) dialog.findViewById(R.id.sharedUser);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View user = list.getChildAt(i);
            users.add(((TextView) user.findViewById(R.id.email)).getText() + " "
                    + ((TextView) user.findViewById(R.id.permission)).getText());
        }
        return users;
    }

    @Test
    public void deleteRemovesTheSelectedSecretsAndNamesTheOnesTheServerRefuses() {
        StubServer server = Journey.server();
        StubServer.User alice = alice(server);
        StubServer.User bob = server.addUser("bob@example.test", "pw", "bob horse");
        server.addSecret(alice, "Mail", "username", "alice", "password", "m");
        server.addSecret(alice, "Bank", "username", "alice", "password", "b");
        server.addSecret(alice, "Shop", "username", "alice", "password", "s");
        server.addSecret(bob, "Team", "username", "bob", "password", "t").shareWith(alice, 30);

        VaultActivity vault = unlock();
        waitForList(vault, "Mail", "Bank", "Shop", "Team");
        select(vault, "Mail", "Bank");
        vault.findViewById(R.id.item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        waitForList(vault, "Shop", "Team");
        assertEquals(vault.getString(R.string.deletion_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Shop", "Team"), names(server.secrets(alice)));

        select(vault, "Shop", "Team");
        vault.findViewById(R.id.item_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        // Waits for the alert naming the refused secret; the deletion result arrives from
        // background work.
        waitFor(vault, () -> alert() != null && alert().contains("Team"));
        assertEquals("The secrets Team could not be deleted.", alert());
        waitForList(vault, "Team");
        assertEquals(Arrays.asList("Team"), names(server.secrets(alice)));
    }

    /** Long-presses the first row and taps the others. */
    static void select(VaultActivity vault, String first, String... more) {
        ListView list = list(vault);
        // The long press is delivered by calling the list's long-click listener directly with the
        // row and its position. The clicks that follow are expected to add each further name to
        // the selection.
        int position = shown(vault, "st_secret_name").indexOf(first);
        list.getOnItemLongClickListener().onItemLongClick(list, row(vault, first), position, 0);
        for (String name : more) {
            list.performItemClick(row(vault, name), shown(vault, "st_secret_name").indexOf(name), 0);
        }
        Device.run(vault, 300);
    }

    /**
     * Keeps the order the server returns, which the delete test compares against directly.
     */
    static List<String> names(List<StubServer.Secret> secrets) {
        List<String> names = new ArrayList<>();
        for (StubServer.Secret s : secrets) names.add(s.name);
        return names;
    }
}

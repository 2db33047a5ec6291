package com.zoho.vault.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.HintActivity;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.model.Group;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import stub.Device;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class SecretsFragmentTest {

    /**
     * Signs in and unlocks; from then on the display draws frames at its refresh rate rather than
     * back to back (the list's footer asks for a new layout on every layout pass).
     */
    static VaultActivity unlock(String email) {
        VaultActivity vault = Journey.unlock(email, "pw", "correct horse");
        ShadowChoreographer.setPaused(true);
        return vault;
    }

    @After
    public void closeApp() {
        Journey.end();
    }

    /** The names the secrets list shows, in order. */
    static List<String> shown(VaultActivity vault) {
        ListView list = (ListView) vault.findViewById(R.id.secrets_listview);
        CursorAdapter adapter = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            names.add(c.getString(c.getColumnIndex("st_secret_name")));
        }
        return names;
    }

    static String footer(VaultActivity vault) {
        return ((TextView) vault.findViewById(R.id.footer_text)).getText().toString();
    }

    /** Lets the app's time run (frames, delayed posts) while background tasks work, until the condition holds. */
    static void waitFor(VaultActivity vault, java.util.function.BooleanSupplier condition) {
        Journey.waitUntil(() -> {
            Device.run(vault, 100);
            return condition.getAsBoolean();
        });
    }

    /** Waits until the list shows exactly these names (any order) and its footer counts them. */
    static void waitForList(VaultActivity vault, String... names) {
        List<String> want = new ArrayList<>(Arrays.asList(names));
        want.sort(null);
        waitFor(vault, () -> {
            List<String> got = shown(vault);
            got.sort(null);
            return got.equals(want) && vault.findViewById(R.id.secrets_update_progress).getVisibility() != View.VISIBLE;
        });
        Device.run(vault, 300);
        if (names.length > 0) assertEquals("Showing " + names.length + " secrets.", footer(vault));
    }

    /** Opens the drawer and returns the row of a group header (child null) or of a child, tapped or not. */
    static void mem(String where) {
        Runtime r = Runtime.getRuntime();
        java.util.List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogs();
        System.err.println("MEM " + where + " " + (r.totalMemory() - r.freeMemory()) / 1000000 + " MB " + logs.size()
                + (logs.isEmpty() ? "" : " " + logs.get(logs.size() - 1)));
    }

    static View drawerRow(VaultActivity vault, String group, String child, boolean tap) {
        mem("drawer " + child);
        DrawerLayout layout = (DrawerLayout) vault.findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.LEFT);
        Device.run(vault, 500);
        ExpandableListView list = (ExpandableListView) vault.findViewById(R.id.drawer_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            Group entry = (Group) adapter.getGroup(g);
            if (!entry.getName().equals(group)) continue;
            if (child != null && !list.isGroupExpanded(g)) {
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
                list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
                Device.run(vault, 500);
            }
            long packed = child == null ? ExpandableListView.getPackedPositionForGroup(g)
                    : ExpandableListView.getPackedPositionForChild(g, entry.getChildren().indexOf(child));
            int flat = list.getFlatListPosition(packed);
            mem("before select");
            list.setSelection(flat);
            Device.run(vault, 100);
            mem("after select");
            View row = list.getChildAt(flat - list.getFirstVisiblePosition());
            if (tap) {
                list.performItemClick(row, flat, 0);
                Device.run(vault, 500);
            }
            return row;
        }
        throw new AssertionError("no drawer group " + group);
    }

    @Test
    public void browseShowsEachDrawerEntrysSecrets() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        StubServer.User bob = server.addUser("bob@example.test", "pw", "bob horse");
        StubServer.Chamber work = server.addChamber(alice, "Work", "", false);
        StubServer.SecretType note = server.addType("Note", StubServer.field("text", "Text", "text", true));
        server.addSecret(alice, "Mail", "username", "alice", "password", "m").favouriteOf(alice).inChamber(work);
        server.addSecret(alice, "Bank", "username", "alice", "password", "b").shareWith(bob, 30);
        server.addSecret(bob, "Team", "username", "bob", "password", "t").shareWith(alice, 30);
        server.addSecret(alice, note, "Wifi", "text", "w");

        VaultActivity vault = unlock("alice@example.test");
        mem("unlocked");
        waitForList(vault, "Mail", "Bank", "Team", "Wifi");
        mem("listed");
        HintActivity hint = Journey.next(HintActivity.class);
        hint.findViewById(android.R.id.content).getRootView();
        hint.closeHint(null);
        assertTrue(hint.isFinishing());

        server.addSecret(alice, "Shop", "username", "alice", "password", "s");
        // pull to refresh
        ((SecretsFragment) vault.getSupportFragmentManager().findFragmentByTag("secrets")).onRefresh();
        waitForList(vault, "Mail", "Bank", "Team", "Wifi", "Shop");

        String all = vault.getString(R.string.filters);
        drawerRow(vault, all, vault.getString(R.string.favourites_text), true);
        waitForList(vault, "Mail");
        drawerRow(vault, all, vault.getString(R.string.shared_by_me_text), true);
        waitForList(vault, "Bank");
        drawerRow(vault, all, vault.getString(R.string.shared_to_me_text), true);
        waitForList(vault, "Team");
        drawerRow(vault, all, vault.getString(R.string.all_shared_secrets_text), true);
        waitForList(vault, "Bank", "Team");
        drawerRow(vault, vault.getString(R.string.chambers), "Work", true);
        waitForList(vault, "Mail");
        drawerRow(vault, vault.getString(R.string.secret_types), "Note", true);
        waitForList(vault, "Wifi");
        drawerRow(vault, all, vault.getString(R.string.all_secrets), true);
        waitForList(vault, "Mail", "Bank", "Team", "Wifi", "Shop");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

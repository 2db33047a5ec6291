/*
 * Drives the app end to end against a stub server to check the access-request screens. It covers
 * an approver's list where requests are approved, rejected or force checked in, and a requester's
 * list of requests made, with opening and multi-select delete. It also covers the search popup in
 * both online and offline mode, and a drawer with no Requests group when no plan id is set. Each
 * test seeds the stub with users, controlled secrets and requests, then signs in through
 * requests(), which reaches a list by drawer clicks and waits for its rows. All state lives in the
 * per-instance stub and is ended by Journey.end() after each test.
 */
package com.zoho.vault.fragments;

import static com.zoho.vault.fragments.AccessControlTest.ok;
import static com.zoho.vault.fragments.AccessControlTest.screen;
import static com.zoho.vault.fragments.AccessControlTest.shows;
import static com.zoho.vault.fragments.AccessControlTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.HintActivity;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.model.Group;
import com.zoho.vault.util.Constants;
import com.zoho.vault.util.VaultUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import stub.Device;
import stub.StubServer;

/** Access requests lists: approving, requests made, search. */
@RunWith(AppProcessRunner.class)
public class AccessRequestsTest {

    /**
     * One stub per test instance, since JUnit builds a new instance for each test method; both
     * users exist before the test body seeds secrets and requests against them.
     */
    private final StubServer server = Journey.server();
    private final StubServer.User olga = server.addUser("olga@example.test", "pw", "olga horse").joinOrg();
    private final StubServer.User bob = server.addUser("bob@example.test", "pw", "bob horse").joinOrg();

    /**
     * Runs after every test, failed ones included, to end the journey the test started.
     */
    @After
    public void closeApp() {
        Journey.end();
    }

    /** An enterprise secret shared to bob for viewing, under olga's approval. */
    private StubServer.Secret controlled(String name) {
        // The fluent calls run in order: enterprise, a stored password of "pw-" plus the name,
        // access control held by the approver, then a share to the requester. For example,
        // controlled("Router") stores "pw-Router"; tests pass the result to addRequest.
        return server.addSecret(olga, name).enterprise().set("password", "pw-" + name)
                .accessControl(30, olga).shareWith(bob, 30);
    }

    /** Signs in on an enterprise plan, opens the drawer's Requests group and its entry. */
    private static ListView requests(StubServer.User user, String password, int entry, String tag, int rows) {
        // Set before unlocking so the signed-in session carries this plan id; the last test checks
        // that without it the drawer has four groups and none for requests.
        user.planId = 8016;
        VaultActivity vault = Journey.unlock(user.email, "pw", password);
        // Waits until the secrets list reports more than one entry before touching the drawer.
        Journey.waitUntil(() -> ((ListView) vault.findViewById(R.id.secrets_listview)).getCount() > 1);
        Device.run(vault, 500);
        while (shadowOf(vault.getApplication()).getNextStartedActivity() != null) ; // the secrets list's own hint
        ExpandableListView drawer = (ExpandableListView) vault.findViewById(R.id.drawer_list);
        // The first click expands group 3 by its flat position; the child click must follow the
        // expand and the device run, because a collapsed group's children have no flat position
        // (-1).
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), 0);
        Device.run(vault, 500);
        // Entry 0 opens the approver's list (tag access_requests) and entry 1 the requester's list
        // (tag requests_made), as the tests call it.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, entry)), 0);
        Device.run(vault, 500);
        ListView list = (ListView) screen(vault, tag).getView().findViewById(R.id.layoutlistview);
        // Waits for one more entry than the seeded requests, so three requests wait for a count of
        // 4; the searches below likewise count 2 for one result.
        Journey.waitUntil(() -> list.getCount() == rows + 1);
        Device.run(vault, 500);
        return list;
    }

    private static VaultActivity vault(View view) {
        // The view's context is cast, so this holds only for views inflated inside the
        // VaultActivity.
        return (VaultActivity) view.getContext();
    }

    @Test
    public void approverApprovesRejectsAndForcesCheckIn() {
        // Router and Mail stay pending, while Wiki is decided as approved and then checked out, so
        // its detail screen is expected to show the check-in button.
        StubServer.Request router = server.addRequest(controlled("Router"), bob, "upgrade");
        StubServer.Request mail = server.addRequest(controlled("Mail"), bob, "audit");
        StubServer.Request wiki = server.checkOut(server.decide(server.addRequest(controlled("Wiki"), bob, "edit"), olga, true, "ok"));
        ListView list = requests(olga, "olga horse", 0, "access_requests", 3);
        VaultActivity vault = vault(list);

        tap(vault, list, "Router");
        View details = screen(vault, "access_request_detail").getView();
        Journey.waitUntil(() -> shows(details, "upgrade"));
        details.findViewById(R.id.approveButton).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.comments)).setText("go ahead");
        ok(vault);
        Journey.waitUntil(() -> shows(details, "go ahead"));
        // The stub's status and approvals are checked only after the screen shows the comment, so
        // the server round trip has finished.
        assertEquals(2, router.status);
        assertEquals("go ahead", router.approvals.get(0).get("reason"));
        assertTrue(shows(details, vault.getString(R.string.approved_request)));
        assertFalse(details.findViewById(R.id.approve_reject).isShown());
        // Back returns to the same list object, which the later taps and the final rowShows checks
        // reuse.
        vault.onBackPressed();
        Device.run(vault, 500);

        tap(vault, list, "Mail");
        View mailDetails = screen(vault, "access_request_detail").getView();
        Journey.waitUntil(() -> shows(mailDetails, "audit"));
        mailDetails.findViewById(R.id.rejectButton).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.comments)).setText("not now");
        ok(vault);
        // Both the stub status and the screen text are waited on together, as either may update
        // first.
        Journey.waitUntil(() -> mail.status == 3 && shows(mailDetails, "not now"));
        vault.onBackPressed();
        Device.run(vault, 500);

        tap(vault, list, "Wiki");
        View wikiDetails = screen(vault, "access_request_detail").getView();
        Journey.waitUntil(() -> wikiDetails.findViewById(R.id.checkInButton).isShown());
        wikiDetails.findViewById(R.id.checkInButton).performClick();
        // Force check-in asks for confirmation first; ok() accepts it, and the wait then needs
        // both the stub status and the button gone.
        assertEquals(vault.getString(R.string.force_check_in_confirmation), Journey.dialogMessage());
        ok(vault);
        Journey.waitUntil(() -> wiki.status == 5 && !wikiDetails.findViewById(R.id.checkInButton).isShown());
        vault.onBackPressed();
        Device.run(vault, 500);
        // Back on the list, each row must show its name together with the status text for what was
        // done to it.
        assertTrue(rowShows(list, "Router", vault.getString(R.string.approved_request)));
        assertTrue(rowShows(list, "Mail", vault.getString(R.string.rejected_text)));
        assertTrue(rowShows(list, "Wiki", vault.getString(R.string.checked_in_text)));
    }

    /**
     * Scans only laid-out child rows and is true when a single row shows both strings; a name in
     * one row and the status in another does not count.
     */
    static boolean rowShows(ListView list, String name, String status) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), name) && shows(list.getChildAt(i), status)) return true;
        return false;
    }

    @Test
    public void requestsMadeOpenAndDelete() {
        // Only Mail's request is kept, to compare against the one request the stub holds after the
        // delete.
        server.addRequest(controlled("Router"), bob, "upgrade");
        StubServer.Request mail = server.addRequest(controlled("Mail"), bob, "audit");
        server.addRequest(controlled("Wiki"), bob, "edit");
        ListView list = requests(bob, "bob horse", 1, "requests_made", 3);
        VaultActivity vault = vault(list);
        // The requests-made screen starts a HintActivity; clicking its content's first child must
        // finish it.
        HintActivity hint = Journey.next(HintActivity.class);
        ((ViewGroup) hint.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(hint.isFinishing());

        tap(vault, list, "Router");
        View details = screen(vault, "access_request_detail").getView();
        Journey.waitUntil(() -> shows(details, "upgrade"));
        // The requester's own pending request must offer the cancel button.
        assertTrue(details.findViewById(R.id.cancelButton).isShown());
        vault.onBackPressed();
        Device.run(vault, 500);

        // The long press starts a selection on Router and the tap adds Wiki, so the delete removes
        // two requests and leaves Mail, as the following checks require.
        longPress(vault, list, "Router");
        tap(vault, list, "Wiki");
        vault.findViewById(R.id.item_delete).performClick();
        Device.run(vault, 300);
        ok(vault);
        // One request left in the stub and a count of 2: one row plus the extra entry.
        Journey.waitUntil(() -> server.requests().size() == 1 && list.getCount() == 2);
        assertEquals(mail, server.requests().get(0));
        Device.run(vault, 500);
        assertTrue(shows(list, "Mail"));
        assertFalse(shows(list, "Router") || shows(list, "Wiki"));
        // No activity, such as another hint, may have been started during the delete.
        assertEquals(null, shadowOf(vault.getApplication()).getNextStartedActivity());
    }

    static void longPress(VaultActivity vault, ListView list, String text) {
        // Opens the context menu for the first laid-out row showing the text, runs the device for
        // 300 ms, and fails with AssertionError when no row matches.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text)) {
                list.showContextMenuForChild(list.getChildAt(i));
                Device.run(vault, 300);
                return;
            }
        throw new AssertionError("no row shows " + text);
    }

    /** The filter action, then the search popup's fields and OK: the results screen's list. */
    private static ListView search(VaultActivity vault, String name, String requester, String status) {
        vault.findViewById(R.id.action_filter_search).performClick();
        Device.run(vault, 300);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.sec_name)).setText(name);
        ((EditText) popup.findViewById(R.id.req_name)).setText(requester);
        Spinner statuses = (Spinner) popup.findViewById(R.id.req_status);
        // Selects the item equal to the status text; with no match the selection is left
        // unchanged, and with several the last one wins.
        for (int i = 0; i < statuses.getCount(); i++) if (statuses.getItemAtPosition(i).equals(status)) statuses.setSelection(i);
        Device.run(vault, 300);
        ok(vault);
        ListView results = (ListView) screen(vault, "search_req").getView().findViewById(R.id.layoutlistview);
        // Waits for at least one result beyond the extra entry.
        Journey.waitUntil(() -> results.getCount() > 1);
        Device.run(vault, 500);
        return results;
    }

    @Test
    public void searchRequestsByNameRequesterAndStatusOnlineAndOffline() {
        StubServer.User carol = server.addUser("carol@example.test", "pw", "carol horse").joinOrg();
        // The secret is also shared with a third user, so two requests on one secret differ only
        // by requester and the requester filter has one to drop.
        StubServer.Secret routerSecret = controlled("Router").shareWith(carol, 30);
        server.addRequest(routerSecret, bob, "upgrade");
        server.addRequest(routerSecret, carol, "reboot");
        server.addRequest(controlled("Mail"), bob, "audit");
        // "Router backup" also matches "rout" but is decided, so the pending status filter must
        // drop it.
        server.decide(server.addRequest(controlled("Router backup"), bob, "restore"), olga, true, "ok");
        // The approver's list holds all four requests, the decided one included.
        ListView list = requests(olga, "olga horse", 0, "access_requests", 4);
        VaultActivity vault = vault(list);

        ListView online = search(vault, "rout", "bob", vault.getString(R.string.pending_request));
        // A count of 2 is one row: the first requester's Router request. The third user's request
        // is dropped by requester, and Mail by name.
        assertEquals(2, online.getCount());
        assertTrue(rowShows(online, "Router", "Requested by : bob"));
        assertFalse(shows(online, "Router backup"));
        vault.onBackPressed();
        Device.run(vault, 500);

        vault.findViewById(R.id.toggle_button).performClick(); // the drawer's offline switch
        Device.run(vault, 500);
        // The same search with the same inputs must give the same result with the app mode
        // switched to offline.
        assertEquals(Constants.ApplicationMode.OFFLINE_USER, VaultUtil.INSTANCE.getAppMode());
        ListView offline = search(vault, "rout", "bob", vault.getString(R.string.pending_request));
        assertEquals(2, offline.getCount());
        assertTrue(rowShows(offline, "Router", "Requested by : bob"));
        assertFalse(shows(offline, "Router backup"));
    }

    @Test
    public void withoutAnEnterprisePlanTheDrawerHasNoRequestsGroup() {
        controlled("Router");
        VaultActivity vault = Journey.unlock("bob@example.test", "pw", "bob horse");
        Device.run(vault, 500);
        ExpandableListView drawer = (ExpandableListView) vault.findViewById(R.id.drawer_list);
        ExpandableListAdapter groups = drawer.getExpandableListAdapter();
        assertEquals(4, groups.getGroupCount());
        for (int g = 0; g < groups.getGroupCount(); g++)
            assertFalse(((Group) groups.getGroup(g)).getName().equals(vault.getString(R.string.access_control_req_text)));
    }
}

/*
 * Tests access-controlled enterprise secrets from the requester's side. Olga owns and approves the
 * secrets, and Bob asks to view them. Each test seeds secrets, requests and decisions on the stub
 * server, then drives the real vault screens: it taps list rows, confirms dialogs with ok, uses
 * the date picker and reads the access_control, details and search_secret fragments. It then
 * checks the requests as the server recorded them and the secret data the app stored in its
 * database. The static helpers find views and rows by their shown text, search view trees
 * depth-first, and turn a calendar day into a touch on the picker's month page.
 */
package com.zoho.vault.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.zoho.utils.datepicker.view.DayMonthView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import com.zoho.vault.data.DBContract;
import java.util.Calendar;
import java.util.HashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import stub.Device;
import stub.StubServer;

/** Access control from the requester's side: request, check out and in, view and cancel. */
@RunWith(AppProcessRunner.class)
public class AccessControlTest {

    /**
     * JUnit builds a new instance for every test method. These fields therefore seed a server and
     * both users before each test body runs, and before any sign-in.
     */
    private final StubServer server = Journey.server();
    /** owner and approver of the controlled secrets */
    private final StubServer.User olga = server.addUser("olga@example.test", "pw", "olga horse").joinOrg();
    private final StubServer.User bob = server.addUser("bob@example.test", "pw", "bob horse").joinOrg();

    @After
    public void closeApp() {
        Journey.end();
    }

    /** An enterprise secret shared to bob for viewing, under olga's approval. */
    private StubServer.Secret controlled(String name, int checkoutMinutes) {
        // Each secret's username is the name plus "-admin" and its password is "pw-" plus the
        // name. The details screen is therefore recognised by text such as "Router-admin", and the
        // stored data is checked for "password". checkoutMinutes goes to accessControl; the tests
        // use 30 and 0.
        return server.addSecret(olga, name).enterprise().set("username", name + "-admin").set("password", "pw-" + name)
                .accessControl(checkoutMinutes, olga).shareWith(bob, 30);
    }

    /** bob signs in and unlocks on an enterprise plan: the secrets list with its rows loaded. */
    private VaultActivity bobsVault() {
        // The plan is set on the server user before the unlock, so the sign-in sees it. The wait
        // needs more than one item in the list. The extra 500 ms lets rows be laid out before tap
        // searches the visible children.
        bob.planId = 8016;
        VaultActivity vault = Journey.unlock("bob@example.test", "pw", "bob horse");
        Journey.waitUntil(() -> secrets(vault).getCount() > 1);
        Device.run(vault, 500);
        return vault;
    }

    static ListView secrets(VaultActivity vault) {
        return (ListView) vault.findViewById(R.id.secrets_listview);
    }

    /** Taps the list row that shows the text. */
    static void tap(VaultActivity vault, ListView list, String text) {
        // Only rows currently laid out are searched, so the target must be on screen. Its adapter
        // position is the first visible position plus the child index: the third child (index 2)
        // with first visible position 4 is position 6. The 200 ms before and 500 ms after let the
        // list settle and the click take effect.
        Device.run(vault, 200);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                Device.run(vault, 500);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    static boolean shows(View v, String text) {
        // A TextView matches only if its whole text equals the given text and it is shown. Hidden
        // views and partial matches do not count. The search then goes depth-first through
        // children.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static View find(View v, Class<?> type) {
        // Returns the first view of the type, depth-first, which may be the given view itself.
        // Returns null if none is found.
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps OK on the dialog on top. */
    static void ok(VaultActivity vault) {
        // Always acts on the latest dialog, so it must be the one with a doneButton.
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        Device.run(vault, 500);
    }

    static Fragment screen(VaultActivity vault, String tag) {
        // The tag is used as the assertion message, so a missing fragment names itself in the
        // failure.
        Fragment fragment = vault.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment;
    }

    /** Taps the day on the date picker's month page and Done. */
    static void pickDate(VaultActivity vault, Calendar day) {
        // The month list is scanned through each page's tag map for the day's month and year. It
        // only ever scrolls forward one month at a time, so the day must fall in the first month
        // shown or a later one.
        Dialog picker = ShadowDialog.getLatestDialog();
        Device.run(vault, 300);
        ListView months = (ListView) picker.findViewById(R.id.monthLayout);
        DayMonthView page = null;
        while (page == null) {
            for (int i = 0; i < months.getChildCount(); i++) {
                HashMap<?, ?> shown = (HashMap<?, ?>) months.getChildAt(i).getTag();
                if (shown.get(DayMonthView.viewMonth).equals(day.get(Calendar.MONTH))
                        && shown.get(DayMonthView.viewYear).equals(day.get(Calendar.YEAR))) page = (DayMonthView) months.getChildAt(i);
            }
            months.setSelection(months.getFirstVisiblePosition() + 1); // the user scrolls to the next month
            Device.run(vault, 300);
        }
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Object weekStart = ((HashMap<?, ?>) page.getTag()).get(DayMonthView.viewWeek);
        // When the page has no week start in its tag, the calendar's own first day of the week is
        // used.
        int week = weekStart == null ? first.getFirstDayOfWeek() : (Integer) weekStart;
        // The cell is the first of the month's offset from the week start plus the day minus one.
        // Example: the week starts Sunday (1), the first falls on Wednesday (4) and the day is the
        // 10th. Then (4 - 1 + 7) % 7 = 3, and 3 + 10 - 1 = 12, which is column 5, row 1.
        int cell = (first.get(Calendar.DAY_OF_WEEK) - week + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        int header = ReflectionHelpers.getField(page, "monthHeader");
        int rowHeight = ReflectionHelpers.getField(page, "rowHeight");
        // Touches the middle of that cell: x is (5 + 0.5) / 7 of the page width. y is the month
        // header plus 1.5 rows, as the header and row height are read from the page's own fields.
        float x = (cell % 7 + 0.5f) * page.getWidth() / 7;
        float y = header + (cell / 7 + 0.5f) * rowHeight;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap on that day.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Device.run(vault, 300);
        picker.findViewById(R.id.done).performClick();
        Device.run(vault, 300);
    }

    /**
     * The first tap on a controlled secret only asks whether to make a request, and ok opens the
     * access_control screen. Submitting without a reason is refused, while a reason submits at
     * once and closes the screen.
     */
    @Test
    public void requestAccessNowAndForLater() {
        controlled("Mail", 30);
        controlled("Router", 30);
        VaultActivity vault = bobsVault();

        tap(vault, secrets(vault), "Mail");
        assertEquals(vault.getString(R.string.make_req_text), Journey.dialogMessage());
        ok(vault);
        View request = screen(vault, "access_control").getView();
        request.findViewById(R.id.doneButton).performClick();
        assertEquals(vault.getString(R.string.enter_request_reason), Journey.dialogMessage());
        ok(vault);
        ((EditText) request.findViewById(R.id.comments)).setText("monthly report");
        request.findViewById(R.id.doneButton).performClick();
        Journey.waitUntil(() -> vault.getSupportFragmentManager().findFragmentByTag("access_control") == null);
        StubServer.Request now = server.requests().get(0);
        assertEquals("Mail", now.secret.name);
        assertEquals("monthly report", now.reason);
        assertFalse(now.requestLater);
        assertEquals(1, now.status);

        tap(vault, secrets(vault), "Router");
        ok(vault);
        View later = screen(vault, "access_control").getView();
        later.findViewById(R.id.make_request_later).performClick();
        later.findViewById(R.id.datePicker).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(vault, tomorrow);
        // The time dialog is accepted as it opens. The hour check below then requires that default
        // to be the hour in which tomorrow was computed.
        later.findViewById(R.id.timePicker).performClick();
        Device.run(vault, 300);
        ShadowDialog.getLatestDialog().findViewById(R.id.done_btn).performClick();
        Device.run(vault, 300);
        ((EditText) later.findViewById(R.id.comments)).setText("router upgrade");
        later.findViewById(R.id.doneButton).performClick();
        Journey.waitUntil(() -> server.requests().size() == 2);
        StubServer.Request forLater = server.requests().get(1);
        assertTrue(forLater.requestLater);
        Calendar asked = Calendar.getInstance();
        asked.setTimeInMillis(forLater.futureTime);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), asked.get(Calendar.DAY_OF_YEAR));
        assertEquals(tomorrow.get(Calendar.HOUR_OF_DAY), asked.get(Calendar.HOUR_OF_DAY));
    }

    /** The secret's data as the app keeps it in its database. */
    static String secretData(String name) {
        // Reads st_secret_data of the secret with that name, assuming such a row exists. It is
        // used to show the password no longer held locally after check-in or a used-up check-out.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DBContract.SECRETS_URI,
                new String[] {"st_secret_data"}, "st_secret_name = ?", new String[] {name}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** The details screen the app opened, once it shows the text. */
    static View details(VaultActivity vault, String text) {
        // Waits for the text and not just the fragment, since the secret's fields may show up
        // after the details screen opens.
        View details = screen(vault, "details").getView();
        Journey.waitUntil(() -> shows(details, text));
        return details;
    }

    /**
     * Router has an approved request with a 30-minute check-out, and Wiki has one with 0 minutes.
     * The confirmation must name the 30 minutes.
     */
    @Test
    public void checkOutShowsTheSecretUntilCheckInOrTimeout() {
        StubServer.Request router = server.decide(server.addRequest(controlled("Router", 30), bob, "upgrade"), olga, true, "ok");
        server.decide(server.addRequest(controlled("Wiki", 0), bob, "edit"), olga, true, "ok");
        VaultActivity vault = bobsVault();

        tap(vault, secrets(vault), "Router");
        assertEquals(String.format(vault.getString(R.string.check_out_confirmation_msg), 30), Journey.dialogMessage());
        ok(vault);
        details(vault, "Router-admin");
        assertEquals(4, router.status);
        vault.onBackPressed();
        Device.run(vault, 500);
        tap(vault, secrets(vault), "Router"); // while the check-out is valid the secret opens at once
        details(vault, "Router-admin");
        vault.onBackPressed();
        Device.run(vault, 500);
        vault.findViewById(R.id.action_search).performClick();
        Device.run(vault, 300);
        ((SearchView) find(vault.findViewById(R.id.toolbar), SearchView.class)).setQuery("Rout", true);
        Device.run(vault, 500);
        ListView found = (ListView) screen(vault, "search_secret").getView().findViewById(R.id.secrets_listview);
        Journey.waitUntil(() -> shows(found, "Router"));
        tap(vault, found, "Router"); // and from the search results
        View details = details(vault, "Router-admin");

        // Checking in is the details screen's done button plus a confirmation. After it the
        // details close, the request's status changes on the server, the stored data drops the
        // password, and the secret asks for a new request.
        details.findViewById(R.id.doneButton).performClick();
        ok(vault);
        Journey.waitUntil(() -> vault.getSupportFragmentManager().findFragmentByTag("details") == null);
        assertEquals(5, router.status);
        assertFalse(secretData("Router").contains("password"));
        vault.onBackPressed();
        Device.run(vault, 500);
        tap(vault, secrets(vault), "Router");
        assertEquals(vault.getString(R.string.make_req_text), Journey.dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();

        // With 0 minutes the check-out covers one viewing. Going back and tapping Wiki again
        // already asks for a new request, and its password is gone.
        tap(vault, secrets(vault), "Wiki");
        ok(vault);
        details(vault, "Wiki-admin");
        vault.onBackPressed();
        Device.run(vault, 500);
        tap(vault, secrets(vault), "Wiki");
        assertEquals(vault.getString(R.string.make_req_text), Journey.dialogMessage());
        assertFalse(secretData("Wiki").contains("password"));
    }

    /**
     * Mail's request is approved for a day later, with the approver's comment. Router's request is
     * left undecided, so the two taps show the approved-for-later and view-request paths.
     */
    @Test
    public void pendingRequestShowsItsDetailsAndCanBeCancelled() {
        StubServer.Request router = server.addRequest(controlled("Router", 30), bob, "upgrade");
        StubServer.Request mail = server.addRequest(controlled("Mail", 30), bob, "audit");
        mail.requestLater = true;
        mail.futureTime = System.currentTimeMillis() + 24 * 3600 * 1000L;
        server.decide(mail, olga, true, "after the freeze");
        VaultActivity vault = bobsVault();

        tap(vault, secrets(vault), "Mail");
        assertEquals(vault.getString(R.string.approved_for_later_text), Journey.dialogMessage());
        ok(vault);
        View later = screen(vault, "access_control").getView();
        Journey.waitUntil(() -> shows(later, "after the freeze"));
        assertTrue(shows(later, "audit"));
        assertTrue(shows(later, "olga"));
        // A request approved for later only shows its details, with no done button to act on.
        assertFalse(later.findViewById(R.id.doneButton).isShown());
        vault.onBackPressed();
        Device.run(vault, 500);

        tap(vault, secrets(vault), "Router");
        assertEquals(vault.getString(R.string.view_request_text), Journey.dialogMessage());
        ok(vault);
        View pending = screen(vault, "access_control").getView();
        Journey.waitUntil(() -> shows(pending, "upgrade"));
        assertTrue(shows(pending, vault.getString(R.string.pending_request)));
        // On a pending request the done button cancels it after a confirmation. The secret then
        // asks for a new request.
        pending.findViewById(R.id.doneButton).performClick();
        assertEquals(vault.getString(R.string.cancel_request_confirmation), Journey.dialogMessage());
        ok(vault);
        Journey.waitUntil(() -> vault.getSupportFragmentManager().findFragmentByTag("access_control") == null);
        assertEquals(7, router.status);
        tap(vault, secrets(vault), "Router");
        assertEquals(vault.getString(R.string.make_req_text), Journey.dialogMessage());
    }

    @Test
    public void makeRequestShowsWhatTheRulesRefuse() {
        StubServer.Secret router = controlled("Router", 30);
        VaultActivity vault = bobsVault();
        server.addRequest(router, bob, "made on the web meanwhile");
        tap(vault, secrets(vault), "Router");
        ok(vault);
        View request = screen(vault, "access_control").getView();
        ((EditText) request.findViewById(R.id.comments)).setText("need (it)");
        request.findViewById(R.id.doneButton).performClick();
        // A reason with parentheses is refused before anything is sent.
        assertEquals(vault.getString(R.string.invalid_reason), Journey.dialogMessage());
        ok(vault);
        ((EditText) request.findViewById(R.id.comments)).setText("need it");
        request.findViewById(R.id.make_request_later).performClick();
        request.findViewById(R.id.doneButton).performClick();
        assertEquals(vault.getString(R.string.enter_request_date), Journey.dialogMessage());
        ok(vault);
        request.findViewById(R.id.datePicker).performClick();
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        pickDate(vault, nextWeek);
        // A date seven days ahead is refused by the date limit, and the date field goes back to
        // its select-date text.
        assertEquals(vault.getString(R.string.date_limit_check), Journey.dialogMessage());
        ok(vault);
        assertEquals(vault.getString(R.string.select_date_string), ((TextView) request.findViewById(R.id.datePicker)).getText().toString());

        request.findViewById(R.id.make_request_now).performClick();
        request.findViewById(R.id.doneButton).performClick();
        // Only the server's check catches the open request. Its message is shown, and the server
        // still holds just the request made at the start of this test.
        Journey.waitUntil(() -> "A request for this secret is already open".equals(Journey.dialogMessage()));
        assertEquals(1, server.requests().size());
    }
}

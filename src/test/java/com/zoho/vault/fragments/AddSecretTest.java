/*
 * Exercises adding and editing Web Account secrets through the app's screens, then reads back what
 * the stub server stored. Static helpers open the add screen, find a type column's field by index,
 * type with focus set, press toolbar actions and find a list row by name.
 * SecretDetailsFragmentTest supplies the detail-screen helpers. The tests cover mandatory-field
 * errors, a failing first save, a generated password, a chamber choice, edits of the password and
 * URL, and backslashes in the passphrase and notes.
 */
package com.zoho.vault.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import stub.Device;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class AddSecretTest {

    @After
    public void closeApp() {
        // Runs after every test, failed ones included, to end the journey it started.
        Journey.end();
    }

    /** The add button on the list: the add screen. */
    static View openAdd(VaultActivity vault) {
        vault.findViewById(R.id.floatingActionButton).performClick();
        Device.run(vault, 500);
        // The add screen is found by the fragment tag "add" after 500 ms of device time.
        return vault.getSupportFragmentManager().findFragmentByTag("add").getView();
    }

    /** The value field of the n-th type column on an add or edit screen (the app ids them by index). */
    static EditText field(View screen, int n) {
        // Column n's container is the n-th child of details_layout, and its field's view id is n
        // itself; so field(screen, 0) is the user name column and field(screen, 1) the password in
        // these tests.
        return (EditText) ((ViewGroup) screen.findViewById(R.id.details_layout)).getChildAt(n).findViewById(n);
    }

    /** Taps the toolbar's action (save). */
    static void tap(VaultActivity vault, int action) {
        ((Toolbar) vault.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(action, 0);
    }

    /** Adds a Web Account secret through the add screen and waits until the list shows it. */
    static void add(VaultActivity vault, String name, String user, String password, String url, String notes) {
        // All fields are typed before the save; the wait ends only once a laid-out list row shows
        // the name, so callers can open it right after.
        View screen = openAdd(vault);
        type(screen, R.id.sec_name, name);
        type(field(screen, 0), user);
        type(field(screen, 1), password);
        type(screen, R.id.url, url);
        type(screen, R.id.notes, notes);
        tap(vault, R.id.action_add_sec);
        Journey.waitUntil(() -> listed(vault, name) != null);
    }

    /** Taps into the field and types (Robolectric's activity reports as focused only what it is told). */
    static void type(View screen, int id, String text) {
        type((EditText) screen.findViewById(id), text);
    }

    static void type(EditText field, String text) {
        field.requestFocus();
        // The shadow's focus is set before the text, so app code asking the activity for its
        // focused view finds this field.
        shadowOf((Activity) field.getContext()).setCurrentFocus(field);
        field.setText(text);
    }

    /** The list's row that shows this secret, or null. */
    static View listed(VaultActivity vault, String name) {
        Fragment list = vault.getSupportFragmentManager().findFragmentById(R.id.secrets_frag_container);
        // Returns null while another fragment fills the container or it has no view, so a
        // waitUntil on it keeps polling rather than failing.
        if (!(list instanceof SecretsFragment) || list.getView() == null) return null;
        ListView rows = (ListView) list.getView().findViewById(R.id.secrets_listview);
        // Only laid-out children are searched, matched on the exact secret_name text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.secret_name);
            if (title != null && title.getText().toString().equals(name)) return rows.getChildAt(i);
        }
        return null;
    }

    /** The message of the dialog on top. */
    @Test
    public void addedSecretIsStoredEncryptedInTheChosenChamberAndListed() {
        StubServer server = Journey.server();
        StubServer.User alice = server.addUser("alice@example.test", "pw", "correct horse");
        StubServer.Chamber team = server.addChamber(alice, "Team", "shared logins", false);
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        View screen = openAdd(vault);
        // Saving the empty form must show the mandatory-fields dialog and set errors on the name
        // and on the first column.
        tap(vault, R.id.action_add_sec);
        assertEquals(vault.getString(R.string.mandatory_fields_error), Journey.dialogMessage());
        assertNotNull(((EditText) screen.findViewById(R.id.sec_name)).getError());
        assertNotNull(field(screen, 0).getError());

        type(screen, R.id.sec_name, "Mail");
        type(field(screen, 0), "alice");
        // The generator fills the password field asynchronously, hence the wait; its length is
        // checked against 8 to 16 at the end.
        screen.findViewById(R.id.generate_pwd).performClick();
        EditText password = field(screen, 1);
        Journey.waitUntil(() -> password.getText().length() > 0);
        Spinner chambers = (Spinner) screen.findViewById(R.id.chambers);
        // Position 1 must be the Team chamber created for the user above.
        assertEquals("Team", chambers.getItemAtPosition(1));
        chambers.setSelection(1);
        type(screen, R.id.url, "https://mail.example.test/");
        // The notes hold a line break and single quotes, which must reach the stub unchanged.
        type(screen, R.id.notes, "line one\nit's 'two'");
        assertTrue(server.secrets(alice).isEmpty());
        // The first save fails with the server's message, which must appear in a dialog; after
        // clearFailures the same tap saves.
        server.fail("addSecret", 200, "Secret limit reached");
        tap(vault, R.id.action_add_sec);
        Journey.waitUntil(() -> "Secret limit reached".equals(Journey.dialogMessage()));
        server.clearFailures();
        tap(vault, R.id.action_add_sec);
        Journey.waitUntil(() -> listed(vault, "Mail") != null);

        // The stub's plain and plainNote values are compared with what was typed, and the secret's
        // id must be in the chosen chamber's list.
        StubServer.Secret mail = server.secretNamed("Mail");
        assertEquals("alice", mail.plain("username"));
        assertEquals(password.getText().toString(), mail.plain("password"));
        assertTrue(password.getText().length() >= 8 && password.getText().length() <= 16);
        assertEquals("line one\nit's 'two'", mail.plainNote());
        assertEquals("https://mail.example.test/", mail.url);
        assertTrue(team.secretIds.contains(mail.id));
    }

    @Test
    public void editedPasswordAndUrlReachTheServerAndTheDetails() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        add(vault, "Mail", "alice", "s3cret!", "https://mail.example.test/", "");
        // Opens the added secret's details and then its edit action; the edit screen is found by
        // the tag "edit".
        SecretDetailsFragmentTest.open(vault, "Mail").findViewById(R.id.editActionButton).performClick();
        Device.run(vault, 500);
        View screen = vault.getSupportFragmentManager().findFragmentByTag("edit").getView();
        // The edit screen is filled with the stored password before it is replaced.
        assertEquals("s3cret!", field(screen, 1).getText().toString());
        type(field(screen, 1), "n3w s3cret");
        // A URL with a query, an encoded slash and an ampersand must reach the stub and the
        // details unchanged.
        String url = "https://mail.example.test/login?next=%2Finbox&lang=en";
        type(screen, R.id.url, url);
        tap(vault, R.id.action_edit_sec);

        View details = SecretDetailsFragmentTest.shown(vault);
        StubServer.Secret mail = server.secretNamed("Mail");
        assertEquals("n3w s3cret", mail.plain("password"));
        assertEquals("alice", mail.plain("username"));
        assertEquals(url, mail.url);
        assertEquals(url, SecretDetailsFragmentTest.value(details, vault.getString(R.string.label_url)));
        // The row's show button is clicked before the password value is read.
        SecretDetailsFragmentTest.row(details, "Password").findViewById(R.id.secret_detail_show).performClick();
        assertEquals("n3w s3cret", SecretDetailsFragmentTest.value(details, "Password"));
    }

    /**
     * The passphrase (the pages' key for a SHA256 vault) and the notes go into the pages' script as
     * text: a backslash stays a backslash.
     */
    @Test
    public void backslashesInThePassphraseAndNotesKeepTheirMeaning() {
        StubServer server = Journey.server();
        // The user gets SHA256 and a passphrase with backslashes; reading a stored secret, adding
        // one and editing the notes each need that passphrase to arrive intact.
        StubServer.User alice = server.addUser("alice@example.test", "pw", "C:\\vault\\key", "SHA256", null, 1000);
        server.addSecret(alice, "Bank", "username", "alice.b");
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "C:\\vault\\key");
        assertEquals("alice.b", SecretDetailsFragmentTest.value(SecretDetailsFragmentTest.open(vault, "Bank"), "User Name"));
        // Back leaves the details so add() can use the list and its add button.
        vault.onBackPressed();
        add(vault, "Mail", "alice", "s3cret!", "", "");
        assertEquals("s3cret!", server.secretNamed("Mail").plain("password"));

        SecretDetailsFragmentTest.open(vault, "Mail").findViewById(R.id.editActionButton).performClick();
        Device.run(vault, 500);
        View screen = vault.getSupportFragmentManager().findFragmentByTag("edit").getView();
        type(screen, R.id.notes, "copy to C:\\temp\\new");
        tap(vault, R.id.action_edit_sec);
        SecretDetailsFragmentTest.shown(vault);
        assertEquals("copy to C:\\temp\\new", server.secretNamed("Mail").plainNote());
        // Editing only the notes must leave the stored password as it was.
        assertEquals("s3cret!", server.secretNamed("Mail").plain("password"));
    }
}

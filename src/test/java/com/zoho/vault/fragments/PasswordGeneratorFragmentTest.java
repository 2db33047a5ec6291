/*
 * Reaches the password generator through the navigation drawer and checks its output against
 * stub-server password policies. The checks cover length, first letter, special characters,
 * required character classes and excluded characters, plus regenerate and copy to clipboard. Other
 * tests check that refresh fetches the policies again, with a toast on success and the server's
 * message in a dialog on failure. They also check that the policy link shows the selected policy's
 * rules. drawer() opens the drawer and then taps the group and its row by label, each through
 * tapRow().
 */
package com.zoho.vault.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import com.zoho.vault.R;
import com.zoho.vault.activities.VaultActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.Device;
import stub.StubServer;

@RunWith(AppProcessRunner.class)
public class PasswordGeneratorFragmentTest {

    @After
    public void closeApp() {
        // Runs after every test, failed ones included, to end the journey it started.
        Journey.end();
    }

    /** Opens the drawer as a swipe does, then taps the group and its row (scrolled to the end: Others is last). */
    static void drawer(VaultActivity vault, String group, String row) {
        ((DrawerLayout) vault.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        Device.run(vault, 500);
        tapRow(vault, group);
        tapRow(vault, row);
    }

    private static void tapRow(VaultActivity vault, String label) {
        ExpandableListView list = (ExpandableListView) vault.findViewById(R.id.drawer_list);
        // Selecting the last position scrolls to the end so the last group is laid out; only rows
        // present after this are searched.
        list.setSelection(list.getCount() - 1);
        Device.run(vault, 100);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.filter_name);
            // Entry rows carry filter_name and group headers carry header_text, so a label can
            // match either kind.
            if (text == null) text = (TextView) row.findViewById(R.id.header_text);
            if (text != null && label.equals(text.getText().toString())) {
                int position = list.getPositionForView(row);
                // Clicks through the list with the row's own position and id, so the group expands
                // or the entry opens.
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                Device.run(vault, 500);
                return;
            }
        }
        // Fails when no laid-out row has the label, for example when the group did not expand.
        throw new AssertionError("no drawer row " + label);
    }

    static String text(VaultActivity vault, int id) {
        // Reads a TextView's current text; the waits call it repeatedly while the screen updates.
        return ((TextView) vault.findViewById(id)).getText().toString();
    }

    @Test
    public void generatesPasswordsThatMeetThePolicy() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        // The first stub policy is edited before sign-in so the app loads these rules: 12 to 14
        // characters, a letter first, at least 3 special characters and none of the listed
        // characters.
        StubServer.Policy policy = server.policies().get(0);
        policy.min = 12;
        policy.max = 14;
        policy.beginWithLetter = true;
        policy.specialCount = 3;
        policy.notAllowed = "aeiouAEIOU0123#";
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        drawer(vault, vault.getString(R.string.others), vault.getString(R.string.password_generator));
        Journey.waitUntil(() -> !text(vault, R.id.Password).isEmpty());
        // The edited policy keeps the name Standard and is the one selected.
        assertEquals("Standard", ((Spinner) vault.findViewById(R.id.pwdname_spinner)).getSelectedItem());
        String first = text(vault, R.id.Password);
        assertMeetsPolicy(first, 12);

        Spinner length = (Spinner) vault.findViewById(R.id.pwdlength_num);
        // Three length choices cover 12 to 14, so position 2 picks 14.
        assertEquals(3, length.getCount());
        length.setSelection(2);
        Journey.waitUntil(() -> text(vault, R.id.Password).length() == 14);
        String longer = text(vault, R.id.Password);
        assertMeetsPolicy(longer, 14);

        vault.findViewById(R.id.regenerate).performClick();
        // Regenerate must give a different password, still 14 long.
        Journey.waitUntil(() -> !text(vault, R.id.Password).equals(longer));
        String again = text(vault, R.id.Password);
        assertMeetsPolicy(again, 14);

        vault.findViewById(R.id.pwd_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) vault.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the shown password as the clipboard's first item.
        assertEquals(again, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static void assertMeetsPolicy(String pw, int length) {
        // Special means anything outside letters and digits, and a digit, an upper-case and a
        // lower-case letter are all required. For example, a password starting with a digit, or
        // containing "#" or "a", fails.
        assertEquals(pw, length, pw.length());
        assertTrue(pw, Character.isLetter(pw.charAt(0)));
        assertTrue(pw, pw.replaceAll("[a-zA-Z0-9]", "").length() >= 3);
        assertTrue(pw, pw.matches(".*[0-9].*") && pw.matches(".*[A-Z].*") && pw.matches(".*[a-z].*"));
        assertFalse(pw, pw.matches(".*[aeiouAEIOU0123#].*"));
    }

    @Test
    public void refreshFetchesThePoliciesAgainAndShowsTheServersFailure() {
        StubServer server = Journey.server();
        server.addUser("alice@example.test", "pw", "correct horse");
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        drawer(vault, vault.getString(R.string.others), vault.getString(R.string.password_generator));
        Journey.waitUntil(() -> !text(vault, R.id.Password).isEmpty());
        Device.run(vault, 500);

        // Renaming the stub policy makes the refresh visible: the spinner must pick up "Standard
        // 2" and a toast must confirm it.
        server.policies().get(0).name = "Standard 2";
        vault.findViewById(R.id.refreshActionButton).performClick();
        Spinner policies = (Spinner) vault.findViewById(R.id.pwdname_spinner);
        Journey.waitUntil(() -> "Standard 2".equals(policies.getSelectedItem()));
        assertEquals(vault.getString(R.string.pwd_policy_refreshed), ShadowToast.getTextOfLatestToast());

        // A failure carrying a message must show that message in a dialog's settings_subtitle; the
        // wait needs that view, so an earlier dialog without it does not end the wait.
        server.fail("policies", 200, "Policies are locked");
        vault.findViewById(R.id.refreshActionButton).performClick();
        Journey.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.settings_subtitle) != null);
        assertEquals("Policies are locked", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.settings_subtitle)).getText().toString());
    }

    @Test
    public void policyLinkShowsTheSelectedPolicysRules() {
        StubServer server = Journey.server();
        // With policyUsage set to 2 and Strict added, the spinner must list two policies;
        // selecting Strict must give passwords of 20 characters, its minimum.
        server.addUser("alice@example.test", "pw", "correct horse").policyUsage = 2;
        StubServer.Policy strict = server.addPolicy("Strict", 20, 24, false);
        strict.description = "for admins";
        strict.notAllowed = "xyz";
        strict.specialCount = 4;
        VaultActivity vault = Journey.unlock("alice@example.test", "pw", "correct horse");
        drawer(vault, vault.getString(R.string.others), vault.getString(R.string.password_generator));
        Journey.waitUntil(() -> !text(vault, R.id.Password).isEmpty());
        Spinner policies = (Spinner) vault.findViewById(R.id.pwdname_spinner);
        assertEquals(2, policies.getCount());
        policies.setSelection(1);
        Journey.waitUntil(() -> text(vault, R.id.Password).length() == 20);

        // The policy link shows the selected policy's rules; the wait needs pwd_name to exist and
        // equal "Strict" before the other fields are read.
        vault.findViewById(R.id.pwd_policy_txt).performClick();
        Journey.waitUntil(() -> vault.findViewById(R.id.pwd_name) != null && text(vault, R.id.pwd_name).equals("Strict"));
        assertEquals("for admins", text(vault, R.id.pwd_desc));
        assertEquals("20", text(vault, R.id.pwd_min_length));
        assertEquals("24", text(vault, R.id.pwd_max_length));
        assertEquals("xyz", text(vault, R.id.char_not_allowed));
        assertEquals("4", text(vault, R.id.pwd_no_of_spl_char));
    }
}

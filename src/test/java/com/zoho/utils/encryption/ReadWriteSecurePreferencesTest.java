/*
 * Checks that ReadWriteSecurePreferences stores neither the key nor the value as readable text,
 * that writing one key twice leaves a single entry, and that reading back needs the password used
 * for writing.
 */
package com.zoho.utils.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zoho.vault.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppProcessRunner.class)
public class ReadWriteSecurePreferencesTest {

    @Test
    public void storesKeysAndValuesEncryptedAndFindsThemAgainOnlyWithTheSamePassword() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("probe", Context.MODE_PRIVATE);
        ReadWriteSecurePreferences secure = ReadWriteSecurePreferences.INSTANCE;
        secure.openEncryption("first password");
        secure.putString(prefs, "root_url", "https://vault.devlocal.example/");
        // The second write must produce the same encrypted key as the first, so it replaces the
        // value rather than adding an entry.
        secure.putString(prefs, "root_url", "https://vault.devlocal.example:8443/");

        assertEquals(1, prefs.getAll().size());
        String storedKey = prefs.getAll().keySet().iterator().next();
        assertFalse(storedKey.contains("root_url"));
        assertFalse(String.valueOf(prefs.getAll().get(storedKey)).contains("devlocal"));
        assertEquals("https://vault.devlocal.example:8443/", secure.getString(prefs, "root_url", null));

        secure.openEncryption("another password");
        // A different password derives a different key, so the stored entry is not found and the
        // null default comes back.
        assertNull(secure.getString(prefs, "root_url", null));
    }
}

/*
 * Tests the data provider through the ContentResolver after Encryptor is opened with a fixed
 * passphrase and salt. Rows inserted into the secrets table must be stored as something other than
 * their plain text. Queries, updates, deletes and raw join queries that pass plain selection
 * arguments must still match those rows and return plain values. A separate test checks that
 * update and delete also match plain arguments on the utility table.
 */
package com.zoho.vault.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.zoho.vault.util.DBUtil;
import com.zoho.vault.util.Encryptor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zoho.vault.AppProcessRunner;
import com.zoho.vault.Journey;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppProcessRunner.class)
public class DatabaseProviderTest {

    @After
    public void closeApp() {
        Journey.end();
    }

    @Test
    public void rowsAreStoredEncryptedAndReadBackPlain() {
        // Encryption is opened before any insert so that the provider can encrypt the values
        // written below.
        Encryptor.INSTANCE.openEncryption("correct horse", "s4lt-From-Server", false, false);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(DBContract.Column.ST_SECRET_ID, 1001L);
        values.put(DBContract.Column.ST_SECRET_NAME, "Mail");
        values.put(DBContract.Column.ST_IS_FAVOURITE, 1);
        resolver.insert(DBContract.SECRETS_URI, values);

        // Reads the table straight from SQLite, bypassing the provider, to see what is actually
        // stored.
        SQLiteDatabase db = DatabaseProvider.dbHelper.getReadableDatabase();
        try (Cursor raw = db.query(DBContract.Table.SECRETS, null, null, null, null, null, null)) {
            assertTrue(raw.moveToFirst());
            assertFalse(raw.getString(raw.getColumnIndex(DBContract.Column.ST_SECRET_NAME)).contains("Mail"));
        }
        // The selection argument is the plain name. A match shows that the provider compares it
        // against the stored form, not the raw text.
        try (Cursor plain = resolver.query(DBContract.SECRETS_URI, null, DBContract.Column.ST_SECRET_NAME + "=?",
                new String[] {"Mail"}, null)) {
            assertTrue(plain.moveToFirst());
            assertEquals("Mail", plain.getString(plain.getColumnIndex(DBContract.Column.ST_SECRET_NAME)));
            assertEquals(1001L, plain.getLong(plain.getColumnIndex(DBContract.Column.ST_SECRET_ID)));
            assertEquals(1, plain.getInt(plain.getColumnIndex(DBContract.Column.ST_IS_FAVOURITE)));
        }
    }

    /**
     * Each secret gets a row in the secrets table and a mapping row that links its id to a type id
     * under the tag "online".
     */
    private static void insertSecret(ContentResolver resolver, long id, String name, long typeId) {
        ContentValues secret = new ContentValues();
        secret.put(DBContract.Column.ST_SECRET_ID, id);
        secret.put(DBContract.Column.ST_SECRET_NAME, name);
        resolver.insert(DBContract.SECRETS_URI, secret);
        ContentValues mapping = new ContentValues();
        mapping.put(DBContract.Column.STMT_SECRET_ID, id);
        mapping.put(DBContract.Column.STMT_SECRET_TYPE_ID, typeId);
        mapping.put(DBContract.Column.STMT_TAG, "online");
        resolver.insert(DBContract.SECRET_TYPE_MAPPER_URI, mapping);
    }

    @Test
    public void updateDeleteAndRawQueryMatchPlainArgumentsAgainstTheStoredCiphertext() {
        Encryptor.INSTANCE.openEncryption("correct horse", "s4lt-From-Server", false, false);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Secrets 1001 and 1002 share type 7, while 1003 is type 8 and is kept out of the join by
        // its type id.
        insertSecret(resolver, 1001L, "Mail", 7L);
        insertSecret(resolver, 1002L, "Bank", 7L);
        insertSecret(resolver, 1003L, "Notes", 8L);

        ContentValues favourite = new ContentValues();
        favourite.put(DBContract.Column.ST_IS_FAVOURITE, 1);
        assertEquals(1, resolver.update(DBContract.SECRETS_URI, favourite, DBContract.Column.ST_SECRET_ID + "=?",
                new String[] {"1002"}));
        // Secret 1001 is deleted but its mapping row stays. The inner join therefore drops it,
        // leaving Bank as the only type-7 row.
        assertEquals(1, resolver.delete(DBContract.SECRETS_URI, DBContract.Column.ST_SECRET_ID + "=?",
                new String[] {"1001"}));

        String join = "select b.st_secret_name, b.st_is_favourite from secret_type_mapper a inner join secrets b"
                + " on a.stmt_secret_id = b.st_secret_id where stmt_secret_type_id = ? AND tag = ? ORDER BY a._id ASC";
        // The raw query goes through DBUtil with plain arguments for the type id and tag. The
        // selected columns come back as plain values, and the favourite flag set by the update
        // reads as 1.
        try (Cursor rows = DBUtil.INSTANCE.executeQuery(DBContract.SECRETS_RAW_QUERY_URI, join, new String[] {"7", "online"})) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("Bank", rows.getString(0));
            assertEquals(1, rows.getInt(1));
        }
    }

    @Test
    public void updateAndDeleteMatchPlainArgumentsOnTheUnencryptedTable() {
        Encryptor.INSTANCE.openEncryption("correct horse", "s4lt-From-Server", false, false);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        // The utility table uses generic column names, and this row is matched below by its plain
        // value.
        row.put("column_1", "hash");
        resolver.insert(DBContract.UTILITY_URI, row);

        ContentValues salt = new ContentValues();
        salt.put("column_4", "salt");
        assertEquals(1, resolver.update(DBContract.UTILITY_URI, salt, "column_1=?", new String[] {"hash"}));
        assertEquals(1, resolver.delete(DBContract.UTILITY_URI, "column_1=?", new String[] {"hash"}));
    }
}

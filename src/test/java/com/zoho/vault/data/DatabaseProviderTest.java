package com.zoho.vault.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.zoho.vault.util.Encryptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zoho.vault.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppProcessRunner.class)
public class DatabaseProviderTest {

    @Test
    public void rowsAreStoredEncryptedAndReadBackPlain() {
        Encryptor.INSTANCE.openEncryption("correct horse", "s4lt-From-Server", false, false);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(DBContract.Column.ST_SECRET_ID, 1001L);
        values.put(DBContract.Column.ST_SECRET_NAME, "Mail");
        values.put(DBContract.Column.ST_IS_FAVOURITE, 1);
        resolver.insert(DBContract.SECRETS_URI, values);

        SQLiteDatabase db = DatabaseProvider.dbHelper.getReadableDatabase();
        try (Cursor raw = db.query(DBContract.Table.SECRETS, null, null, null, null, null, null)) {
            assertTrue(raw.moveToFirst());
            assertFalse(raw.getString(raw.getColumnIndex(DBContract.Column.ST_SECRET_NAME)).contains("Mail"));
        }
        try (Cursor plain = resolver.query(DBContract.SECRETS_URI, null, DBContract.Column.ST_SECRET_NAME + "=?",
                new String[] {"Mail"}, null)) {
            assertTrue(plain.moveToFirst());
            assertEquals("Mail", plain.getString(plain.getColumnIndex(DBContract.Column.ST_SECRET_NAME)));
            assertEquals(1001L, plain.getLong(plain.getColumnIndex(DBContract.Column.ST_SECRET_ID)));
            assertEquals(1, plain.getInt(plain.getColumnIndex(DBContract.Column.ST_IS_FAVOURITE)));
        }
    }
}

package com.zoho.vault.data;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.zoho.vault.util.Encryptor;

/**
 * Wraps a cursor over an encrypted table and hands out decrypted values. Every column except those
 * DBContract leaves unencrypted holds the encrypted text of the value, so the numeric getters parse
 * the decrypted text; a null or empty value reads as 0.
 */
public class CustomCursor extends CursorWrapper {

	/**
	 * The password is the one the shared Encryptor was opened with; decryption uses the key that
	 * Encryptor already holds.
	 */
	public CustomCursor(Cursor cursor, String password) {
		super(cursor);
	}

	private boolean isEncrypted(int columnIndex) {
		// Decided by column name, so renaming a column with an alias in a query changes whether it
		// is decrypted.
		return DBContract.isEncryptionNeedForColumn(getColumnName(columnIndex));
	}

	@Override
	public String getString(int columnIndex) {
		if (isEncrypted(columnIndex)) {
			// Every read decrypts again; nothing is cached.
			return Encryptor.INSTANCE.decrypt(super.getString(columnIndex));
		}
		return super.getString(columnIndex);
	}

	/**
	 * Decrypted text of a numeric column, or null when it is null or empty.
	 */
	private String getNumberText(int columnIndex) {
		// Goes through this class's getString, so the text is decrypted before it is parsed.
		String value = getString(columnIndex);
		if (value == null || value.length() == 0) {
			return null;
		}
		return value;
	}

	@Override
	public short getShort(int columnIndex) {
		if (isEncrypted(columnIndex)) {
			String value = getNumberText(columnIndex);
			// Text that is not a number, or out of range (for example "70000" for a short), throws
			// NumberFormatException instead of reading as 0.
			return value == null ? 0 : Short.parseShort(value);
		}
		return super.getShort(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		if (isEncrypted(columnIndex)) {
			String value = getNumberText(columnIndex);
			return value == null ? 0 : Integer.parseInt(value);
		}
		return super.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		if (isEncrypted(columnIndex)) {
			String value = getNumberText(columnIndex);
			return value == null ? 0 : Long.parseLong(value);
		}
		return super.getLong(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex) {
		if (isEncrypted(columnIndex)) {
			String value = getNumberText(columnIndex);
			return value == null ? 0 : Float.parseFloat(value);
		}
		return super.getFloat(columnIndex);
	}

	@Override
	public double getDouble(int columnIndex) {
		if (isEncrypted(columnIndex)) {
			String value = getNumberText(columnIndex);
			return value == null ? 0 : Double.parseDouble(value);
		}
		return super.getDouble(columnIndex);
	}
}

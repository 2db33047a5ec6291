package com.zoho.utils.encryption;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Set;

/**
 * Enum singleton that stores every key and value in SharedPreferences in encrypted form. Reads
 * encrypt the lookup key the same way, so retrieval depends on encryption of the same key giving
 * the same text each time.
 */
public enum ReadWriteSecurePreferences {
    INSTANCE;

    Encryptor encryptor = Encryptor.INSTANCE;

    /***
     * Open an encryption using custom password
     *
     * @param password
     */
    public void openEncryption(String password) {
        encryptor.openEncryption(password);
    }

    /**
     * Encrypt passed data
     * @param message
     * @return
     */
    private String getEncryptedData(String message) {
        String encryptedData = null;

        try {
            // Returns null when encryption fails or yields null; callers then pass a null key or
            // value straight to SharedPreferences.
            String rawData = encryptor.encrypte(message);
            // Trimming keeps a stored key equal to the key computed on a later lookup when the
            // encrypted text carries surrounding whitespace.
            if (rawData != null)
                encryptedData = rawData.trim();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return encryptedData;
    }

    /**
     * Store string values in shared preferences
     * @param sharedPreferences
     * @param key
     * @param value
     */
    public void putString(SharedPreferences sharedPreferences, String key, String value) {
        // Both the key and the value are encrypted, so the raw key never appears in the
        // preferences file.
        storeValues(getEncryptedData(key), getEncryptedData(value), sharedPreferences);
    }

    /**
     * Store integer values in shared preferences
     * @param sharedPreferences
     * @param key
     * @param value
     */
    public void putInt(SharedPreferences sharedPreferences, String key, int value) {
        String keyString = getEncryptedData(key);
        // Numbers and booleans are kept as their String.valueOf text and parsed back by the
        // matching getter, e.g. 42 is stored as the encryption of "42".
        String valueString = String.valueOf(value);
        String convertedString = getEncryptedData(valueString);
        storeValues(keyString, convertedString, sharedPreferences);
    }
    /**
     * Store float values in shared preferences
     * @param sharedPreferences
     * @param key
     * @param value
     */
    public void putFloat(SharedPreferences sharedPreferences, String key, float value) {
        String keyString = getEncryptedData(key);
        String valueString = String.valueOf(value);
        String convertedString = getEncryptedData(valueString);
        storeValues(keyString, convertedString, sharedPreferences);
    }

    /**
     * Store long values in shared preferences
     * @param sharedPreferences
     * @param key
     * @param value
     */
    public void putLong(SharedPreferences sharedPreferences, String key, long value) {

        String keyString = getEncryptedData(key);
        String valueString = String.valueOf(value);
        String convertedString = getEncryptedData(valueString);
        storeValues(keyString, convertedString, sharedPreferences);
    }

    /**
     * Store double values in shared preferences
     * @param sharedPreferences
     * @param key
     * @param value
     */
    public void putDouble(SharedPreferences sharedPreferences, String key, double value) {
        String keyString = getEncryptedData(key);
        String valueString = String.valueOf(value);
        String convertedString = getEncryptedData(valueString);
        storeValues(keyString, convertedString, sharedPreferences);
    }

    /**
     * Store boolean values in shared preferences
     * @param sharedPreferences
     * @param key
     * @param value
     */
    public void putBoolean(SharedPreferences sharedPreferences, String key, boolean value) {

        String keyString = getEncryptedData(key);
        String valueString = String.valueOf(value);
        String convertedString = getEncryptedData(valueString);
        storeValues(keyString, convertedString, sharedPreferences);
    }

    /**
     * Store string set in shared preferences; only the key is encrypted
     * @param sharedPreferences
     * @param key
     * @param value
     */
    @SuppressLint("NewApi")
    public void putStringSet(SharedPreferences sharedPreferences, String key, Set<String> value) {

        // Only the key is encrypted here; the set's strings are stored as given.
        String keyString = getEncryptedData(key);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(keyString, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    @SuppressLint("NewApi")
    public Set<String> getStringSet(SharedPreferences preferences, String key, Set<String> defValue) {
        String keyString = getEncryptedData(key);
        // The contains check means a stored set is returned as read, and defValue only when the
        // encrypted key is absent.
        if(preferences.contains(keyString))
            return preferences.getStringSet(keyString, defValue);

        return defValue;
    }

    public boolean contains(SharedPreferences preferences, String key) {
        String keyString = getEncryptedData(key);
        return preferences.contains(keyString);
    }

    /**
     *
     * Removes a value from shared preferences using key
     *
     * @param key
     */
    public void remove(SharedPreferences preferences, String key) {
        // The key is encrypted first because entries are stored only under encrypted keys.
        String keyString = getEncryptedData(key);
        if(preferences.contains(keyString))
            removeKey(preferences, keyString);
    }


    /***
     * Removes an already encrypted key from shared preferences
     * @param preferences
     * @param keyString
     */
    private void removeKey(SharedPreferences preferences, String keyString) {
        SharedPreferences.Editor editor = getEditor(preferences);
        editor.remove(keyString);
        editor.commit();
    }

    /**
     * get boolean value from shared preferences
     * @param sharedPreferences
     * @param key
     * @param defValue
     * @return
     */
    public boolean getBoolean(SharedPreferences sharedPreferences, String key, boolean defValue) {
        // The default goes through as text so a missing key parses back to defValue, e.g. false
        // becomes "false" and then false.
        String result = getDecryptedValue(sharedPreferences, key, String.valueOf(defValue));
        return Boolean.parseBoolean(result);
    }

    /**
     * get integer value from shared preferences
     * @param sharedPreferences
     * @param key
     * @param defValue
     * @return
     */
    public int getInt(SharedPreferences sharedPreferences, String key, int defValue) {
        String result = getDecryptedValue(sharedPreferences, key, String.valueOf(defValue));
        // A stored value that decrypts to non-numeric text makes parseInt throw
        // NumberFormatException, and a null result does too.
        return Integer.parseInt(result);
    }

    /**
     * get float value from shared preferences
     * @param sharedPreferences
     * @param key
     * @param defValue
     * @return
     */
    public float getFloat(SharedPreferences sharedPreferences, String key, float defValue) {
        String result = getDecryptedValue(sharedPreferences, key, String.valueOf(defValue));
        return Float.parseFloat(result);
    }

    /**
     * get long value from shared preferences
     * @param sharedPreferences
     * @param key
     * @param defValue
     * @return
     */
    public long getLong(SharedPreferences sharedPreferences, String key, long defValue) {
        String result = getDecryptedValue(sharedPreferences, key, String.valueOf(defValue));
        return Long.parseLong(result);
    }

    /**
     * get double value from shared preferences
     * @param sharedPreferences
     * @param key
     * @param defValue
     * @return
     */
    public double getDouble(SharedPreferences sharedPreferences, String key, double defValue) {
        String result = getDecryptedValue(sharedPreferences, key, String.valueOf(defValue));
        return Double.parseDouble(result);
    }

    /**
     * get string value from shared preferences
     * @param sharedPreferences
     * @param key
     * @param defValue
     * @return
     */
    public String getString(SharedPreferences sharedPreferences, String key, String defValue) {
        return getDecryptedValue(sharedPreferences, key, defValue);
    }

    /**
     * To get the Editor of Shared Prefernces
     * @param sharedPreferences
     * @return
     */
    private SharedPreferences.Editor getEditor(SharedPreferences sharedPreferences) {
        return sharedPreferences.edit();
    }

    /**
     * storing data using key and value
     * @param encryptedKey
     * @param encryptedValue
     * @param sharedPreferences
     */
    private void storeValues(String encryptedKey, String encryptedValue, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = getEditor(sharedPreferences);
        editor.putString(encryptedKey, encryptedValue);
        editor.commit();
    }

    /**
     * decrypting string value from shared preferences using a key
     * @param sharedPreferences
     * @param key
     * @param defValue
     * @return
     */
    private String getDecryptedValue(SharedPreferences sharedPreferences, String key, String defValue) {
        // When the key exists, the stored text is decrypted; when it is absent, defValue is
        // returned as is and is not decrypted.
        String keyString = getEncryptedData(key);
        String encryptedValue = null;
        String result = null;
        if(sharedPreferences.contains(keyString))
            encryptedValue = sharedPreferences.getString(keyString, defValue);
        else
            result = defValue;

        // A key stored with a null encrypted value leaves this null, so the result stays null.
        if(encryptedValue != null) {
            result = encryptor.decrypt(encryptedValue);

        }
        return result;
    }

}

package com.zoho.utils.encryption;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enum singleton that encrypts and decrypts the texts ReadWriteSecurePreferences stores. The key
 * comes from the password given to openEncryption and a fixed salt, and AES runs in ECB mode, so
 * the same text always encrypts to the same Base64 string; stored keys are found again that way.
 */
public enum Encryptor {
    /**
     * The only constant. The whole app shares one password and one derived key, so opening with
     * another password changes them for every caller.
     */
    INSTANCE;

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String ENCRYPTION_ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String KEY_TYPE = "AES";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String SALT = "ReadWriteSecurePreferencesSalt";
    private static final int ITERATION_COUNT = 1000;
    /**
     * KEY_LENGTH is in bits, so 256 gives a 32-byte AES key. Changing the salt, iteration count or
     * length changes the key, and texts stored earlier no longer decrypt.
     */
    private static final int KEY_LENGTH = 256;

    private String password = null;
    private SecretKey secretKey = null;

    /**
     * Sets the password; the key is derived from it on the next encryption or decryption.
     *
     * @param password
     */
    public synchronized void openEncryption(String password) {
        this.password = password;
        // Drops the cached key so the next call derives it from the new password. Without this,
        // the old key would stay in use.
        secretKey = null;
    }

    /**
     * Encrypts the text and returns it as Base64. Returns null for null data, before
     * openEncryption, or when the cipher fails.
     *
     * @param data
     * @return
     */
    public String encrypte(String data) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // Errors from deriving the key propagate here as checked exceptions. Cipher errors are
        // printed and give null.
        SecretKey key = getSecretKey();
        if (key == null || data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(data.getBytes(UTF8));
            // NO_WRAP puts no line breaks in the output, so the string is the same every time the
            // same text is encrypted.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts a Base64 text made by encrypte. Returns null for null data, before openEncryption,
     * or when decryption fails.
     *
     * @param data
     * @return
     */
    public String decrypt(String data) {
        if (data == null) {
            return null;
        }
        try {
            // Here a failure to derive the key is caught with the cipher errors and gives null.
            SecretKey key = getSecretKey();
            if (key == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // DEFAULT decoding also accepts the NO_WRAP output of encrypte. A wrong key normally
            // fails the padding check and ends as null.
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(decrypted, UTF8);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Derives the AES key once per password: PBKDF2 over the password and the fixed salt.
     */
    private synchronized SecretKey getSecretKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // With no password the key stays null, and both public methods return null. Synchronized
        // with openEncryption, so a password change cannot interleave with a derivation.
        if (secretKey == null && password != null) {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), SALT.getBytes(UTF8), ITERATION_COUNT, KEY_LENGTH);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
            secretKey = new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), KEY_TYPE);
        }
        return secretKey;
    }
}

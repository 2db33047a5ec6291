/*
 * Holds one process-wide AES key derived from a password and uses it to turn strings into Base64
 * ciphertext and back, and to encrypt and decrypt app-private files. A caller first opens
 * encryption with a password and either a given salt or one loaded or generated on demand, which
 * stores the derived key, the password and the salt in the singleton. encrypt, decrypt and
 * writeFile yield null or write nothing until then, and closeEncryption clears all three. Separate
 * helpers derive a fixed key on each call for strings handled without the opened key, and
 * generateHash produces an iterated SHA-256 digest of a password.
 */
package com.zoho.vault.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enum with a single constant, so the key state lives in one shared instance; no method is
 * synchronized, so threads share these fields without locking.
 */
public enum Encryptor {

    /**
     * Singleton instance of Encryptor
     */
    INSTANCE;

    /**
     * Derivation scheme and provider used by both getSecretKey overloads; with KEY_LENGTH 256 the
     * derived key is 32 bytes, and that key is what the plain AES ciphers below are given.
     */
    private static final String PBE_ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";
    private static final String PROVIDER = "BC";
    private static final String ENCRYTION_ALGORITHM = "AES";
    private static final String RANDOM_ALGORITH = "SHA1PRNG";
    private static final String HASH_ALGORITHM = "SHA-256";
    /**
     * Shared by key derivation and by the loop in generateHash, so changing it changes every
     * derived key and every stored hash at once.
     */
    private static final int ITERATION_COUNT = 1000;
    private static final int KEY_LENGTH = 256;
    /**
     * Size in bytes of a salt made by generateSalt.
     */
    private static final int SALT_LENGTH = 20;
    private static final String PRIVIDER = "BC";
    /**
     * Set together by a successful openEncryption and cleared together by closeEncryption.
     */
    private String localPassword = null;
    /**
     * Raw salt bytes of the current key; the single-argument getSecretKey fills this lazily when
     * it is null.
     */
    public byte[] salt;
    /**
     * A non-null key is what encrypt, decrypt and writeFile check before using the cipher.
     */
    SecretKey secretKey;

    Encryptor() {
        salt = null;
        secretKey = null;
    }

    /**
     * Encrypts the UTF-8 bytes of data with the opened key using the provider's default AES mode
     * and padding, then Base64-encodes with DEFAULT flags, which insert line breaks, so the result
     * can end in a newline. Returns null when no key is open, data is null or any cipher step
     * throws.
     */
    public String encrypt(String data){
    	
		String datainStr = null;
		if(this.secretKey != null && data != null){
			Cipher cipher;
			try {
				cipher = Cipher.getInstance(ENCRYTION_ALGORITHM);
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
				byte[] raw1 = cipher.doFinal(data.getBytes("UTF-8"));
				datainStr = android.util.Base64.encodeToString(raw1, android.util.Base64.DEFAULT);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    }
    	
		return datainStr;
    }

    /**
     * Reverses encrypt: Base64-decodes the UTF-8 bytes of datain, decrypts with the opened key and
     * builds the String with the platform default charset. Any failure, like a missing key or null
     * input, gives null.
     */
    public String decrypt(String datain){
		try {
	    	if(this.secretKey != null && datain != null){
				Cipher cipher = Cipher.getInstance(ENCRYTION_ALGORITHM);
				cipher.init(Cipher.DECRYPT_MODE, secretKey);
				byte[] rawB = datain.getBytes("UTF-8");
				byte[] sB = base64Decryption(rawB);
				byte[] output1 = cipher.doFinal(sB);
				return new String(output1);
	    	}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	    return  null;
    }

    /**
     * Creates the secret key from the given password and salt
     * @param password
     */
    public boolean openEncryption(String password, String salt, boolean deleteExisting, boolean storeInDB) {

        boolean success = false;
        if(password != null){
	        SecretKey secret = null;
	        try {
	            // The salt string's own bytes in the platform charset are the salt, not a Base64
	            // decode of it, and a null salt throws NullPointerException here.
	            secret = getSecretKey(password,salt.getBytes());
	        } catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	            return success;
	        } catch (NoSuchProviderException e) {
	            e.printStackTrace();
	            return success;
	        } catch (InvalidKeySpecException e) {
	            e.printStackTrace();
	            return success;
	        }
	        // State is replaced only after derivation succeeded, so a failed call leaves any
	        // previously opened key, password and salt in place.
	        secretKey = secret;
	        localPassword = password;
	        this.salt = salt.getBytes();
	        success = true;
        }

        return success;
    }

    /**
     * Reports only whether a salt was supplied; it derives no key and changes no state.
     */
    public boolean openMinEncryption(byte[] encSalt) {

        boolean success = false;
        if (encSalt != null) {
            success = true;
        }
        return success;
    }

    public SecretKey getSecretKey(String pass, byte[] encSalt) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        // With no salt, a fixed Base64 string is decoded and used instead, so every call without a
        // salt gives the same key for the same password.
        if(encSalt == null) {
            encSalt = android.util.Base64.decode("ZohoVaultSaltValueForEncryption".getBytes(), android.util.Base64.DEFAULT);
        }
        PBEKeySpec keySpec = new PBEKeySpec(pass.toCharArray(), encSalt, ITERATION_COUNT, KEY_LENGTH);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM, PROVIDER);
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        // The derived bytes are rewrapped as a raw SecretKeySpec, which is the key object the AES
        // ciphers in this class receive.
        return new SecretKeySpec(secretKey.getEncoded(),PBE_ALGORITHM);
    }

    /**
     * Plain Base64 encoding and decoding with DEFAULT flags; no cipher is involved.
     */
    public byte[] base64Encryption(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.DEFAULT);
    }

    public byte[] base64Decryption(byte[] data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    /**
     * Clears the secret key, salt and password held in memory.
     */
    public void closeEncryption() {
        // After clearing, encrypt and decrypt return null and writeFile writes nothing until
        // encryption is opened again.
        this.secretKey = null;
        salt = null;

        this.localPassword = null;
        
    }

    public String getLocalPassword() {
        return localPassword;
    }

    /**
     * Hashes the password's default-charset bytes, then 1000 times feeds the previous digest back
     * in; since digest() resets the MessageDigest, the result is SHA-256 applied 1001 times in a
     * chain, 32 bytes. Returns null if SHA-256 is unavailable.
     */
    public byte[] generateHash(String password) {
        MessageDigest msgDigest = null;
        byte[] hashVal = null;
        try {
            msgDigest = MessageDigest.getInstance(HASH_ALGORITHM);

            byte[] pwdVal = password.getBytes();
            msgDigest.update(pwdVal);
            for (int i = 0; i < ITERATION_COUNT; i++) {
                byte[] dig = msgDigest.digest();
                msgDigest.update(dig);
            }
            hashVal = msgDigest.digest();
        } catch (
                NoSuchAlgorithmException e)

        {
            e.printStackTrace();
            hashVal = null;
        }
        return hashVal;
    }

    /**
     * Base64 form of generateHash with DEFAULT flags, so the string can carry a trailing newline
     * that any comparison has to match.
     */
    public String getHashValue(String encPwd) {
        byte[] hashVal = generateHash(encPwd);
        return android.util.Base64.encodeToString(hashVal, android.util.Base64.DEFAULT);
    }

    /**
     * Decrypts an app-private file opened through VaultDelegate.dINSTANCE with the current key,
     * reading one byte at a time into a buffer. Errors are only logged, so a missing file or
     * failed read returns the bytes gathered so far, possibly an empty array, rather than null.
     */
    public byte[] readFile(String path) {
        FileInputStream is = null;
        CipherInputStream cis = null;
        StringBuffer sb = new StringBuffer();
        int ch;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            is = VaultDelegate.dINSTANCE.openFileInput(path);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            cis = new CipherInputStream(is, cipher);

            while ((ch = cis.read()) != -1) {
                outputStream.write(ch);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cis != null) {
                try {
                    cis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Closing a ByteArrayOutputStream leaves its contents intact, so toByteArray below
            // still returns the decrypted bytes.
            if(outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return outputStream.toByteArray();
    }

    /**
     * MODE_PRIVATE replaces any existing file at path; bytes pass one by one through a
     * CipherOutputStream, and nothing happens at all without an open key.
     */
    public void writeFile (String path, byte[] dataToWrite) {
        FileOutputStream fileOut = null;
        CipherOutputStream cipherOut = null;
        if(secretKey != null){
            try {
				fileOut = VaultDelegate.dINSTANCE.openFileOutput(path, Context.MODE_PRIVATE);
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                cipherOut = new CipherOutputStream(fileOut, cipher);
                for (int i = 0; i < dataToWrite.length; i++) {
                    cipherOut.write(dataToWrite[i]);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the cipher stream first makes it emit the final padded block and close
                // the file stream beneath it; the later fileOut.close covers the case where the
                // cipher stream was never built.
                if (cipherOut != null) {
                    try {
                        cipherOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Resets salt first so getSecretKey reloads or regenerates it; if derivation then throws, salt
     * has already been replaced while secretKey and localPassword keep their old values.
     */
    public boolean openEncryption(String masterKey) {

        boolean success = false;
        if(masterKey != null){
            salt = null;
           SecretKey secret = null;
            try {
              secret = getSecretKey(masterKey);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return success;
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                return success;
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
                return success;
            }
            secretKey = secret;
            localPassword = masterKey;
            success = true;
        }

        return success;
    }

    public SecretKey getSecretKey(String pass) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {

        // The stored salt is Base64 text and is decoded to raw bytes; when none is stored, a new
        // random salt is generated and placed in the field.
        if(salt == null){
        	VaultUtil vaultUtility = VaultUtil.INSTANCE;
        	String encSaltStr = vaultUtility.getSalt();
        	if(encSaltStr != null ){
        		salt = android.util.Base64.decode(VaultUtil.INSTANCE.getSalt().getBytes(), android.util.Base64.DEFAULT);
        	}
        	else{
        		salt = generateSalt();
        	}
        }
        PBEKeySpec keySpec = new PBEKeySpec(pass.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBE_ALGORITHM, PROVIDER);
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        return new SecretKeySpec(secretKey.getEncoded(),PBE_ALGORITHM);
    }

    /**
     * Fills 20 bytes from SHA1PRNG; if that algorithm is unavailable the error is only logged and
     * the unfilled array is returned.
     */
    public byte[] generateSalt () {
        byte[] salt = new byte[SALT_LENGTH];
        try {
            SecureRandom sc = SecureRandom.getInstance( RANDOM_ALGORITH );
            sc.nextBytes( salt );
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return salt;
    }

    /**
     * Same output format as encrypt but with a key derived on every call from fixed literals, so
     * it works without openEncryption and the 1000-iteration derivation runs each time. Any
     * exception, including one from a null dataIn, gives null.
     */
    public String customEncrypt(String dataIn) {
        String datainStr = null;
        Cipher cipher;
        try {
            SecretKey secrteKeyTemp = getSecretKey("SomethingRandomPasswordVault", "SomethingRandom".getBytes());
            cipher =  Cipher.getInstance(ENCRYTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secrteKeyTemp);
            byte[] encodedByte = cipher.doFinal(dataIn.getBytes("UTF-8")); 
            datainStr = android.util.Base64.encodeToString(encodedByte, android.util.Base64.DEFAULT );
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return datainStr;
    }

    /**
     * Inverse of customEncrypt, rederiving the same fixed key; returns null on undecodable input
     * or any exception.
     */
    public String customDecrypt(String dataIn) {
        try {
            SecretKey secrteKeyTemp = getSecretKey("SomethingRandomPasswordVault", "SomethingRandom".getBytes());
            Cipher cipher =  Cipher.getInstance(ENCRYTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secrteKeyTemp);
            byte[] rawB = dataIn.getBytes("UTF-8");
            byte[] sB = base64Decryption(rawB);
            byte[] output1 = cipher.doFinal(sB);
            return new String(output1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }
    
}

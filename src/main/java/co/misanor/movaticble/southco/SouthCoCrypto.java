package co.misanor.movaticble.southco;

import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption/Decryption routines
 */

public class SouthCoCrypto {

    private final static String TAG = "SOUTHCO_CRYPTO";

    /**
     * Create a MD5 hash from a byte[]
     * @param data data to hash
     * @return byte[] hash
     */
    static byte[] dataToMD5(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);
            return messageDigest.digest();
        } catch(Exception e) {
            Log.d(TAG, "Error with MD5: " + e.getMessage());
        }
        return null;
    }

    /**
     * AES encrypt a byte[]
     * @param data data to encrypt
     * @param key encryption key
     * @return data length byte[] encrypted data
     */
    static byte[] encryptData(byte[] data, byte[] key) {
        try {
            if(data.length != 16) {
                Log.d(TAG, "Error: data to encrypt must be 16 bytes.");
                return null;
            }
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(data);
        } catch(Exception e) {
            Log.d(TAG, "Error encrypting data: " + e.getMessage());
        }
        return null;
    }

    /**
     * AES decrypt a byte[]
     * @param data data to decrypt
     * @param key encryption key
     * @return data length byte[] decrypted data
     */
    static byte[] decryptData(byte[] data, byte[] key) {
        try {
            if(data.length != 16) {
                Log.d(TAG, "Error: data to encrypt must be 16 bytes.");
                return null;
            }
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(data);
        } catch(Exception e) {
            Log.d(TAG, "Error decrypting data: " + e.getMessage());
        }
        return null;
    }
}

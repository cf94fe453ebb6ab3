/*
 * Turns a text password into an AES key and uses it to encrypt or decrypt strings as Base64 text.
 * encrypt and decrypt both build the key through generatePassword, so the same password always
 * gives the same key. encrypt URL-encodes the value before encrypting and decrypt URL-decodes
 * after decrypting, so the two only work as a pair; bytesToHex is a separate formatter.
 */
package org.lorrefen.apager.android2.services.helper;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.lorrefen.apager.android2.helper.SafeURLDecoder;
import org.lorrefen.apager.android2.logging.MyLogger;

public class EncryptionHelper {

    private static final String TAG = EncryptionHelper.class.getName();

    public static String bytesToHex(final byte[] byteParam) {
        final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        final char[] hexChars = new char[byteParam.length * 2];
        for (int j = 0; j < byteParam.length; j++) {
            // Masking with 0xFF removes sign extension, so byte -1 becomes 255 and prints as "FF"
            // instead of giving a negative array index.
            int v = byteParam[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String encrypt(String value, final String password) throws Exception {

        MyLogger.d(TAG, "Verschlüssele");

        // generatePassword returns 32 ASCII hex characters, so UTF-8 yields exactly 32 bytes,
        // which AES takes as a 256-bit key.
        byte[] passwdBytes = generatePassword(password).getBytes("UTF-8");
        MyLogger.v(TAG, "Passwort nun mit " + passwdBytes.length + " Bytes");

        SecretKeySpec skeySpec = new SecretKeySpec(passwdBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        // The value is URL-encoded before encryption; decrypt reverses this with SafeURLDecoder
        // after decrypting.
        byte[] encrypted = cipher.doFinal(URLEncoder.encode(value, "UTF-8").getBytes("UTF-8"));
        byte[] encoded = Base64.encode(encrypted, Base64.DEFAULT);
        return new String(encoded, "UTF-8");
    }

    public static String decrypt(String value, final String password) throws Exception {
        MyLogger.d(TAG, "Decrypt");

        byte[] passwdBytes = generatePassword(password).getBytes("UTF-8");
        MyLogger.v(TAG, "Password with " + passwdBytes.length + " Bytes");

        SecretKeySpec skeySpec = new SecretKeySpec(passwdBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        // Decoding uses the same DEFAULT flag as encrypt, which tolerates the line breaks that
        // flag may have inserted.
        byte[] decoded = Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT);
        byte[] original = cipher.doFinal(decoded);
        String result = SafeURLDecoder.decode(new String(original, "UTF-8"));

        return result;
    }

    /**
     * generate password from given input.
     * 
     * @return generated Password
     * @throws Exception
     */
    public static String generatePassword(final String input) throws Exception {
        MyLogger.v(TAG, "Generiere Passwort für Verschlüsselung");
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(input.getBytes("UTF-8"));
        byte[] digest = messageDigest.digest();

        StringBuffer passwordBuffer = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
            // keeps a zero pad: byte 0x0a becomes "10a", then "0a". Digits come out lowercase.
            passwordBuffer.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        // The 32-byte digest gives 64 hex characters; only the first 32 are kept, covering the
        // first 16 digest bytes.
        String result = passwordBuffer.substring(0, 32).toString();

        return result;
    }
}

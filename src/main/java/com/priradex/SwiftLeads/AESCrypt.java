package com.priradex.SwiftLeads;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5 with the key taken as the SHA-256 of the password. Text results are Base64
 * (NO_WRAP) of UTF-8 data.
 * encrypt/decrypt use a fixed all-zero IV, so the same input always gives the same ciphertext
 * (badge ids, tickets and already-tagged rows are matched by ciphertext). encryptIv/decryptIv
 * and the byte[] forms put a random 16-byte IV in front of the ciphertext.
 */
public class AESCrypt {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;

    // Appended to the reference id to form the password of registrant image files
    public static final String ImageZipPassword = "SwiftLeads.RegistrantImage";

    public static String encrypt(String password, String message) throws GeneralSecurityException {
        return Base64.encodeToString(Crypt(Cipher.ENCRYPT_MODE, password, new byte[IV_LENGTH], message.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public static String decrypt(String password, String base64Cipher) throws GeneralSecurityException {
        return new String(Crypt(Cipher.DECRYPT_MODE, password, new byte[IV_LENGTH], Base64.decode(base64Cipher, Base64.NO_WRAP)), UTF8);
    }

    public static String encryptIv(String password, String message) throws GeneralSecurityException {
        return Base64.encodeToString(encryptBytes(password, message.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public static String decryptIv(String password, String base64Cipher) throws GeneralSecurityException {
        return new String(decryptBytes(password, Base64.decode(base64Cipher, Base64.NO_WRAP)), UTF8);
    }

    public static byte[] encryptBytes(String password, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = Crypt(Cipher.ENCRYPT_MODE, password, iv, data);
        byte[] result = new byte[IV_LENGTH + cipherText.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
        return result;
    }

    public static byte[] decryptBytes(String password, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        byte[] cipherText = new byte[data.length - IV_LENGTH];
        System.arraycopy(data, 0, iv, 0, IV_LENGTH);
        System.arraycopy(data, IV_LENGTH, cipherText, 0, cipherText.length);
        return Crypt(Cipher.DECRYPT_MODE, password, iv, cipherText);
    }

    private static byte[] Crypt(int mode, String password, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(SHA256_HASH(password), "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public static byte[] SHA256_HASH(String text) throws NoSuchAlgorithmException {
        return SHA256_HASH(text.getBytes(UTF8));
    }

    public static byte[] SHA256_HASH(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    public static byte[] MD5_HASH(String text) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
    }

    // Lower-case hex, two digits per byte
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

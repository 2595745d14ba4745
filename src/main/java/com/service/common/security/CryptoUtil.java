/*
 * Encrypts and decrypts strings with AES, using a key derived by PBKDF2 from a fixed password with
 * the caller's key string as salt, and carries the ciphertext as uppercase hex. encrypt runs
 * deriveKey, then encryptBytes, then bytesToHex; decrypt reverses this with deriveKey, hexToBytes
 * and decryptBytes, then builds a String from the plaintext bytes. Each call derives the key again
 * and creates a new Cipher, so no state is kept between calls. randomToken stands apart and
 * returns a random base-32 string.
 */
package com.service.common.security;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.share.StringUtils;

public class CryptoUtil {

    // Fixed password for the PBKDF2 key derivation; the caller's key is used as the salt.
    private static final char[] PASSWORD = {'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E'};

    /**
     * Writes one byte as two hex digits, high nibble first; the 0x0F masks drop the sign extension
     * of shift, so byte -1 (0xFF) gives "FF" and 0x3A gives "3A".
     */
    private static void appendHexByte(StringBuffer buff, byte hash) {
        String HEX_TABLE = "0123456789ABCDEF";
        buff.append(HEX_TABLE.charAt((hash >> 4) & 0x0F));
        buff.append(HEX_TABLE.charAt(hash & 0x0F));
    }

    /**
     * Decrypt hex encoded input using the given key.
     *
     * @param key   the key the AES key is derived from
     * @param input the hex encoded data to be decrypted
     */
    public static String decrypt(String key, String input)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Input that StringUtils.isEmpty rejects returns null before any key is derived; encrypt
        // has no such check.
        if (StringUtils.isEmpty(input)) {
            return null;
        }
        byte[] cipherAESKeyBytes = deriveKey(key);

        byte[] resRaw = hexToBytes(input);
        byte[] decrypted = decryptBytes(cipherAESKeyBytes, resRaw);
        // Decodes with the platform default charset, as encrypt's getBytes() encodes, so a round
        // trip keeps text only when both sides share that default.
        return new String(decrypted);
    }

    private static byte[] decryptBytes(byte[] aesKey, byte[] raw)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
        // Must use the same transformation string as encryptBytes; with a different one or a
        // different key, doFinal fails with BadPaddingException or yields other bytes.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(raw);
        return decrypted;
    }

    /**
     * Encrypt input data using given key and return it hex encoded.
     *
     * @param key         the key the AES key is derived from
     * @param input       data to be encrypted
     */
    public static String encrypt(String key, String input)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] aesKey = deriveKey(key);
        byte[] encrypted = encryptBytes(aesKey, input.getBytes());
        return bytesToHex(encrypted);
    }

    private static byte[] encryptBytes(byte[] aesKey, byte[] raw)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(raw);
        return encrypted;
    }

    public static String randomToken() {
        SecureRandom random = new SecureRandom();
        // A non-negative number below 2^130; base 32 spends 5 bits per digit, giving at most 26
        // characters, fewer when leading bits are zero.
        return new BigInteger(130, random).toString(32);
    }

    private static byte[] deriveKey(String key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyMaterial;

        SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 1000 iterations and a 256-bit length give a 32-byte AES key; the same key string always
        // yields the same AES key, because the salt is its default-charset bytes.
        PBEKeySpec passwordBasedEncryptionKeySpec = new PBEKeySpec(PASSWORD, key.getBytes(),
                1000, 256);
        SecretKey secretKey = kf.generateSecret(passwordBasedEncryptionKeySpec);
        keyMaterial = secretKey.getEncoded();
        return keyMaterial;
    }

    public static byte[] hexToBytes(String hex) {
        // An odd trailing character is dropped: "ABC" yields one byte 0xAB.
        int length = hex.length() / 2;
        byte[] result = new byte[length];
        for (int index = 0; index < length; index++) {
            int offset = index * 2;
            // Parses each pair as 0..255 and narrows to a signed byte, so "FF" becomes -1;
            // lowercase digits parse too, while non-hex characters throw NumberFormatException.
            result[index] = Integer.valueOf(hex.substring(offset, offset + 2), 16).byteValue();
        }
        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        // Null bytes give an empty string instead of an exception.
        if (bytes == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(bytes.length * 2);
        for (int index = 0; index < bytes.length; index++) {
            appendHexByte(result, bytes[index]);
        }
        return result.toString();
    }

}

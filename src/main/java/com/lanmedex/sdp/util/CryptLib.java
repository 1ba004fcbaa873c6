/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, returning ciphertext as
 * Base64 text, and also offers hex MD5, truncated hex SHA-256 and random hex IV helpers. encrypt
 * and decrypt both go through encryptDecrypt, which copies the given key and IV strings into the
 * instance's fixed-size key and iv buffers before initialising the shared cipher. encryptAndEncode
 * and decodeAndDecrypt wrap that path with the class-wide KEY and IV, each on a fresh instance.
 */
package com.lanmedex.sdp.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptLib {
    private static String IV = "0123456789abcdef".substring(0, 16);
    private static String KEY = "0123456789abcdef".substring(0, 16);

    private enum EncryptMode {
        ENCRYPT, DECRYPT;
    }

    /**
     * Created once per instance and re-initialised on every encryptDecrypt call, so one instance
     * should not be used from several threads at once.
     */
    Cipher cipher;

    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {

        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each digest byte as two
     * lower-case hex digits, giving 32 characters; returns an empty string if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255 and so "ff"; the
                // loop below pads values under 16, e.g. 10 becomes "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reused across calls: the key buffer is always 32 bytes, so AES runs with a 256-bit key
     * whatever the input length, and the iv buffer matches the 16-byte AES block.
     */
    byte[] key = new byte[32];
    byte[] iv = new byte[16];

    private String encryptDecrypt(String _plainText, String _key, EncryptMode mode,
                                  String _inputIV) throws UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {

        String _output = "";

        // Keys longer than 32 UTF-8 bytes are cut to 32; a 16-byte key fills bytes 0-15 while
        // bytes 16-31 keep their earlier contents, all zero on a fresh instance.
        int len = _key.getBytes("UTF-8").length; // length of the key	provided

        if (_key.getBytes("UTF-8").length > key.length)
            len = key.length;

        // Same rule for the IV, capped at 16 bytes; a 32-character hex IV uses only its first 16
        // characters.
        int ivlen = _inputIV.getBytes("UTF-8").length;

        if (_inputIV.getBytes("UTF-8").length > iv.length)
            ivlen = iv.length;

        System.arraycopy(_key.getBytes("UTF-8"), 0, key, 0, len);
        System.arraycopy(_inputIV.getBytes("UTF-8"), 0, iv, 0, ivlen);

        SecretKeySpec keySpec = new SecretKeySpec(key,
                "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        if (mode.equals(EncryptMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] results = cipher.doFinal(_plainText.getBytes("UTF-8"));
            _output = Base64.encodeToString(results, Base64.DEFAULT); // it returns the result as a String
        }
        if (mode.equals(EncryptMode.DECRYPT)) {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // Input must be Base64 of ciphertext as produced by the encrypt branch; a mismatched
            // key or IV usually ends in BadPaddingException from doFinal.
            byte[] decodedValue = Base64.decode(_plainText.getBytes(), Base64.DEFAULT);
            byte[] decryptedVal = cipher.doFinal(decodedValue);
            _output = new String(decryptedVal);
        }
        return _output;
    }


    /**
     * Returns the lower-case hex SHA-256 of the UTF-8 text, 64 characters, cut to its first length
     * characters: length 10 gives 10 characters, 64 or more gives all 64, and a negative length
     * throws from substring.
     */
    public static String SHA256(String text, int length) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        String resultString;
        MessageDigest md = MessageDigest.getInstance("SHA-256");

        md.update(text.getBytes("UTF-8"));

        byte[] digest = md.digest();

        StringBuffer result = new StringBuffer();

        for (byte aDigest : digest) {
            result.append(String.format("%02x", aDigest));
        }

        if (length > result.toString().length()) {
            resultString = result.toString();
        } else {
            resultString = result.toString().substring(0, length);
        }

        return resultString;

    }


    /**
     * This method is used to encrypt the given string.
     *
     * @param plainText
     * @param key
     * @param iv
     * @return encrypted text
     * @throws java.security.InvalidKeyException
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    public String encrypt(String plainText, String key, String iv)
            throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {

        return encryptDecrypt(plainText, key, EncryptMode.ENCRYPT, iv);
    }

    /**
     * This method is used to decrypt the given string.
     *
     * @param encryptedText
     * @param key
     * @param iv
     * @return decryoted text
     * @throws java.security.InvalidKeyException
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.InvalidAlgorithmParameterException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    public String decrypt(String encryptedText, String key, String iv)
            throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {

        return encryptDecrypt(encryptedText, key, EncryptMode.DECRYPT, iv);
    }

    /**
     * Hex-encodes 16 random bytes into 32 characters and trims to length; length 16 yields 16 hex
     * characters, whose 16 UTF-8 bytes exactly fill the iv buffer in encryptDecrypt.
     */
    public static String generateRandomIV(int length)

    {
        String resultString;
        SecureRandom ranGen = new SecureRandom();

        byte[] aesKey = new byte[16];

        ranGen.nextBytes(aesKey);

        StringBuffer result = new StringBuffer();

        for (byte b : aesKey) {

            result.append(String.format("%02x", b));
        }

        if (length > result.toString().length()) {
            resultString = result.toString();
        } else {
            resultString = result.toString().substring(0, length);
        }

        return resultString;
    }

    public String encryptAndEncode(String raw) {
        try {
            // Uses a new instance, leaving this instance's key and iv buffers untouched, and
            // rethrows every checked exception unchecked; the Base64.DEFAULT output includes line
            // breaks, which decodeAndDecrypt accepts.
            CryptLib _crypt = new CryptLib();
            String encrypted=_crypt.encrypt(raw, KEY, IV);
            Log.d("CryptLib", "encryptAndEncode: done");
            return encrypted;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public String decodeAndDecrypt(String raw) throws Exception {
        // Mirror of encryptAndEncode with the same KEY and IV, except that checked exceptions
        // reach the caller.
        CryptLib _crypt = new CryptLib();
        String decrypted= _crypt.decrypt(raw, KEY, IV);
        Log.d("CryptLib", "decodeAndDecrypt: done");
        return decrypted;
    }
}

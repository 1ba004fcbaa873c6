/*
 * Streams are encrypted and decrypted with AES in CBC mode and PKCS5 padding, keyed by the UTF-8
 * bytes of a fixed string. encrypt draws a fresh random IV, writes it ahead of the ciphertext and
 * hands the cipher to the shared chunked loop. decrypt reads those first 16 bytes back as the IV
 * and runs the same loop. The two methods therefore only work with each other's output layout.
 */
package com.lanmedex.sdp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts login.txt into logine.txt and back with AES/CBC. The encrypted stream starts with the
 * random 16-byte IV. Both methods close the two streams they are given.
 */
public class FileEncryption {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Its UTF-8 byte count must be 16, 24 or 32 for AES, or cipher initialisation throws.
     */
    private static final String KEY = "lanmedexSdpLogin";
    private static final int IV_LENGTH = 16;

    public static void encrypt(InputStream inputStream, OutputStream outputStream) throws IOException, GeneralSecurityException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            outputStream.write(iv);
            process(cipher, inputStream, outputStream);
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }

    public static void decrypt(InputStream inputStream, OutputStream outputStream) throws IOException, GeneralSecurityException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // readFully throws EOFException on input shorter than 16 bytes, so an empty or cut-off
            // file fails before any output is written.
            new DataInputStream(inputStream).readFully(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));
            process(cipher, inputStream, outputStream);
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }

    private static SecretKeySpec getKey() throws IOException {
        return new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
    }

    private static void process(Cipher cipher, InputStream inputStream, OutputStream outputStream) throws IOException, GeneralSecurityException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byte[] output = cipher.update(buffer, 0, bytesRead);
            if (output != null) {
                outputStream.write(output);
            }
        }
        // doFinal emits the last, padded block. For example, 20 plaintext bytes give 32 ciphertext
        // bytes, and exactly 16 also give 32, because a full block of padding is added. On decrypt
        // it throws if the padding does not check out, as with a wrong key or damaged data.
        outputStream.write(cipher.doFinal());
        outputStream.flush();
    }
}

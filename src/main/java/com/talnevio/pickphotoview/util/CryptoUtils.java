/*
 * Encrypts or decrypts a whole stream in memory with AES, using a key built from a string, and
 * returns the result as a new in-memory stream. Both public methods go through doCrypto and differ
 * only in the cipher mode they pass.
 */
package com.talnevio.pickphotoview.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES";

    public static InputStream encrypt(String key, InputStream inputStream) throws Exception {
        return doCrypto(Cipher.ENCRYPT_MODE, key, inputStream);
    }

    public static InputStream decrypt(String key, InputStream inputStream) throws Exception {
        return doCrypto(Cipher.DECRYPT_MODE, key, inputStream);
    }

    private static InputStream doCrypto(int cipherMode, String key, InputStream inputStream)
            throws Exception {
        try {
            // The key bytes come from the platform default charset, and their count must be a
            // valid AES key length such as 16, 24 or 32, or init fails with InvalidKeyException.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int nRead;
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            byte[] inputBytes = buffer.toByteArray();

            // doFinal runs once on the fully buffered input, so memory use grows with the stream's
            // size.
            byte[] outputBytes = cipher.doFinal(inputBytes);

            return new ByteArrayInputStream(outputBytes);

        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | BadPaddingException | IllegalBlockSizeException | IOException ex) {
            // Each of the listed exceptions is rethrown wrapped, with the original kept as the
            // cause.
            throw new Exception("Error encrypting/decrypting file", ex);
        } finally {
            // The caller's stream is closed on both success and failure.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}

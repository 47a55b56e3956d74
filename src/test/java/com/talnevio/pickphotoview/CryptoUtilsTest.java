/*
 * Checks that CryptoUtils.decrypt undoes CryptoUtils.encrypt under the same key, including for
 * input that arrives in parts, and that decrypting a shipped asset under this key throws.
 */
package com.talnevio.pickphotoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.talnevio.pickphotoview.util.CryptoUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

public class CryptoUtilsTest {

    @Test
    public void decryptGivesBackWhatEncryptMade() throws Exception {
        byte[] plain = "a net's bytes".getBytes(StandardCharsets.UTF_8);
        String key = "0123456789abcdef";

        byte[] back = CryptoUtils.decrypt(key, CryptoUtils.encrypt(key, new ByteArrayInputStream(plain))).readAllBytes();

        assertArrayEquals(plain, back);

        // a stream that has more to give than available() says at first
        InputStream twoParts = new SequenceInputStream(new ByteArrayInputStream(plain), new ByteArrayInputStream(plain));
        // SequenceInputStream's available() counts only the current part, here 13 bytes, so this
        // round trip passes only if encrypt reads its input to the end rather than by available().
        back = CryptoUtils.decrypt(key, CryptoUtils.encrypt(key, twoParts)).readAllBytes();

        assertArrayEquals("a net's bytesa net's bytes".getBytes(StandardCharsets.UTF_8), back);
    }

    @Test
    public void assetUnderAWrongKeyFails() {
        // Any Exception thrown by the decrypt call itself passes; the returned stream is never
        // read.
        assertThrows(Exception.class,
                () -> CryptoUtils.decrypt("0123456789abcdef", new FileInputStream("src/main/assets/mk_lib2.a")));
    }
}

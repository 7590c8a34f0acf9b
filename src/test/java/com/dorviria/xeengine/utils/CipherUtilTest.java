/*
 * CipherUtil.crypt takes int codes for direction, algorithm, block mode and padding, then the key
 * and the data. The tests round-trip DES/ECB, AES/ECB and DES/CBC with PKCS5 padding and check
 * that 12 bytes of text encrypt to 16. They also check that a key shorter than 8 bytes makes crypt
 * return null.
 */
package com.dorviria.xeengine.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {
    /**
     * The int codes crypt takes, named for the calls below. AES and ECB share 0 because they fill
     * different parameters.
     */
    private static final int ENCRYPT = 0, DECRYPT = 1, AES = 0, DES = 1, ECB = 0, CBC = 1, PKCS5 = 1;

    @Test
    public void desEncryptsAndDecryptsBack() {
        // "8bytekey" is exactly 8 bytes, the DES key length.
        byte[] key = "8bytekey".getBytes(StandardCharsets.UTF_8);
        byte[] text = "scene secret".getBytes(StandardCharsets.UTF_8);

        byte[] encrypted = CipherUtil.crypt(ENCRYPT, DES, ECB, PKCS5, key, text);
        assertFalse(Arrays.equals(text, encrypted));
        // 12 bytes pad to two 8-byte DES blocks.
        assertArrayEquals(text, CipherUtil.crypt(DECRYPT, DES, ECB, PKCS5, key, encrypted));
        assertEquals(16, encrypted.length);
    }

    @Test
    public void aesAndCbcModeDecryptWhatTheyEncrypt() {
        byte[] text = "scene secret".getBytes(StandardCharsets.UTF_8);
        // "sixteen byte key" is 16 bytes, an AES-128 key.
        byte[] aesKey = "sixteen byte key".getBytes(StandardCharsets.UTF_8);
        byte[] aes = CipherUtil.crypt(ENCRYPT, AES, ECB, PKCS5, aesKey, text);
        assertArrayEquals(text, CipherUtil.crypt(DECRYPT, AES, ECB, PKCS5, aesKey, aes));

        byte[] desKey = "8bytekey".getBytes(StandardCharsets.UTF_8);
        // No IV is passed, so the round trip shows only that encryption and decryption agree on
        // the IV crypt uses.
        byte[] cbc = CipherUtil.crypt(ENCRYPT, DES, CBC, PKCS5, desKey, text);
        assertArrayEquals(text, CipherUtil.crypt(DECRYPT, DES, CBC, PKCS5, desKey, cbc));
    }

    @Test
    public void keyShorterThanEightBytesGivesNull() {
        // "short" is 5 bytes, and crypt returns null here instead of throwing.
        assertNull(CipherUtil.crypt(ENCRYPT, DES, ECB, PKCS5, "short".getBytes(StandardCharsets.UTF_8),
                "text".getBytes(StandardCharsets.UTF_8)));
    }
}

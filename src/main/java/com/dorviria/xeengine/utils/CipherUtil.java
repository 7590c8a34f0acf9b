package com.dorviria.xeengine.utils;

import android.util.Log;

import com.dorviria.KeepInterface;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@KeepInterface
public class CipherUtil {

    private static final String ALGORITHM[] = { "AES", "DES", "DESede",
            "RSA" };
    private static final String MODE[] = { "ECB", "CBC" };
    private static final String PADDING[] = { "NoPadding", "PKCS5Padding" };
    private static final int OPERATION[] = { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE };

    /**
     * 加解密
     * @param operationIndex 位于OPERATION中(0 加密， 1解密)
     * @param algorithmIndex 位于ALGORITHM中（ 0: AES, 1: DES, 2: DESede, 3: RSA）
     * @param modeIndex 位于MODE中（0: ECB, 1: CBC）. CBC output starts with its random IV, and CBC input must start with it too.
     * @param paddingIndex 位于PADDING中（0: NoPadding, 1: PKCS5Padding）
     * @param key 密钥
     * @param src 原文
     * @return 加解密过后的文本
     */
    public static byte[] crypt(int operationIndex, int algorithmIndex, int modeIndex, int paddingIndex, byte[] key, byte[] src) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM[1]);
            if(keyFactory == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(ALGORITHM[algorithmIndex]).append('/').append(MODE[modeIndex]).append('/').append(PADDING[paddingIndex]);
            Cipher cipher = Cipher.getInstance(sb.toString());
            if(cipher == null) {
                return null;
            }
            // DES keys go through DESKeySpec; the other algorithms take the key bytes as they are.
            SecretKey secretKey = algorithmIndex == 1 ? keyFactory.generateSecret(new DESKeySpec(key))
                    : new SecretKeySpec(key, ALGORITHM[algorithmIndex]);
            if (modeIndex == 1 && operationIndex == 1) {
                int ivLength = cipher.getBlockSize();
                cipher.init(OPERATION[operationIndex], secretKey, new IvParameterSpec(src, 0, ivLength));
                return cipher.doFinal(src, ivLength, src.length - ivLength);
            }
            cipher.init(OPERATION[operationIndex], secretKey);
            byte[] result = cipher.doFinal(src);
            if (modeIndex == 1) {
                byte[] iv = cipher.getIV();
                byte[] ivAndResult = Arrays.copyOf(iv, iv.length + result.length);
                System.arraycopy(result, 0, ivAndResult, iv.length, result.length);
                return ivAndResult;
            }
            return result;
        } catch (Throwable e) {
            Log.e("[XENGINE]", "crypt: " + e.toString());
        }
        return null;
    }

}

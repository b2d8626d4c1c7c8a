/*
 * Encrypts UTF-8 text with AES in ECB mode, so equal key and text always give equal output.
 */
package com.quavizo.sdk.utils.crypto;

import com.quavizo.sdk.utils.EncodeUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    /**
     * AES 加密，密钥为 key 的 UTF-8 字节补零或截取到 16 字节，结果为 Base64 文本
     */
    public static String encrypt(String key, String data) {
        try {
            // For example alice is 5 bytes, so 11 zero bytes follow it.
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            // PKCS5 always adds 1 to 16 bytes: 20 input bytes give 32 cipher bytes, 44 Base64
            // characters.
            return EncodeUtils.encode(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

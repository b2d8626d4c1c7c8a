/*
 * Hashes the UTF-8 bytes of a string; the 16-byte digest becomes 32 characters.
 */
package com.quavizo.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignUtils {
    // MD5 签名，小写十六进制
    public static String sign(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads to two digits and prints negative bytes unsigned: -1 becomes ff, 5
                // becomes 05.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this catch should not be reached.
            throw new IllegalStateException(e);
        }
    }
}

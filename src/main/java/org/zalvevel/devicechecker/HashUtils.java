/*
 * Checks and computes SHA-256 digests as lowercase hexadecimal text.
 */
package org.zalvevel.devicechecker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

abstract class HashUtils {
    /**
     * Only lowercase hex of exactly 64 characters is accepted here.
     */
    static boolean isSha256Hex(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    static String sha256Hex(String value) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte hashByte : hashBytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff"
            // and every byte adds exactly two characters.
            builder.append(String.format(Locale.US, "%02x", hashByte & 0xff));
        }
        return builder.toString();
    }
}

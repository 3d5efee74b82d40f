package com.peldavik.authorization;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Random secrets for credentials.
 */
public class CryptoUtility {

    private static final SecureRandom random = new SecureRandom();

    /** 30 random bytes, URL-safe base64: a 40-character secret. */
    public static String generateS3SecretAccessKey() {
        // 30 is a multiple of 3, so base64 needs no padding: 30 * 4 / 3 = 40 characters.
        byte[] secret = new byte[30];
        random.nextBytes(secret);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    }
}

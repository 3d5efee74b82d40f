/*
 * Signs a blob URL at a fixed time and checks that verification still accepts it within the
 * allowed clock skew after expiry, and refuses it beyond that.
 */
package com.peldavik.azure;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class AzureSasSignerTest {

    @Test
    void sasUrlHoldsWithinTheClockSkewPastItsExpiry() throws Exception {
        String key = Base64.getEncoder().encodeToString("account-key".getBytes());
        ZonedDateTime signed = ZonedDateTime.of(2026, 12, 13, 2, 0, 0, 0, ZoneOffset.UTC);
        URL url = new URL(AzureSasSigner.createSasUrlAt("https://account.blob.core.windows.net/container/blob",
                key, signed).getValue());
        long expiryMs = signed.plusSeconds(AzureSasSigner.expirySeconds).toInstant().toEpochMilli();

        // Expiry is the signing time plus expirySeconds. With a skew of 300, a check 60 s past
        // expiry passes and one 301 s past fails, so the skew is in seconds while the clock value
        // is in milliseconds.
        assertTrue(AzureSasSigner.verifySasUrl(url, key, expiryMs + 60_000, 300));
        assertFalse(AzureSasSigner.verifySasUrl(url, key, expiryMs + 301_000, 300));
    }
}

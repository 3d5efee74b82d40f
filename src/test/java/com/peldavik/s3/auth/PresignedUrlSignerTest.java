/*
 * Signs a URL at a fixed UTC instant, then calls verifyPresignedUrl with chosen clock values. The
 * URL must hold one minute after signing, fail one second past expirySeconds, and fail with
 * another secret.
 */
package com.peldavik.s3.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class PresignedUrlSignerTest {

  @Test
  void presignedUrlHoldsForItsExpiryInSeconds() throws Exception {
    ZonedDateTime signed = ZonedDateTime.of(2026, 12, 13, 2, 0, 0, 0, ZoneOffset.UTC);
    URL url = new URL(new PresignedUrlSigner("http://s3.example.com:9000/bucket/key", "AK",
        "secret", signed, "us-east-1").presignAws().getValue());
    // Epoch milliseconds of the signing instant, the base from which each checking time passed to
    // verifyPresignedUrl is counted.
    long signedMs = signed.toInstant().toEpochMilli();

    assertTrue(PresignedUrlSigner.verifyPresignedUrl(url, "secret", signedMs + 60_000, 0));
    // The 1000L makes the product a long; one second past the expiry must already be refused.
    assertFalse(PresignedUrlSigner.verifyPresignedUrl(url, "secret",
        signedMs + (PresignedUrlSigner.expirySeconds + 1) * 1000L, 0));
    assertFalse(PresignedUrlSigner.verifyPresignedUrl(url, "other", signedMs + 60_000, 0));
  }
}

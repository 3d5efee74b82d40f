/*
 * Wraps a bounded servlet input stream, feeds every byte read into a SHA-256 digest, and at end of
 * stream compares the lowercase hex digest with the payload hash carried by the auth context. If
 * they differ, it throws the shared mismatch exception.
 */
package com.peldavik.s3.auth;

import com.peldavik.foundation.logging.Logging;

import com.peldavik.util.Codec;

import jakarta.servlet.ServletInputStream;

import java.security.MessageDigest;

import lombok.SneakyThrows;

/** Verifies the SHA of the body once it has been read completely */
public class PayloadVerifyingInputStream extends BoundedInputStream {
  private final String expectedSignature;
  private final MessageDigest digest;
  /**
   * Set after a successful comparison so repeated end-of-stream reads do not compare again;
   * MessageDigest.digest() resets the digest, so a second comparison would hash empty input and
   * fail.
   */
  private boolean verified;

  public PayloadVerifyingInputStream(ServletInputStream inputStream, AuthContext authContext,
      long contentLength, boolean expectServerError) {
    super(inputStream, contentLength, expectServerError);
    assert authContext.hasHexContentSha256() : "Not a verifiable payload hash";
    this.expectedSignature = authContext.getContentSha256();
    this.digest = SigningUtils.newSha256Digest();
  }

  @Override
  public int read() {
    int read = super.read();
    if (read == -1) {
      verifyDigest();
    } else {
      digest.update((byte) read);
    }
    return read;
  }

  @Override
  public int read(byte[] buf, int off, int len) {
    int read = super.read(buf, off, len);
    if (read == -1) {
      verifyDigest();
    } else {
      digest.update(buf, off, read);
    }
    return read;
  }

  @SneakyThrows
  private void verifyDigest() {
    if (verified) {
      return;
    }
    String calculatedSignature = Codec.toHex(digest.digest()).toLowerCase();
    if (!calculatedSignature.equals(expectedSignature)) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Calculated payload signature (%s) does not match the expected one (%s).", calculatedSignature,
          expectedSignature);
      // Thrown undeclared through read via SneakyThrows, since read does not declare IOException.
      throw SignatureMismatchException.MISMATCH;
    }
    verified = true;
  }
}

package com.peldavik.s3.auth;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Limit reads from a ServletInputStream to the first N bytes.
 * Mark/reset is not supported.
 */
public class BoundedInputStream extends ServletInputStream {
  /**
   * The wrapped input stream.
   */
  private final ServletInputStream delegate;
  private long remaining;
  private final boolean failOnNotReady;

  /** The end-of-file signal.  */
  protected static final int EOF = -1;
  /**
   * One shared instance is thrown each time, so its stack trace does not point to the current
   * caller.
   */
  private static final WouldBlockException NOT_READY = new WouldBlockException();

  /**
   * Create a bounded stream.
   *
   * @param delegate the input stream to limit bytes from.
   * @param maxBytes the maximum number of bytes to return.
   * @param failOnNotReady if set a WouldBlockException is thrown, if delegate stream is not ready.
   */
  public BoundedInputStream(final ServletInputStream delegate, long maxBytes,
                            boolean failOnNotReady) {
    this.delegate = delegate;
    this.remaining = maxBytes;
    this.failOnNotReady = failOnNotReady;
  }

  @Override
  public int available() {
    // Reports the remaining budget, capped at Integer.MAX_VALUE, without asking the delegate.
    if (remaining < Integer.MAX_VALUE) {
      return (int) remaining;
    } else {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Reads up to len bytes, but never more than remain, from the delegate
   * stream and reduces the remaining
   * byte count by the value returned. Returns EOF once nothing remains.
   */
  @Override
  @SneakyThrows
  public int read(byte[] b, int off, int len) {
    assert len > 0 : "Dangerous input stream requested length may cause infinite loops.";
    assert b.length > 0 : "Dangerous input stream buffer size may cause infinite loops.";

    if (remaining == 0) {
      return EOF;
    } else {
      // In non-blocking mode the read is refused rather than blocking on the delegate.
      if (failOnNotReady && !delegate.isReady()) {
        throw NOT_READY;
      }
      // Reads are cut to the remaining budget; for example len 8192 with 100 left reads at most
      // 100.
      int toRead = (int) Math.min(len, remaining);
      int bytesRead = delegate.read(b, off, toRead);
      // EOF or zero from the delegate leaves the budget unchanged.
      if (bytesRead > 0) {
        remaining -= bytesRead;
      }
      return bytesRead;
    }
  }

  /**
   * Reads the next byte of data from the delegate stream, or returns EOF
   * once nothing remains.
   */
  @Override
  @SneakyThrows
  public int read() {
    if (remaining == 0) {
      return EOF;
    } else {
      if (failOnNotReady && !delegate.isReady()) {
        throw NOT_READY;
      }
      int result = delegate.read();
      if (result != EOF) {
        --remaining;
      }
      return result;
    }
  }

  @Override
  public boolean isFinished() {
    return delegate.isFinished();
  }

  @Override
  public boolean isReady() {
    return delegate.isReady();
  }

  @Override
  public void setReadListener(ReadListener readListener) {
    delegate.setReadListener(readListener);
  }

  @Override
  public void close() throws IOException {
    super.close();
    delegate.close();
  }
}

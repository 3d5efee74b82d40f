/*
 * Wraps an input stream as a ServletInputStream that stops after a fixed byte count, so a file
 * part is read no further than its declared size. Only the blocking read methods do real work: the
 * stream always reports ready, and a read listener is told at once that all data was read.
 */
package com.peldavik.s3.acl2;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;

class LengthLimitedInputStream extends ServletInputStream {
  private final InputStream source;
  private long remaining;

  LengthLimitedInputStream(InputStream source, long maxLength) {
    this.source = source;
    remaining = maxLength;
  }

  @Override
  public boolean isFinished() {
    return remaining <= 0;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void setReadListener(ReadListener readListener) {
    try {
      readListener.onAllDataRead();
    } catch (IOException e) {
      readListener.onError(e);
    }
  }

  @Override
  public int read() throws IOException {
    if (remaining <= 0) {
      return -1;
    }
    int value = source.read();
    if (value >= 0) {
      remaining--;
    }
    return value;
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Caps each read at the bytes left; e.g. remaining 5 and maxBytes 8 reads at most 5, after which
   * remaining is 0 and later reads return -1.
   */
  @Override
  public int read(byte[] b, int offset, int maxBytes) throws IOException {
    if (remaining <= 0) {
      return -1;
    }
    if (maxBytes == 0) {
      return 0;
    }
    int bytesRead;
    // Retries while the source returns 0 bytes. The cast is safe because the min is at most
    // maxBytes. A maxBytes of 0 returns before this loop.
    while ((bytesRead = source.read(
        b, offset, (int) Math.min(remaining, maxBytes))) == 0) {}
    if (bytesRead > 0) {
      remaining -= bytesRead;
    }
    return bytesRead;
  }

  @Override
  public void close() throws IOException {
    source.close();
    super.close();
  }
}

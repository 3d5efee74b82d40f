package com.peldavik.client;

/**
 * A ChunkedWriter whose seek works, so a copy can be resumed at an offset (a file of the file
 * system; a blob upload streams forward only).
 */
public interface SeekableWriter extends ChunkedWriter {

  /**
   * Redeclared so that for this type, seek moves the write position.
   */
  @Override
  void seek(long position);
}

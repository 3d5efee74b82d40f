package com.peldavik.client;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;

/**
 * Reads a byte range chunk by chunk: each read fills the given buffer with the next chunk; an
 * empty buffer means the range is done.
 */
public interface ChunkedReader extends AutoCloseable {

  /**
   * An empty buffer after a read is the only end-of-range signal, so callers read until they see
   * one.
   */
  void read(ReusableBuffer buffer) throws ErrorResponseException;

  @Override
  void close() throws ErrorResponseException;
}

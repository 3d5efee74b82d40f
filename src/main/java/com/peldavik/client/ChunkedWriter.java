package com.peldavik.client;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a file (or another target) buffer by buffer at a current offset.
 */
public interface ChunkedWriter extends Closeable {

  /** Writes the buffer's remaining bytes at the current offset and moves the offset past them. */
  void write(ReusableBuffer buffer) throws IOException;

  /** Moves the offset for later writes; a forward-only writer (not a SeekableWriter) can't. */
  default void seek(long position) {
    // Only writers that override seek can move the offset, so a plain writer fails here.
    throw new UnsupportedOperationException("This writer writes forward only.");
  }

  /** Tells the writer how many bytes will come in all; writers that need not know ignore it. */
  default void setLength(long length) {
  }

  /** Makes what was written durable; targets without such a step have nothing to do. */
  default void sync(boolean metaOnly) throws IOException {
  }

  /**
   * The error response of a failed write or close: an RPC error keeps its response, any other
   * I/O failure becomes IO_ERROR.
   */
  static ErrorResponseException toErrorResponse(IOException e) {
    // An RPC failure is checked first so that its own error response is kept rather than reported
    // as IO_ERROR.
    if (e instanceof PBRPCException) {
      return new ErrorResponseException(((PBRPCException) e).getErrorResponse());
    }
    // An error response carried as the cause is returned as it is, not wrapped again.
    if (e.getCause() instanceof ErrorResponseException) {
      return (ErrorResponseException) e.getCause();
    }
    return new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
  }
}

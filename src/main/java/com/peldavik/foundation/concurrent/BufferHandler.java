package com.peldavik.foundation.concurrent;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Callback to process a buffer by submitting tasks.
 */
public interface BufferHandler {

  /**
   * Called for each block that was read.
   * 
   * @param blockIndex   index of the block that has been loaded into the current
   *                     buffer.
   * @param buffer       buffer that contains the content.
   * @param bufferOffset offset into the above buffer to start reading from.
   * @param taskBuilder  should be filled to submit task that processes the given
   *                     buffer content.
   */
  void processBuffer(int blockIndex, ByteBuffer buffer, long bufferOffset,
      TaskBuilder taskBuilder) throws IOException;
}

package com.peldavik.foundation.pbrpc.message;

import java.nio.ByteBuffer;

/**
 * A message ready to be written to a connection: its serialized buffers, gathered with those of
 * other messages by {@link PendingBuffers}.
 */
public interface BufferSource {

    /**
     * The length of the array that getByteBuffers returns.
     */
    int getBufferCount();

    /** The serialized message, header first. */
    ByteBuffer[] getByteBuffers();

    /** Debug check that the buffers are still valid (not freed); run only with debug logging. */
    void checkBuffers();
}

package com.peldavik.s3.multipart;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;

/**
 * Looks at the buffers of a request body in order, without consuming them; null marks the end of
 * the body.
 */
interface BufferSink {

    /**
     * Must leave the buffer's position and limit unchanged; a null buffer ends the body.
     */
    void accept(ReusableBuffer buffer) throws IOException;
}

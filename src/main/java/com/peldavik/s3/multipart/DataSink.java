package com.peldavik.s3.multipart;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;

/**
 * Takes the buffers of a request body in order (AsyncBodyReader hands them on); close ends the
 * body and reports a failure of any write.
 */
interface DataSink {

    /**
     * A failure of this write surfaces only from close.
     */
    void write(ReusableBuffer buffer);

    void close() throws IOException;
}

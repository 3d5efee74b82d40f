package com.peldavik.db.checkpoint;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;

/** Unmaps a direct buffer through its sun.misc.Cleaner (Java 8 and older). */
class CleanerBufferCleaner extends BufferCleaner {

    private final MethodHandle bufferCleaner;
    private final MethodHandle clean;

    CleanerBufferCleaner(MethodHandle bufferCleaner, MethodHandle clean) {
        this.bufferCleaner = bufferCleaner;
        this.clean = clean;
    }

    @Override
    public void clean(ByteBuffer directBuffer) throws ErrorResponseException {
        try {
            // The cleaner is fetched from the buffer and then run, both through method handles.
            Object cleaner = bufferCleaner.invoke(directBuffer);
            // A buffer that does not own its memory (a slice or duplicate) has no cleaner.
            if (cleaner != null) {
                clean.invoke(cleaner);
            }
        } catch (Throwable t) {
            // Any failure, including errors thrown by the handles themselves, surfaces as an IO
            // error.
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, t);
        }
    }
}

/*
 * Releases the memory of a direct buffer by calling the method handle given at construction, and
 * turns anything it throws into an IO_ERROR response.
 */
package com.peldavik.db.checkpoint;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;

/** Unmaps a direct buffer through Unsafe.invokeCleaner (Java 9 and later). */
class UnsafeBufferCleaner extends BufferCleaner {

    private final MethodHandle unmap;

    UnsafeBufferCleaner(MethodHandle unmap) {
        this.unmap = unmap;
    }

    @Override
    public void clean(ByteBuffer directBuffer) throws ErrorResponseException {
        try {
            // invokeExact needs this call site's type, taking a ByteBuffer and returning void, to
            // match the handle's type exactly, or it throws.
            unmap.invokeExact(directBuffer);
        } catch (Throwable t) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, t);
        }
    }
}

/*
 * Holds the first value or error delivered to the sink and blocks callers of awaitResult until one
 * arrives. deliver and deliverError both try to move the shared AtomicReference away from null, so
 * only the first delivery is kept and later ones are dropped. Only that first delivery wakes the
 * waiters.
 */
package com.peldavik.data;

import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Sink that keeps the first value or error delivered to it and lets a caller wait for it.
 */
public class BlockingSink<T> extends ResponseSink {
    private final AtomicReference result = new AtomicReference();

    private BlockingSink() {
    }


    @Override
    public void deliver(Object value, ExecutionPolicy callback) {
        if (result.compareAndSet(null, new ResultHolder(value, null, callback))) {
            // The notify happens under the same monitor that awaitResult holds while it checks for
            // null, so a waiter that saw null is already waiting before this notify can run.
            synchronized (result) {
                result.notifyAll();
            }
        }
    }

    @Override
    public synchronized void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy callback) {
        if (result.compareAndSet(null, new ResultHolder(null, error, callback))) {
            synchronized (result) {
                result.notifyAll();
            }
        }
    }

    public ResultHolder awaitResult(ExecutionPolicy callback) {
        synchronized (result) {
            while (result.get() == null) {
                try {
                    result.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and a retry error is returned, but that
                    // holder is not stored, so a later delivery can still fill the sink.
                    Thread.currentThread().interrupt();
                    return new ResultHolder(null, ErrorResponses.fromThrowable(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, e), callback);
                }
            }
        }
        return (ResultHolder) result.get();
    }

    public static BlockingSink create() {
        return new BlockingSink();
    }
}

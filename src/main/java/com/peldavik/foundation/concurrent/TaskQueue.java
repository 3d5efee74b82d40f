/*
 * Contract for a prioritised task queue: submit with execute, pull with next or executeAndNext,
 * fail pending work with an RPC error, and report lengths.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC;

public interface TaskQueue {

    Cancellable execute(Runnable task, int priority);

    Runnable executeAndNext(Runnable task, int priority);

    Runnable next();

    void reset();

    boolean isEmpty();

    long[] getQueueLengths();

    void fail(RPC.RPCHeader.ErrorResponse origin);

    long getTotalLength();
}

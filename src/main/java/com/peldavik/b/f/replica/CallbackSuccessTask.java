package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;

/**
 * Runs the wrapped runnable of a {@link CallbackAdapter} on the database's sequencer queue.
 */
class CallbackSuccessTask extends ReplicaTask {

    final CallbackAdapter adapter;

    CallbackSuccessTask(CallbackAdapter adapter, ReplicaLogState database) {
        super(database);

        this.adapter = adapter;
    }

    /**
     * Not read-only: the wrapped runnable is run as a write task on the sequencer queue.
     */
    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void execute() {
        adapter.callback.run();
    }

    @Override
    public void onError(Object error) {
        // The queue's error is cast to ErrorResponse; any other error type fails here with a
        // ClassCastException.
        adapter.callback.deliverError((RPC.RPCHeader.ErrorResponse) error);
    }
}

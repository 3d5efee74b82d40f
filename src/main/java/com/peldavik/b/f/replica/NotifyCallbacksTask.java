package com.peldavik.b.f.replica;

import com.peldavik.database.NamedTask;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Hands a written batch to the log listeners of its database, on the database's callback queue.
 */
class NotifyCallbacksTask extends NamedTask {

    final LogBatch batch;

    final Collection listeners;

    NotifyCallbacksTask(LogBatch batch, String dbName, Collection listeners) {
        super(dbName);

        this.batch = batch;

        // The registered listeners may change while the task waits in the queue.
        this.listeners = new ArrayList(listeners);
    }

    @Override
    public void run() {
        // Listeners run one after another on the callback queue; if one throws, the rest do not
        // get this batch.
        for (Object listener : listeners) {
            ((LogEntryListener) listener).onLogBatch(batch);
        }
    }

    @Override
    public void onError(Object error) {
        // getTaskName() is the database name given to the constructor.
        for (Object listener : listeners) {
            ((LogEntryListener) listener).onError(getTaskName(), (RPC.RPCHeader.ErrorResponse) error);
        }
    }
}

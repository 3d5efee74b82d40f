package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC.RPCHeader;

/**
 * Told about each batch of a database's log once it has been written (registered with
 * {@link ReplicaLogState#register}, one per identifier).
 */
public interface LogEntryListener {

    /** Unique name of the listener; a second listener with the same name replaces the first. */
    String getIdentifier();

    /** Called on the database's callback queue with each batch written to the log. */
    void onLogBatch(LogBatch logBatch);

    /** Called when a written batch could not be handed to the listener. */
    void onError(String dbName, RPCHeader.ErrorResponse error);
}

package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;

/**
 * Passes the result of a replicated EC read on to the reader.
 */
class ReadEcCallback extends PassThroughHandler {

    /**
     * Only the response sink is kept; the object number and versions do not affect the result.
     */
    ReadEcCallback(PrimaryReplicaHandler owner, ResponseSink responseSink, ReplicationFileRef fileRef, long objNo,
            long objectVersion, int version) {
        super(responseSink);
    }
}

package com.peldavik.b.f.replica;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Gets the last LSN of a sealed database log (see {@link ReplicaLogState#seal}): a checkpoint at
 * that LSN covers exactly the sealed log. Gets the error instead if the log could not be sealed.
 */
public abstract class CheckpointCallback extends Callback<LogSequenceNumber, ErrorResponse> {
}

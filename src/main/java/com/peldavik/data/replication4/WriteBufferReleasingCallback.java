/*
 * Wraps an OSDWriteResponse callback so that on success or error the chunk buffer is freed to
 * BufferPool, then the delegate is told, then the replication file lease is closed.
 */
package com.peldavik.data.replication4;

import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class WriteBufferReleasingCallback extends Callback<OSDWriteResponse, ErrorResponse> {
    final BackupServiceProxy owner;
    final ReusableBuffer buffer;
    final Callback delegate;
    final ReplicationFileRef lease;

    WriteBufferReleasingCallback(BackupServiceProxy owner, ReusableBuffer chunkBuffers,
            Callback delegate, ReplicationFileRef lease) {
        this.owner = owner;
        this.buffer = chunkBuffers;
        this.delegate = delegate;
        this.lease = lease;
    }

	@Override
	public void handle(OSDWriteResponse v) {
        // If freeing or the delegate throws, the finally block still closes the lease and the
        // exception propagates.
        try {
            BufferPool.free(buffer);
            delegate.onSuccess(v);
        } finally {
            lease.close();
        }
	}
	
	@Override
	public void onError(ErrorResponse error) {
        try {
            // Same order as on success.
            BufferPool.free(buffer);
            delegate.onFailure(error);
        } finally {
            lease.close();
        }
	}
}

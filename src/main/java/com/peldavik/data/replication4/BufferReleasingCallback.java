/*
 * Wraps a write callback so that, on either outcome, the chunk buffer is returned to BufferPool,
 * the delegate is told, and the replication file lease is closed, in that order.
 */
package com.peldavik.data.replication4;

import com.peldavik.data.buffer.WriteResult;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class BufferReleasingCallback extends Callback<WriteResult, ErrorResponse> {
    final BackupServiceProxy owner;
    final ReusableBuffer buffer;
    final Callback delegate;
    final ReplicationFileRef lease;

    BufferReleasingCallback(BackupServiceProxy owner, ReusableBuffer chunkBuffers,
            Callback delegate, ReplicationFileRef lease) {
        this.owner = owner;
        this.buffer = chunkBuffers;
        this.delegate = delegate;
        this.lease = lease;
    }

	@Override
	public void handle(WriteResult v) {
        // The lease is closed in finally, so it is released even when freeing the buffer or the
        // delegate throws; that exception still propagates to the caller.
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
            BufferPool.free(buffer);
            delegate.onFailure(error);
        } finally {
            lease.close();
        }
	}
}

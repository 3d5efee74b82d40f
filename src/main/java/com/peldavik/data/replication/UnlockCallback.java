/*
 * Completes an unlock. On success it takes the lease of the LockState that the unlock removed,
 * converts it to an UnlockResponse and sends it through the owning UnlockOperation. On error it
 * sends the error response. The state used for the reply is the one captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.LockState;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

class UnlockCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {

	final RpcContext	rpc;
	/**
	 * The removed lock state, as handed to the device unlock; it is read only after the device
	 * reports success.
	 */
	final LockState		lockState;
	final OpenFileRef	fileContext;
	final BucketedTimer	timer;
	final UnlockOperation	operation;

	UnlockCallback(UnlockOperation operation, RpcContext rpc, LockState lockState, OpenFileRef	fileContext, BucketedTimer timer) {
		this.operation   = operation;
		this.rpc         = rpc;
		this.lockState   = lockState;
		this.fileContext = fileContext;
		this.timer       = timer;
	}

    @Override
    public void handle(Void arg) {
        operation.sendResponse(rpc, STORAGESERVICE.StorageServiceResponse.newBuilder()
        		.setUnlockResponse(lockState.getLease().toUnlockResponse()).build(),
        		null, fileContext, timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse err) {
    	operation.sendError(rpc, err, fileContext, timer);
    }

}

/*
 * Turns the outcome of an asynchronous truncate into the reply for the client RPC. On success, the
 * device's write response is wrapped as the file size update of a storage service response. On
 * error, the error goes back through the same operation, with the same RPC context, open file
 * reference and timer.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

/**
 * Replies to a truncate with the resulting file size update.
 */
class TruncateCallback extends Callback<GlobalTypes.OSDWriteResponse, RPC.RPCHeader.ErrorResponse> {

	final RpcContext	rpc;
	final OpenFileRef	fileContext;
	final BucketedTimer	timer;
	final TruncateOperation	operation;

	/**
	 * All four values are only handed on to the operation's send methods; the callback keeps no
	 * other state.
	 */
	TruncateCallback(TruncateOperation operation, RpcContext rpc, OpenFileRef fileContext, BucketedTimer timer) {
		this.operation   = operation;
		this.rpc         = rpc;
		this.fileContext = fileContext;
		this.timer       = timer;
	}

    @Override
    public void handle(GlobalTypes.OSDWriteResponse response) {    	
    	// The device's write response becomes the file size update in the reply.
    	operation.sendResponse(rpc, STORAGESERVICE.StorageServiceResponse.newBuilder().setFileSizeUpdate(response).build(), null, fileContext, timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse err) {
    	// Errors are passed through unchanged.
    	operation.sendError(rpc, err, fileContext, timer);
    }
}

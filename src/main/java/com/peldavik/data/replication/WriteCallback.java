/*
 * Completes a write. On either outcome it first clears the not-appendable flag that WriteOperation
 * set before the write. It then sends through the owning WriteOperation either the device's
 * OSDWriteResponse as fileSizeUpdate or the error response.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

class WriteCallback extends Callback<GlobalTypes.OSDWriteResponse, RPC.RPCHeader.ErrorResponse> {

	/**
	 * The file whose not-appendable flag this callback resets.
	 */
	final ReplicatedFile				file;
	final RpcContext					rpc;
	final OpenFileRef					fileContext;
	final BucketedTimer					timer;
	final WriteOperation				operation;

	WriteCallback(WriteOperation operation, ReplicatedFile file, RpcContext rpc, OpenFileRef fileContext,
			BucketedTimer timer) {
		this.operation   = operation;
		this.file        = file;
		this.rpc         = rpc;
		this.fileContext = fileContext;
		this.timer       = timer;
	}

    @Override
    public void handle(GlobalTypes.OSDWriteResponse response) {
        // Cleared on both paths, so a failed write does not leave the file marked as not
        // appendable.
        file.setNotAppendable(false);
		operation.sendResponse(rpc, STORAGESERVICE.StorageServiceResponse.newBuilder().setFileSizeUpdate(response).build(), null, fileContext, timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse err) {
        file.setNotAppendable(false);
    	operation.sendError(rpc, err, fileContext, timer);
    }

}

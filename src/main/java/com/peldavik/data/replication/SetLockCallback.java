/*
 * Completes a set-lock request after the device has applied the lock. On success it reads the
 * lease list from the SetLock state, converts it to a SetLockResponse and sends it through the
 * owning SetLockOperation. On error it sends the error response instead. The RPC context, open
 * file reference and timer are held only to be passed back on either path.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.LockListResponses;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

class SetLockCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {

	final SetLock								lockState;
	final STORAGESERVICE.StorageServiceRequest	request;
	final ReplicatedFile						file;
	final RpcContext							rpc;
	final OpenFileRef							fileContext;
	final BucketedTimer							timer;
	final SetLockOperation						operation;

	SetLockCallback(SetLockOperation operation, SetLock lockState, STORAGESERVICE.StorageServiceRequest request, ReplicatedFile file, RpcContext rpc, OpenFileRef fileContext,
			BucketedTimer timer) {
		this.operation   = operation;
		this.lockState   = lockState;
		this.request     = request;
		this.file        = file;
		this.rpc         = rpc;
		this.fileContext = fileContext;
		this.timer       = timer;
	}

    @Override
    public void handle(Void arg) {
        LockListResponses responses = lockState.getLease();
        // Checked only when assertions are enabled. A request that listed at least one lock must
        // leave a non-empty lease list. A request with an empty lock list may yield none.
        assert request.getSetLockRequest().getLockList().isEmpty() || !responses.isEmpty() :
                  "Empty lock list for file " + file.getFileId() + " after successful set lock: " + request;
        operation.sendResponse(rpc, STORAGESERVICE.StorageServiceResponse.newBuilder()
        		.setSetLockResponse(responses.toSetLockResponse()).build(),
        		null, fileContext, timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse err) {
    	operation.sendError(rpc, err, fileContext, timer);
    }

}

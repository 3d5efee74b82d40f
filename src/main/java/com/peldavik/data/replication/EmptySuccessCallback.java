/*
 * Completion callback for device operations whose success carries no result. It forwards the
 * outcome to the Checks instance that created it: on success the shared default
 * StorageServiceResponse, on failure the error it was given. Either way it also passes on the RPC
 * context, open file reference and latency timer it captured when built.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICE.StorageServiceResponse;
import com.peldavik.rpc.RpcContext;

// answers the request with an empty response on success
class EmptySuccessCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {

	/**
	 * Captured request state; both paths hand these to the responder unchanged.
	 */
	final RpcContext      rpc;
	final OpenFileRef     fileContext;
	final BucketedTimer   timer;
	final Checks          responder;

	EmptySuccessCallback(Checks responder, RpcContext rpc, OpenFileRef fileContext, BucketedTimer timer) {
		this.responder    = responder;
		this.rpc          = rpc;
		this.fileContext  = fileContext;
		this.timer        = timer;
	}

    @Override
    public void handle(Void arg) {
    	responder.sendResponse(rpc, STORAGESERVICE.StorageServiceResponse.getDefaultInstance(), null, fileContext, timer);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse err) {
    	responder.sendError(rpc, err, fileContext, timer);
    }


}

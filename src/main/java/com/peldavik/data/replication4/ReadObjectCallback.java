/*
 * Finishes a read-object RPC on a remote replica: the timer is stopped, the reply message and its
 * attached data buffer are combined into a ChunkBuffer for the callback, and any failure is turned
 * into an error response.
 */
package com.peldavik.data.replication4;

import com.peldavik.proto.RPC;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReadObjectResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.metrics.HistogramTimer;

class ReadObjectCallback implements ResponseCallback {

	final RemoteReplicaClient service;
	final HistogramTimer timer;
	final Callback<ChunkBuffer, RPC.RPCHeader.ErrorResponse> callback;

	ReadObjectCallback(RemoteReplicaClient service, HistogramTimer timer,
			Callback<ChunkBuffer, RPC.RPCHeader.ErrorResponse> callback) {
		this.service = service;
		this.timer = timer;
		this.callback = callback;
	} 
	
	@Override
	public void handleResponse(RpcControl call) {
		timer.stop();
		try {
			// The whole response object is needed, not just the message, because the object data
			// arrives as a separate response buffer.
			RpcResponse rpcResponse = call.getResponseObject();
		    ReadObjectResponse r = (ReadObjectResponse)rpcResponse.getMessage();
			// A missing EC object commit id is passed on as -1.
			callback.onSuccess(new ChunkBuffer(r.getObjectVersion(), 
			    r.hasEcObjectCommitId() ? r.getEcObjectCommitId() : -1L, 
			    r.getBlockMetadataList(), rpcResponse.getResponseBuffer()));
		} catch (PBRPCException e) {
			callback.onFailure(ErrorResponses.fromIOException(e));
		} catch (Throwable e) {
			callback.onFailure(ErrorResponses.storageError(e.toString()));
		}
	}
}

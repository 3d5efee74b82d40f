/*
 * Finishes an RPC whose reply carries no data: the timer is stopped and the callback gets
 * onSuccess(null), or onFailure with an error response.
 */
package com.peldavik.data.replication4;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.metrics.HistogramTimer;

class VoidResponseCallback implements ResponseCallback {

	final RemoteReplicaClient service;
	final HistogramTimer timer;
	final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;

	VoidResponseCallback(RemoteReplicaClient service, HistogramTimer timer,
			Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
		this.service = service;
		this.timer = timer;
		this.callback = callback;
	} 
	
	@Override
	public void handleResponse(RpcControl call) {
		timer.stop();
		try {
			// The returned message is discarded; the call stays so that any exception it throws is
			// reported through onFailure rather than as success.
			call.getResponse();
			callback.onSuccess(null);
		} catch (PBRPCException e) {
			callback.onFailure(ErrorResponses.fromIOException(e));
		} catch (Throwable e) {
			callback.onFailure(ErrorResponses.storageError(e.toString()));
		}
	}
}

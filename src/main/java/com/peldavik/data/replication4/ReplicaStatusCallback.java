/*
 * Finishes a replica status RPC by stopping the timer and passing the reply's replica state to a
 * raw callback, or an error response on failure.
 */
package com.peldavik.data.replication4;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaStatusResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.metrics.HistogramTimer;

class ReplicaStatusCallback implements ResponseCallback {

	final RemoteReplicaClient service;
	final HistogramTimer timer;
	final Callback callback;

	ReplicaStatusCallback(RemoteReplicaClient service, HistogramTimer timer,
			Callback callback) {
		this.service = service;
		this.timer = timer;
		this.callback = callback;
	} 
	
	@Override
	public void handleResponse(RpcControl call) {
		timer.stop();
		try {
			ReplicaStatusResponse response = (ReplicaStatusResponse) call.getResponse();
			// Held as Object because the callback is raw; the delegate must cast it to the state
			// type it expects.
			Object replicaState = response.getReplicaState();
			callback.onSuccess(replicaState);
		} catch (PBRPCException e) {
			// A PBRPCException is mapped through fromIOException.
			callback.onFailure(ErrorResponses.fromIOException(e));
		} catch (Throwable e) {
			callback.onFailure(ErrorResponses.storageError(e.toString()));
		}
	}
}

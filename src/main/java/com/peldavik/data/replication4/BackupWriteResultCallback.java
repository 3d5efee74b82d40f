/*
 * Handles the reply to a backup write RPC by stopping the timer, casting the reply and passing its
 * embedded write response to the callback. A protocol exception is converted so its remote error
 * is kept; any other throwable, including a failed cast, becomes a storage error.
 */
package com.peldavik.data.replication4;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupWriteResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.metrics.HistogramTimer;

/**
 * Like BackupWriteCallback, but hands on only the write response and drops the object version.
 */
class BackupWriteResultCallback implements ResponseCallback {

	final RemoteReplicaClient service;
	final HistogramTimer timer;
	final Callback<OSDWriteResponse, RPC.RPCHeader.ErrorResponse> callback;

	BackupWriteResultCallback(RemoteReplicaClient service, HistogramTimer timer,
			Callback<OSDWriteResponse, RPC.RPCHeader.ErrorResponse> callback) {
		this.service = service;
		this.timer = timer;
		this.callback = callback;
	} 
	
	@Override
	public void handleResponse(RpcControl call) {
		// Stopped before the reply is parsed, so the timing excludes the callback's own work.
		timer.stop();
		try {
			BackupWriteResponse response = (BackupWriteResponse) call.getResponse();
			// The object version in the reply is ignored here.
			callback.onSuccess(response.getWriteResponse());
		} catch (PBRPCException e) {
			callback.onFailure(ErrorResponses.fromIOException(e));
		} catch (Throwable e) {
			// The error text is e.toString(), which holds the exception class name and its
			// message.
			callback.onFailure(ErrorResponses.storageError(e.toString()));
		}
	}
}

/*
 * Finishes a backup write RPC by stopping the timer and passing the reply's write response,
 * together with its object version, to the callback wrapped in a WriteResult; any failure is
 * turned into an error response.
 */
package com.peldavik.data.replication4;

import com.peldavik.proto.RPC;
import com.peldavik.data.buffer.WriteResult;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupWriteResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.metrics.HistogramTimer;

class BackupWriteCallback implements ResponseCallback {

	final RemoteReplicaClient service;
	final HistogramTimer timer;
	final Callback<WriteResult, RPC.RPCHeader.ErrorResponse> callback;

	BackupWriteCallback(RemoteReplicaClient service, HistogramTimer timer,
			Callback<WriteResult, RPC.RPCHeader.ErrorResponse> callback) {
		this.service = service;
		this.timer = timer;
		this.callback = callback;
	} 
	
	@Override
	public void handleResponse(RpcControl call) {
		timer.stop();
		try {
			BackupWriteResponse response = (BackupWriteResponse) call.getResponse();
			// Both values come from the same reply, so the object version is the one the backup
			// reported with this write response.
			callback.onSuccess(new WriteResult(response.getWriteResponse(), response.getObjectVersion()));
		} catch (PBRPCException e) {
			callback.onFailure(ErrorResponses.fromIOException(e));
		} catch (Throwable e) {
			// Covers everything else, such as a ClassCastException when the reply is of another
			// type.
			callback.onFailure(ErrorResponses.storageError(e.toString()));
		}
	}
}

/*
 * Finishes a backup file sync RPC: the timer is stopped first, a parsed reply passes its file size
 * to onSuccess, and any failure is turned into an error response passed to onFailure.
 */
package com.peldavik.data.replication4;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupSyncFileResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.metrics.HistogramTimer;

class BackupSyncFileCallback implements ResponseCallback {

	final RemoteReplicaClient service;
	final HistogramTimer timer;
	final Callback<OSDWriteResponse, RPC.RPCHeader.ErrorResponse> callback;

	BackupSyncFileCallback(RemoteReplicaClient service, HistogramTimer timer,
			Callback<OSDWriteResponse, RPC.RPCHeader.ErrorResponse> callback) {
		this.service = service;
		this.timer = timer;
		this.callback = callback;
	} 
	
	@Override
	public void handleResponse(RpcControl call) {
		// Stopped before the reply is parsed, so the recorded time covers only the RPC and is
		// taken on success and failure alike.
		timer.stop();
		try {
			BackupSyncFileResponse response = (BackupSyncFileResponse) call.getResponse();
			// The backup answers with its file size as a write response, as the local sync does.
			callback.onSuccess(response.getFileSize());
		} catch (PBRPCException e) {
			// A PBRPCException is mapped through fromIOException; any other throwable, such as a
			// ClassCastException from a reply of another type, becomes a storage error holding its
			// text.
			callback.onFailure(ErrorResponses.fromIOException(e));
		} catch (Throwable e) {
			callback.onFailure(ErrorResponses.storageError(e.toString()));
		}
	}
}

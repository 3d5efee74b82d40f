/*
 * Finishes a backup truncate-shrink RPC: after the timer stops, it hands the reply's file size
 * update to the callback, or null when the reply carries none, and reports any failure through
 * onFailure.
 */
package com.peldavik.data.replication4;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupTruncateShrinkResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.metrics.HistogramTimer;

class BackupTruncateShrinkCallback implements ResponseCallback {

	final RemoteReplicaClient service;
	final HistogramTimer timer;
	final Callback callback;

	BackupTruncateShrinkCallback(RemoteReplicaClient service, HistogramTimer timer,
			Callback callback) {
		this.service = service;
		this.timer = timer;
		this.callback = callback;
	} 
	
	@Override
	public void handleResponse(RpcControl call) {
		timer.stop();
		try {
			BackupTruncateShrinkResponse response = (BackupTruncateShrinkResponse) call.getResponse();
			// The callback must accept null, which stands for a reply without a file size update.
			callback.onSuccess(response.hasFileSizeUpdate() ? response.getFileSizeUpdate() : null);
		} catch (PBRPCException e) {
			callback.onFailure(ErrorResponses.fromIOException(e));
		} catch (Throwable e) {
			// Any other throwable becomes a storage error.
			callback.onFailure(ErrorResponses.storageError(e.toString()));
		}
	}
}

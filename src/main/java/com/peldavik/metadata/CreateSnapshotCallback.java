/*
 * Turns the outcome of a snapshot creation into the answer for a CreateSnapshot RPC. The generic
 * handle and onError entry points cast their argument and forward it to typed handlers. On success
 * the handler logs and sends the version held by the snapshot builder; on error it passes the
 * error response back unchanged. The request and the builder are only read here.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MRCMANAGEMENT.CreateSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT.CreateSnapshotResponse;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot.Builder;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcContext;

/**
 * Answers a CreateSnapshot RPC once the snapshot has been created.
 */
class CreateSnapshotCallback extends Callback {
	final MetadataManagementServiceImpl managementService;
	final MRCMANAGEMENT.VolumeSnapshot.Builder snapshotBuilder;
	final MRCMANAGEMENT.CreateSnapshotRequest request;
	final RpcContext rpcResponder;

	CreateSnapshotCallback(MetadataManagementServiceImpl metadataManagementService,
			MRCMANAGEMENT.VolumeSnapshot.Builder snapshotBuilder,
			MRCMANAGEMENT.CreateSnapshotRequest request, RpcContext rpcResponder) {
		managementService = metadataManagementService;
		this.snapshotBuilder = snapshotBuilder;
		this.request = request;
		this.rpcResponder = rpcResponder;
	}

	/**
	 * A null logSequenceNumber drops the position suffix from the log line; for version 3 at epoch
	 * 2, sequence 17 the line ends "at 2:17".
	 */
	public void onSnapshotCreated(LogSequenceNumber logSequenceNumber) {
		Logging.logMessage(Logging.LEVEL_INFO, this,
				"Created snapshot %d for volume %s%s",
				snapshotBuilder.getVersion(), request.getVolumeUuid(),
				(null == logSequenceNumber) ? "" : String.format(" at %d:%d",
						logSequenceNumber.getEpochNo(),
						logSequenceNumber.getSequenceNo()));
		// The reply carries only the builder's version, not the log sequence number.
		rpcResponder
				.sendResponse(MRCMANAGEMENT.CreateSnapshotResponse.newBuilder()
						.setVersion(snapshotBuilder.getVersion()).build(),
						null);
    }

	public void onErrorResponse(RPC.RPCHeader.ErrorResponse response) {
		rpcResponder.sendErrorResponse(response);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handle(Object result) {
		// The result must be a LogSequenceNumber or null; any other type throws ClassCastException
		// here.
		this.onSnapshotCreated((LogSequenceNumber) result);
	}

	@Override
	public void onError(Object errorResponse) {
		this.onErrorResponse((RPC.RPCHeader.ErrorResponse) errorResponse);
	}

}

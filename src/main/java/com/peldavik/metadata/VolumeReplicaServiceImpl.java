/*
 * Serves the replica set RPCs for volumes on top of a VolumeManager. Each handler first checks the
 * caller: user requests need a replica set permission from AccessControl, and all other requests
 * must come from services. checkIfInSyncForReplicaSetChange accepts services only. Adding,
 * removing and the in-sync check run asynchronously and are answered by callbacks that hold the
 * RpcContext. The replica set query and the lease return reply directly.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCREPLICATION;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.Permission;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MRCREPLICATION.AddVolumeReplicaRequest;
import com.peldavik.proto.MRCREPLICATION.CheckIfInSyncForReplicaSetChangeRequest;
import com.peldavik.proto.MRCREPLICATION.GetVolumeReplicaSetRequest;
import com.peldavik.proto.MRCREPLICATION.GetVolumeReplicaSetResponse;
import com.peldavik.proto.MRCREPLICATION.RemoveVolumeReplicaRequest;
import com.peldavik.proto.MRCREPLICATION.ReturnLeaseRequest;
import com.peldavik.proto.MRCREPLICATION.ReturnLeaseResponse;
import com.peldavik.proto.MRCREPLICATIONServiceSkeleton;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

public class VolumeReplicaServiceImpl extends MRCREPLICATIONServiceSkeleton {
	/**
	 * Despite its name, this is the VolumeManager that supplies leases, replica sets and object
	 * sync.
	 */
	private final VolumeManager fileMetadataStore;
	private final AccessControl accessControl;

	public VolumeReplicaServiceImpl(VolumeManager fileMetadataStore, AccessControl accessControl) {
		this.fileMetadataStore = fileMetadataStore;
		this.accessControl = accessControl;
	}

	@Override
	public void addVolumeReplica(MRCREPLICATION.AddVolumeReplicaRequest request, RpcContext rpcResponder) {
		// Users need the manage permission; any other caller goes through allowOnlyServices.
		if (accessControl.isUserRequest(rpcResponder)) {
			accessControl.authorize(rpcResponder).checkPermission(Permission.VOLUME_REPLICA_SET_MANAGE);
		} else {
			ServiceAccessControl.allowOnlyServices(rpcResponder);
		}
		// A missing expected version is passed as -1L; AddVolumeReplicaCallback sends the reply.
		fileMetadataStore.waitForLease(request.getVolumeUuidBytes(), request.getDeviceId(),
				request.hasExpectedVersion() ? request.getExpectedVersion() : -1L,
				new AddVolumeReplicaCallback(this, rpcResponder));
	}

	@Override
	public void removeVolumeReplica(MRCREPLICATION.RemoveVolumeReplicaRequest request, RpcContext rpcResponder) {
		if (accessControl.isUserRequest(rpcResponder)) {
			accessControl.authorize(rpcResponder).checkPermission(Permission.VOLUME_REPLICA_SET_MANAGE);
		} else {
			ServiceAccessControl.allowOnlyServices(rpcResponder);
		}
		// A missing expected version becomes -1L and a missing force flag becomes false;
		// RemoveVolumeReplicaCallback sends the reply.
		fileMetadataStore.handOverLease(request.getVolumeUuidBytes(), request.getDeviceId(),
				request.hasExpectedVersion() ? request.getExpectedVersion() : -1L,
				request.hasForce() ? request.getForce() : false, new RemoveVolumeReplicaCallback(this, rpcResponder));
	}

	@Override
	public void getVolumeReplicaSet(MRCREPLICATION.GetVolumeReplicaSetRequest request, RpcContext rpcResponder) {
		if (accessControl.isUserRequest(rpcResponder)) {
			accessControl.authorize(rpcResponder).checkPermission(Permission.VOLUME_REPLICA_SET_GET);
		} else {
			ServiceAccessControl.allowOnlyServices(rpcResponder);
		}
		// deviceId stays null unless the RPC target is a metadata device target. In that case the
		// text after the prefix is parsed as a long, so a non-numeric remainder throws
		// NumberFormatException.
		Long deviceId = null;
		if (RpcTargets.hasTargetType(rpcResponder.getRpcTarget(), TargetType.METADATA_DEVICE)) {
			deviceId = Long.parseLong(RpcTargets.stripTargetPrefix(rpcResponder.getRpcTarget()));
		}
		// Rejects queries that were not sent to a device target, naming the target that was
		// received.
		ErrorResponses.checkArgument(deviceId != null,
				"GetVolumeReplicaSet must be sent to a device RPC target, got '%s' instead",
				new Object[]{rpcResponder.getRpcTarget()});

		// The replica set is looked up for the addressed device; its version and device ids make
		// up the reply.
		ReplicaSet volume = fileMetadataStore.getReplicaSet(deviceId.longValue(), request.getVolumeUuidBytes());

		rpcResponder.sendResponse(MRCREPLICATION.GetVolumeReplicaSetResponse.newBuilder()
				.setVersion(volume.getVersion()).addAllReplicaDeviceId(volume.getDeviceIds()).build(), null);
	}

	@Override
	public void checkIfInSyncForReplicaSetChange(
			MRCREPLICATION.CheckIfInSyncForReplicaSetChangeRequest request, RpcContext rpcResponder) {
		// Unlike the other handlers there is no user path; only services may ask.
		ServiceAccessControl.allowOnlyServices(rpcResponder);
		fileMetadataStore.requestObjectSync(request.getVolumeUuidBytes(),
				Long.toString(request.getDeviceIdToAddOrRemove()), request.getAddReplica(),
				new CheckInSyncCallback(this, rpcResponder));
	}

	@Override
	public void returnLease(MRCREPLICATION.ReturnLeaseRequest request, RpcContext rpcResponder) {
		if (accessControl.isUserRequest(rpcResponder)) {
			accessControl.authorize(rpcResponder).checkPermission(Permission.VOLUME_REPLICA_SET_MANAGE);
		} else {
			ServiceAccessControl.allowOnlyServices(rpcResponder);
		}
		// Runs synchronously; the empty response is sent afterwards whether or not the device was
		// primary.
		fileMetadataStore.resignIfPrimary(request.getVolumeUuidBytes(), request.getDeviceId());
		rpcResponder.sendResponse(MRCREPLICATION.ReturnLeaseResponse.getDefaultInstance(), null);
	}
}

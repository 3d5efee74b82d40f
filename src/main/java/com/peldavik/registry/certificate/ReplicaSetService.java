/*
 * Serves the RPCs that add devices to, remove devices from, and list the registry's replica set,
 * backed by the ReplicaManager from deviceRegistry. Each handler first checks the caller. User
 * requests are authorized and need the update or get permission, while other requests must come
 * from a service. Adding first validates the device against deviceStore. Both add and remove write
 * an audit event through auditLog before asking the manager to change the set, passing the version
 * of the set just read. Failures are logged and rethrown to the RPC layer.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREPLICATION;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.SubjectType;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.DIRREPLICATION.AddDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATION.AddDirReplicaResponse;
import com.peldavik.proto.DIRREPLICATION.ListDirReplicasRequest;
import com.peldavik.proto.DIRREPLICATION.ListDirReplicasResponse;
import com.peldavik.proto.DIRREPLICATION.ListDirReplicasResponse.Builder;
import com.peldavik.proto.DIRREPLICATION.RemoveDirReplicaRequest;
import com.peldavik.proto.DIRREPLICATIONServiceSkeleton;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.Table2;
import com.peldavik.rpc.RpcContext;
import lombok.SneakyThrows;

public class ReplicaSetService extends DIRREPLICATIONServiceSkeleton {
    private final Database deviceRegistry;
    private final AccessControl accessChecker;
    private final Table2 deviceStore;
    /**
     * Injected after construction through setAuditLog; addDevice and removeDevice call it without
     * a null check, so it must be set before either runs.
     */
    private AuditLogService auditLog;

    public ReplicaSetService(final Database deviceRegistry,
            final AccessControl accessChecker, final Table2 deviceStore) {
        this.deviceRegistry = deviceRegistry;
        this.accessChecker = accessChecker;
        this.deviceStore = deviceStore;
    }

    public void setAuditLog(final AuditLogService auditLog) {
        this.auditLog = auditLog;
    }

    @Override
    @SneakyThrows
    public void addDirReplica(DIRREPLICATION.AddDirReplicaRequest request, RpcContext context) {
        AuthorizedPrincipal requestor = null;
        // A user request needs REGISTRY_REPLICASET_UPDATE; any other request is let through only
        // if it comes from a service.
        if (accessChecker.isUserRequest(context)) {
            requestor = accessChecker.authorize(context);
            requestor.checkPermission(Permission.REGISTRY_REPLICASET_UPDATE);
        } else {
            ServiceAccessControl.allowOnlyServices(context);
        }

        // Service callers have no user name, so the audit event is attributed to the fixed name
        // "Service".
        addDevice(requestor != null ? requestor.getUserNameBytes()
                            : ByteString.copyFromUtf8("Service"),
                request);
        // Sent only after addDevice returns; any exception it throws skips this response.
        context.sendResponse(DIRREPLICATION.AddDirReplicaResponse.getDefaultInstance(), null);
    }

    /**
     * In the actor's name, adds the request's registry device to the Registry's Replica Set.
     */
    @SneakyThrows
    public void addDevice(ByteString actorName, DIRREPLICATION.AddDirReplicaRequest request) {
        // Check that the device exists and is a Registry device
        checkRegistryDevice(request.getDeviceId());

        // Validation has already passed here, so an unknown, non-ONLINE or non-registry device
        // never reaches the manager or the audit log.
        final ReplicaManager manager = deviceRegistry.getStore();
        // Add an entry to add the device to the replicaset
        try {
            final ReplicaSet replicaSet = manager.getReplicaSet(false);

            Logging.logMessage(Logging.LEVEL_INFO, this, "Adding device %s to Registry replica set. Replica set before: %s",
                request.getDeviceId(), replicaSet);
            // The audit event is written before the replica set changes, so a failure in
            // addReplicaVersion still leaves an entry describing the attempted addition, including
            // the set as it was before.
            auditLog.recordEventAs(actorName,
                    "Adding device " + request.getDeviceId() + " to Registry replica set " + replicaSet,
                    DIRDATAMODEL.AuditEvent.SubjectType.DEVICE, request.getDeviceId(), request.getCommentBytes());
            // The version of the set read above is handed to the manager together with the device
            // id.
            manager.addReplicaVersion(request.getDeviceId(), false,
                replicaSet.getVersion());
        } catch (ErrorResponseException ex) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "An error occurred while attempting to add "
                    + "replica %s to registry: %s", request.getDeviceId(), ex);
            // Rethrown after logging; @SneakyThrows lets the exception leave the method without a
            // throws clause.
            throw ex;
        }

        // Reads the set again so the log line shows it after the change.
        Logging.logMessage(Logging.LEVEL_INFO, this, "Successfully added device %s to Registry replica set. "
                + "New replica set: %s", request.getDeviceId(), manager.getReplicaSet(false));
    }

    @SneakyThrows
    void checkRegistryDevice(String deviceId) {
        // Becomes true once a DIR_DEVICE content entry is seen; stays false for a device with an
        // empty content list.
        boolean found = false;

        DIRDATAMODEL.StorageDevice device =
                (DIRDATAMODEL.StorageDevice)deviceStore.get(deviceId);
        // A missing id yields ENTITY_NOT_FOUND, while the two later checks yield
        // INVALID_ARGUMENTS.
        if (device == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                "Device " + deviceId + " does not exist");
        }

        // Check that the status is online
        if (device.getDeviceStatus() != DIRDATAMODEL.StorageDevice.Status.ONLINE) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Device " + deviceId + " is not ONLINE, but is in mode "
                    + device.getDeviceStatus().name());
        }

        // Check if the device has a registry entry
        for (DIRDATAMODEL.DeviceContent content : device.getContentList()) {
            // Example: a device whose content list holds only entries of other types never sets
            // found and is rejected below.
            if (content.getContentType() == DIRDATAMODEL.DeviceContent.ContentType.DIR_DEVICE) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Device " + deviceId + " is not a registry device");
        }
    }

    @Override
    public void removeDirReplica(DIRREPLICATION.RemoveDirReplicaRequest request, RpcContext context) {
        AuthorizedPrincipal requester = null;
        if (accessChecker.isUserRequest(context)) {
            requester = accessChecker.authorize(context);
            requester.checkPermission(Permission.REGISTRY_REPLICASET_UPDATE);
        } else {
            ServiceAccessControl.allowOnlyServices(context);
        }

        // Uses the same caller checks and actor naming as addDirReplica; the response is still
        // sent when removeDevice returns early.
        removeDevice(request.getDeviceId(),
                requester != null ? requester.getUserNameBytes() : ByteString.copyFromUtf8("Service"),
                request.getCommentBytes());
        context.sendResponse(DIRREPLICATION.AddDirReplicaResponse.getDefaultInstance(), null);
    }

    /**
     * Removes the replica from the Registry's Replica Set.
     */
    @SneakyThrows
    public void removeDevice(final String deviceId, final ByteString actorName,
            final ByteString comment) {
        final ReplicaManager manager = deviceRegistry.getStore();
        // Add an entry to remove the device from the replicaset
        try {
            // A device outside the set is a silent no-op: no audit event, no log line and no
            // error.
            if (!manager.hasReplica(deviceId)) {
                // The replica isn't a member of the set
                return;
            }

            final ReplicaSet replicaSet = manager.getReplicaSet(false);
            Logging.logMessage(Logging.LEVEL_INFO, this, "Removing device %s from Registry replica set %s",
                    deviceId, replicaSet);
            // As in addDevice, the audit event precedes the change and records the set as it was
            // before removal.
            auditLog.recordEventAs(actorName,
                    "Removing device " + deviceId + " from Registry replica set "
                            + replicaSet, DIRDATAMODEL.AuditEvent.SubjectType.DEVICE,
                            deviceId, comment);
            manager.removeReplicaVersion(deviceId, false,
                replicaSet.getVersion());
        } catch (ErrorResponseException ex) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "an error occurred while attempting to remove "
                    + "replica %s registry: %s", deviceId, ex);
            throw ex;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Successfully removed device %s from Registry replica set. "
                + "New replica set %s", deviceId, manager.getReplicaSet(false));
    }

    @Override
    public void listDirReplicas(DIRREPLICATION.ListDirReplicasRequest request, RpcContext context) {
        if (accessChecker.isUserRequest(context)) {
            AuthorizedPrincipal requester = accessChecker.authorize(context);
            requester.checkPermission(Permission.REGISTRY_REPLICASET_GET);
        } else {
            ServiceAccessControl.allowOnlyServices(context);
        }

        final DIRREPLICATION.ListDirReplicasResponse.Builder result =
                DIRREPLICATION.ListDirReplicasResponse.newBuilder();
        // Each replica is returned in its DeviceId string form; an empty set gives a response with
        // no device ids.
        for (DeviceId replica : deviceRegistry.getStore().getReplicaSet(true).getReplicas()) {
            result.addDeviceIds(replica.toString());
        }

        context.sendResponse(result.build(), null);
    }
}

/*
 * Sends replication requests for a single remote device over RPC and reports each reply through a
 * caller-supplied Callback. Every RPC method follows the same steps: start a timer from the
 * device's latency-metric instance, create an RpcControl seeded with the expected response type,
 * attach a response-specific listener holding the timer and the callback, build a protobuf
 * request, and hand it to the generated service client. Each request carries this device's id
 * together with the file's identifier, on-disk format and replica set. Methods that take a
 * PoliciesHandle send a freshly built typed request when the handle is null. With a handle, the
 * first call builds the request and registers it with the handle, later calls send the handle's
 * patched message through the untyped service methods, and an IOException on that path becomes an
 * immediate storage-error failure.
 */
package com.peldavik.data.replication4;

import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.google.common.collect.Lists;
import com.google.protobuf.Message;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupECCommitRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupECCommitResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupFreezeFileRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupFreezeFileResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetStateRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetStateResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupSyncFileRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupSyncFileResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupTruncateShrinkResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupWriteRequest.TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ForceBackupResetRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ForceBackupResetResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.GetTruncateLogRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.GetTruncateLogResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.InitialFastWriteRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.InitialFastWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.InitializeBackupRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.InitializeBackupResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReadObjectRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReadObjectResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaStatusRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaStatusResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicatedFileLockList;
import com.peldavik.proto.STORAGESERVICEREPLICATION.SetFileLockListRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.SetFileLockListResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.SetTruncateLogRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION.SetTruncateLogResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATIONServiceClient;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.TargetResolver;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The client that is able to talk to a replica remotely
 *
 */
class RemoteReplicaClient implements BackupServiceEndpoint {
    /**
     * Generated RPC stub. Typed methods take the concrete request class and are used when no
     * PoliciesHandle is given; the *Untyped variants accept any Message and carry what a
     * PoliciesHandle produced.
     */
    private final STORAGESERVICEREPLICATIONServiceClient serviceClient;
    /**
     * Consulted only by isReplicaOwner, which queries it with the device's prefixed name.
     */
    private final TargetResolver peerChecker;
    /**
     * Remote target of every request. Its device id is written into each request and passed to
     * every patch call, and its label selects the latency-metric instance.
     */
    private final DeviceTarget device;

    /**
     * Static, so every client in the process reports into this one metric; per-device separation
     * comes from instanceFor in the constructor, and buckets use the microsecond latency bounds.
     */
    private static final LatencyMetric ROUND_TRIP_LATENCY = new LatencyMetric(
            "/osd/replication/roundtrip_latency",
            "Round-trip time of requests sent to remote replicas",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    /**
     * Per-device handle on ROUND_TRIP_LATENCY. Every RPC method calls start() on it before sending
     * and passes the resulting timer to that request's listener.
     */
    private final LatencyMetricInstance latencyTimer;

    /**
     * Looks up the metric instance once here, so individual calls only start timers and never
     * resolve the instance again.
     */
    RemoteReplicaClient(DeviceTarget device, STORAGESERVICEREPLICATIONServiceClient serviceClient,
            TargetResolver peerChecker) {
        this.device = device;
        this.serviceClient = serviceClient;
        this.peerChecker = peerChecker;
        latencyTimer = ROUND_TRIP_LATENCY.instanceFor(device.getLabel());
    }

    /**
     * A remote client answers false unconditionally; the result does not depend on the device or
     * on any call history.
     */
    @Override
    public boolean isBackupAllowed() {
        return false;
    }

    @Override
    public boolean isReplicaOwner() {
        // True when the resolver has invalidated what it cached for the device's address, i.e. the
        // device is counted as unreachable (see ReplicationSender.isBackupTarget/matchesBackup).
        return peerChecker.isInvalidated(device.getPrefixedName());
    }

    /**
     * Returns the DeviceTarget given to the constructor, which is the same object whose id and
     * label are used throughout this class.
     */
    @Override
    public DeviceTarget getServiceUuid() {
        return device;
    }

    /**
     * fromBackup is sent as the requestPrimaryEpoch flag. Unlike the other requests, both send
     * paths here run inside a raised execution priority, and both select the RPC options for
     * object 0.
     */
    @Override
    public void getReplicaStatus(ReplicatedFile file, boolean fromBackup, PoliciesHandle policiesHandle,
            Callback callback) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.ReplicaStatusResponse.getDefaultInstance());
        control.setListener(new ReplicaStatusCallback(this, timer, callback));

        // Added to the current priority and capped at 4 by Math.min. For example, current priority
        // 2 gives 3, and current priority 4 gives min(5, 4) = 4, so the cap is never exceeded.
        final int prioInc = 1;

        // Assigned only on a path that builds a request itself. The patch path leaves it null and
        // sends a Message instead.
        STORAGESERVICEREPLICATION.ReplicaStatusRequest rawMsg = null;
        // Without a handle, the full typed request is rebuilt from the current arguments on every
        // call.
        if (policiesHandle == null) {
            rawMsg = STORAGESERVICEREPLICATION.ReplicaStatusRequest.newBuilder().setDeviceId(device.getDeviceId())
                    .setFileIdBytes(file.getFileKey()).setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                    .setReplicaSet(file.getReplicaSet()).setRequestPrimaryEpoch(fromBackup).build();
            // The try-with-resources scope is open only while the send call runs. Closing it
            // leaves the raised priority, so later work on this thread does not inherit the
            // increment.
            try (ContextScope c = ExecutionContext
                    .enterWithPriority(Math.min(ExecutionContext.currentPriority() + prioInc, 4))) {
                serviceClient.getReplicaStatus(rawMsg, control, file.getRpcOptions(0));
            }
            // Return so that the handle-based send below is not also issued for the same call.
            return;
        }

        // Declared final and assigned exactly once on either branch, so the send after the try
        // block always has a message unless the catch has already returned.
        final Message message;
        try {
            // First use of this handle builds the same request as the null-handle path, so the
            // first send always carries the full message.
            if (!policiesHandle.isInitialized()) {
                rawMsg = STORAGESERVICEREPLICATION.ReplicaStatusRequest.newBuilder().setDeviceId(device.getDeviceId())
                        .setFileIdBytes(file.getFileKey()).setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                        .setReplicaSet(file.getReplicaSet()).setRequestPrimaryEpoch(fromBackup).build();
                message = rawMsg;
                // The handle receives the very message that is about to be sent. Later calls
                // depend on this registration, because they take their message from patch instead
                // of rebuilding it.
                policiesHandle.initialize(message);
            }
            else {
                // After initialization, the message comes from the handle's patch call with this
                // device's id. The file and fromBackup arguments are not read on this branch.
                message = policiesHandle.patch(444, device.getDeviceId());
            }
        }
        catch (IOException e) {
            // The failure is reported straight to the caller's callback. control is never passed
            // to the service client on this path, so its listener never sees this request.
            callback.onFailure(ErrorResponses.storageError("Could not patch message: " + e));
            return;
        }

        // Same capped priority increment as the null-handle path, wrapped around the untyped send.
        try (ContextScope c = ExecutionContext
                .enterWithPriority(Math.min(ExecutionContext.currentPriority() + prioInc, 4))) {
            serviceClient.getReplicaStatusUntyped(message, control, file.getRpcOptions(0));
        }
    }

    /**
     * Always sends a typed request, without a PoliciesHandle. The caller's retained replica state
     * goes out as backupLocalState.
     */
    @Override
    public void backupResetState(ReplicatedFile file, STORAGESERVICEREPLICATION.ReplicaState retained,
            Callback callback, Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.BackupResetStateResponse.getDefaultInstance());
        // The reply is handled by BackupResetStateCallback, which receives this client, the
        // started timer and the caller's callback.
        control.setListener(new BackupResetStateCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.BackupResetStateRequest.Builder req = STORAGESERVICEREPLICATION.BackupResetStateRequest.newBuilder()
                .setDeviceId(device.getDeviceId()).setFileIdBytes(file.getFileKey())
                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                .setReplicaSet(file.getReplicaSet()).setBackupLocalState(retained);

        // The RPC options are those the file returns for object 0.
        serviceClient.getBackupResetState(req.build(), control, file.getRpcOptions(0));
    }

    /**
     * Sends the given BackupResetState as a typed ForceBackupResetRequest. The reply goes to
     * ResetStateVoidCallback with the started timer.
     */
    @Override
    public void forceBackupReset(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupResetState state, Callback callback,
            Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.ForceBackupResetResponse.getDefaultInstance());
        control.setListener(new ResetStateVoidCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.ForceBackupResetRequest.Builder req = STORAGESERVICEREPLICATION.ForceBackupResetRequest.newBuilder()
                .setDeviceId(device.getDeviceId()).setFileIdBytes(file.getFileKey())
                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                .setReplicaSet(file.getReplicaSet()).setBackupResetState(state);

        serviceClient.forceBackupReset(req.build(), control, file.getRpcOptions(0));
    }

    /**
     * Sends initState inside an InitializeBackupRequest, always typed. The reply is handled by
     * TruncateVoidCallback.
     */
    @Override
    public void initializeBackup(ReplicatedFile file, STORAGESERVICEREPLICATION.BackupInitializationState initState,
            Callback callback, Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.InitializeBackupResponse.getDefaultInstance());
        control.setListener(new TruncateVoidCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.InitializeBackupRequest.Builder req = STORAGESERVICEREPLICATION.InitializeBackupRequest.newBuilder()
                .setDeviceId(device.getDeviceId()).setFileIdBytes(file.getFileKey())
                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                .setReplicaSet(file.getReplicaSet()).setInitState(initState);

        serviceClient.initializeBackup(req.build(), control, file.getRpcOptions(0));
    }

    /**
     * Carries one object's data together with its number, version and block metadata.
     * persistObject maps to syncWrite and overwriteSharedFile maps to directWrite.
     */
    @Override
    public void initialFastWrite(ReplicatedFile file,
                                 ObjectWrite objectWrite,
                                 boolean persistObject,
                                 boolean overwriteSharedFile,
                                 ReusableBuffer objectData,
                                 EcCommitOptions ecCommitOptions, PoliciesHandle policiesHandle, Callback callback) {
        // The buffer is required because both send paths call objectData.createViewBuffer(). The
        // assert is checked only when assertions are enabled.
        assert objectData != null;
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.InitialFastWriteResponse.getDefaultInstance());
        control.setListener(new InitialFastWriteCallback(this, timer, callback));

        // On this path the RPC options are chosen by the written object's number rather than by
        // object 0.
        if (policiesHandle == null) {
            STORAGESERVICEREPLICATION.InitialFastWriteRequest.Builder builder = STORAGESERVICEREPLICATION.InitialFastWriteRequest.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setFileIdBytes(file.getFileKey())
                    .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                    .setReplicaSet(file.getReplicaSet())
                    .setObjectNumber(objectWrite.getObjectNumber())
                    .setObjectVersion(objectWrite.getObjectVersion())
                    .addAllBlockMetadata(objectWrite.getBlockMetadata(true))
                    .setSyncWrite(persistObject)
                    .setDirectWrite(overwriteSharedFile);
            // Optional. When ecCommitOptions is null the EC options field is left unset in the
            // request.
            if (ecCommitOptions != null) {
                builder.setEcOptions(ecCommitOptions.toReplicationProto());
            }
            // The object bytes travel as a one-element attachment list built from a view buffer of
            // objectData, not inside the protobuf message.
            serviceClient.backupInitialFastWrite(builder.build(), control,
                    Lists.newArrayList(objectData.createViewBuffer()), file.getRpcOptions(objectWrite.getObjectNumber()));
            return;
        }

        final Message message;
        try {
            // The first call through this handle builds the full request and registers it,
            // matching the null-handle path field for field.
            if (!policiesHandle.isInitialized()) {
                STORAGESERVICEREPLICATION.InitialFastWriteRequest.Builder builder = STORAGESERVICEREPLICATION.InitialFastWriteRequest.newBuilder()
                        .setDeviceId(device.getDeviceId())
                        .setFileIdBytes(file.getFileKey())
                        .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                        .setReplicaSet(file.getReplicaSet())
                        .setObjectNumber(objectWrite.getObjectNumber())
                        .setObjectVersion(objectWrite.getObjectVersion())
                        .addAllBlockMetadata(objectWrite.getBlockMetadata(true))
                        .setSyncWrite(persistObject)
                        .setDirectWrite(overwriteSharedFile);
                if (ecCommitOptions != null) {
                    builder.setEcOptions(ecCommitOptions.toReplicationProto());
                }
                message = builder.build();
                // Registers the message that will be sent on this call, so subsequent calls can
                // obtain patched copies.
                policiesHandle.initialize(message);
            }
            else {
                // Later calls skip building and take the handle's patched message for this device.
                // objectWrite and the flag arguments are not read on this branch.
                message = policiesHandle.patch(444, device.getDeviceId());
            }
        }
        catch (IOException e) {
            // Fails the caller directly with a storage error and returns before any RPC, so the
            // data buffer is not attached anywhere.
            callback.onFailure(ErrorResponses.storageError("Could not patch message: " + e));
            return;
        }

        // The untyped send carries the same one-element view-buffer attachment. The RPC options
        // here are those for object 0.
        serviceClient.backupInitialFastWriteUntyped(message, control,
                Lists.newArrayList(objectData.createViewBuffer()), file.getRpcOptions(0));
    }

    /**
     * Identifies the file with setFileId (file.getFileId()) rather than the key bytes used by most
     * other requests. requiredTruncateVersion is passed through unchanged.
     */
    @Override
    public void getTruncateLog(ReplicatedFile file, long requiredTruncateVersion, Callback callback,
            Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.GetTruncateLogResponse.getDefaultInstance());
        // The reply is handled by TruncateLogCallback together with the started timer.
        control.setListener(new TruncateLogCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.GetTruncateLogRequest.Builder builder = STORAGESERVICEREPLICATION.GetTruncateLogRequest.newBuilder()
                .setDeviceId(device.getDeviceId()).setFileId(file.getFileId())
                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                .setReplicaSet(file.getReplicaSet())
                .setRequiredTruncateVersion(requiredTruncateVersion);

        serviceClient.getTruncateLog(builder.build(), control, file.getRpcOptions(0));
    }

    /**
     * Commits EC state on the backup. areObjectsReplaced maps to allObjectsRestored, and
     * primaryEpoch is sent as the epoch the backup should expect.
     */
    @Override
    public void backupECCommit(ReplicatedFile file, long commitId, boolean isRepairOverwrite, boolean areObjectsReplaced,
            int primaryEpoch, PoliciesHandle policiesHandle, Callback callback, Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.BackupECCommitResponse.getDefaultInstance());
        // The reply is handled by OsdWriteCallback on both the typed and the patched path.
        control.setListener(new OsdWriteCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.BackupECCommitRequest rawMsg = null;
        // Without a handle, a typed BackupECCommitRequest is built and sent, and the method
        // returns.
        if (policiesHandle == null) {
            rawMsg = STORAGESERVICEREPLICATION.BackupECCommitRequest.newBuilder()
                    .setDeviceId(device.getDeviceId())
                    .setFileIdBytes(file.getFileKey())
                    .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                    .setReplicaSet(file.getReplicaSet())
                .setCommitId(commitId)
                .setRepairOverwrite(isRepairOverwrite)
                .setAllObjectsRestored(areObjectsReplaced)
                .setExpectedPrimaryEpoch(primaryEpoch).build();
            serviceClient.backupECCommit(rawMsg, control, file.getRpcOptions(0));
            return;
        }

        final Message message;
        try {
            // The first handle use builds the identical commit request and registers it before
            // sending.
            if (!policiesHandle.isInitialized()) {
                rawMsg = STORAGESERVICEREPLICATION.BackupECCommitRequest.newBuilder()
                        .setDeviceId(device.getDeviceId())
                        .setFileIdBytes(file.getFileKey())
                        .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                        .setReplicaSet(file.getReplicaSet())
                    .setCommitId(commitId)
                    .setRepairOverwrite(isRepairOverwrite)
                    .setAllObjectsRestored(areObjectsReplaced)
                    .setExpectedPrimaryEpoch(primaryEpoch)
                    .build();
                message = rawMsg;
                policiesHandle.initialize(message);
            }
            else {
                // Later calls send the handle's patched message for this device. commitId, the
                // flags and the epoch are not read on this branch.
                message = policiesHandle.patch(444, device.getDeviceId());
            }
        }
        catch (IOException e) {
            // A failure to build or patch the message reaches the caller as a storage error, and
            // no commit request is sent.
            callback.onFailure(ErrorResponses.storageError("Could not patch message: " + e));
            return;
        }

        serviceClient.backupECCommitUntyped(message, control, file.getRpcOptions(0));
    }

    /**
     * The expected object version, expected truncate-log tail version and expected primary epoch
     * describe the state the backup should currently hold. newObjectVersion and newCommitId are
     * the values to store.
     */
    @Override
    public void backupUpdateEcObjectCommitId(ReplicatedFile file, long objectNumber, long objectVersion,
            long truncateLogTailVersion, long newObjectVersion, long newCommitId, int primaryEpoch, Callback callback,
            Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdResponse.getDefaultInstance());
        control.setListener(new CommitVoidCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest.Builder builder = STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest.newBuilder()
                .setDeviceId(device.getDeviceId()).setFileIdBytes(file.getFileKey())
                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                .setReplicaSet(file.getReplicaSet()).setObjectNumber(objectNumber)
                .setExpectedObjectVersion(objectVersion)
                .setExpectedTruncateLogTailVersion(truncateLogTailVersion)
                .setNewObjectVersion(newObjectVersion)
                .setNewObjectCommitId(newCommitId)
                .setExpectedPrimaryEpoch(primaryEpoch);

        // This is the only call in the class that passes no RPC options argument to the service
        // client.
        serviceClient.backupUpdateEcObjectCommitId(builder.build(), control);
    }

    /**
     * Replaces the backup's lock list with locklist. The file is identified by getFileId, and the
     * reply goes to SyncVoidCallback.
     */
    @Override
    public void setFileLockList(ReplicatedFile file, STORAGESERVICEREPLICATION.ReplicatedFileLockList locklist,
            PoliciesHandle policiesHandle, Callback callback, Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.SetFileLockListResponse.getDefaultInstance());
        control.setListener(new SyncVoidCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.SetFileLockListRequest rawMsg = null;
        if (policiesHandle == null) {
            // The null-handle path builds and sends the typed lock-list request, then returns.
            rawMsg = STORAGESERVICEREPLICATION.SetFileLockListRequest.newBuilder().setDeviceId(device.getDeviceId())
                    .setFileId(file.getFileId()).setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                    .setReplicaSet(file.getReplicaSet()).setLocks(locklist).build();

            serviceClient.setFileLockList(rawMsg, control, file.getRpcOptions(0));
            return;
        }

        final Message message;
        try {
            // The first call through the handle builds the same request and registers it.
            if (!policiesHandle.isInitialized()) {
                rawMsg = STORAGESERVICEREPLICATION.SetFileLockListRequest.newBuilder().setDeviceId(device.getDeviceId())
                        .setFileId(file.getFileId()).setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                        .setReplicaSet(file.getReplicaSet()).setLocks(locklist).build();
                message = rawMsg;
                policiesHandle.initialize(message);
            }
            else {
                // Later calls send the patched message for this device. locklist is not read on
                // this branch.
                message = policiesHandle.patch(444, device.getDeviceId());
            }
        }
        catch (IOException e) {
            // Reports the IOException as a storage error and sends nothing.
            callback.onFailure(ErrorResponses.storageError("Could not patch message: " + e));
            return;
        }

        serviceClient.setFileLockListUntyped(message, control, file.getRpcOptions(0));
    }

    /**
     * Builds a typed SetTruncateLogRequest on every call. The expected primary epoch and every
     * entry of truncateLogEntries are added in list order, and the reply goes to
     * VoidResponseCallback.
     */
    @Override
    public void setTruncateLog(ReplicatedFile file, int expectedPrimaryEpoch,
            List truncateLogEntries,
            PoliciesHandle policiesHandle, Callback callback, Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.SetTruncateLogResponse.getDefaultInstance());
        control.setListener(new VoidResponseCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.SetTruncateLogRequest.Builder builder = STORAGESERVICEREPLICATION.SetTruncateLogRequest.newBuilder()
                .setDeviceId(device.getDeviceId()).setFileId(file.getFileId())
                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                .setReplicaSet(file.getReplicaSet())
                .setExpectedPrimaryEpoch(expectedPrimaryEpoch)
                .addAllTruncateLog(truncateLogEntries);
        serviceClient.setTruncateLog(builder.build(), control, file.getRpcOptions(0));
    }

    /**
     * Sends the truncate log and the expected primary epoch as a typed request. The reply is
     * handled by BackupTruncateShrinkCallback.
     */
    @Override
    public void backupTruncateShrink(ReplicatedFile file,
            List truncateLogEnties,
            EcCommitOptions ecCommitOptions, int primaryEpoch, PoliciesHandle policiesHandle,
            Callback callback, Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.BackupTruncateShrinkResponse.getDefaultInstance());
        control.setListener(new BackupTruncateShrinkCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest.Builder builder = STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest.newBuilder()
                .setFileId(file.getFileId())
                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                .setReplicaSet(file.getReplicaSet())
                .addAllTruncateLog(truncateLogEnties)
                .setExpectedPrimaryEpoch(primaryEpoch)
                .setDeviceId(device.getDeviceId());
        // EC options are converted with toTruncateProto here, whereas the write paths use
        // toReplicationProto. When ecCommitOptions is null the field is left unset.
        if (ecCommitOptions != null) {
            builder.setTruncateEcOptions(ecCommitOptions.toTruncateProto());
        }
        STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest msg = builder.build();
        serviceClient.backupTruncateShrink(msg, control, file.getRpcOptions(0));
    }

    /**
     * Requests one object at or above expectedVersion, which is sent as the minimum object
     * version. The reply is handled by ReadObjectCallback.
     */
    @Override
    public void readObject(ReplicatedFile file, long objectNumber, long expectedVersion, Callback callback) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.ReadObjectResponse.getDefaultInstance());
        control.setListener(new ReadObjectCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.ReadObjectRequest.Builder builder = STORAGESERVICEREPLICATION.ReadObjectRequest.newBuilder()
                .setFileId(file.getFileId())
                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                .setReplicaSet(file.getReplicaSet())
                .setMinimumObjectVersion(expectedVersion)
                .setObjectNumber(objectNumber)
                .setDeviceId(device.getDeviceId());
        STORAGESERVICEREPLICATION.ReadObjectRequest message = builder.build();
        // In place of RPC options, the third argument is the file's object size from its lock
        // manager, narrowed to int by the cast.
        serviceClient.readObject(message, control, (int)file.getLockManager().getObjectSizeBytes());
    }

    /**
     * Sends one object write. objectVersion is the version the backup should currently hold, while
     * objectWrite supplies the new number, version and block metadata. repairOverwritesAll maps to
     * deallocateBlocks, useRepairPadding maps to overwriteOnlyPaddingBlocks, and truncateVersion
     * is sent as the current truncate version.
     */
    @Override
    public void backupWrite(ReplicatedFile file, ObjectWrite objectWrite, long objectVersion, long truncateLogTailVersion,
            long truncateVersion, boolean persistObject, boolean overwriteSharedFile, boolean isRepair,
            boolean repairOverwritesAll, boolean useRepairPadding, ReusableBuffer objectData,
            EcCommitOptions ecCommitOptions, int primaryEpoch, PoliciesHandle policiesHandle, Callback callback,
            Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.BackupWriteResponse.getDefaultInstance());
        // The reply is handled by BackupWriteCallback. backupWriteWithTruncate sends the same
        // request type but uses a different listener.
        control.setListener(new BackupWriteCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.BackupWriteRequest rawMsg = null;
        // Without a handle, the full typed request is built on every call, with RPC options chosen
        // by the written object's number.
        if (policiesHandle == null) {
            STORAGESERVICEREPLICATION.BackupWriteRequest.Builder builder = STORAGESERVICEREPLICATION.BackupWriteRequest.newBuilder().setDeviceId(device.getDeviceId())
                                                                                                                                     .setExpectedObjectVersion(objectVersion)
                                                                                                                                     .setFileIdBytes(file.getFileKey())
                                                                                                                                     .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                                                                                                                                     .setReplicaSet(file.getReplicaSet())
                                                                                                                                     .setObjectNumber(objectWrite.getObjectNumber())
                                                                                                                                     .setObjectVersion(objectWrite.getObjectVersion())
                                                                                                                                     .addAllBlockMetadata(objectWrite.getBlockMetadata(true))
                                                                                                                                     .setTruncateLogTailVersion(truncateLogTailVersion)
                                                                                                                                     .setSyncWrite(persistObject)
                                                                                                                                     .setDirectWrite(overwriteSharedFile)
                                                                                                                                     .setDeallocateBlocks(repairOverwritesAll)
                                                                                                                                     .setOverwriteOnlyPaddingBlocks(useRepairPadding)
                                                                                                                                     .setCurrentTruncateVersion(truncateVersion)
                                                                                                                                     .setExpectedPrimaryEpoch(primaryEpoch);
            // EC options are added only when supplied. Otherwise the field stays unset.
            if (ecCommitOptions != null) {
                builder.setEcOptions(ecCommitOptions.toReplicationProto());
            }
            // objectData may be null here. In that case null is passed instead of an attachment
            // list, so the request goes out without data; otherwise a one-element list holds a
            // view buffer of objectData.
            serviceClient.backupWrite(builder.build(), control,
                    objectData == null ? null : Collections.singletonList(objectData.createViewBuffer()),
                    file.getRpcOptions(objectWrite.getObjectNumber()));
            return;
        }

        final Message message;
        try {
            // The first use of the handle builds the same request as the null-handle path and
            // registers it before sending.
            if (!policiesHandle.isInitialized()) {
                STORAGESERVICEREPLICATION.BackupWriteRequest.Builder builder = STORAGESERVICEREPLICATION.BackupWriteRequest.newBuilder().setDeviceId(
                        device.getDeviceId()).setExpectedObjectVersion(objectVersion)
                                                                                                .setFileIdBytes(file.getFileKey())
                                                                                                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                                                                                                .setReplicaSet(file.getReplicaSet())
                                                                                                .setObjectNumber(objectWrite.getObjectNumber())
                                                                                                .setObjectVersion(objectWrite.getObjectVersion())
                                                                                                .addAllBlockMetadata(objectWrite.getBlockMetadata(true))
                                                                                                .setTruncateLogTailVersion(truncateLogTailVersion)
                                                                                                .setSyncWrite(persistObject)
                                                                                                .setDirectWrite(overwriteSharedFile)
                                                                                                .setDeallocateBlocks(repairOverwritesAll)
                                                                                                .setOverwriteOnlyPaddingBlocks(useRepairPadding)
                                                                                                .setCurrentTruncateVersion(truncateVersion)
                                                                                                .setExpectedPrimaryEpoch(primaryEpoch);
                if (ecCommitOptions != null) {
                    builder.setEcOptions(ecCommitOptions.toReplicationProto());
                }
                rawMsg = builder.build();
                message = rawMsg;
                policiesHandle.initialize(message);
            }
            else {
                // Later calls take the handle's patched message for this device. objectWrite and
                // the version arguments are not read to build it.
                message = policiesHandle.patch(444, device.getDeviceId());
            }
        }
        catch (IOException e) {
            // Fails the caller with a storage error, and no write is sent.
            callback.onFailure(ErrorResponses.storageError("Could not patch message: " + e));
            return;
        }

        // The untyped send keeps the same null-or-single-buffer attachment rule, and its RPC
        // options are again chosen by the object number.
        serviceClient.backupWriteUntyped(message, control,
                objectData == null ? null : Collections.singletonList(objectData.createViewBuffer()),
                file.getRpcOptions(objectWrite.getObjectNumber()));
    }

    /**
     * Combines one object write with a file truncate in a single BackupWriteRequest. The truncate
     * travels as a piggy-backed TruncateParameter, and truncatedObjectWrite supplies the object
     * number, version and block metadata.
     */
    @Override
    public void backupWriteWithTruncate(ReplicatedFile file, long objectVersion, long truncateSize, long truncateVersion,
            List truncateLogEntries, ObjectWrite truncatedObjectWrite,
            ReusableBuffer objectData, EcCommitOptions ecCommitOptions, int primaryEpoch, PoliciesHandle policiesHandle,
            Callback callback, Task executionContext) {
        // Required because both send paths attach objectData.createViewBuffer(). The assert is
        // enforced only with assertions enabled.
        assert objectData != null;
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.BackupWriteResponse.getDefaultInstance());
        // Uses BackupWriteResultCallback, not the BackupWriteCallback used by backupWrite,
        // although the response type is the same.
        control.setListener(new BackupWriteResultCallback(this, timer, callback));

        // Built once before the branch and shared by both request builders. truncateSize becomes
        // the new file size, truncateVersion becomes the truncate epoch, and the log entries are
        // appended in order.
        STORAGESERVICEREPLICATION.BackupWriteRequest.TruncateParameter.Builder piggyBackedTruncate = STORAGESERVICEREPLICATION.BackupWriteRequest.TruncateParameter.newBuilder()
                .setNewFileSize(truncateSize)
                .setTruncateEpoch(truncateVersion)
                .addAllTruncateLog(truncateLogEntries);

        STORAGESERVICEREPLICATION.BackupWriteRequest rawMsg = null;
        if (policiesHandle == null) {
            // The fields set by backupWrite for sync, direct write, deallocation, padding, tail
            // version and current truncate version are not set here.
            STORAGESERVICEREPLICATION.BackupWriteRequest.Builder builder = STORAGESERVICEREPLICATION.BackupWriteRequest.newBuilder().setDeviceId(device.getDeviceId())
                                                                                                                                     .setExpectedObjectVersion(objectVersion)
                                                                                                                                     .setFileIdBytes(file.getFileKey())
                                                                                                                                     .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                                                                                                                                     .setReplicaSet(file.getReplicaSet())
                                                                                                                                     .setObjectNumber(truncatedObjectWrite.getObjectNumber())
                                                                                                                                     .setObjectVersion(truncatedObjectWrite.getObjectVersion())
                                                                                                                                     .addAllBlockMetadata(truncatedObjectWrite.getBlockMetadata(true))
                                                                                                                                     .setPiggyBackedTruncate(piggyBackedTruncate)
                                                                                                                                     .setExpectedPrimaryEpoch(primaryEpoch);
            // EC options are attached only when ecCommitOptions is non-null.
            if (ecCommitOptions != null) {
                builder.setEcOptions(ecCommitOptions.toReplicationProto());
            }
            // Sent through the same backupWrite service method as a plain write, with a
            // one-element view-buffer attachment and RPC options for the truncated object's
            // number.
            serviceClient.backupWrite(builder.build(), control,
                    Lists.newArrayList(objectData.createViewBuffer()), file.getRpcOptions(truncatedObjectWrite.getObjectNumber()));
            return;
        }

        final Message message;
        try {
            // The first handle use builds the same combined write-and-truncate request and
            // registers it.
            if (!policiesHandle.isInitialized()) {
                STORAGESERVICEREPLICATION.BackupWriteRequest.Builder builder = STORAGESERVICEREPLICATION.BackupWriteRequest.newBuilder().setDeviceId(
                        device.getDeviceId()).setExpectedObjectVersion(objectVersion)
                                                                                                .setFileIdBytes(file.getFileKey())
                                                                                                .setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                                                                                                .setReplicaSet(file.getReplicaSet())
                                                                                                .setObjectNumber(truncatedObjectWrite.getObjectNumber())
                                                                                                .setObjectVersion(truncatedObjectWrite.getObjectVersion())
                                                                                                .addAllBlockMetadata(truncatedObjectWrite.getBlockMetadata(true))
                                                                                                .setPiggyBackedTruncate(piggyBackedTruncate)
                                                                                                .setExpectedPrimaryEpoch(primaryEpoch);
                if (ecCommitOptions != null) {
                    builder.setEcOptions(ecCommitOptions.toReplicationProto());
                }
                rawMsg = builder.build();
                message = rawMsg;
                policiesHandle.initialize(message);
            }
            else {
                // Later calls send the handle's patched message for this device. The truncate
                // arguments are not read on this branch.
                message = policiesHandle.patch(444, device.getDeviceId());
            }
        }
        catch (IOException e) {
            // Reports the IOException as a storage error and returns without sending the write or
            // the truncate.
            callback.onFailure(ErrorResponses.storageError("Could not patch message: " + e));
            return;
        }

        // The untyped send attaches the data buffer and selects RPC options by the truncated
        // object's number, exactly like the typed path.
        serviceClient.backupWriteUntyped(message, control,
                Lists.newArrayList(objectData.createViewBuffer()), file.getRpcOptions(truncatedObjectWrite.getObjectNumber()));

    }

    /**
     * Requests that the backup sync the file. The request carries only the file and device
     * identification, and the reply goes to BackupSyncFileCallback.
     */
    @Override
    public void backupSyncFile(ReplicatedFile file, PoliciesHandle policiesHandle, Callback callback) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.BackupSyncFileResponse.getDefaultInstance());
        control.setListener(new BackupSyncFileCallback(this, timer, callback));
        STORAGESERVICEREPLICATION.BackupSyncFileRequest rawMsg = null;
        // Without a handle, the typed sync request is built and sent with the RPC options for
        // object 0.
        if (policiesHandle == null) {
            rawMsg = STORAGESERVICEREPLICATION.BackupSyncFileRequest.newBuilder().setDeviceId(device.getDeviceId())
                    .setFileId(file.getFileId()).setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                    .setReplicaSet(file.getReplicaSet()).build();
            serviceClient.backupSyncFile(rawMsg, control, file.getRpcOptions(0));
            return;
        }

        final Message message;
        try {
            // The first handle use builds and registers the same sync request.
            if (!policiesHandle.isInitialized()) {
                rawMsg = STORAGESERVICEREPLICATION.BackupSyncFileRequest.newBuilder().setDeviceId(device.getDeviceId())
                        .setFileId(file.getFileId()).setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                        .setReplicaSet(file.getReplicaSet()).build();
                message = rawMsg;
                policiesHandle.initialize(message);
            }
            else {
                // Later calls reuse the handle's patched message for this device.
                message = policiesHandle.patch(444, device.getDeviceId());
            }
        }
        catch (IOException e) {
            // Fails the caller with a storage error, and no sync request is sent.
            callback.onFailure(ErrorResponses.storageError("Could not patch message: " + e));
            return;
        }

        serviceClient.backupSyncFileUntyped(message, control, file.getRpcOptions(0));
    }

    /**
     * Sends a freeze request carrying the expected primary epoch. The reply is handled by
     * WriteResponseCallback.
     */
    @Override
    public void backupFreezeFile(ReplicatedFile file, int primaryEpoch, PoliciesHandle policiesHandle, Callback callback, Task executionContext) {
        final HistogramTimer timer = latencyTimer.start();
        RpcControl control = new RpcControl(STORAGESERVICEREPLICATION.BackupFreezeFileResponse.getDefaultInstance());
        control.setListener(new WriteResponseCallback(this, timer, callback));

        STORAGESERVICEREPLICATION.BackupFreezeFileRequest rawMsg = null;
        // Without a handle, the typed freeze request is built, sent with the RPC options for
        // object 0, and the method returns.
        if (policiesHandle == null) {
            rawMsg = STORAGESERVICEREPLICATION.BackupFreezeFileRequest.newBuilder().setDeviceId(device.getDeviceId())
                    .setFileId(file.getFileId()).setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                    .setReplicaSet(file.getReplicaSet())
                .setExpectedPrimaryEpoch(primaryEpoch).build();

            serviceClient.backupFreezeFile(rawMsg, control, file.getRpcOptions(0));
            return;
        }

        final Message message;
        try {
            // The first handle use builds the same freeze request, including the epoch, and
            // registers it.
            if (!policiesHandle.isInitialized()) {
                rawMsg = STORAGESERVICEREPLICATION.BackupFreezeFileRequest.newBuilder().setDeviceId(device.getDeviceId())
                        .setFileId(file.getFileId()).setOnDiskFormat(file.getLockManager().getOnDiskFormat())
                        .setReplicaSet(file.getReplicaSet())
                    .setExpectedPrimaryEpoch(primaryEpoch).build();
                message = rawMsg;
                policiesHandle.initialize(message);
            }
            else {
                // Later calls send the handle's patched message for this device. primaryEpoch is
                // not read on this branch.
                message = policiesHandle.patch(444, device.getDeviceId());
            }
        }
        catch (IOException e) {
            // Reports the IOException as a storage error and returns before the freeze request is
            // sent.
            callback.onFailure(ErrorResponses.storageError("Could not patch message: " + e));
            return;
        }

        serviceClient.backupFreezeFileUntyped(message, control, file.getRpcOptions(0));
    }
}

/*
 * Serves the storage replication RPCs. The constructor builds one handler per operation from the
 * same device map. Most RPC methods first call ServiceAccessControl.allowOnlyServices and then
 * pass the handler one argument list: the request, a payload buffer or null, the device id, file
 * id bytes, on-disk format and replica set read from the request, the RpcContext, and the current
 * ExecutionContext cast to Task. createHandler separately wraps DeviceProfiles in a
 * ReplicationRpcHandler as a BufferHandler.
 */
package com.peldavik.data;

import com.google.common.base.Preconditions;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.data.replication.BackupWriteHandler;
import com.peldavik.data.replication.BackupEcCommitHandler;
import com.peldavik.data.replication.ForceBackupResetHandler;
import com.peldavik.data.replication.GetBackupResetStateHandler;
import com.peldavik.data.replication.GetReplicaStatusHandler;
import com.peldavik.data.replication.GetTruncateLogHandler;
import com.peldavik.data.replication.BackupInitialFastWriteHandler;
import com.peldavik.data.replication.InitializeBackupHandler;
import com.peldavik.data.replication.ReadObjectOperation;
import com.peldavik.data.replication.SetFileLockListOperation;
import com.peldavik.data.replication.SetTruncateLogOperation;
import com.peldavik.data.replication.BackupSyncHandler;
import com.peldavik.data.replication.BackupTruncateShrinkHandler;
import com.peldavik.data.replication.BackupUpdateEcObjectCommitIdHandler;
import com.peldavik.data.metadata.DeviceProfiles;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.BufferHandler;
import lombok.SneakyThrows;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATIONServiceSkeleton;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class ReplicationServiceImpl extends STORAGESERVICEREPLICATIONServiceSkeleton {

    /**
     * Each handler is created once in the constructor and reused for every call of its RPC, so one
     * instance serves all requests of that kind.
     */
    private final BackupEcCommitHandler ecCommitHandler;
    private final BackupUpdateEcObjectCommitIdHandler commitIdHandler;
    private final BackupWriteHandler writeHandler;
    private final BackupInitialFastWriteHandler initialWriteHandler;
    private final BackupSyncHandler syncFileHandler;
    private final BackupTruncateShrinkHandler truncateShrinkHandler;
    private final BackupWriteHandler backupWriteHandler;
    private final ForceBackupResetHandler resetHandler;
    private final GetBackupResetStateHandler resetStateHandler;
    private final GetReplicaStatusHandler replicaStatusHandler;
    private final GetTruncateLogHandler getTruncateLogHandler;
    private final InitializeBackupHandler initializeBackupHandler;
    private final ReadObjectOperation readObjectHandler;
    private final SetFileLockListOperation fileLockHandler;
    private final SetTruncateLogOperation setTruncateLogHandler;
    /**
     * checkNotNull fails fast with a NullPointerException on a null map, and every handler is
     * given this same map instance.
     */
    public ReplicationServiceImpl(Map devices) {
            Preconditions.checkNotNull(devices);
            this.ecCommitHandler = new BackupEcCommitHandler(devices);
            this.commitIdHandler = new BackupUpdateEcObjectCommitIdHandler(devices);
            this.writeHandler = new BackupWriteHandler(devices);
            this.initialWriteHandler = new BackupInitialFastWriteHandler(devices);
            this.syncFileHandler = new BackupSyncHandler(devices);
            this.truncateShrinkHandler = new BackupTruncateShrinkHandler(devices);
            this.backupWriteHandler = new BackupWriteHandler(devices);
            this.resetHandler = new ForceBackupResetHandler(devices);
            this.resetStateHandler = new GetBackupResetStateHandler(devices);
            this.replicaStatusHandler = new GetReplicaStatusHandler(devices);
            this.getTruncateLogHandler = new GetTruncateLogHandler(devices);
            this.initializeBackupHandler = new InitializeBackupHandler(devices);
            this.readObjectHandler = new ReadObjectOperation(devices);
            this.fileLockHandler = new SetFileLockListOperation(devices);
            this.setTruncateLogHandler = new SetTruncateLogOperation(devices);
     }

    /**
     * SneakyThrows lets checked exceptions thrown by handle propagate to the RPC skeleton without
     * a throws clause.
     */
    @Override
    @SneakyThrows
    public void backupECCommit(STORAGESERVICEREPLICATION.BackupECCommitRequest request, RpcContext rpc) {
        // The access check runs before the handler is invoked or any request field is read.
        ServiceAccessControl.allowOnlyServices(rpc);
        // The payload is null because this RPC carries no buffer; only backupInitialFastWrite and
        // backupWrite pass one. The Task cast requires the current ExecutionContext to be a Task,
        // otherwise it throws ClassCastException.
        ecCommitHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void backupUpdateEcObjectCommitId(STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        // Same delegation as backupECCommit, but through the commit-id handler, with no payload.
        commitIdHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void backupFreezeFile(STORAGESERVICEREPLICATION.BackupFreezeFileRequest request, RpcContext rpc) throws ErrorResponseException {
        ServiceAccessControl.allowOnlyServices(rpc);
        throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED, "freeze protocol is not fully implemented yet");
    }

    @Override
    @SneakyThrows
    public void backupInitialFastWrite(STORAGESERVICEREPLICATION.InitialFastWriteRequest request, ReusableBuffer payload, RpcContext rpc) {
        // The incoming payload buffer is passed unchanged to the handler together with the routing
        // fields read from the request.
        ServiceAccessControl.allowOnlyServices(rpc);
        initialWriteHandler.handle(request, payload,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void backupSyncFile(STORAGESERVICEREPLICATION.BackupSyncFileRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        syncFileHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void backupWrite(STORAGESERVICEREPLICATION.BackupWriteRequest request, ReusableBuffer payload,
            RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        // Like backupInitialFastWrite, this forwards the received payload, here to
        // backupWriteHandler.
        backupWriteHandler.handle(request, payload,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void backupTruncateShrink(STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        truncateShrinkHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void readObject(STORAGESERVICEREPLICATION.ReadObjectRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        // The reply for a read is produced by the handler through the RpcContext; this method
        // returns nothing itself.
        readObjectHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void getReplicaStatus(STORAGESERVICEREPLICATION.ReplicaStatusRequest request, RpcContext rpc) {
        // Hands the request to replicaStatusHandler with the same argument list as the other RPCs
        // and a null payload.
        replicaStatusHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void forceBackupReset(STORAGESERVICEREPLICATION.ForceBackupResetRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        // Requests with no payload, from here to setTruncateLog, all follow the backupECCommit
        // pattern, each with its own handler.
        resetHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void getBackupResetState(STORAGESERVICEREPLICATION.BackupResetStateRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        resetStateHandler.handle(request, null, 
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void getTruncateLog(STORAGESERVICEREPLICATION.GetTruncateLogRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        getTruncateLogHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void initializeBackup(STORAGESERVICEREPLICATION.InitializeBackupRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        initializeBackupHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void setFileLockList(STORAGESERVICEREPLICATION.SetFileLockListRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        fileLockHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    @SneakyThrows
    public void setTruncateLog(STORAGESERVICEREPLICATION.SetTruncateLogRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        setTruncateLogHandler.handle(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }
    /**
     * A static factory that uses none of the handler fields above; it only wraps the given
     * DeviceProfiles in a new ReplicationRpcHandler.
     */
    static final BufferHandler createHandler(DeviceProfiles service) {
        return new ReplicationRpcHandler(service);
    }
}

package com.peldavik.data;

import com.google.common.base.Preconditions;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.data.replication.BackupWriteHandler;
import com.peldavik.data.replication.EcCommitHandler;
import com.peldavik.data.replication.ForceBackupResetHandler;
import com.peldavik.data.replication.GetBackupResetStateHandler;
import com.peldavik.data.replication.GetReplicaStatusHandler;
import com.peldavik.data.replication.GetTruncateLogHandler;
import com.peldavik.data.replication.InitialFastWriteHandler;
import com.peldavik.data.replication.InitializeBackupHandler;
import com.peldavik.data.replication.ReadObjectOperation;
import com.peldavik.data.replication.SetFileLockListOperation;
import com.peldavik.data.replication.SetTruncateLogOperation;
import com.peldavik.data.replication.SyncFileHandler;
import com.peldavik.data.replication.TruncateShrinkHandler;
import com.peldavik.data.replication.UpdateEcObjectCommitIdHandler;
import com.peldavik.data.replication.WriteHandler;
import com.peldavik.data.metadata.DeviceProfiles;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.BufferHandler;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATIONServiceSkeleton;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class ReplicationServiceImpl extends STORAGESERVICEREPLICATIONServiceSkeleton {

    private final EcCommitHandler ecCommitHandler;
    private final UpdateEcObjectCommitIdHandler commitIdHandler;
    private final WriteHandler writeHandler;
    private final InitialFastWriteHandler initialWriteHandler;
    private final SyncFileHandler syncFileHandler;
    private final TruncateShrinkHandler truncateShrinkHandler;
    private final BackupWriteHandler backupWriteHandler;
    private final ForceBackupResetHandler resetHandler;
    private final GetBackupResetStateHandler resetStateHandler;
    private final GetReplicaStatusHandler replicaStatusHandler;
    private final GetTruncateLogHandler getTruncateLogHandler;
    private final InitializeBackupHandler initializeBackupHandler;
    private final ReadObjectOperation readObjectHandler;
    private final SetFileLockListOperation fileLockHandler;
    private final SetTruncateLogOperation setTruncateLogHandler;
    public ReplicationServiceImpl(Map devices) {
            Preconditions.checkNotNull(devices);
            this.ecCommitHandler = new EcCommitHandler(devices);
            this.commitIdHandler = new UpdateEcObjectCommitIdHandler(devices);
            this.writeHandler = new WriteHandler(devices);
            this.initialWriteHandler = new InitialFastWriteHandler(devices);
            this.syncFileHandler = new SyncFileHandler(devices);
            this.truncateShrinkHandler = new TruncateShrinkHandler(devices);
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

    @Override
    public void backupECCommit(STORAGESERVICEREPLICATION.BackupECCommitRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        ecCommitHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void backupUpdateEcObjectCommitId(STORAGESERVICEREPLICATION.BackupUpdateEcObjectCommitIdRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        commitIdHandler.execute(request, null,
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
    public void backupInitialFastWrite(STORAGESERVICEREPLICATION.InitialFastWriteRequest request, ReusableBuffer payload, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        initialWriteHandler.execute(request, payload,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void backupSyncFile(STORAGESERVICEREPLICATION.BackupSyncFileRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        syncFileHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void backupWrite(STORAGESERVICEREPLICATION.BackupWriteRequest request, ReusableBuffer payload,
            RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        backupWriteHandler.execute(request, payload,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void backupTruncateShrink(STORAGESERVICEREPLICATION.BackupTruncateShrinkRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        truncateShrinkHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void readObject(STORAGESERVICEREPLICATION.ReadObjectRequest request, RpcContext rpc) {
        readObjectHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void getReplicaStatus(STORAGESERVICEREPLICATION.ReplicaStatusRequest request, RpcContext rpc) {
        replicaStatusHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void forceBackupReset(STORAGESERVICEREPLICATION.ForceBackupResetRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        resetHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void getBackupResetState(STORAGESERVICEREPLICATION.BackupResetStateRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        resetStateHandler.execute(request, null, 
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void getTruncateLog(STORAGESERVICEREPLICATION.GetTruncateLogRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        getTruncateLogHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void initializeBackup(STORAGESERVICEREPLICATION.InitializeBackupRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        initializeBackupHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void setFileLockList(STORAGESERVICEREPLICATION.SetFileLockListRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        fileLockHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }

    @Override
    public void setTruncateLog(STORAGESERVICEREPLICATION.SetTruncateLogRequest request, RpcContext rpc) {
        ServiceAccessControl.allowOnlyServices(rpc);
        setTruncateLogHandler.execute(request, null,
                request.getDeviceId(),
                request.getFileIdBytes(),
                request.getOnDiskFormat(),
                request.getReplicaSet(),
                rpc, (Task) ExecutionContext.current());
    }
    static final BufferHandler newRequestHandler(DeviceProfiles service) {
        return new ReplicationRpcHandler(service);
    }
}

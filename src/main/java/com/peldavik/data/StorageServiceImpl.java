/*
 * Routes each STORAGESERVICE RPC to a handler object chosen by request type, so the skeleton
 * methods hold no logic beyond that choice. The constructor builds one handler per request type
 * from a single storageGroups map. Most RPC methods then pass the request, the RpcContext used to
 * answer it, an optional payload buffer and the current execution context cast to Task to that
 * handler. resetFile replies directly for replica sets of at most one device, and freezeFile
 * always throws instead of dispatching. createHandler separately builds a buffer-level handler
 * from device profiles.
 */
package com.peldavik.data;

import com.google.common.base.Preconditions;
import com.peldavik.data.metadata.DeviceProfiles;
import com.peldavik.data.replication.CheckLockHandler;
import com.peldavik.data.replication.CommitEcStateHandler;
import com.peldavik.data.replication.DeleteOperation;
import com.peldavik.data.replication.FreezeHandler;
import com.peldavik.data.replication.GetEcStateHandler;
import com.peldavik.data.replication.GetFileSizeHandler;
import com.peldavik.data.replication.GetObjectVersionsHandler;
import com.peldavik.data.replication.InconsistentReadHandler;
import com.peldavik.data.replication.NotifyCloseHandler;
import com.peldavik.data.replication.ReadOperation;
import com.peldavik.data.replication.ResetEcFileHandler;
import com.peldavik.data.replication.ResetOperation;
import com.peldavik.data.replication.SetLockOperation;
import com.peldavik.data.replication.SyncOperation;
import com.peldavik.data.replication.TruncateOperation;
import com.peldavik.data.replication.UnlockOperation;
import com.peldavik.data.replication.UpdateEcObjectCommitIdHandler;
import com.peldavik.data.replication.WriteOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.BufferHandler;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEServiceSkeleton;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

/**
 * Dispatches STORAGESERVICE requests to the matching operation handlers.
 */
public class StorageServiceImpl extends STORAGESERVICEServiceSkeleton {

    /**
     * Each handler field is final and set once in the constructor, so one instance serves every
     * request of its type for the life of this object.
     */
    private final CheckLockHandler checkLockHandler;
    private final DeleteOperation deleteFileHandler;
    private final CommitEcStateHandler commitEcStateHandler;
    private final GetEcStateHandler getEcStateHandler;
    private final ResetEcFileHandler resetEcFileHandler;
    private final UpdateEcObjectCommitIdHandler updateEcCommitIdHandler;
    private final FreezeHandler statusHandler;
    private final GetFileSizeHandler getFileSizeHandler;
    private final GetObjectVersionsHandler objectVersionsHandler;
    private final InconsistentReadHandler inconsistentReadHandler;
    private final NotifyCloseHandler notifyCloseHandler;
    /**
     * readHandler backs only read. inconsistentRead goes to inconsistentReadHandler, a separate
     * object.
     */
    private final ReadOperation readHandler;
    private final ResetOperation resetFileHandler;
    private final SetLockOperation setLockHandler;
    private final SyncOperation syncFileHandler;
    private final TruncateOperation truncateHandler;
    private final UnlockOperation unlockHandler;
    private final WriteOperation writeHandler;

    /**
     * Every handler shares the same storageGroups map.
     */
    public StorageServiceImpl(Map storageGroups) {
        // Fails fast on null, before any handler is built.
        Preconditions.checkNotNull(storageGroups);

        // The same Map reference is passed to each constructor here, so any handler that keeps it
        // refers to one shared object owned by the caller.
        this.checkLockHandler = new CheckLockHandler(storageGroups);
        this.deleteFileHandler = new DeleteOperation(storageGroups);
        this.commitEcStateHandler = new CommitEcStateHandler(storageGroups);
        this.getEcStateHandler = new GetEcStateHandler(storageGroups);
        this.resetEcFileHandler = new ResetEcFileHandler(storageGroups);
        this.updateEcCommitIdHandler = new UpdateEcObjectCommitIdHandler(storageGroups);
        this.statusHandler = new FreezeHandler(storageGroups);
        this.getFileSizeHandler = new GetFileSizeHandler(storageGroups);
        this.objectVersionsHandler = new GetObjectVersionsHandler(storageGroups);
        this.inconsistentReadHandler = new InconsistentReadHandler(storageGroups);
        this.notifyCloseHandler = new NotifyCloseHandler(storageGroups);
        this.readHandler = new ReadOperation(storageGroups);
        this.resetFileHandler = new ResetOperation(storageGroups);
        this.setLockHandler = new SetLockOperation(storageGroups);
        this.syncFileHandler = new SyncOperation(storageGroups);
        this.truncateHandler = new TruncateOperation(storageGroups);
        this.unlockHandler = new UnlockOperation(storageGroups);
        // The handlers are built in an order that carries no dependency between them, because each
        // constructor takes only the map.
        this.writeHandler = new WriteOperation(storageGroups);
    }

    /**
     * The cast assumes the calling thread's current execution context is a Task. Any other kind
     * fails with ClassCastException before the handler is called. The same cast is repeated in
     * every dispatching method below.
     */
    @Override
    public void read(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        // Only write carries a payload buffer. All other requests pass null.
        readHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void inconsistentRead(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        inconsistentReadHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    /**
     * Unlike the other methods, write passes its received payload buffer straight to writeHandler
     * together with the request.
     */
    @Override
    public void write(final STORAGESERVICE.StorageServiceRequest args, final ReusableBuffer data,
                      final RpcContext result) {
        writeHandler.handle(args, data, result, (Task) ExecutionContext.current());
    }

    @Override
    public void truncate(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        truncateHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void deleteFile(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        deleteFileHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void getFileSize(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        getFileSizeHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void setLock(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        setLockHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void checkLock(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        checkLockHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void unlock(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        unlockHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    /**
     * The check counts device ids in the request's replica set. A set of one or zero ends here,
     * while a set of three goes on to resetFileHandler.
     */
    @Override
    public void resetFile(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        // With one replica or none there is nothing to reset, so the request is answered with the
        // default empty response and never reaches the handler.
        if (args.getReplicaSet().getDeviceIdCount() <= 1) {
            // single replica: answer with an empty response
            try {
                // getDefaultInstance is the protobuf message with no fields set, so the reply
                // carries no field values.
                result.sendResponse(STORAGESERVICE.StorageServiceResponse.getDefaultInstance(), null);
            } catch (Throwable ex) {
                // A failure to send the response is only logged. The request is not retried.
                Logging.logError(Logging.LEVEL_ERROR, null, ex);
            }
            return;
        }
        // Reached only when the replica set lists at least two device ids.
        resetFileHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void syncFile(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        syncFileHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void notifyClose(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        notifyCloseHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void getObjectVersions(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        objectVersionsHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void commitEcState(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        commitEcStateHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void resetFileForEcRebuild(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        resetEcFileHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void updateEcObjectCommitId(final STORAGESERVICE.StorageServiceRequest args, final RpcContext result) {
        updateEcCommitIdHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void getEcState(final STORAGESERVICE.StorageServiceRequest args, RpcContext result) {
        getEcStateHandler.handle(args, null, result, (Task) ExecutionContext.current());
    }

    @Override
    public void freezeFile(final STORAGESERVICE.StorageServiceRequest args, RpcContext result)
            throws ErrorResponseException {
        // Always rejected with NOT_IMPLEMENTED. No handler is involved.
        throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED, "freeze protocol is not fully implemented yet");
    }

    static final int MIN_ERROR_CODE = -10;


    /**
     * Builds the buffer-level request handler from the device profiles.
     */
    static final BufferHandler createHandler(final DeviceProfiles deviceProfiles) {
        // A new StorageProcedureHandler is built on every call. It is given the device profiles,
        // not the storageGroups map that this class's handlers use.
        return new StorageProcedureHandler(deviceProfiles);
    }
}

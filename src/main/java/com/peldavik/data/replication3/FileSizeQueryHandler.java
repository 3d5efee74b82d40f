/*
 * Serves file-size and object-version queries that must run on the primary replica. Each public
 * method takes a direct path when the task is not background and the file already has ready
 * replica operations: it checks for the PRIMARY role and then runs the query at once. Otherwise it
 * wraps the request in a PrimaryReplicationJob and hands it to replicate. The job later calls the
 * same package-private helpers, so the direct and queued paths share one implementation.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;

public class FileSizeQueryHandler extends ReplicationBase {

    public FileSizeQueryHandler(ReplicationStage context) {
        super(context);
    }

    public void getFileSize(final ReplicatedFile fileCommand, final SetLock lock, final Callback callback, Task task) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "get file size received (fid:%s)", fileCommand.getFileId());
        
        if (! task.isBackground()) {
            // A null result sends the request to the queue below, as a background task does.
            final ReplicaOperations operations = fileCommand.getReadyHandler();
            if (operations != null) {
                // On a true result the request goes no further here.
                if (rejectIfWrongRole(fileCommand, operations, ReplicaRole.PRIMARY, callback))
                    return;
                
                // Without a lock the size is fetched at once. With a lock, runPrimary handles the
                // lock first, and FileSizeQueryCallback queues the fetch only when that step
                // succeeds.
                if (lock == null) {
                    fetchFileSize(operations, fileCommand, callback, task.getContext());
                    return;
                }
                
                runPrimary(lock, operations, fileCommand, new FileSizeQueryCallback(this, fileCommand, task, callback), task);
                return;
            }
        }   
                
        replicate(fileCommand, new FileSizeQueryOperation(this, fileCommand, lock, task, callback));
    }

    /**
     * Acquires a replication ref and gives it, together with the callback, to the sink built by
     * ResponseSink.ofClosingCallback, so the ref travels with the lockObject reply.
     */
    void fetchFileSize(ReplicaOperations ops, 
            ReplicatedFile f, Callback callback, ExecutionPolicy policy) {
        final ReplicationFileRef primaryRef = f.acquireReplicationRef(true);
        ops.lockObject(primaryRef, ResponseSink.ofClosingCallback(primaryRef, callback), policy);
    }

    public void getObjectVersions(ReplicatedFile fileCommand, long version,
                                  Callback callback, Task task) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "get object versions received (f:%s)", fileCommand.getFileId());

        if (! task.isBackground()) {
            final ReplicaOperations operations = fileCommand.getReadyHandler();
            if (operations != null) {
                if (rejectIfWrongRole(fileCommand, operations, ReplicaRole.PRIMARY, callback))
                    return;

                queryObjectVersion(operations, fileCommand, version, callback, task.getContext());
                return;
            }
        }   
        ExecutionContext.logTraced("ReplSt:getObjVer:enqueue");
        replicate(fileCommand, new ObjectVersionsOperation(this, fileCommand, task, callback, version));
    }

    /**
     * Unlike fetchFileSize, no replication ref is acquired; the version goes straight to
     * releaseObject.
     */
    private void queryObjectVersion(ReplicaOperations operations, ReplicatedFile fileCommand,
            long version, Callback callback, ExecutionPolicy policy) {

        ExecutionContext.logTraced("ReplSt:getObjVer:execute");
        operations.releaseObject(version, ResponseSink.ofCallback(callback), policy);
    }

    /** Queued {@link #getFileSize}; the job sets the lock first when one is given. */
    static final class FileSizeQueryOperation extends PrimaryReplicationJob {
        private final FileSizeQueryHandler owner;

        FileSizeQueryOperation(FileSizeQueryHandler owner, ReplicatedFile file, SetLock lock, Task task, Callback completion) {
            super(owner, file, lock, task, completion);
            this.owner = owner;
        }

        @Override
        void performOperation() {
            // The handler, callback and policy come from the job when it runs, not from the
            // original request.
            owner.fetchFileSize(getHandler(), file, getCallback(), getContext());
        }
    }

    /** Queued {@link #getObjectVersions}. */
    static final class ObjectVersionsOperation extends PrimaryReplicationJob {
        private final FileSizeQueryHandler owner;
        /**
         * Version given to getObjectVersions, kept until the job runs.
         */
        private final long version;

        ObjectVersionsOperation(FileSizeQueryHandler owner, ReplicatedFile file, Task task, Callback completion,
                long version) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.version = version;
        }

        @Override
        void performOperation() {
            owner.queryObjectVersion(getHandler(), file, version, getCallback(), getContext());
        }
    }
}

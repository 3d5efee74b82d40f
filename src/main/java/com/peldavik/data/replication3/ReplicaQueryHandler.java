/*
 * Handles two replica queries that share one routing scheme. freeze needs the PRIMARY role and
 * checks an object version through verifyObjectVersion. freezeFile needs the BACKUP role and asks
 * the replica operations to resize the quorum. Each runs at once when the task is not background
 * and the file has ready operations. Otherwise it is wrapped in a job, ReplicaQueryTask or
 * BackupQueryOperation, and handed to replicate, which later calls the same helper.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;

public class ReplicaQueryHandler extends ReplicationBase {

    public ReplicaQueryHandler(ReplicationStage context) {
        super(context);
    }

    public void freeze(final ReplicatedFile fileCommand, long version,
                                final Callback callback, Task task) {
        
        // A background task or a null ready handler sends the request to the queue below.
        if (!task.isBackground()) {
            final ReplicaOperations operations = fileCommand.getReadyHandler();
            if (operations != null) {
                if (rejectIfWrongRole(fileCommand, operations, ReplicaRole.PRIMARY, callback))
                    return;
                verifyObjectVersion(operations, fileCommand, version, callback, task);
                return;
            }
        }

        replicate(fileCommand, new ReplicaQueryTask(this, fileCommand, task, callback, version));
    }

    /**
     * Package-private because ReplicaQueryTask calls it. The replica set version is read from the
     * acquired ref's file, so it matches the ref handed to ops and to VersionedWrite, which
     * receives both for the reply.
     */
    final void verifyObjectVersion(ReplicaOperations ops,
            final ReplicatedFile fileCommand, long version, 
            final Callback callback, Task task) {
        final ReplicationFileRef primaryHandler = fileCommand
            .acquireReplicationRef(true);
        
        final long replicaSetVersion = primaryHandler.getFile()
            .getReplicaSetVersion();
        
        ops.verifyObjectVersion(primaryHandler,
                version,
                new VersionedWrite(this, primaryHandler, callback, fileCommand,
                                           replicaSetVersion, ops), task);
    }

    public void freezeFile(final ReplicatedFile fileCommand, int requestedNumberOfReplicas,
                                    final Callback callback, Task task) {
        if (!task.isBackground()) {
            final ReplicaOperations operations = fileCommand
                .getReadyHandler();
            if (operations != null) {
                // freezeFile needs the BACKUP role, where freeze needs PRIMARY.
                if (rejectIfWrongRole(fileCommand, operations, ReplicaRole.BACKUP, callback))
                    return;

                // Only the task's policy is passed here, while verifyObjectVersion receives the
                // whole Task.
                queryBackupLocal(operations, fileCommand,
                                 requestedNumberOfReplicas, callback,
                                 task.getContext());
                return;
            }
        }
        replicate(fileCommand, new BackupQueryOperation(this, fileCommand, task, callback,
                                                               requestedNumberOfReplicas));
    }

    private void queryBackupLocal(ReplicaOperations operations, ReplicatedFile f, 
            int requestedReplicaSize, final Callback callback, ExecutionPolicy policy) {
        // The ref and callback go into one sink, so the ref is carried with the resizeQuorum
        // reply.
        final ReplicationFileRef backupFence = f.acquireReplicationRef(true);
        operations.resizeQuorum(backupFence, requestedReplicaSize,
                ResponseSink.ofClosingCallback(backupFence, callback), policy);
    }

    /** Queued {@link #freezeFile}. */
    static final class BackupQueryOperation extends BackupReplicationJob {
        private final ReplicaQueryHandler owner;
        /**
         * Replica count requested by the freezeFile caller, kept until the job runs.
         */
        private final int requestedNumberOfReplicas;

        BackupQueryOperation(ReplicaQueryHandler owner, ReplicatedFile file, Task task, Callback completion,
                int requestedNumberOfReplicas) {
            super(owner, file, task, completion);
            this.owner = owner;
            this.requestedNumberOfReplicas = requestedNumberOfReplicas;
        }

        @Override
        void performOperation() {
            owner.queryBackupLocal(getHandler(), file, requestedNumberOfReplicas, getCallback(), getContext());
        }
    }
}

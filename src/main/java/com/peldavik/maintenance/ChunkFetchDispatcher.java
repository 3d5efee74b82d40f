/*
 * Deletes a list of ForgottenFile items one at a time, each remotely through its remote stub or
 * locally through its descriptor. fetchChunks takes the head of the list and hands the rest to a
 * RemoteFetchCallback or LocalFetchCallback, whose completion calls fetchChunks again, so the
 * deletions run strictly in sequence. One FetchState is passed along the whole chain and gathers
 * counts from every step. The final callback gets onSuccess(null) once the list is empty, or the
 * first error reported by a step.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.copy.RemoteFileDeleter;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.metadata.ops.ForgottenFile;

import java.util.List;

public class ChunkFetchDispatcher {

    ChunkFetchDispatcher(
                RemoteFileDeleter remoteClient,
                ReplicaSetOperations localReader,
                LocalStorageTarget localTarget) {
        super();
        this.remoteClient = remoteClient;
        this.localReader = localReader;
        this.localTarget = localTarget;
    }

    public void fetchChunks(
                List list,
                boolean allowDuplicate,
                FetchState state,
                Callback callback) {
        // An empty list ends the chain, whether it was empty from the start or was emptied by
        // earlier steps; a list that starts empty succeeds at once without touching state.
        if (list.isEmpty()) {
            callback.onSuccess(null);
            return;
        }
        // remove(0) consumes the caller's list in place, so the list must be mutable and must not
        // be shared with another chain.
        ForgottenFile chunk = (ForgottenFile) list.remove(0);
        // An item that has both a remote stub and a descriptor goes down the remote path.
        if (chunk.hasRemoteStub()) {
            remoteClient.deleteRemoteFile(
                chunk.getPath(),
                chunk.getFileId(),
                chunk.getRemoteStub(),
                chunk.getExternalStorageLocation(),
                new RemoteFetchCallback(this, state, chunk, list, allowDuplicate, callback));
        } else if (chunk.hasDescriptor()) {
            localReader.deleteFile(
                chunk.getDescriptor(),
                localTarget,
                allowDuplicate,
                new LocalFetchCallback(this, state, chunk, list, allowDuplicate, callback));
        } else {
            assert false : "Expecting a null in this case";
        }
    }

    private final RemoteFileDeleter remoteClient;
    private final ReplicaSetOperations localReader;
    private final LocalStorageTarget localTarget;
}

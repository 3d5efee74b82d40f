/*
 * Represents one path in CopyNamespace. A requested path holds a listener and no waiter list. An
 * intermediate directory holds a list of child paths and receives a fileId or error once its own
 * creation ends. complete() pushes this node's outcome to each waiter. An intermediate child gets
 * its directory created under this id, or inherits the error and completes in turn. A requested
 * child is removed from the namespace and its listener is told. The file id, error and pending
 * flag are mutable state that FileCreatedCallback works on.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

import java.util.LinkedList;
import java.util.List;

class PathNode {
    final String path;
    // Set for requested paths only; intermediate directories have waiters instead.
    private final Callback<Long, RPC.RPCHeader.ErrorResponse> callback;
    final List<String> waiters;
    /**
     * Set when the create request is sent; both requestFile and complete assert it is false.
     */
    boolean pending;
    Long fileId;
    RPC.RPCHeader.ErrorResponse error;
    final CopyNamespace owner;

    PathNode(CopyNamespace namespace, String path) {
        this.owner = namespace;
        this.path = path;
        this.callback = null;
        this.waiters = new LinkedList<>();
    }

    PathNode(CopyNamespace namespace, String path, Callback<Long, RPC.RPCHeader.ErrorResponse> callback) {
        this.owner = namespace;
        this.path = path;
        this.callback = callback;
        this.waiters = null;
    }

    final boolean isFinished() {
        return this.fileId != null || this.error != null;
    }

    final void complete() {
        assert !pending;
        assert isFinished();

        // Only nodes made by the two-argument constructor have a waiter list, so complete is meant
        // for intermediate nodes.
        for (String waiterPath : waiters) {
            PathNode waiter = (PathNode) owner.entries.get(waiterPath);
            if (waiter.callback == null) {
                if (fileId != null) {
                    waiter.requestFile(fileId);
                } else {
                    // With no id there is no parent to create under, so the error cascades down
                    // the whole chain of intermediate nodes.
                    waiter.error = error;
                    waiter.complete();
                }
                continue;
            }

            // The finished requested path is removed from the map, so a later addPath for it
            // passes its assertion.
            owner.entries.remove(waiterPath);
            if (fileId != null) {
                waiter.callback.onSuccess(fileId);
            } else {
                waiter.callback.onFailure(error);
            }
        }

        // Clearing prevents waiters from being notified twice if complete runs again.
        waiters.clear();
    }

    private void requestFile(long parentId) {
        assert !pending && !isFinished();
        pending = true;
        // The directory is created under the parent's id, named by the last path segment, and
        // given the namespace's shared metadata.
        owner.client.createDirectoryWithMetadata(parentId, ByteString.copyFromUtf8(CopyNamespace.baseName(path)), owner.metadataBuilder, false, createCallback());
    }

    private Callback<FileEntryInfo, RPC.RPCHeader.ErrorResponse> createCallback() {
        return new FileCreatedCallback(this);
    }
}

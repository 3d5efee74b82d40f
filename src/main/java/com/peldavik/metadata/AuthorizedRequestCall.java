/*
 * A queued RPC request that looks up a file's metadata entry under a parent, checked against the
 * caller's credentials and the requested permissions. deliver runs the lookup synchronously and
 * completes the callback itself. On success the callback gets the returned entry. An
 * ErrorResponseException sends its own error response, and a RetryableException sends the
 * limiter's overload response.
 */
package com.peldavik.metadata;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.proto.RPC.UserCredentials;

class AuthorizedRequestCall extends RpcRequest {

    final RPC.UserCredentials credentials;
    final ByteString parent;
    /**
     * Holds the filename argument; the constructor's separate name argument is the request name
     * passed to super.
     */
    final ByteString name;
    final long permissions;
    /**
     * A boxed Long, so null may be stored and is passed on to getFileMetadataEntry as is.
     */
    final Long repoId;
    final MetadataRequests service;

    AuthorizedRequestCall(MetadataRequests service, String name,
            int priority, TrackedOperation trackedOperation,
            RPC.UserCredentials credentials, ByteString parent,
            ByteString filename, long permissions, Long repoId) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.credentials = credentials;
        this.parent = parent;
        this.name = filename;
        this.permissions = permissions;
        this.repoId = repoId;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            delegateCallback.onSuccess(service.store.getFileMetadataEntry(
                    credentials, parent, name, permissions, repoId));
        } catch (ErrorResponseException exception) {
            delegateCallback.onFailure(exception.getErrorResponse());
        } catch (RetryableException exception) {
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}

/*
 * Finishes a volume deletion once the remote call to delete the volume database answers: it logs
 * how that call ended, then commits the registry transaction and replies to the original caller. A
 * failed remote delete never stops the commit; only a failure to commit or to reply becomes an
 * error reply. The transaction is released on every path through handleResponse, so the callback
 * holds it from construction until the response arrives.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRVOLUMES.DeleteVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.DeleteVolumeResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.RpcContext;
import com.peldavik.systemstate.CacheTransaction;

class DeleteVolumeCallback implements ResponseCallback {
    final VolumeRegistryService registry;
    final DIRVOLUMES.DeleteVolumeRequest request;
    final RpcControl control;
    final CacheTransaction transaction;
    final RpcContext responder;
    final String volumeUuid;

    DeleteVolumeCallback(
            VolumeRegistryService registry,
            DIRVOLUMES.DeleteVolumeRequest request,
            RpcControl control,
            CacheTransaction transaction,
            RpcContext responder,
            String volumeUuid)
    {
        this.registry = registry;
        this.request = request;
        this.control = control;
        this.transaction = transaction;
        this.responder = responder;
        this.volumeUuid = volumeUuid;
    }

    /**
     * The parameter control is read for the result, while the log lines take the remote address
     * from the stored field.
     */
    @Override
    public void handleResponse(RpcControl control) {
        try {
            // The response is only checked for an error; its content is not used.
            control.getResponse();
        } catch (PBRPCException e) {
            // A missing target means the volume database is already gone, so this case is logged
            // at info level rather than as a warning.
            if (e.getErrorType() == RPC.ErrorType.UNKNOWN_RPC_TARGET) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "The volume database of %s has already been deleted before, "
                                + "continuing with marking the volume as deleted in the registry "
                                + "(from %s).",
                        request.getUuid(), this.control.describeRemoteAddress());
            } else {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "The volume database of %s could not be deleted because "
                                + "%s (from %s). It will be garbage collected eventually. "
                                + "Please run a cleanup task to delete file data.",
                        request.getUuid(), e, this.control.describeRemoteAddress());
            }
        }

        // Commit and reply run whether or not the remote delete succeeded.
        try {
            transaction.commit();
            responder.sendResponse(
                    DIRVOLUMES.DeleteVolumeResponse.getDefaultInstance(),
                    null);

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Deleted volume database of volume %s. "
                            + "Run a clean up task on all devices to delete associated file data.",
                    volumeUuid);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Could not set deleted marker of volume %s, please retry: %s",
                    request.getUuid(), e);
            // The caller receives the error carried by the exception in place of the default
            // response.
            responder.sendErrorResponse(e.getErrorResponse());
        } finally {
            // Runs after success and after failure, so the transaction is released either way.
            transaction.release();
        }
    }
}

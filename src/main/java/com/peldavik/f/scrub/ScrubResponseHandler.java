package com.peldavik.f.scrub;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.CheckObjectResponse;

/**
 * Helper to collect the state from the scrub when requesting data from the replicas.
 *
 */
public class ScrubResponseHandler {
    public final static long MIN_VERSION = 0l;
    public final static long UNSET_VALUE = -1l;
    
    private final Callback completion;
    private final ScrubState state;
    private int pendingCount; 
    
    /**
     * With zero pending requests, the completion runs immediately with an empty state.
     */
    ScrubResponseHandler(int pendingCount, Callback completion) {
        this.completion = completion;
        this.state = new ScrubState();
        this.pendingCount = pendingCount;
        if (this.pendingCount == 0) {
            completion.onSuccess(state);
        }
    }

    /**
     * Process the response on a device request.
     * When all pending requests are done the completion callback is called with
     * the {@link ScrubState} object.
     */
    void onCheckObjectResponse(DeviceTarget request, RpcControl control) {
        assert pendingCount > 0;
        try {
            STORAGESERVICEMANAGEMENT.CheckObjectResponse response = (STORAGESERVICEMANAGEMENT.CheckObjectResponse) control.getResponse();
            state.responded = true;
            // Check if all requests have the same version
            if (response.hasObjectVersion()) {
                assert response.getObjectVersion() >= MIN_VERSION;
                // Versions start at 0, which means unset, so the first reported version cannot
                // cause a mismatch. The highest version seen is kept.
                if (!state.versionMismatch) {
                    if (state.objectVersion > MIN_VERSION && state.objectVersion != response.getObjectVersion()) { 
                        state.versionMismatch = true;
                    }
                }
                state.objectVersion = Math.max(state.objectVersion, response.getObjectVersion());
            }
            
            // A replica with a bad checksum is not counted for size or totalBytes.
            if (response.getInvalidChecksumOnOsd()) {
                state.invalidChecksums.add(request);
                return;
            }
            
            // Validate same size for all
            if (response.hasObjectSize()) {
                assert response.getObjectSize() >= MIN_VERSION;
                if (!state.sizeMismatch) {
                    // The size starts at -1, so the first reported size, even 0, only sets the
                    // value. A later size that differs marks a mismatch.
                    if (state.objectSize >= MIN_VERSION && state.objectSize != response.getObjectSize()) { 
                        state.sizeMismatch = true;
                    }
                }
                state.objectSize = Math.max(state.objectSize, response.getObjectSize());
                state.totalBytes += response.getObjectSize();
            }
        } catch (PBRPCException ex) {
            // An unreadable entity still counts as a response. Device I/O errors and missing
            // entities only mark the object unreadable.
            if (RPC.ErrorType.ENTITY_UNREADABLE == ex.getErrorType()) {
                state.responded = true;
                state.unreadable = true;
                return;
            } else if (RPC.ErrorType.DEVICE_IO_ERROR == ex.getErrorType() 
                    || RPC.ErrorType.ENTITY_NOT_FOUND == ex.getErrorType()) {
                state.unreadable = true;
                return;
            }
            // Other RPC errors are logged and leave the state unchanged, but they still count as
            // done.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Unexpected error during scrub on device %s: %s", request, ex);
        } finally {
            if (--pendingCount == 0) {
                completion.onSuccess(state);
            }
        }
    }
    
    /**
     * Record a target in the pending reports and count it as done.
     */
    void recordUnverified(DeviceTarget request) {
        assert pendingCount > 0;
        state.pendingReports.add(request);
        if (--pendingCount == 0) {
            completion.onSuccess(state);
        }
    }
}

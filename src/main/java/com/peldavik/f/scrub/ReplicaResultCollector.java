package com.peldavik.f.scrub;

import com.peldavik.proto.RPC;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC.ErrorType;

import java.io.IOException;

/**
 * Collects the result of an operation from a fixed number of replicas
 * and passes it to the callback once all results have been recorded.
 * 
 * Devices that are inaccessible are recorded with
 * {@link #inaccessibleError} for easier distinction from other
 * causes of failure.
 */
public class ReplicaResultCollector {
    public static final IOException inaccessibleError = new IOException("Target device is inaccessible.");
    
    private final OperationResult r;
    private int pendingCount;
    private final Callback cb;

    ReplicaResultCollector(int count, Callback cb) {
        this.cb = cb;
        this.r = new OperationResult();
        this.pendingCount = count;
        
        // With a count of zero, cb fires from the constructor, before the caller submits anything.
        if (pendingCount == 0) {
            cb.onSuccess(r);
        }
    }
    
    /**
     * Every call must come from a device counted in the constructor; one extra call would drive
     * pendingCount negative and cb would never fire again.
     */
    void recordResult(DeviceTarget deviceId, RpcControl response) {
        assert pendingCount > 0;
        try {
            response.getResponse();
            r.successCount++;
        }
        catch (PBRPCException ex) {
            // A missing target is recorded as the shared inaccessible marker, so callers can
            // compare it by identity.
            if (ex.getErrorType() == RPC.ErrorType.RPC_TARGET_DOES_NOT_EXIST) {
                r.errors.add(inaccessibleError);
            }
            else {
                r.errors.add(ex);
            }
            r.devices.add(deviceId);
            r.failureCount++;
        }
        finally {
            // Done in finally so that cb fires exactly once, at the last result, whether that
            // result succeeded or failed.
            if (--pendingCount == 0) {
                cb.onSuccess(r);
            }
        }
    }
    
    /**
     * Devices skipped in an operation count as failed
     * as they were not processed.
     */
    void recordSkipped(DeviceTarget deviceId) {
        r.devices.add(deviceId);
        r.errors.add(inaccessibleError);
        r.failureCount++;
        if (--pendingCount == 0) {
            cb.onSuccess(r);
        }
    }
}

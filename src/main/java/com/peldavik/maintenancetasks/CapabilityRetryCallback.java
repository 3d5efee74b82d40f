package com.peldavik.maintenancetasks;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC.ErrorType;

/**
 * Simple callback wrapper that, if the capability is invalid, changes the device id in the given
 * storage service request when needed and re-enqueues the task.
 */
class CapabilityRetryCallback implements ResponseCallback {
    final ResetFileTask owner;
    final ResponseCallback delegate;

    /**
     * The owner's builder is read and changed here, and the owner is re-enqueued from here.
     */
    CapabilityRetryCallback(ResetFileTask owner, ResponseCallback delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public void handleResponse(RpcControl control) {
        try {
            // Throws PBRPCException when the call failed, which is the only case this wrapper acts
            // on.
            control.getResponse();
        } catch (PBRPCException e) {
            // An invalid capability is handled here by re-enqueueing, and the delegate is never
            // told of it.
            if (e.getErrorType() == RPC.ErrorType.CAPABILITY_INVALID) {
                // Use the task's current device if the capability does not allow the request's device.
                if (!owner.builder.getAccessCapability().getAllowedDeviceIdList().contains(
                        owner.builder.getDeviceId()))
                {
                    // The request's device id is replaced only when the capability does not allow
                    // it.
                    owner.builder.setDeviceId(owner.service.getDeviceKey().getDeviceId());
                }
                // The next send renews the capability again before resending.
                owner.enqueue();
                return;
            }
        } catch (Throwable e) {
            // Pass on to delegate unless the error type is capability related.
        }
        // Reached on success and on all other errors, which then follow the delegate's normal
        // handling.
        delegate.handleResponse(control);
    }
}

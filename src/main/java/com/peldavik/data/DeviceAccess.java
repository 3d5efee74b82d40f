/*
 * Base for a device handle that holds its target and a prebuilt unavailable error. It acts on
 * isAvailable in one of three ways: it fails a callback, throws, or returns the error.
 */
package com.peldavik.data;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

/**
 * Base for access to a device; reports an unavailable device as an error response.
 */
public abstract class DeviceAccess {

    protected final DeviceTarget config;
    private final RPC.RPCHeader.ErrorResponse unavailableError;

    DeviceAccess(DeviceTarget config) {
        this.config = config;
        // Built once per instance, with the target's string form in its message, and reused by
        // every check below.
        this.unavailableError = ErrorResponses.deviceNotAvailable("device "+config+" is not available");
    }

    public abstract boolean isAvailable();

    public abstract boolean isOnline();

    public DeviceTarget getConfig() {
        return config;
    }

    public abstract GlobalTypes.DeviceClass getDeviceClass();

    /**
     * A true result means the callback has already failed and the caller should stop; false means
     * the device is available and the callback was not touched.
     */
    public boolean rejectIfUnavailable(Callback callback) {
        if (!isAvailable()) {
            callback.onFailure(unavailableError);
            return true;
        }
        return false;
    }

    public void checkAvailable()
            throws ErrorResponseException {
        if (!isAvailable()) {
            throw new ErrorResponseException(unavailableError);
        }
    }

    public RPC.RPCHeader.ErrorResponse getUnavailableError() {
        if (isAvailable()) {
            // An available device yields null rather than an error.
            return null;
        }
        return unavailableError;
    }
}

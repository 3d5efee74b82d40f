package com.peldavik.common.device;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.ErrorResponseException;

/** A device a service runs: started and shut down with it, taken online and offline. */
public interface ManagedDevice {

    void start();

    void shutdown();

    /**
     * goOnline and goOffline may refuse the change with an error response.
     */
    void goOnline() throws ErrorResponseException;

    void goOffline() throws ErrorResponseException;

    DeviceTarget getDevice();
}

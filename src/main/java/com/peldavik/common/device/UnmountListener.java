package com.peldavik.common.device;

import java.util.List;

/** Told which devices (file system UUIDs) the registry wants unmounted. */
public interface UnmountListener {

    /**
     * Called on an executor thread, one task per listener per request.
     */
    void unmountDevices(List devices);
}

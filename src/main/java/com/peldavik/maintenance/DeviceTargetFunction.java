package com.peldavik.maintenance;

import com.peldavik.common.ids.DeviceTarget;

import com.google.common.base.Function;

/** A replica device as the RPC target string recorded with a tracked operation. */
class DeviceTargetFunction implements Function<DeviceTarget, String> {

    @Override
    public String apply(DeviceTarget device) {
        // Uses the prefixed name, the form in which RPC targets are recorded.
        return device.getPrefixedName();
    }
}

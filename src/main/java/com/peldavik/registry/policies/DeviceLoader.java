package com.peldavik.registry.policies;

import com.google.common.base.Predicate;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.util.ByteStrings;

/**
 * Feeds every stored device to AutoPoliciesProvider while DeviceRegistry.findDevices scans them
 * (initialize()); collects nothing itself.
 */
class DeviceLoader implements Predicate<DIRDATAMODEL.StorageDevice> {

    private final AutoPoliciesProvider provider;

    DeviceLoader(AutoPoliciesProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean apply(DIRDATAMODEL.StorageDevice device) {
        for (DIRDATAMODEL.DeviceContent content : device.getContentList()) {
            // Content without a service UUID is skipped, as onDeviceUpdate does.
            if (!ByteStrings.isNullOrEmpty(content.getServiceUuidBytes())) {
                provider.updateDeviceContent(device, content);
            }
        }
        // Returning false for every device keeps the scan's result empty; the provider updates
        // above are the only effect.
        return false;
    }
}

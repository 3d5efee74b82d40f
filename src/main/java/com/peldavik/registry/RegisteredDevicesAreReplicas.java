package com.peldavik.registry;

import com.google.common.base.Predicate;
import com.peldavik.proto.DIRDATAMODEL;

/**
 * Matches the registered devices that hold registry content (a registry database replica may live
 * on them).
 */
class RegisteredDevicesAreReplicas implements Predicate<DIRDATAMODEL.StorageDevice> {

    @Override
    public boolean apply(DIRDATAMODEL.StorageDevice device) {
        // One DIR_DEVICE content is enough to match, and a device with no contents never matches.
        for (DIRDATAMODEL.DeviceContent content : device.getContentList()) {
            if (content.getContentType() == DIRDATAMODEL.DeviceContent.ContentType.DIR_DEVICE) {
                return true;
            }
        }
        return false;
    }
}

package com.peldavik.registry.publisher;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;

/**
 * One changed device, with the registry database sequence number of the change, as the
 * dynamic device publisher sends it to its subscribers.
 */
class DeviceUpdate {
    final DIRDATAMODEL.StorageDevice device;
    /**
     * May be null; the response then leaves its version log sequence number unset.
     */
    final DIRTYPES.DatabaseSequenceNumber sequenceNumber;

    DeviceUpdate(DIRDATAMODEL.StorageDevice device, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        this.device = device;
        this.sequenceNumber = sequenceNumber;
    }
}

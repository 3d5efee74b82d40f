package com.peldavik.registry.publisher;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;

/**
 * Is told by the device registry of each changed device, with the registry database sequence
 * number of the change.
 */
public interface DeviceListener {

    /**
     * The sequence number places this change in the order of the registry database changes.
     */
    void onDeviceUpdate(DIRDATAMODEL.StorageDevice device, DIRTYPES.DatabaseSequenceNumber sequenceNumber);
}

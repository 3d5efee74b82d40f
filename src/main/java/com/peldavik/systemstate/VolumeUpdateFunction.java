package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.function.BiFunction;

/**
 * Puts a volume record into the volumes of the cache. A volume not known yet gets the prepared
 * entry (or a new one) and is added to the devices holding its replicas; a known volume is kept
 * as is (its updates go through {@link SystemStateCache#upsertVolume}).
 */
class VolumeUpdateFunction implements BiFunction<String, LiveVolume, LiveVolume> {
    private final SystemStateCache cache;
    private final LiveVolume newEntry;
    private final LogSequenceNumber lsn;
    private final FilesystemVolume volumeData;

    VolumeUpdateFunction(SystemStateCache cache, LiveVolume newEntry, LogSequenceNumber lsn,
            FilesystemVolume volumeData) {
        this.cache = cache;
        this.newEntry = newEntry;
        this.lsn = lsn;
        this.volumeData = volumeData;
    }

    @Override
    public LiveVolume apply(String uuid, LiveVolume existing) {
        // A known volume is returned unchanged, so the prepared entry is dropped and no device
        // gets the volume added a second time.
        if (existing != null) {
            return existing;
        }
        LiveVolume entry = newEntry;
        // Without a prepared entry, one is built from the record and brought up to its log
        // sequence number before its replica devices are read.
        if (entry == null) {
            entry = cache.newVolumeEntry(volumeData);
            entry.updateVolume(lsn, volumeData);
        }
        for (long deviceId : entry.getReplicaDeviceIds()) {
            DeviceStore device = cache.devices.get(deviceId);
            // Replica devices not in the cache are skipped without error.
            if (device != null) {
                device.addVolume(entry);
            }
        }
        return entry;
    }
}

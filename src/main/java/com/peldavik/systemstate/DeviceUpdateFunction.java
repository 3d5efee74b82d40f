package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.function.BiFunction;

/**
 * Puts a device record into the devices of the cache. A device not known yet gets the prepared
 * entry (or a new one), with its supported contents indexed by type and linked to their
 * services; a known device is kept as is (its updates go through
 * {@link SystemStateCache#upsertDevice}).
 */
class DeviceUpdateFunction implements BiFunction<Long, DeviceStore, DeviceStore> {
    private final SystemStateCache cache;
    private final DeviceStore newDevice;
    private final LogSequenceNumber lsn;
    private final StorageDevice deviceData;

    DeviceUpdateFunction(SystemStateCache cache, DeviceStore newDevice, LogSequenceNumber lsn,
            StorageDevice deviceData) {
        this.cache = cache;
        this.newDevice = newDevice;
        this.lsn = lsn;
        this.deviceData = deviceData;
    }

    @Override
    public DeviceStore apply(Long deviceId, DeviceStore existing) {
        // A known device is returned untouched, and this record is not applied to it here.
        if (existing != null) {
            return existing;
        }
        DeviceStore entry = newDevice;
        // A prepared entry is taken as it is. Only a new entry gets the record and log position
        // through update.
        if (entry == null) {
            entry = cache.newDeviceEntry(deviceData);
            entry.update(lsn, deviceData);
        }
        for (DeviceContent content : deviceData.getContentList()) {
            // Unsupported types are neither stored, indexed nor linked to a service.
            if (!DeviceContentView.isSupportedContentType(content.getContentType())) {
                continue;
            }
            DeviceContentBuilder builder = new DeviceContentBuilder(deviceId, content);
            String serviceUuid = builder.getServiceUuid();
            // An empty service uuid means the content is not linked.
            if (!serviceUuid.isEmpty()) {
                cache.linkService(serviceUuid, builder, entry);
            }
            entry.addContent(builder);
            // This assumes the cache holds an index collection for every supported content type.
            cache.deviceContents.get(content.getContentType()).add(entry);
        }
        return entry;
    }
}

package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;

import java.util.function.BiFunction;

/**
 * Keeps an existing service entry, or creates one for a service only known from device content.
 */
class ServiceEntryFactory implements BiFunction<String, ServiceRecord, ServiceRecord> {
    private final SystemStateCache cache;
    private final String serviceUuid;
    private final ContentType contentType;

    ServiceEntryFactory(SystemStateCache cache, String serviceUuid, ContentType contentType) {
        this.cache = cache;
        this.serviceUuid = serviceUuid;
        this.contentType = contentType;
    }

    @Override
    public ServiceRecord apply(String uuid, ServiceRecord existing) {
        // The key argument is not used; a new entry gets the uuid given to the constructor, so
        // both must match. An existing entry is kept as it is, even if its content type differs.
        return existing != null ? existing : cache.newServiceEntryForType(serviceUuid, contentType);
    }
}

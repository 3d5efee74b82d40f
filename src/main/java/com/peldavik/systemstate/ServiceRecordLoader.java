package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Map;

/**
 * Loads the stored service registrations into a cache being built, and collects the uuids of the
 * services added with their types.
 */
class ServiceRecordLoader implements RecordVisitor<NetworkServiceRegistration> {
    private final SystemStateFactory factory;
    private final SystemStateCache cache;
    private final Map<String, ServiceType> serviceUuids;

    ServiceRecordLoader(SystemStateFactory factory, SystemStateCache cache, Map<String, ServiceType> serviceUuids) {
        this.factory = factory;
        this.cache = cache;
        this.serviceUuids = serviceUuids;
    }

    @Override
    public boolean visit(String key, NetworkServiceRegistration registration) {
        // Deleted registrations stay out of the cache, as in SystemStateCache.updateService.
        if (!ServiceEntry.isDeleted(registration) && cache.addServiceIfAbsent(null, registration)) {
            // Only services the cache did not hold yet are recorded, so each uuid appears once,
            // with the type of the registration that added it.
            serviceUuids.put(registration.getUuid(), registration.getServiceType());
        }
        // Returns false after every record, deleted or not.
        return false;
    }
}

package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.function.BiFunction;

/**
 * Puts a registration into the services of the cache: a missing service gets the prepared
 * entry (or a new one, if it was removed meanwhile), an existing one takes the update.
 */
class ServiceUpdateFunction implements BiFunction<String, ServiceRecord, ServiceRecord> {
    private final SystemStateCache cache;
    private final ServiceRecord newEntry;
    private final LogSequenceNumber lsn;
    private final NetworkServiceRegistration data;

    ServiceUpdateFunction(SystemStateCache cache, ServiceRecord newEntry, LogSequenceNumber lsn,
            NetworkServiceRegistration data) {
        this.cache = cache;
        this.newEntry = newEntry;
        this.lsn = lsn;
        this.data = data;
    }

    @Override
    public ServiceRecord apply(String uuid, ServiceRecord existing) {
        if (existing != null) {
            // The record ignores a stale update; the held entry is returned either way.
            existing.update(lsn, data);
            return existing;
        }
        // A prepared entry is used as it is; only an entry made here is given the update.
        ServiceRecord entry = newEntry;
        if (entry == null) {
            entry = cache.newServiceEntry(data);
            entry.update(lsn, data);
        }
        // Only a newly added service joins the per-type list, so an existing service is never
        // listed twice.
        cache.serviceRegistrations.get(data.getServiceType()).add(entry);
        return entry;
    }
}

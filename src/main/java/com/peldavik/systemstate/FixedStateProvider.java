/*
 * Fixes both the system state and its view to objects the caller supplies. The stores, factory and
 * cache pass on to FactoryStateProvider, whose getSystemState returns that cache. This class
 * overrides createSystemStateView to return the CacheTransaction it was built with.
 */
package com.peldavik.systemstate;

import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.database.accounting.LabelManager;
import com.peldavik.registry.database.accounting.QuotaManager;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.database.maintenance.TaskRecordStore;

/**
 * A provider whose system state and view are both given, not built from the database.
 */
class FixedStateProvider extends FactoryStateProvider {
    /**
     * Every createSystemStateView call returns this instance, so callers asking for a view more
     * than once share it rather than getting a fresh one.
     */
    private final CacheTransaction view;

    FixedStateProvider(ReplicaStatus replicaStatus, ServiceRegistrationQuery serviceRegistrationQuery,
            DeviceRegistry deviceRegistry, VolumeDatabase volumeDatabase, QuotaManager quotaStore,
            TaskRecordStore taskRecordStore, LabelManager labelManager, AuditLogService auditLogService,
            SystemStateFactory systemStateFactory, SystemStateCache cache, CacheTransaction view) {
        super(replicaStatus, serviceRegistrationQuery, deviceRegistry, volumeDatabase, quotaStore,
                taskRecordStore, labelManager, auditLogService, systemStateFactory, cache);
        this.view = view;
    }

    @Override
    protected CacheTransaction createSystemStateView() {
        return view;
    }
}

/*
 * Supplies a system state that the caller hands in rather than one built by this class: the stores
 * and the factory go unchanged to SystemStateProvider, while getSystemState returns the cache held
 * since construction.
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
 * A provider whose system state is given, not built from the database; its views use the stores
 * it is given.
 */
class FactoryStateProvider extends SystemStateProvider {
    /**
     * Set once in the constructor; every getSystemState call returns this same instance.
     */
    private final SystemStateCache cache;

    FactoryStateProvider(ReplicaStatus replicaStatus, ServiceRegistrationQuery serviceRegistrationQuery,
            DeviceRegistry deviceRegistry, VolumeDatabase volumeDatabase, QuotaManager quotaStore,
            TaskRecordStore taskRecordStore, LabelManager labelManager, AuditLogService auditLogService,
            SystemStateFactory systemStateFactory, SystemStateCache cache) {
        super(replicaStatus, serviceRegistrationQuery, deviceRegistry, volumeDatabase, quotaStore,
                taskRecordStore, labelManager, auditLogService, systemStateFactory);
        this.cache = cache;
    }

    /**
     * Returns the cache passed in, so the stores given to the constructor play no part in
     * producing the state here.
     */
    @Override
    protected SystemStateCache getSystemState() {
        return cache;
    }
}

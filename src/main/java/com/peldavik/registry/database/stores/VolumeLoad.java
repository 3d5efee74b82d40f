package com.peldavik.registry.database.stores;

import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.registry.database.usage.QuotaSource;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The load of the stored volumes into a new system state: the tenants and volumes seen are
 * collected, and once all are loaded their quota state is computed.
 */
public class VolumeLoad {
    private final QuotaSource quotaSource;
    /**
     * Insertion-ordered and deduplicated: a tenant with many volumes is recomputed only once, and
     * each tenant comes before its first volume.
     */
    private final Set<QUOTADATAMODEL.ConsumingEntity> entities = new LinkedHashSet<>();

    public VolumeLoad(QuotaSource quotaSource) {
        this.quotaSource = quotaSource;
    }

    /** Deleted volumes consume nothing and are skipped. */
    public synchronized void addVolume(FilesystemVolume volume) {
        if (volume.getDeleted()) {
            return;
        }
        entities.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                .setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT)
                .setIdentifier(volume.getTenantId())
                .build());
        entities.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                .setType(QUOTADATAMODEL.ConsumingEntity.Type.VOLUME)
                .setTenantId(volume.getTenantId())
                .setIdentifier(volume.getUuid())
                .build());
    }

    /** Computes the quota state of every tenant and volume loaded. */
    public synchronized void complete() {
        // Example: two live volumes of one tenant give three recomputes, the tenant once and each
        // volume once.
        for (QUOTADATAMODEL.ConsumingEntity entity : entities) {
            quotaSource.recomputeQuotas(entity);
        }
        // Cleared so that a second complete() recomputes nothing.
        entities.clear();
    }
}

/*
 * Turns license terms and quota-pool changes into limits held by QuotaRegistry, and answers usage
 * queries by reading back which entities and units are over or near their limits. Each change
 * method passes its edit to the registry and receives a QuotaAlerts describing what changed. It
 * then hands that result to a shared dispatch step, which refreshes the ResourceManager and sends
 * the matching notifications to QuotaNotifier. A ResourceManager must be registered before any
 * apply or reload call. The enforceCapacityLimits flag set from the license gates what
 * getEnforcedUsage returns.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.LICENSE;
import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.proto.LICENSE.LicenseDetails;
import com.peldavik.proto.QUOTA.EntitiesByResource;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type;
import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;
import com.peldavik.registry.database.usage.QuotaRegistry;
import com.peldavik.registry.publisher.ResourceManager;
import com.peldavik.registry.publisher.UsageProvider;
import com.peldavik.registry.quota.QuotaAlerts;
import com.peldavik.registry.quota.QuotaNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Applies quota limits through {@link QuotaRegistry} and reports the resulting quota changes to
 * {@link QuotaNotifier}.
 */
public class QuotaManager implements UsageProvider {
    /**
     * Limit used for every unit of a read-only license, and added to some license byte limits in
     * buildLimits.
     */
    static final long unitValue = 1L;

    private final QuotaNotifier eventSink;

    /**
     * Set once through setEventProcessor and refreshed whenever an out-of-quota change is
     * dispatched; volatile so that threads calling the apply methods see the registered processor.
     */
    private volatile ResourceManager eventProcessor;
    /**
     * Volatile because setQuotaStore can swap the registry while queries run; each method reads
     * the field when it is called.
     */
    private volatile QuotaRegistry quotaStore;

    /**
     * Written by applyLicense before the new system quotas are stored, so getEnforcedUsage follows
     * the latest license.
     */
    volatile boolean enforceCapacityLimits;

    public QuotaManager(QuotaRegistry quotaStore, QuotaNotifier eventSink) {
        this.quotaStore  = quotaStore;
        this.eventSink   = eventSink;
    }

    /**
     * Registers the event processor.<br> Must be called once before invoking the "apply*" methods.
     */
    public void setEventProcessor(ResourceManager eventProcessor) {
        // With assertions enabled, a second registration or a null processor fails here.
        assert this.eventProcessor == null;
        assert eventProcessor != null;
        this.eventProcessor = eventProcessor;
    }

    @Override
    public Collection getAllUsage() {
        // A null filter is passed through to the registry, which these methods use to ask for
        // every entity.
        return getResourceEntities(null);
    }

    public Collection getResourceEntities(Set switchFilter) {
        // Groups exceeded entities by resource unit; units whose entity collection is empty are
        // dropped.
        return toEntitiesByResource(quotaStore.getExceeded(switchFilter));
    }

    public Multimap getEntitiesByResource() {
        return quotaStore.getExceeded(null);
    }

    public Multimap getLowOnQuotaEntities() {
        return quotaStore.getNearlyExceeded(null);
    }

    /**
     * Returns the exceeded system limits, or an empty list if the license does not enforce
     * capacity limits.
     */
    @Override
    public Collection getEnforcedUsage() {
        if (enforceCapacityLimits) {
            return getLimitedEntities(null);
        }
        return Collections.emptyList();
    }

    public Collection getLimitedEntities(Set switchFilter) {
        // Each exceeded system unit is reported with QuotaRegistry.systemEntity as its only
        // consumer.
        return toEntitiesByUnit(quotaStore.getExceededUnits(switchFilter));
    }

    public Set getEntityIds() {
        return findEntities(null);
    }

    public Set findEntities(Set p) {
        return quotaStore.getExceededUnits(p);
    }

    public Set getQuotaPools() {
        return quotaStore.getNearlyExceededUnits(null);
    }

    /** The default quota pools, those assigned to every entity of a type. */
    public Set getDefaultPools() {
        return quotaStore.getDefaultPools();
    }

    /**
     * Compares every usage with its limit again and sends the notifications for the changes.
     */
    public void reload() {
        // The registry recomputes every entity's state, and the combined changes go through the
        // same dispatch as the apply methods.
        dispatchEvents(quotaStore.recalculateAll());
    }

    public void setQuotaStore(QuotaRegistry quotaStore) {
        this.quotaStore = quotaStore;
    }

    /**
     * Near-limit counterparts of getResourceEntities and getLimitedEntities, visible only within
     * this package.
     */
    Collection collectUsage(Set p) {
        return toEntitiesByResource(quotaStore.getNearlyExceeded(p));
    }

    Collection collectLimited(Set p) {
        return toEntitiesByUnit(quotaStore.getNearlyExceededUnits(p));
    }

    /**
     * Only the VOLUME_COUNT unit is checked, for an entity of type TENANT built from the given
     * identifier bytes.
     */
    public boolean isTenantOutOfQuota(ByteString tenantId) {
        return quotaStore.isExceeded(
            QUOTADATAMODEL.ConsumingEntity.newBuilder().setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT).setIdentifierBytes(tenantId).build(),
            QUOTADATAMODEL.Resource.Unit.VOLUME_COUNT);
    }

    public Collection getResourceUsage(Collection entities,
                                       Collection resourceUnits,
                                       ByteString tenantId) {
        return quotaStore.listLimits(entities, resourceUnits, tenantId);
    }

    /**
     * Flow: store the enforcement flag, turn the license into per-unit limits, replace the system
     * quotas, then notify according to the level of the returned changes.
     */
    public void applyLicense(LICENSE.LicenseDetails port) {
        assert eventProcessor != null : "register quotaEnforcementEventProcessor first";

        enforceCapacityLimits = port.getEnforceCapacityLimits();

        QuotaAlerts changes = quotaStore.setSystemQuotas(buildLimits(port));

        // OUT_OF_QUOTA and OUT_AND_LOW fall through into LOW_ON_QUOTA, so those levels refresh the
        // processor and then report new, resolved and low-on-quota sets. LOW_ON_QUOTA alone
        // reports only the low set. Other levels send nothing.
        switch (changes.getLevel()) {
            case OUT_OF_QUOTA:
            case OUT_AND_LOW:
                eventProcessor.refresh();
                Set outOfQuota = changes.getOutOfQuota();
                if (!outOfQuota.isEmpty()) {
                    eventSink.notifyOutOfQuota(outOfQuota);
                }
                Set outOfQuotaResolved = changes.getOutOfQuotaResolved();
                if (!outOfQuotaResolved.isEmpty()) {
                    eventSink.notifyOutOfQuotaResolved(outOfQuotaResolved);
                }
            case LOW_ON_QUOTA:
                Set lowOnQuota = changes.getLowOnQuota();
                if (!lowOnQuota.isEmpty()) {
                    eventSink.notifyLowOnQuota(lowOnQuota);
                }
                break;
        }
    }

    /**
     * A null pool is ignored. Otherwise the given pool is removed from the registry and the
     * resulting changes are dispatched.
     */
    public void applyQuotaPool(QUOTADATAMODEL.QuotaPool pool) {
        if (pool == null) {
            return;
        }

        QuotaAlerts changes = quotaStore.removeQuota(pool);

        dispatchEvents(changes);
    }

    public void applyQuotaPoolChange(String entityId, QUOTADATAMODEL.QuotaPool oldPool, QUOTADATAMODEL.QuotaPool newPool) {
        QuotaAlerts changes;

        // With no old pool, the new pool is only set. Otherwise the old pool is removed first, and
        // the changes from setting the new pool are merged into that result so that one dispatch
        // reports both steps.
        if (oldPool == null) {
            changes = quotaStore.setQuota(entityId, newPool);
        } else {
            changes = quotaStore.removeQuota(oldPool);
            changes.add(quotaStore.setQuota(entityId, newPool));
        }

        dispatchEvents(changes);
    }

    /**
     * Builds the system limit map from a license. Units with no entry are left out of the map.
     */
    static EnumMap<QUOTADATAMODEL.Resource.Unit, Long> buildLimits(LICENSE.LicenseDetails port) {
        EnumMap<QUOTADATAMODEL.Resource.Unit, Long> limits =
            new EnumMap<>(QUOTADATAMODEL.Resource.Unit.class);

        // A read-only license gets a limit of 1 on logical, external logical and external file
        // units and skips every other limit.
        if (port.getIsReadOnly()) {
            limits.put(QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE, unitValue);
            limits.put(QUOTADATAMODEL.Resource.Unit.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE,
                        unitValue);
            limits.put(QUOTADATAMODEL.Resource.Unit.EXTERNAL_STORAGE_FILE_COUNT, unitValue);
            return limits;
        }

        long limit;

        // Total, file and volume limits are added only when positive, so a zero or negative
        // license value leaves that unit without a system limit.
        if ((limit = port.getLimitedToTotalAllocatedBytes()) > 0) {
            limits.put(QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE, limit);
        }

        // The HDD and SSD entries are added together when either one is positive, each raised by
        // one. For example, HDD 0 and SSD 500 give HDD 1 and SSD 501.
        if (port.getLimitedToHddAllocatedBytes() > 0
            || port.getLimitedToSsdAllocatedBytes() > 0) {
            limit = port.getLimitedToHddAllocatedBytes();
            limits.put(QUOTADATAMODEL.Resource.Unit.HDD_ALLOCATED_DISK_SPACE,
                       limit + unitValue);
            limit = port.getLimitedToSsdAllocatedBytes();
            limits.put(QUOTADATAMODEL.Resource.Unit.SSD_ALLOCATED_DISK_SPACE, limit
                       + unitValue);
        }

        if ((limit = port.getLimitedToTotalDeviceCapacityBytes()) > 0) {
            limits.put(QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE, limit);
        }

        if (port.getLimitedToHddDeviceCapacityBytes() > 0
            || port.getLimitedToSsdDeviceCapacityBytes() > 0) {
            limit = port.getLimitedToHddDeviceCapacityBytes();
            limits.put(QUOTADATAMODEL.Resource.Unit.HDD_PHYSICAL_DISK_SPACE,
                       limit + unitValue);
            limit = port.getLimitedToSsdDeviceCapacityBytes();
            limits.put(QUOTADATAMODEL.Resource.Unit.SSD_PHYSICAL_DISK_SPACE,
                       limit + unitValue);
        }

        if ((limit = port.getLimitedToTotalFiles()) > 0) {
            limits.put(QUOTADATAMODEL.Resource.Unit.FILE_COUNT, limit);
        }
        if ((limit = port.getLimitedToTotalVolumes()) > 0) {
            limits.put(QUOTADATAMODEL.Resource.Unit.VOLUME_COUNT, limit);
        }

        // The external logical limit is always set, even when the license value is zero: zero
        // gives 1, and 1000 gives 1001.
        limits.put(QUOTADATAMODEL.Resource.Unit.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE,
                    port.getLimitedToExternalStorageTotalLogicalBytes() + unitValue);
        if ((limit = port.getLimitedToExternalStorageTotalFiles()) > 0) {
            limits.put(QUOTADATAMODEL.Resource.Unit.EXTERNAL_STORAGE_FILE_COUNT, limit);
        }

        return limits;
    }

    /**
     * Shared by reload and the quota-pool methods. It sends the same notifications as
     * applyLicense, including the fall-through from out-of-quota levels into the low-on-quota
     * case.
     */
    private void dispatchEvents(QuotaAlerts changes) {
        assert eventProcessor != null : "register quotaEnforcementEventProcessor first";
        switch (changes.getLevel()) {
            case OUT_OF_QUOTA:
            case OUT_AND_LOW:
                eventProcessor.refresh();
                Set outOfQuota = changes.getOutOfQuota();
                if (!outOfQuota.isEmpty()) eventSink.notifyOutOfQuota(outOfQuota);
                Set outOfQuotaResolved = changes.getOutOfQuotaResolved();
                if (!outOfQuotaResolved.isEmpty()) eventSink.notifyOutOfQuotaResolved(outOfQuotaResolved);
            case LOW_ON_QUOTA:
                Set lowOnQuota = changes.getLowOnQuota();
                if (!lowOnQuota.isEmpty()) eventSink.notifyLowOnQuota(lowOnQuota);
                break;
        }
    }

    /**
     * The result is sized by the number of distinct units. The raw map is cast so that each entry
     * reads as a unit with its consuming entities.
     */
    private static Collection toEntitiesByResource(Multimap source) {
        Collection result = new ArrayList(source.keySet().size());
        for (Map.Entry<QUOTADATAMODEL.Resource.Unit, Collection<QUOTADATAMODEL.ConsumingEntity>> e : (Set<Map.Entry<QUOTADATAMODEL.Resource.Unit, Collection<QUOTADATAMODEL.ConsumingEntity>>>) source.asMap().entrySet()) {
            if (e.getValue().isEmpty()) continue;
            result.add(QUOTA.EntitiesByResource.newBuilder().setResourceUnit(e.getKey())
                       .addAllConsumingEntity(e.getValue()).build());
        }
        return result;
    }

    private static Collection toEntitiesByUnit(Set source) {
        // Returns the shared immutable empty list, so callers must not add to an empty result.
        if (source.isEmpty()) return Collections.emptyList();

        Collection result = new ArrayList(source.size());
        for (QUOTADATAMODEL.Resource.Unit i : (Set<QUOTADATAMODEL.Resource.Unit>) source) {
            result.add(QUOTA.EntitiesByResource.newBuilder().setResourceUnit(i).addConsumingEntity(QuotaRegistry.systemEntity).build());
        }
        return result;
    }
}

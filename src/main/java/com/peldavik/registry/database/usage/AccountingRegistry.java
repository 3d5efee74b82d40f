package com.peldavik.registry.database.usage;

import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.ACCOUNTINGDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.registry.publisher.ResourceManager;
import com.peldavik.registry.quota.QuotaAlerts;
import com.peldavik.registry.quota.QuotaNotifier;
import com.peldavik.registry.usage.FileCountStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Tracks accounting metrics and quotas for users, groups and volume to be queried and interpreted
 * by other components.
 */
public class AccountingRegistry {

    // Interval in which to write an up-to-date usage snapshot per volume.
    static final TimeConstant WRITE_THROUGH_PERIOD = new
            TimeConstant("registry.accounting.writeThroughPeriod", 12L, TimeUnit.HOURS);

    private final Map<ByteString, VolumeUsageCache> volumeCaches;
    private final Map<ByteString, TenantCache> tenantCaches;
    private final Map<ByteString, FileCountStats> globalQuotaEntries;
    private final Map<ByteString, FileCountStats> createdIds;
    private final Map<ByteString, FileCountStats> removedIds;
    /**
     * Sum over all tenants; each volume update applies its total delta here as well as to the
     * tenant cache.
     */
    private final EntityUsage globalUsage = EntityUsage.FACTORY.apply(null);
    
    private volatile QuotaSource listener;
    private volatile ResourceManager resourceManager;
    private volatile QuotaNotifier alertNotifier;

    public AccountingRegistry() {
        volumeCaches = new ConcurrentHashMap<>();
        tenantCaches = new ConcurrentHashMap<>();
        globalQuotaEntries = new ConcurrentHashMap<>();
        createdIds = new ConcurrentHashMap<>();
        removedIds = new ConcurrentHashMap<>();
    }
    
    public void copyServicesFrom(AccountingRegistry registry) {
    	// This checks that this registry's own listener is set, not the source's; only the
    	// resource manager and notifier are copied.
    	assert listener != null;
    	this.resourceManager = registry.resourceManager;
    	this.alertNotifier = registry.alertNotifier;
    }

    /**
     * Returns usage summary of all tenants.
     */
    public FileCountStats getGlobalUsage() { return globalUsage; }
    /**
     * Returns the usage entry for the requested id, or {@code null} if none is recorded.
     */
    public FileCountStats getGlobalQuotaEntry(long volumeId) {
        // Keys are the 8-byte big-endian encoding of the id, matching the ByteString keys written
        // by the usage updates.
        return globalQuotaEntries.get(ByteString.copyFrom(Longs.toByteArray(volumeId)));
    }
    
    public Collection<Map.Entry<ByteString, FileCountStats>> getGlobalQuotaEntries() {
        return globalQuotaEntries.entrySet();
    }
    
    /**
     * Returns the list of device uuids for a given volume or null if the volume has not been seen yet.
     */
    public Collection<Long> getDeviceIds(ByteString volumeUuid) {
        VolumeUsageCache volumeCache = volumeCaches.get(volumeUuid);
        return volumeCache == null ? null : toLongs(volumeCache.getDeviceIds());
    }
    
    /**
     * Returns the total usage of a volume or null if the volume has not been seen yet.
     */
    public FileCountStats getVolumeTotalUsage(ByteString volumeUuid) {
        VolumeUsageCache volumeCache = volumeCaches.get(volumeUuid);
        return volumeCache == null ? null : volumeCache.getTotalUsage();
    }
    
    /**
     * Returns the volume snapshot usages per snapshot volume replica of a volume or null
     * if the volume has not been seen yet.
     */
    public Map<ByteString, ? extends FileCountStats> getVolumeSnapshotUsages(ByteString volumeUuid) {
        VolumeUsageCache volumeCache = volumeCaches.get(volumeUuid);
        return volumeCache == null ? null : volumeCache.getVolumeSnapshotUsages();
    }
    
    public VolumeUsageCache getVolumeCache(ByteString volumeUuid) {
        return volumeCaches.get(volumeUuid);
    }

    public Map<ByteString, VolumeUsageCache> getVolumeCachesForTenant(ByteString tenantId) {
        Map<ByteString, VolumeUsageCache> relevantCaches = Maps.newHashMap();
        for (Map.Entry<ByteString, VolumeUsageCache> volume: volumeCaches.entrySet()) {
            // Compares the cache's stored id with tenantId; a null tenantId returns all caches.
            if (tenantId == null || volume.getValue().getTenantId().equals(tenantId)) {
                relevantCaches.put(volume.getKey(), volume.getValue());
            }
        }
        return relevantCaches;
    }
    
    public Collection<Map.Entry<ByteString, VolumeUsageCache>> getVolumeCacheEntries() {
        return volumeCaches.entrySet();
    }

    /**
     * Returns the total usage for a given tenant, or {@code null} if the tenant
     * was not seen in any usage update yet.
     */
    public FileCountStats getTenantUsage(ByteString tenantId) {
    	TenantCache tenantCache = tenantCaches.get(tenantId);
    	return tenantCache == null ? null : tenantCache.usage;
    }
    
    /**
     * Returns the usage for all tenants.
     */
    public Map<ByteString, FileCountStats> getTenantUsages() {
        Map<ByteString, FileCountStats> usages = Maps.newHashMap();
        for (Map.Entry<ByteString, TenantCache> tenantCache: tenantCaches.entrySet()) {
            usages.put(tenantCache.getKey(), tenantCache.getValue().usage);
        }
        return usages;
    }
    
    /**
     * Returns the (tenant) usage of a user, or {@code null} if the user was not
     * seen in any usage update yet.
     */
    public FileCountStats getTenantUserUsage(ByteString tenantId, ByteString userId) {
    	TenantCache tenantCache = tenantCaches.get(tenantId);
    	return tenantCache == null ? null : tenantCache.userUsages.get(userId);
    }
    
    /**
     * Returns the (volume) usage of a user, or {@code null} if the user was not
     * seen in any usage update yet.
     */
    public FileCountStats getVolumeUserUsage(ByteString volumeUuid, ByteString userId) {
        VolumeUsageCache volumeCache = volumeCaches.get(volumeUuid);
        return volumeCache == null ? null : volumeCache.getUserUsage(userId);
    }
    
    /**
     * Returns the (tenant) usage of a group, or {@code null} if the group was not
     * seen in any usage update yet.
     */
    public FileCountStats getTenantGroupUsage(ByteString tenantId, ByteString groupId) {
    	TenantCache tenantCache = tenantCaches.get(tenantId);
    	return tenantCache == null ? null : tenantCache.groupUsages.get(groupId);
    }
    
    public FileCountStats getVolumeGroupUsage(ByteString volumeUuid, ByteString groupId) {
        VolumeUsageCache volumeCache = volumeCaches.get(volumeUuid);
        return volumeCache == null ? null : volumeCache.getGroupUsage(groupId);
    }
    
    /**
     * Returns the usage map tracking the users of the given tenant
     * or null if the tenant has not been seen yet.
     */
    public Map<ByteString, FileCountStats> getTenantUsers(ByteString tenantUuid) {
    	TenantCache tenantCache = tenantCaches.get(tenantUuid);
    	return tenantCache == null ? null : tenantCache.userUsages;
    }
    
    /**
     * Returns the usage map tracking the groups of the given tenant
     * or null if the tenant has not been seen yet.
     */
    public Map<ByteString, FileCountStats> getTenantGroups(ByteString tenantUuid) {
    	TenantCache tenantCache = tenantCaches.get(tenantUuid);
    	return tenantCache == null ? null : tenantCache.groupUsages;
    }
    
    /** 
     * Returns a map with all the failure domains that are currently used by a tenant.
     * If no tenant id is passed all global failure domains are returned.
     */
    public Map<ByteString, FileCountStats> getFailureDomainUsages(ByteString tenantId) {
    	if (tenantId == null) {
    		// With a null tenant, failure domain usages come from createdIds, the same map that
    		// device deltas are also applied to.
    		return createdIds;
    	} else {
    		TenantCache tenantCache = tenantCaches.get(tenantId);
    		return tenantCache == null ? null : tenantCache.getFailureDomainUsages();
    	}
    }

    /** 
     * Returns a map with all failure domains that are currently used by a volume.
     */
	public Map<ByteString, ? extends FileCountStats> getVolumeFailureDomainUsages(ByteString volumeUuid) {
		VolumeUsageCache volumeCache = volumeCaches.get(volumeUuid);
		return volumeCache == null ? null : volumeCache.getFailureDomainUsages();
	}

	public FileCountStats getFailureDomainUsage(ByteString tenantId, ByteString domainId) {
    	if (tenantId == null) {
    		// With a null tenant the lookup goes to removedIds, which receives the domain deltas.
    		return removedIds.get(domainId);
    	} else {
    		TenantCache tenantCache = tenantCaches.get(tenantId);
    		return tenantCache == null ? null : tenantCache.domainUsages.get(domainId);
    	}
    }
    
	public FileCountStats getVolumeExternalStorageUsage(ByteString volumeUuid, ByteString externalStorageId) {
		VolumeUsageCache volumeCache = volumeCaches.get(volumeUuid);
		return volumeCache == null ? null : volumeCache.getExternalStorageUsage(externalStorageId);
	}
    
    /**
     * Returns a usage map with all external storage IDs that are currently used by a tenant.
     * If no tenant id is passed all global storage IDs are returned.
     */
    public Map<ByteString, FileCountStats> getExternalStorageUsages(ByteString tenantId) {
    	if (tenantId == null) {
    		// With a null tenant this returns removedIds, the same map used for the global failure
    		// domain lookups.
    		return removedIds;
    	} else {
    		TenantCache tenantCache = tenantCaches.get(tenantId);
    		return tenantCache == null ? null : tenantCache.getExternalStorageUsages();
    	}
    }
    
    public Map<ByteString, ? extends FileCountStats> getVolumeExternalStorageUsages(ByteString volumeUuid) {
		VolumeUsageCache volumeCache = volumeCaches.get(volumeUuid);
		return volumeCache == null ? null : volumeCache.getExternalStorageUsages();
	}

    public long getVolumeCatchUpRequiredFileCount(ByteString volumeUuid) {
        VolumeUsageCache volumeCache = volumeCaches.get(volumeUuid);
        return volumeCache == null ? 0 : volumeCache.getCatchUpRequiredFileCount();
    }
    
    /**
     * Configures the given listener to being notified of usage changes.
     */
    public void setListener(QuotaSource listener) {
    	assert listener != null;
    	this.listener = listener;
    }

    /**
     * Sets the resource and alert manager to propagate changes.
     */
    public void setResourceManagers(ResourceManager resourceManager,
                                    QuotaNotifier alertNotifier) {
    	assert resourceManager != null;
    	assert alertNotifier != null;
    	
    	this.resourceManager = resourceManager;
    	this.alertNotifier = alertNotifier;
    }

    public void recordVolumeUsage(ByteString tenantId, ByteString volumeId,
            ACCOUNTINGDATAMODEL.VolumeUsage update) {
        UsageGroup changeSet = new  UsageGroup();
        Collection<UsageGroup> affected = applyChanges(tenantId,
                volumeCaches.computeIfAbsent(volumeId, new VolumeUsageCacheFactory (this, update, changeSet, tenantId)).applyUsage(update));
        changeSet.setConsumingEntity(ConsumingEntity.Type.VOLUME, tenantId);
        affected.add(changeSet);
        notifyChanges(affected);
    }

    public VolumeUsageResult recordMrcVolumeUsage(ByteString tenantId,
            MRCMANAGEMENT.VolumeUsage usage, long lastUpdateTimestampMs) {
    	UsageGroup changeSet = new UsageGroup();
        // Every newly seen volume is marked as added, even if this first update carries no usage.
        VolumeUsageCache volumeCache = volumeCaches.computeIfAbsent(usage.getVolumeUuidBytes(), new VolumeCacheFactory(this, changeSet, tenantId));
        Collection<UsageGroup> affected = applyChanges(tenantId,
                volumeCache.applyMrcUsage(usage, lastUpdateTimestampMs));
        changeSet.setConsumingEntity(ConsumingEntity.Type.VOLUME, tenantId);
        affected.add(changeSet);
        notifyChanges(affected);

        // Marking synced before returning means the caller must persist the returned snapshot;
        // otherwise that interval is skipped until the next period passes.
        if (volumeCache.needsSync(WRITE_THROUGH_PERIOD.getInMs())) {
            volumeCache.markSynced();
            return new VolumeUsageResult(usage.getVolumeUuid(), volumeCache.toProto());
        }
        return null;
    }

    /**
     * Drops the usage for a volume and notifies the listener of the drained entries.
     */
    public void removeVolume(ByteString tenantId, ByteString volumeUuid) {
        // Removing first ensures concurrent updates cannot add to the cache while it is drained; a
        // missing volume produces no notifications.
        VolumeUsageCache volumeCache = volumeCaches.remove(volumeUuid);
        if (volumeCache != null) {
            Collection<UsageGroup> changes = applyChanges(tenantId,
                    volumeCache.drainUsage());
            UsageGroup changeSet = new UsageGroup();
            changeSet.secondaryEntries.add(volumeUuid);
            changeSet.setConsumingEntity(ConsumingEntity.Type.VOLUME, tenantId);
            changes.add(changeSet);
            notifyChanges(changes);
        }
    }

    private Collection<UsageGroup> applyChanges(ByteString tenantId, UsageChanges usage) {
    	// A null change set still yields a mutable list, because callers add the volume change set
    	// to it.
    	if(usage == null) {
    		return new ArrayList<>();
    	}
        // Capture the current state and apply usage changes.
        boolean tenantWasTracked = tenantCaches.containsKey(tenantId);
        TenantCache tenantCache = tenantCaches.computeIfAbsent(tenantId, TenantCache.FACTORY);

        Collection<UsageGroup> changes = usage.computeChanges(tenantId, globalUsage, tenantCache,
                globalQuotaEntries, createdIds, removedIds);
                
        UsageGroup changeSet = new UsageGroup();
        // Tenant has no usage left and is no longer tracked.
        if (tenantCache.isEmpty()) {
            tenantCaches.remove(tenantId);
            if (tenantWasTracked) {
            	changeSet.secondaryEntries.add(tenantId);
            }
        } else if (!tenantWasTracked) {
            // Newly tracked tenant.
        	changeSet.primaryEntries.add(tenantId);
        }
        changeSet.setConsumingEntity(ConsumingEntity.Type.TENANT, null);
        changes.add(changeSet);
        return changes;
    }
    
    private void notifyChanges(Collection<UsageGroup> changes) {
        // Without a listener no quota recompute or alert handling happens at all.
        if (listener == null) {
            return;
        }
        QuotaAlerts alerts = new QuotaAlerts();
        for (UsageGroup change : changes) {
            // Removals are processed before additions within each group, and groups in list order,
            // so the volume or tenant group added last is handled last.
            for (ConsumingEntity ce : change.getSecondaryEntries()) {
            	listener.removeInactiveLimits(ce);
            }
            for (ConsumingEntity ce : change.getPrimaryEntries()) {
            	alerts.add(listener.recomputeQuotas(ce));
            }
        }
        handleQuotaAlerts(alerts);
    }

    void handleQuotaAlerts(QuotaAlerts alerts) {
        switch (alerts.getLevel()) {
        // Intentional fall-through: out-of-quota levels also send low-on-quota alerts.
        // resourceManager is assumed to be set whenever such alerts occur.
        case OUT_OF_QUOTA:
        case OUT_AND_LOW:
            resourceManager.refresh();
            Set actualOutOfQuota = alerts.getOutOfQuota();
            if (!actualOutOfQuota.isEmpty() && alertNotifier != null) {
                alertNotifier.notifyOutOfQuota(actualOutOfQuota);
            }
            Set resolvedOutOfQuota = alerts.getOutOfQuotaResolved();
            if (!resolvedOutOfQuota.isEmpty() && alertNotifier != null) {
                alertNotifier.notifyOutOfQuotaResolved(resolvedOutOfQuota);
            }
        case LOW_ON_QUOTA:
            Set actualLowOnQuota = alerts.getLowOnQuota();
            if (!actualLowOnQuota.isEmpty() && alertNotifier != null) {
                alertNotifier.notifyLowOnQuota(actualLowOnQuota);
            }
        default:
            break;
        }
    }

    private static Collection<Long> toLongs(Collection<ByteString> ids) {
        if (ids == null) {
            return null;
        }
        Collection<Long> longIds = new ArrayList<>(ids.size());
        for (ByteString id : ids) {
            // Each id must be at least 8 bytes; the first 8 are read as a big-endian long.
            longIds.add(Longs.fromByteArray(id.toByteArray()));
        }
        return longIds;
    }
}

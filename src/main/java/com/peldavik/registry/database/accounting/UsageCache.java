/*
 * Serves usage queries from an AccountingRegistry and writes per-volume usage records into a
 * Table2. The registry sits in a volatile field that replaceCache can swap; methods that change
 * state are synchronized, while read methods only read the volatile field. The three top-consumer
 * queries build a multimap keyed by ConsumerSpec with sorted values, and addConsumerEntry with
 * isTopCandidate keeps each value set at no more than maxEntries. Failure-domain maps come from
 * the registry with encoded ByteString keys, and toEnumMap turns them into FailureDomain-keyed
 * maps. updateUsage writes changed volume records into a caller's batch, and persist inserts
 * records for volumes that have none yet.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.ACCOUNTINGDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCMANAGEMENT;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;
import com.peldavik.common.placement.failuredomain.FailureDomain;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.ACCOUNTING.ConsumerType;
import com.peldavik.proto.ACCOUNTING.Entity;
import com.peldavik.proto.ACCOUNTING.Entity.Builder;
import com.peldavik.proto.ACCOUNTING.Entity.Type;
import com.peldavik.proto.ACCOUNTING.GetTopConsumerResponse.Consumer;
import com.peldavik.proto.ACCOUNTING.ResourceType;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.usage.AccountingRegistry;
import com.peldavik.registry.database.usage.EntityUsage;
import com.peldavik.registry.database.usage.QuotaSource;
import com.peldavik.registry.database.usage.VolumeUsageCache;
import com.peldavik.registry.database.usage.VolumeUsageResult;
import com.peldavik.registry.publisher.ResourceManager;
import com.peldavik.registry.quota.QuotaNotifier;
import com.peldavik.registry.usage.FileCountStats;
import com.peldavik.registry.usage.UsageSource;
import com.peldavik.replication.errors.ErrorChecks;
import com.peldavik.systemstate.FileStatsRegistry;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class UsageCache implements FileStatsRegistry, UsageSource {
	
    /**
     * Shared immutable result for an unknown volume cache; callers must not modify it.
     */
    private static final Multimap EMPTY = ImmutableMultimap.of();
	
	/**
	 * Collections2.transform returns a lazy view, so these functions run on each access to the
	 * views built by getVolumeEntries and getTenantEntries.
	 */
	private static final Function volumeFunction = new VolumeFunction();
    private static final Function tenantFunction = new TenantFunction();

	final Table2 store;

	/**
	 * Volatile so the unsynchronized read methods see a registry swapped in by replaceCache.
	 */
	private volatile AccountingRegistry cache;

	public UsageCache(Table2 store, AccountingRegistry cache_) 
	{
		this.store       = store;
		this.cache = cache_;
	}

    /**
     * Goes to the current registry only; replaceCache hands the old registry to copyServicesFrom
     * on the new one.
     */
    public synchronized void setResourceManagers(ResourceManager resourceManager, QuotaNotifier quotaNotifier_) 
    {
        cache.setResourceManagers(resourceManager, quotaNotifier_);
    }

    /** The quotas that the usage changes are reported to from now on. */
    public synchronized void setListener(QuotaSource listener)
    {
        cache.setListener(listener);
    }
	
	@Override
    public FileCountStats getTotals()
	{
		return cache.getGlobalUsage();
	}
	
	@Override
	public FileCountStats getTotalsById(long id) {
		return cache.getGlobalQuotaEntry(id);
	}
	
	public FileCountStats getTotalsByKey(ByteString tenantId) {
		return cache.getTenantUsage(tenantId);
	}

	public Map<ByteString, FileCountStats> getTenants()
	{
		return cache.getTenantUsages();
	}

	@Override
    public FileCountStats getTotalsOf(ByteString volumeId)
	{
		return cache.getVolumeTotalUsage(volumeId);
	}

    public Map<ByteString, VolumeUsageCache> getVolumes(ByteString tenantId)
    {
        return cache.getVolumeCachesForTenant(tenantId);
    }
    
    public Map<ByteString, FileCountStats> getUsers(ByteString volumeId) {
        // The raw cast only changes the declared value type of the returned map.
        return (Map) cache.getVolumeSnapshotUsages(volumeId);
    }
    
    public Collection<Long> getGroups(ByteString tenantId) {
        return cache.getDeviceIds(tenantId);
    }

	public FileCountStats getUsageOf(ByteString tenantId, ByteString deviceId)
	{
		return cache.getTenantUserUsage(tenantId, deviceId);
	}
	
    public FileCountStats getUserUsage(ByteString volumeId, ByteString snapshotId)
    {
        return cache.getVolumeUserUsage(volumeId, snapshotId);
    }

    public Map<ByteString, FileCountStats> getSnapshots(ByteString tenantId)
    {
        return cache.getTenantUsers(tenantId);
    }
    
    public FileCountStats getVolumeUsage(ByteString tenantId, ByteString userId)
    {
        return cache.getTenantGroupUsage(tenantId, userId);
    }

    public FileCountStats getTenantUsage(ByteString tenantId, ByteString groupId)
    {
        return cache.getVolumeGroupUsage(tenantId, groupId);
    }
    
    public Map<ByteString, FileCountStats> getExternalStorages(ByteString tenantId)
    {
        return cache.getTenantGroups(tenantId);
    }

    public Map<FailureDomain, FileCountStats> getFailureDomains(ByteString tenantId)
    {
        // A null map from the registry passes through toEnumMap as null.
        return toEnumMap(cache.getFailureDomainUsages(tenantId));
    }

    @Override
    public Map<FailureDomain, FileCountStats> getFailureDomainUsage(ByteString volumeId) {
        return toEnumMap(cache.getVolumeFailureDomainUsages(volumeId));
    }

    /**
     * The files of a volume still in progress per replication anchor, for its async replication
     * progress: a file not yet fetched is a stub, accounted as the volume's external storage usage
     * of its source connection (null: volume not seen yet).
     */
    public Map<ByteString, FileCountStats> getInProgressStats(ByteString volumeId) {
        // Delegates to getAccounts with the volume id.
        return getAccounts(volumeId);
    }

    public Map<ByteString, FileCountStats> getSnapshotsOf(ByteString volumeId)
    {
        return cache.getExternalStorageUsages(volumeId);
    }
    
    public FileCountStats getGroupUsage(ByteString tenantId, ByteString domain)
    {
        return cache.getFailureDomainUsage(tenantId, domain);
    }

    public FileCountStats getFailureDomainUsageOf(ByteString volumeId, ByteString tenant)
    {
        return cache.getVolumeExternalStorageUsage(volumeId, tenant);
    }
    
    public Map<ByteString, FileCountStats> getAccounts(ByteString tenantId)
    {
        return (Map) cache.getVolumeExternalStorageUsages(tenantId);
    }

    @Override
    public long getUsageBytes(ByteString volumeId)
    {
        return cache.getVolumeCatchUpRequiredFileCount(volumeId);
    }

    /**
     * Ranks consumers inside the single VolumeUsageCache found for the given id. For each
     * requested consumer type, ConsumerSpec.forTypes builds one spec per resource type, and every
     * entity's value for that resource is offered to the bucket for that spec. The asserts only
     * run with assertions enabled.
     */
    public Multimap getTopConsumers(ByteString tenantId, Collection consumersToReport, Collection resourceTypes, int maxEntries)
    {
        assert !consumersToReport.isEmpty();
        assert !resourceTypes.isEmpty();
        assert maxEntries > 0;

        VolumeUsageCache usageCache = cache.getVolumeCache(tenantId);
        if (usageCache == null) {
            return EMPTY;
        }

        // Hash keys with tree-set values; isTopCandidate compares against and evicts the first
        // element in BY_USAGE order. byConsumer.get returns a live view, so adding to it fills the
        // multimap and empty buckets leave no key.
        SortedSetMultimap byConsumer = MultimapBuilder.hashKeys().treeSetValues(ConsumerOrder.BY_USAGE).build();

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.USERS)) {
            Collection userSpecs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.USERS, resourceTypes);
            for (EntityUsage userUsage : (Collection<EntityUsage>) usageCache.getUserUsages()) {
                for (ConsumerSpec spec : (Collection<ConsumerSpec>) userSpecs) {
                    addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.USER,
                            userUsage.getIdentifier(), usageCache.getTenantId(),
                            getResourceValue(spec.resourceType, userUsage));
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.GROUPS)) {
            Collection groupSpecs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.GROUPS, resourceTypes);
            for (EntityUsage groupUsage : (Collection<EntityUsage>) usageCache.getGroupUsages()) {
                for (ConsumerSpec spec : (Collection<ConsumerSpec>) groupSpecs) {
                    addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.GROUP,
                            groupUsage.getIdentifier(), usageCache.getTenantId(),
                            getResourceValue(spec.resourceType, groupUsage));
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.FAILURE_DOMAINS)) {
            Collection failureDomainSpecs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.FAILURE_DOMAINS, resourceTypes);
            // toEnumMap returns null for a null map, hence the check below.
            EnumMap domains = toEnumMap(usageCache.getFailureDomainUsages());

            if (domains != null) {
                for (Map.Entry<FailureDomain, FileCountStats> entry : (Set<Map.Entry<FailureDomain, FileCountStats>>) domains.entrySet()) {
                    for (ConsumerSpec spec : (Collection<ConsumerSpec>) failureDomainSpecs) {
                        // Failure-domain consumers carry no identifier; the domain type taken from
                        // the map key identifies them instead.
                        addConsumerEntry(byConsumer.get(spec), maxEntries,
                                ACCOUNTING.Entity.Type.FAILURE_DOMAIN,
                                null, usageCache.getTenantId(),
                                FailureDomain.getFailureDomainTypeForDistance(entry.getKey()),
                                getResourceValue(spec.resourceType, entry.getValue()));
                    }
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.VOLUME_SNAPSHOT)) {
            Collection userSnapshotSpecs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.VOLUME_SNAPSHOT, resourceTypes);
            for (EntityUsage usage : (Collection<EntityUsage>) usageCache.getVolumeSnapshotUsages().values()) {
                for (ConsumerSpec spec : (Collection<ConsumerSpec>) userSnapshotSpecs) {
                    addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.VOLUME_SNAPSHOT,
                            usage.getIdentifier(), usageCache.getTenantId(),
                            getResourceValue(spec.resourceType, usage));
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.EXTERNAL_STORAGE)) {
            Collection externalStorageSpecs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.EXTERNAL_STORAGE, resourceTypes);
            for (EntityUsage usage : (Collection<EntityUsage>) usageCache.getExternalStorageUsages().values()) {
                for (ConsumerSpec spec : (Collection<ConsumerSpec>) externalStorageSpecs) {
                    addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.EXTERNAL_STORAGE,
                            usage.getIdentifier(), usageCache.getTenantId(),
                            getResourceValue(spec.resourceType, usage));
                }
            }
        }

        return byConsumer;
    }

    /**
     * Same ranking over the registry's tenant-keyed lookups; each consumer type whose map is null
     * is skipped, and VOLUMES ranks each volume by its total usage.
     */
    public Multimap getTopConsumersByKey(ByteString tenantId, Collection consumersToReport, Collection resourceTypes, int maxEntries)
    {
        assert !consumersToReport.isEmpty();
        assert !resourceTypes.isEmpty();
        assert maxEntries > 0;

        SortedSetMultimap byConsumer = MultimapBuilder.hashKeys().treeSetValues(ConsumerOrder.BY_USAGE).build();

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.USERS)) {
            Map usages = cache.getTenantUsers(tenantId);
            if (usages != null) {
                Collection userSpecs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.USERS, resourceTypes);
                for (Map.Entry<ByteString, FileCountStats> entry : (Set<Map.Entry<ByteString, FileCountStats>>) usages.entrySet()) {
                    for (ConsumerSpec spec : (Collection<ConsumerSpec>) userSpecs) {
                        addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.USER,
                                entry.getKey(), tenantId,
                                getResourceValue(spec.resourceType, entry.getValue()));
                    }
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.GROUPS)) {
            Map usages = cache.getTenantGroups(tenantId);
            if (usages != null) {
                Collection groupSpecs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.GROUPS, resourceTypes);
                for (Map.Entry<ByteString, FileCountStats> entry : (Set<Map.Entry<ByteString, FileCountStats>>) usages.entrySet()) {
                    for (ConsumerSpec spec : (Collection<ConsumerSpec>) groupSpecs) {
                        addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.GROUP,
                                entry.getKey(), tenantId,
                                getResourceValue(spec.resourceType, entry.getValue()));
                    }
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.FAILURE_DOMAINS)) {
            EnumMap usages = toEnumMap(cache.getFailureDomainUsages(tenantId));
            if (usages != null) {
                Collection failureDomainSpecs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.FAILURE_DOMAINS, resourceTypes);
                for (Map.Entry<FailureDomain, FileCountStats> entry : (Set<Map.Entry<FailureDomain, FileCountStats>>) usages.entrySet()) {
                    for (ConsumerSpec spec : (Collection<ConsumerSpec>) failureDomainSpecs) {
                        addConsumerEntry(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.FAILURE_DOMAIN,
                                null, tenantId,
                                FailureDomain.getFailureDomainTypeForDistance(entry.getKey()),
                                getResourceValue(spec.resourceType, entry.getValue()));
                    }
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.VOLUMES)) {
            Map usages = cache.getVolumeCachesForTenant(tenantId);
            if (usages != null) {
                Collection specs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.VOLUMES, resourceTypes);
                for (Map.Entry<ByteString, VolumeUsageCache> entry : (Set<Map.Entry<ByteString, VolumeUsageCache>>) usages.entrySet()) {
                    // Every volume returned for a tenant is expected to report that same tenant
                    // id.
                    assert tenantId.equals(entry.getValue().getTenantId());
                    for (ConsumerSpec spec : (Collection<ConsumerSpec>) specs) {
                        addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.VOLUME,
                                entry.getKey(), tenantId,
                                getResourceValue(spec.resourceType, entry.getValue().getTotalUsage()));
                    }
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.EXTERNAL_STORAGE)) {
            Map usages = cache.getExternalStorageUsages(tenantId);
            if (usages != null) {
                Collection specs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.EXTERNAL_STORAGE, resourceTypes);
                for (Map.Entry<ByteString, FileCountStats> entry : (Set<Map.Entry<ByteString, FileCountStats>>) usages.entrySet()) {
                    for (ConsumerSpec spec : (Collection<ConsumerSpec>) specs) {
                        addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.EXTERNAL_STORAGE,
                                entry.getKey(), tenantId,
                                getResourceValue(spec.resourceType, entry.getValue()));
                    }
                }
            }
        }
        return byConsumer;
    }
	
	/**
	 * Runs in one batch: it registers a VolumeUsageWriter on the store, then inserts a record for
	 * each volume cache that has none stored yet, then commits.
	 */
	public synchronized void persist() {
		try (DatabaseTransaction t_ = store.newBatch()) {
		    // The same map is passed to the writer and iterated below.
		    Map volumeCaches = cache.getVolumeCachesForTenant(null);

		    store.addSecondaryIndex(new VolumeUsageWriter(this, volumeCaches, t_));

			for (Map.Entry<ByteString, VolumeUsageCache> entry : (Set<Map.Entry<ByteString, VolumeUsageCache>>) volumeCaches.entrySet()) {
				String volumeId = entry.getKey().toStringUtf8();
				ACCOUNTINGDATAMODEL.VolumeUsage u = entry.getValue().toProto();
			    // Existing records are left untouched here; updateUsage keeps them current.
			    if (store.getInBatch(volumeId, t_) == null) {
			        store.putIn(volumeId, u, t_);
			    }		    
			}
			
			// Failures from the commit are caught below, so persist never throws to its caller.
			t_.commit();
      } catch (Exception e) {
			// Suppressed error kinds are dropped silently; other ErrorResponseExceptions (thrown
			// unchecked by the commit) are logged at level 6, unexpected exceptions with stack at
			// level 4.
			if (e instanceof ErrorResponseException) {
				if (!ErrorChecks.isExpectedException((ErrorResponseException) e)) {
					Logging.logMessage(Logging.LEVEL_INFO, this, "persisting the volume usage cache has failed due to exception: %s", e.getMessage());
				}
				// The return keeps the warning below for exceptions of other kinds.
				return;
			}
          Logging.logError(Logging.LEVEL_WARN, this, "persisting the volume usage cache has failed", e);
      }
	}

    /**
     * Services are copied before the volatile assignment, so a reader that sees the new registry
     * also sees its services.
     */
    synchronized void replaceCache(AccountingRegistry newUsageCache)
    {
        newUsageCache.copyServicesFrom(cache);
        this.cache = newUsageCache;
    }

    /**
     * System-wide ranking. USERS and GROUPS requests are only logged and yield no entries.
     */
    public Multimap getSystemTopConsumers(Collection consumersToReport, Collection resourceTypes, int maxEntries)
    {
        assert !consumersToReport.isEmpty();
        assert !resourceTypes.isEmpty();
        assert maxEntries > 0;

        SortedSetMultimap byConsumer = MultimapBuilder.hashKeys().treeSetValues(ConsumerOrder.BY_USAGE).build();

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.USERS) || consumersToReport.contains(ACCOUNTING.ConsumerType.GROUPS)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "System top consumer query does not yet support USERS and GROUPS.");
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.VOLUMES)) {
            Map volumeCaches = cache.getVolumeCachesForTenant(null);
            Collection specs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.VOLUMES, resourceTypes);

            for (Map.Entry<ByteString, VolumeUsageCache> entry : (Set<Map.Entry<ByteString, VolumeUsageCache>>) volumeCaches.entrySet()) {
                for (ConsumerSpec spec : (Collection<ConsumerSpec>) specs) {
                    addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.VOLUME,
                            entry.getKey(), entry.getValue().getTenantId(),
                            getResourceValue(spec.resourceType, entry.getValue().getTotalUsage()));
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.TENANTS)) {
            Map usages = cache.getTenantUsages();
            Collection specs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.TENANTS, resourceTypes);
            for (Map.Entry<ByteString, FileCountStats> entry : (Set<Map.Entry<ByteString, FileCountStats>>) usages.entrySet()) {
                for (ConsumerSpec spec : (Collection<ConsumerSpec>) specs) {
                    addConsumer(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.TENANT,
                            entry.getKey(), entry.getKey(),
                            getResourceValue(spec.resourceType, entry.getValue()));
                }
            }
        }

        if (consumersToReport.contains(ACCOUNTING.ConsumerType.FAILURE_DOMAINS)) {
            EnumMap usages = toEnumMap(cache.getFailureDomainUsages(null));
            Collection specs = ConsumerSpec.forTypes(ACCOUNTING.ConsumerType.FAILURE_DOMAINS, resourceTypes);
            for (Map.Entry<FailureDomain, FileCountStats> entry : (Set<Map.Entry<FailureDomain, FileCountStats>>) usages.entrySet()) {
                for (ConsumerSpec spec : (Collection<ConsumerSpec>) specs) {
                    // ByteString.EMPTY stands in for the tenant because a protobuf bytes setter
                    // rejects null.
                    addConsumerEntry(byConsumer.get(spec), maxEntries, ACCOUNTING.Entity.Type.FAILURE_DOMAIN,
                            null, ByteString.EMPTY,
                            FailureDomain.getFailureDomainTypeForDistance(entry.getKey()),
                            getResourceValue(spec.resourceType, entry.getValue()));
                }
            }
        }

        return byConsumer;
    }
	
	public Iterable getVolumeEntries() {
	    return Collections2.transform(cache.getGlobalQuotaEntries(), volumeFunction);
	}
	
    public Iterable getTenantEntries() {
        return Collections2.transform(cache.getVolumeCacheEntries(), tenantFunction);
    }

    /**
     * Reads outside any batch, so writes in an uncommitted batch are not seen.
     */
    ACCOUNTINGDATAMODEL.VolumeUsage loadUsage(String key) {
        ACCOUNTINGDATAMODEL.VolumeUsage usage = (ACCOUNTINGDATAMODEL.VolumeUsage) store.get(key);
        return usage;
    }
	
    /**
     * Records a volume usage report and persists the result if it changed.
     */
	synchronized void updateUsage(ByteString volumeId, MRCMANAGEMENT.VolumeUsage snapshotVolume, long time_, DatabaseTransaction t) {
        VolumeUsageResult result = cache.recordMrcVolumeUsage(volumeId, snapshotVolume, time_);
        if (result == null) {
            return;
        }
        ACCOUNTINGDATAMODEL.VolumeUsage usage = (ACCOUNTINGDATAMODEL.VolumeUsage) store.getInBatch(result.volumeId, t);
        if (usage == null || !usage.equals(result.usage)) {
            store.putIn(result.volumeId, result.usage, t);
        }
    }

	/**
	 * Deletes the store entry keyed by the name within the batch, then removes the volume from the
	 * in-memory registry straight away, before the batch is committed.
	 */
	synchronized void storeVolumeName(String volumeId, String name, DatabaseTransaction t) {
		store.deleteIn(name, t);
		cache.removeVolume(ByteString.copyFromUtf8(volumeId), ByteString.copyFromUtf8(name));
	}
	
	/**
	 * The aggregate PHYSICAL_BYTES and ALLOCATED_BYTES cases sum the three media tiers, e.g. HDD
	 * 100, SSD 20 and NVMe 5 give 125. Any other unlisted type throws
	 * UnsupportedOperationException, which propagates out of the top-consumer queries.
	 */
	static long getResourceValue(ACCOUNTING.ResourceType resourceType, FileCountStats stats) 
	{
        switch (resourceType) {
        case DIRECTORY_COUNT:
            return stats.getDirectoryCount();
        case FILE_COUNT:
            return stats.getFileCount();
        case FILE_WITH_ERROR_COUNT:
            return stats.getErrorCount();
        case LOGICAL_BYTES:
            return stats.getLogicalBytes();
        case PHYSICAL_BYTES:
            return stats.getHddPhysicalBytes() + stats.getSsdPhysicalBytes() + stats.getNvmePhysicalBytes();
        case ALLOCATED_BYTES:
            return stats.getHddAllocatedBytes() + stats.getSsdAllocatedBytes() + stats.getNvmeAllocatedBytes();
        case SPECIAL_FILES_COUNT:
            return stats.getSpecialFilesCount();
        case VOLUME_COUNT:
            return stats.getVolumeCount();
        case HDD_ALLOCATED_BYTES:
            return stats.getHddAllocatedBytes();
        case HDD_PHYSICAL_BYTES:
            return stats.getHddPhysicalBytes();
        case SSD_ALLOCATED_BYTES:
            return stats.getSsdAllocatedBytes();
        case SSD_PHYSICAL_BYTES:
            return stats.getSsdPhysicalBytes();
        case NVME_ALLOCATED_BYTES:
            return stats.getNvmeAllocatedBytes();
        case NVME_PHYSICAL_BYTES:
            return stats.getNvmePhysicalBytes();
        default:
            throw new UnsupportedOperationException("Unsupported resource type: " + resourceType);
        }
	}

    static void addConsumer(SortedSet consumers,
                            int maxEntries,
                            ACCOUNTING.Entity.Type type,
                            ByteString id,
                            ByteString tenantId,
                            long value) {
        // No failure domain type is set for these consumer types.
        addConsumerEntry(consumers, maxEntries, type, id, tenantId, null, value);
    }

    /**
     * adds a new consumer entry to the set, if the resource count
     * analysed is high enough and respects the maximum entries. Removes an entry, if
     * that is the case.
     */
    private static void addConsumerEntry(SortedSet consumers,
                                    int maxEntries,
                                    ACCOUNTING.Entity.Type type,
                                    ByteString id,
                                    ByteString tenantId,
                                    GLOBALCONFIGURATION.FailureDomainType failureDomainType,
                                    long value) {

        // The tenant id must be non-null because protobuf setters reject null; the identifier and
        // domain type are optional.
        if (isTopCandidate(consumers, maxEntries, value)) {
            ACCOUNTING.Entity.Builder identifier = ACCOUNTING.Entity.newBuilder().setType(type).setTenantIdBytes(tenantId);
            if (id != null) {
              identifier.setIdentifierBytes(id);
            }
            if (failureDomainType != null) {
              identifier.setFailureDomainType(failureDomainType);
            }
            // isTopCandidate has already made room, so the set stays at no more than maxEntries.
            consumers.add(ACCOUNTING.GetTopConsumerResponse.Consumer.newBuilder()
                    .setIdentifier(identifier)
                    .setUsage(value)
                    .build());
        }
    }

	/**
	 * While the set is below maxEntries, any value qualifies. When it is full, the first element
	 * (the lowest by BY_USAGE) is compared with the value. With maxEntries 3 and usages 10, 40 and
	 * 70, a value of 10 returns false because ties keep the incumbent. A value of 25 removes 10
	 * and returns true, and the caller then adds 25 to give 25, 40 and 70. The removal is a side
	 * effect, so the caller must add the entry after a true result.
	 */
	static boolean isTopCandidate(SortedSet consumers, int maxEntries, long value) {
	    if (consumers.size() == maxEntries) {
	        Iterator it = consumers.iterator();
	        if (it.hasNext()) {
	            ACCOUNTING.GetTopConsumerResponse.Consumer consumer = (ACCOUNTING.GetTopConsumerResponse.Consumer) it.next();
	            if (consumer.getUsage() >= value) {
	                return false;
	            }
	            it.remove();
	        }
	    }
	    return true;
	}

    // a negative encoded number stands for no failure domain
    private static FailureDomain decodeFailureDomain(ByteString domains) {
        // Ints.fromByteArray reads the first four bytes as a big-endian int and throws
        // IllegalArgumentException if fewer than four are given. For example, bytes 00 00 00 02
        // give 2 and FF FF FF FF give -1, which maps to NONE.
        int domain = Ints.fromByteArray(domains.toByteArray());
        return domain< 0 ? FailureDomain.NONE : FailureDomain.getForType(GLOBALCONFIGURATION.FailureDomainType.forNumber(domain));
    }

    /**
     * Returns null for null input. Keys that decode to the same domain overwrite each other, the
     * last one winning. The result iterates in the enum's declaration order.
     */
    private static EnumMap toEnumMap(Map map) 
    {
        if (map == null) {
            return null;
        }

        EnumMap unmarshalled = new EnumMap(FailureDomain.class);
        for (Map.Entry<ByteString, FileCountStats> entry : (Set<Map.Entry<ByteString, FileCountStats>>) map.entrySet()) {
            unmarshalled.put(decodeFailureDomain(entry.getKey()), entry.getValue());
        }
        return unmarshalled;
    }
}

/*
 * Holds the per-dimension deltas from one volume update and folds them into the global,
 * tenant-level and registry-wide usage maps. computeChanges applies the total delta first, then
 * each entity collection, and returns UsageGroups only for user and group transitions; the other
 * collections update their maps without being reported.
 */
package com.peldavik.registry.database.usage;

import com.google.protobuf.ByteString;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.registry.usage.FileCountStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Collection of usage changes for a single volume update.
 */
class UsageChanges {
    private final UsageDelta quota;
    private final Collection<UsageDelta> userEntries;
    private final Collection<UsageDelta> groupEntries;
    private final Collection<UsageDelta> volumeEntries;
    private final Collection<UsageDelta> deviceEntries;
    private final Collection<UsageDelta> domainEntries;

    /**
     * The quota delta may be null, but the collections must not be, since buildChangeSet iterates
     * each of them.
     */
    UsageChanges(UsageDelta quota, Collection<UsageDelta> userEntries,
                 Collection<UsageDelta> groupEntries, Collection<UsageDelta> volumeEntries,
                 Collection<UsageDelta> deviceEntries, Collection<UsageDelta> domainEntries) {
        this.quota = quota;
        this.userEntries = userEntries;
        this.groupEntries = groupEntries;
        this.volumeEntries = volumeEntries;
        this.deviceEntries = deviceEntries;
        this.domainEntries = domainEntries;
    }

    /**
     * Merges the accounting changes in for all dimensions into the provided caches. Returns the
     * UsageGroup objects of the user and group dimensions that track what entities were added a
     * first usage or drained a last usage.
     */
    Collection<UsageGroup> computeChanges(ByteString tenantId, EntityUsage globalUsage,
                                         TenantCache tenantCache, Map<ByteString, FileCountStats> globalQuotaEntries,
                                         Map<ByteString, FileCountStats> createdIds,
                                         Map<ByteString, FileCountStats> removedIds) {
        Collection<UsageGroup> changes = new ArrayList<>();

        // The same total delta goes into both the registry-wide total and this tenant's total, so
        // the two stay in step.
        if (quota != null) {
            quota.applyToUsage(globalUsage);
            quota.applyToUsage(tenantCache.usage);
        }

        UsageGroup changeSet = buildChangeSet(userEntries, tenantCache.userUsages);
        changeSet.setConsumingEntity(ConsumingEntity.Type.USER, tenantId);
        changes.add(changeSet);
        
        changeSet = buildChangeSet(groupEntries, tenantCache.groupUsages);
        changeSet.setConsumingEntity(ConsumingEntity.Type.GROUP, tenantId);
        changes.add(changeSet);

        // Results are dropped from here on: these deltas only update maps, and the device and
        // domain collections are each applied twice, once to the tenant's map and once to a
        // registry-wide map.
        buildChangeSet(deviceEntries, tenantCache.deviceUsages);

        buildChangeSet(deviceEntries, createdIds);

        buildChangeSet(volumeEntries, globalQuotaEntries);

        buildChangeSet(domainEntries, tenantCache.domainUsages);
        buildChangeSet(domainEntries, removedIds);
        return changes;
    }

    private static UsageGroup buildChangeSet(Collection<UsageDelta> changes,
                                               Map<ByteString, FileCountStats> usages) {
    	
        // An entity is reported only when it crosses between absent and present, e.g. user u1
        // absent before and holding usage after lands in primaryEntries, which
        // AccountingRegistry.notifyChanges turns into a quota recomputation; entities that stay
        // present or stay absent are not reported.
        UsageGroup built = new UsageGroup();
        for (UsageDelta usage : changes) {
            // Presence has to be read before applyToMap, because that call may insert or remove
            // the key.
            boolean wasEmpty = !usages.containsKey(usage.entityId);
            boolean hasUsage = usage.applyToMap(usages);
            // Entity now has a usage.
            if (wasEmpty && hasUsage) {
            	built.primaryEntries.add(usage.entityId);
            // Entity no longer has a usage.
            } else if (!wasEmpty && !hasUsage) {
            	built.secondaryEntries.add(usage.entityId);
            }
        }
        return built;
    }
}

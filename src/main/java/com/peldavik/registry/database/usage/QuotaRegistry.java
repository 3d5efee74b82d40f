/*
 * Holds the in-memory quota state: the enforced limit for each (unit, entity) cell, the default
 * pools, and the sets of cells that are exceeded or nearly exceeded, all guarded by one
 * StampedLock. The mutators (setQuota, removeQuota, setSystemQuotas, recomputeQuotas,
 * recalculateAll) take the write lock and return QuotaAlerts describing state changes. Most of
 * them funnel into applyQuota, which stores a limit, reads current usage through getUsage from
 * UsageCache or SystemStats, and classifies it with isExceeding and isOverThreshold. Default pools
 * are expanded into per-entity limits by re-entering applyQuota with the pool's entity made
 * concrete. The query methods take the read lock and build fresh collections instead of exposing
 * the internal tables.
 */
package com.peldavik.registry.database.usage;

import com.peldavik.proto.QUOTADATAMODEL;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.protobuf.ByteString;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.foundation.concurrent.LockGuard;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type;
import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL.Resource;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;
import com.peldavik.registry.database.accounting.QuotaManager;
import com.peldavik.registry.database.accounting.UsageCache;
import com.peldavik.registry.quota.QuotaAlerts;
import com.peldavik.registry.usage.FileCountStats;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.StampedLock;

/**
 * Tracks active quota limits and whether entities currently exceed or nearly exceed them.
 * <p>
 * The tracked limits and their usage may be retrieved with
 * {@link #listLimits(java.util.Collection, java.util.Collection, com.google.protobuf.ByteString)}.
 */
public class QuotaRegistry implements QuotaSource {

    /**
     * A dummy entity that represents system-wide quotas.
     * Its identifiers are not used and are left empty.
     */
    public static final QUOTADATAMODEL.ConsumingEntity systemEntity =
            QUOTADATAMODEL.ConsumingEntity.newBuilder()
                    .setType(QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM)
                    .build();

    /**
     * 2^40 bytes, which is 1,099,511,627,776, subtracted from system physical-space usage as a
     * tolerance before comparing against the limit.
     */
    public static final long TEBIBYTE = (1L << 40);

    /**
     * Data necessary for calculating the usage of quotas.
     */
    private final UsageCache database;
    /**
     * The latest stats, used to calculate the usage of physical disk space.
     */
    private final SystemStats systemStats;

    /**
     * Common lock to all the maps.
     */
    private final StampedLock lock = new StampedLock();

    /**
     * Contains the currently enforced limits for each entity and unit.
     */
    @SuppressWarnings("UnstableApiUsage")
    final Table<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QuotaUsageRecord>
            limits;

    /**
     * Contains the default quota pools, keyed by unit and pool entity.
     */
    @SuppressWarnings("UnstableApiUsage")
    final Table<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity, QUOTADATAMODEL.QuotaPool>
            pools;
    /**
     * Contains the currently violated limits.
     */
    final SetMultimap<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity> exceeded;
    /**
     * Contains the limits whose usage is above the low-on-quota threshold.
     */
    final SetMultimap<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity> nearlyExceeded;

    /**
     * Key in the pools table for every tenant default pool; toPoolEntity maps any TENANT entity to
     * this value, so tenant defaults are not separated by tenant.
     */
    private static final QUOTADATAMODEL.ConsumingEntity tenantEntity =
            QUOTADATAMODEL.ConsumingEntity.newBuilder().setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT).build();


    /**
     * Fraction of the limit above which a cell counts as nearly exceeded; the comparison is strict
     * and the default is 0.9.
     */
    private static final DoubleConstant lowOnQuotaThreshold =
            new DoubleConstant("registry.quota.lowOnQuota.threshold", 0.9);

    /**
     * Only stores the collaborators and creates empty state; no limits or pools exist until the
     * setters are called.
     */
    @SuppressWarnings("UnstableApiUsage")
    public QuotaRegistry(UsageCache database, SystemStats systemStats) {
        this.database = database;
        this.systemStats = systemStats;

        // The Guava hash tables and multimaps are not synchronized, so every read and write of
        // them in this class is meant to happen under the lock.
        limits = HashBasedTable.create();
        pools = HashBasedTable.create();
        // Enum-keyed multimaps with hash sets of values, so a (unit, entity) pair appears at most
        // once and put/remove report whether the state actually changed, which drives alert
        // generation.
        exceeded = MultimapBuilder.enumKeys(QUOTADATAMODEL.Resource.Unit.class).hashSetValues().build();
        nearlyExceeded = MultimapBuilder.enumKeys(QUOTADATAMODEL.Resource.Unit.class).hashSetValues().build();
    }

    /**
     * True only if the requester is currently recorded as over its limit for this unit;
     * nearly-exceeded cells give false.
     */
    public boolean isExceeded(QUOTADATAMODEL.ConsumingEntity requester, QUOTADATAMODEL.Resource.Unit resource) {
        try (LockGuard lg = LockGuard.acquireRead(lock)) {
            return exceeded.get(resource).contains(requester);
        }
    }

    /**
     * Builds a new multimap, so callers may modify the result without affecting the registry; a
     * null or empty units collection means all units.
     */
    public SetMultimap<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity>
    getExceeded(Collection<QUOTADATAMODEL.Resource.Unit> units) {
        try (LockGuard lg = LockGuard.acquireRead(lock)) {
            SetMultimap<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity> newMap;
            if (units != null && !units.isEmpty()) {
                newMap = MultimapBuilder.enumKeys(QUOTADATAMODEL.Resource.Unit.class).hashSetValues().build();
                for (QUOTADATAMODEL.Resource.Unit unit : units) {
                    newMap.putAll(unit, exceeded.get(unit));
                }
            } else {
                newMap = MultimapBuilder.enumKeys(QUOTADATAMODEL.Resource.Unit.class).hashSetValues().build(exceeded);
            }
            // The system entity is dropped so the result lists only real consumers; system-wide
            // state is reported by getExceededUnits instead.
            removeEntity(newMap, systemEntity);
            return newMap;
        }
    }

    /**
     * Same shape as getExceeded but over the nearly-exceeded set, also copied and with the system
     * entity removed.
     */
    public SetMultimap<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity>
    getNearlyExceeded(Collection<QUOTADATAMODEL.Resource.Unit> units) {
        try (LockGuard lg = LockGuard.acquireRead(lock)) {
            SetMultimap<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity> newMap;
            if (units != null && !units.isEmpty()) {
                newMap = MultimapBuilder.enumKeys(QUOTADATAMODEL.Resource.Unit.class).hashSetValues().build();
                for (QUOTADATAMODEL.Resource.Unit unit : units) {
                    newMap.putAll(unit, nearlyExceeded.get(unit));
                }
            } else {
                newMap = MultimapBuilder.enumKeys(QUOTADATAMODEL.Resource.Unit.class).hashSetValues().build(nearlyExceeded);
            }
            removeEntity(newMap, systemEntity);
            return newMap;
        }
    }

    /**
     * Works through the per-unit views of the multimap, so removing from map.get(unit) changes the
     * map passed in.
     */
    private static void removeEntity(SetMultimap<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.ConsumingEntity> map,
                                     QUOTADATAMODEL.ConsumingEntity entity) {
        for (QUOTADATAMODEL.Resource.Unit unit : map.keySet()) {
            map.get(unit).remove(entity);
        }
    }

    /**
     * List quota limits together with their current usage.
     *
     * @param entity the entities to list, or all entities if null or empty
     * @param units  applicable resource units, or all units if null or empty
     * @param tenant restricts the result to this tenant's scope, or no restriction if null
     * @return the limits with their usage
     */
    public Collection<Object> listLimits(Collection<QUOTADATAMODEL.ConsumingEntity> entity,
                                         Collection<QUOTADATAMODEL.Resource.Unit> units,
                                         ByteString tenant) {
        try (LockGuard lg = LockGuard.acquireRead(lock)) {
            Collection<Object> result = Lists.newArrayList();
            // Four cases depending on whether units and entities are given; each emits one usage
            // object per stored limit that passes the tenant scope check, with usage computed at
            // call time.
            if (units != null && !units.isEmpty()) {
                if (entity != null && !entity.isEmpty()) {
                    for (QUOTADATAMODEL.Resource.Unit unit : units) {
                        for (QUOTADATAMODEL.ConsumingEntity e : entity) {
                            if (isOutsideScope(e, tenant)) {
                                continue;
                            }
                            // Requested pairs without a stored limit are silently skipped, so
                            // asking for unknown entities returns nothing for them rather than
                            // failing.
                            final QuotaUsageRecord limit = limits.get(unit, e);
                            if (limit != null) {
                                result.add(limit.buildUsage(unit, e, getUsage(unit, e)));
                            }
                        }
                    }
                } else {
                    for (QUOTADATAMODEL.Resource.Unit unit : units) {
                        // Walks the table row for the unit, which holds only cells that have a
                        // limit.
                        for (Map.Entry<QUOTADATAMODEL.ConsumingEntity, QuotaUsageRecord> e : limits.row(unit).entrySet()) {
                            if (isOutsideScope(e.getKey(), tenant)) {
                                continue;
                            }
                            if (e.getValue() == null) {
                                continue;
                            }
                            final long usage = getUsage(unit, e.getKey());
                            QuotaUsageRecord quotaInfo = e.getValue();
                            result.add(quotaInfo.buildUsage(unit, e.getKey(), usage));
                        }
                    }
                }
            } else {
                if (entity != null && !entity.isEmpty()) {
                    for (QUOTADATAMODEL.ConsumingEntity e : entity) {
                        // Walks the entity's column, so only units with a limit for that entity
                        // appear; the scope check depends only on the entity and gives the same
                        // answer for each unit.
                        for (Map.Entry<QUOTADATAMODEL.Resource.Unit, QuotaUsageRecord> u : limits.column(e).entrySet()) {
                            if (isOutsideScope(e, tenant)) {
                                continue;
                            }
                            if (u.getValue() == null) {
                                continue;
                            }
                            final long usage = getUsage(u.getKey(), e);
                            QuotaUsageRecord quotaInfo = u.getValue();
                            result.add(quotaInfo.buildUsage(u.getKey(), e, usage));
                        }
                    }
                } else {
                    // Cross product of every unit and entity key; most pairs may have no cell,
                    // hence the null check below.
                    for (QUOTADATAMODEL.Resource.Unit unit : limits.rowKeySet()) {
                        for (QUOTADATAMODEL.ConsumingEntity e : limits.columnKeySet()) {
                            if (isOutsideScope(e, tenant)) {
                                continue;
                            }
                            final QuotaUsageRecord quotaInfo = limits.get(unit, e);
                            if (quotaInfo != null) {
                                result.add(quotaInfo.buildUsage(unit, e, getUsage(unit, e)));
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * With no tenant every entity is in scope. A TENANT entity is compared by its identifier, any
     * other type by its tenant id; for example a VOLUME whose tenant id equals the given tenant is
     * kept, while a TENANT entity with a different identifier is dropped.
     */
    static boolean isOutsideScope(QUOTADATAMODEL.ConsumingEntity e, ByteString tenant) {
        if (tenant == null) {
            return false;
        }

        if (e.getType() == QUOTADATAMODEL.ConsumingEntity.Type.TENANT) {
            return !e.getIdentifierBytes().equals(tenant);
        }

        return !e.getTenantIdBytes().equals(tenant);
    }

    /** The default quota pools, each once. */
    public Set<QUOTADATAMODEL.QuotaPool> getDefaultPools() {
        // A default pool with several resources is stored under several units; collecting the
        // values into a set returns it once, in table iteration order.
        try (LockGuard lg = LockGuard.acquireRead(lock)) {
            return Sets.newLinkedHashSet(pools.values());
        }
    }

    /**
     * Reports only system-wide state: a unit is included when the system entity is exceeded for
     * it. A null set means every unit; an empty set gives an empty result.
     */
    public Set<QUOTADATAMODEL.Resource.Unit> getExceededUnits(Set<QUOTADATAMODEL.Resource.Unit> units) {
        try (LockGuard lg = LockGuard.acquireRead(lock)) {
            Set<QUOTADATAMODEL.Resource.Unit> result = Sets.newHashSet();
            units = units != null ? units : Sets.newHashSet(QUOTADATAMODEL.Resource.Unit.values());
            for (QUOTADATAMODEL.Resource.Unit unit : units) {
                if (exceeded.containsEntry(unit, systemEntity)) {
                    result.add(unit);
                }
            }
            return result;
        }
    }

    /**
     * Same as getExceededUnits but over the nearly-exceeded set, again checking only the system
     * entity.
     */
    public Set<QUOTADATAMODEL.Resource.Unit> getNearlyExceededUnits(Set<QUOTADATAMODEL.Resource.Unit> units) {
        try (LockGuard lg = LockGuard.acquireRead(lock)) {
            Set<QUOTADATAMODEL.Resource.Unit> result = Sets.newHashSet();
            units = units != null ? units : Sets.newHashSet(QUOTADATAMODEL.Resource.Unit.values());
            for (QUOTADATAMODEL.Resource.Unit unit : units) {
                if (nearlyExceeded.containsEntry(unit, systemEntity)) {
                    result.add(unit);
                }
            }
            return result;
        }
    }

    /**
     * Stores a quota to enforce and determines which entities have changed status after adding the quota.
     *
     * @param externalKey external key reference for non-inherited quotas
     * @param pool        new quota limits and entity
     * @return entities with changed status
     */
    public QuotaAlerts setQuota(String externalKey, QUOTADATAMODEL.QuotaPool pool) {
        // The write lock is held for the whole application, including the recursive expansion of
        // default pools into per-entity limits.
        try (LockGuard lg = LockGuard.acquireWrite(lock)) {
            return applyQuota(externalKey, pool);
        }
    }

    /**
     * Applies the pool like setQuota but without taking the lock, and the returned alerts are
     * discarded.
     */
    public void setQuotaQuietly(String externalKey, QUOTADATAMODEL.QuotaPool pool) {
        applyQuota(externalKey, pool);
    }

    /**
     * Callers are expected to hold the write lock. Each resource of the pool is handled on its
     * own: a default pool is recorded and pushed to every existing entity of its type, while a
     * concrete pool updates the single (unit, entity) cell and its exceeded or nearly-exceeded
     * state.
     */
    private QuotaAlerts applyQuota(String externalKey, QUOTADATAMODEL.QuotaPool pool) {
        assert pool.getAssignedEntity().getType() != QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM;

        QuotaAlerts alerts = new QuotaAlerts();
        boolean isDefaultQuota = QuotaManager.isDefaultPool(pool);
        for (QUOTADATAMODEL.Resource resource : pool.getQuotaList()) {
            assert (resource.getValue() > 0) : "Invalid quota resource limit.";
            // A default pool is applied to every existing entity of its type.
            if (isDefaultQuota) {
                QUOTADATAMODEL.ConsumingEntity assignedEntity = pool.getAssignedEntity();
                // The default is recorded before expanding it so recomputeQuotas and removeQuota
                // can later find it through toPoolEntity.
                pools.put(resource.getUnit(), assignedEntity, pool);
                switch (assignedEntity.getType()) {
                    case TENANT:
                        assert !assignedEntity.hasTenantId() :
                                "Default quotas for volumes must not be restricted to a tenant scope.";
                        // Each expansion calls quotaForIdentifier, which sets the identifier on
                        // the pool's entity and re-enters applyQuota with a null external key,
                        // merging the per-entity alerts into this result.
                        for (Map.Entry<ByteString, FileCountStats> e : database.getTenants().entrySet()) {
                            alerts.add(quotaForIdentifier(pool, e.getKey()));
                        }
                        break;
                    case VOLUME:
                        // Only volumes within the default pool entity's tenant are enumerated, so
                        // volume defaults apply per tenant.
                        for (Map.Entry<ByteString, ?> e : database.getVolumes(assignedEntity.getTenantIdBytes()).entrySet()) {
                            alerts.add(quotaForIdentifier(pool, e.getKey()));
                        }
                        break;
                    case GROUP:
                        addEntriesFrom(pool, alerts, database.getExternalStorages(assignedEntity.getTenantIdBytes()));
                        break;
                    case USER:
                        addEntriesFrom(pool, alerts, database.getSnapshots(assignedEntity.getTenantIdBytes()));
                        break;
                    case EXTERNAL_STORAGE:
                        // Snapshots are listed without a tenant filter, so an external-storage
                        // default reaches entries across all tenants.
                        addEntriesFrom(pool, alerts, database.getSnapshotsOf(null));
                        break;
                    default:
                        throw new UnsupportedOperationException("Unsupported consuming entity type: " +
                                assignedEntity.getType());
                }
            } else {
                // A record carrying the external key; a null key marks limits created from default
                // pools, which removeQuota relies on when it matches them.
                QuotaUsageRecord quotaInfo = new QuotaUsageRecord(externalKey, resource.getValue());
                QuotaUsageRecord oldQuotaInfo = limits.get(resource.getUnit(), pool.getAssignedEntity());
                if (oldQuotaInfo != null) {
                    // An existing limit that compares as equal or higher priority is kept and only
                    // this resource is skipped; later resources of the same pool are still applied.
                    if (quotaInfo.compareByPool(oldQuotaInfo) <= 0) {
                        continue;
                    }

                    // Before replacing an old limit, its exceeded and nearly-exceeded states are
                    // cleared with alerts that carry no usage, so the new limit is evaluated from
                    // a clean state.
                    if (exceeded.remove(resource.getUnit(), pool.getAssignedEntity())) {
                        alerts.addExceeded(resource.getUnit(),
                                pool.getAssignedEntity());
                    }
                    if (nearlyExceeded.remove(resource.getUnit(), pool.getAssignedEntity())) {
                        alerts.addNearlyExceeded(resource.getUnit(),
                                pool.getAssignedEntity());
                    }
                }

                QUOTADATAMODEL.Resource.Unit unit = resource.getUnit();
                QUOTADATAMODEL.ConsumingEntity entity = pool.getAssignedEntity();
                limits.put(unit, entity, new QuotaUsageRecord(externalKey, resource.getValue()));
                final long usage = getUsage(resource.getUnit(), pool.getAssignedEntity());
                // Exceeded takes precedence over nearly exceeded. With a limit of 100, usage 100
                // is exceeded because the check is >=; usage 91 is nearly exceeded because 0.91 >
                // 0.9; usage 90 is neither.
                if (isExceeding(usage, resource.getValue(), entity, unit)) {
                    // An alert is only added when the pair was not already in the set, so
                    // re-applying an unchanged state produces no duplicate alert.
                    if (exceeded.put(resource.getUnit(), pool.getAssignedEntity())) {
                        alerts.addExceeded(resource.getUnit(),
                                pool.getAssignedEntity(), usage, resource.getValue());
                    }
                } else if (isOverThreshold(usage, resource.getValue(), entity, unit)) {
                    if (nearlyExceeded.put(resource.getUnit(), pool.getAssignedEntity())) {
                        alerts.addNearlyExceeded(resource.getUnit(),
                                pool.getAssignedEntity(), usage, resource.getValue());
                    }
                }
            }
        }
        return alerts;
    }

    /**
     * A null map from the cache is treated as having no entities, so nothing is applied.
     */
    private void addEntriesFrom(QUOTADATAMODEL.QuotaPool pool, QuotaAlerts alerts, Map<ByteString, FileCountStats> entries) {
        if (entries == null) {
            return;
        }

        for (Map.Entry<ByteString, FileCountStats> e : entries.entrySet()) {
            alerts.add(quotaForIdentifier(pool, e.getKey()));
        }
    }

    /**
     * Removes a quota from the registry and determines which entities have changed status after removing the quota.
     *
     * @param pool the pool to remove (determines entity and resource)
     * @return entities with changed status
     */
    @SuppressWarnings("UnstableApiUsage")
    public QuotaAlerts removeQuota(QUOTADATAMODEL.QuotaPool pool) {
        // The assertion runs under the lock; system quotas are managed only through
        // setSystemQuotas.
        try (LockGuard lg = LockGuard.acquireWrite(lock)) {
            assert (pool.getAssignedEntity().getType() != QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM);
            QuotaAlerts result = new QuotaAlerts();
            boolean isDefaultQuota = QuotaManager.isDefaultPool(pool);
            Set<QUOTADATAMODEL.QuotaPool> recomputeAssignments = null;
            for (QUOTADATAMODEL.Resource resource : pool.getQuotaList()) {
                if (isDefaultQuota) {
                    pools.remove(resource.getUnit(), pool.getAssignedEntity());
                    // Probe built like the records applyQuota stores for default pools (null key,
                    // same value); only limits equal to it are treated as coming from this
                    // default.
                    QuotaUsageRecord probeQuota = new QuotaUsageRecord(null, resource.getValue());
                    // Copy the row since entries are removed from the limits while iterating.
                    Map<QUOTADATAMODEL.ConsumingEntity, QuotaUsageRecord> entryMap =
                            ImmutableMap.copyOf(limits.row(resource.getUnit()));
                    for (Map.Entry<QUOTADATAMODEL.ConsumingEntity, QuotaUsageRecord> e : entryMap.entrySet()) {
                        if (!e.getValue().equals(probeQuota)) {
                            continue;
                        }

                        // Matching limits are removed without reapplying anything, and their
                        // exceeded or nearly-exceeded states are cleared with matching alerts.
                        limits.remove(resource.getUnit(), e.getKey());

                        QUOTADATAMODEL.ConsumingEntity item = e.getKey();
                        if (exceeded.remove(resource.getUnit(), item)) {
                            result.addExceeded(resource.getUnit(), item);
                        }
                        if (nearlyExceeded.remove(resource.getUnit(), item)) {
                            result.addNearlyExceeded(resource.getUnit(), item);
                        }
                    }
                } else {
                    // Removing a concrete limit clears the cell and its states; if a default pool
                    // covers this entity's type and scope, the entity must fall back to it.
                    limits.remove(resource.getUnit(), pool.getAssignedEntity());
                    if (exceeded.remove(resource.getUnit(), pool.getAssignedEntity())) {
                        result.addExceeded(resource.getUnit(),
                                pool.getAssignedEntity());
                    }
                    if (nearlyExceeded.remove(resource.getUnit(), pool.getAssignedEntity())) {
                        result.addNearlyExceeded(resource.getUnit(),
                                pool.getAssignedEntity());
                    }
                    // The default pool is looked up by the entity's pool key, meaning the tenant
                    // key or the entity with its identifier cleared.
                    QUOTADATAMODEL.QuotaPool conflictingPool = pools.get(resource.getUnit(),
                            toPoolEntity(pool.getAssignedEntity()));
                    if (conflictingPool != null) {
                        // A set collects the defaults so a pool spanning several removed units is
                        // reapplied only once after the loop.
                        if (recomputeAssignments == null) {
                            recomputeAssignments = Sets.newHashSet();
                        }
                        recomputeAssignments.add(conflictingPool);
                    }
                }
            }

            if (recomputeAssignments != null) {
                for (QUOTADATAMODEL.QuotaPool conflictingPool : recomputeAssignments) {
                    // Reapplication happens after every resource has been removed, so the default
                    // is applied to an entity that no longer holds the removed limits.
                    result.add(quotaForEntity(conflictingPool, pool.getAssignedEntity()));
                }
            }
            return result;
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    public QuotaAlerts setSystemQuotas(Map<QUOTADATAMODEL.Resource.Unit, Long> systemLimits) {
        // Each unit is checked, so a unit missing from the map is read as 0, which removes an
        // existing system limit.
        try (LockGuard lg = LockGuard.acquireWrite(lock)) {
            QuotaAlerts alerts = new QuotaAlerts();

            for (QUOTADATAMODEL.Resource.Unit unit : QUOTADATAMODEL.Resource.Unit.values()) {
                QuotaUsageRecord limit = limits.get(unit, systemEntity);
                long value = systemLimits.getOrDefault(unit, 0L);
                // Unchanged values are skipped with no alerts; for example an existing system
                // limit of 500 and a new value of 500 leaves the state untouched.
                if (limit == null || limit.limit != value) {
                    // An old system limit and its states are removed first, with alerts, so a
                    // changed value is evaluated from scratch.
                    if (limit != null) {
                        limits.remove(unit, systemEntity);

                        if (exceeded.remove(unit, systemEntity)) {
                            alerts.addExceeded(unit, systemEntity);
                        }
                        if (nearlyExceeded.remove(unit, systemEntity)) {
                            alerts.addNearlyExceeded(unit, systemEntity);
                        }
                    }

                    // Only positive values install a limit, which also keeps the usage/limit
                    // division in isOverThreshold away from zero.
                    if (value > 0) {
                        // System limits carry QuotaManager.DEFAULT_ENTITY_KEY as their external
                        // key instead of null.
                        limits.put(unit, systemEntity, new QuotaUsageRecord(QuotaManager.DEFAULT_ENTITY_KEY, value));
                        final long usage = getUsage(unit, systemEntity);
                        if (isExceeding(usage, value, systemEntity, unit)) {
                            if (exceeded.put(unit, systemEntity)) {
                                alerts.addExceeded(unit, systemEntity, usage, value);
                            }
                        } else if (isOverThreshold(usage, value, systemEntity, unit)) {
                            if (nearlyExceeded.put(unit, systemEntity)) {
                                alerts.addNearlyExceeded(unit, systemEntity, usage, value);
                            }
                        }
                    }
                }
            }

            return alerts;
        }
    }

    /**
     * Compute quotas for an entity based on the existing available pools.
     * Also generate change events for the entity.
     *
     * @param entity the entity to compute quotas for
     * @return the states of the new quotas
     */
    @Override
    public QuotaAlerts recomputeQuotas(QUOTADATAMODEL.ConsumingEntity entity) {
        // Called when an entity may need default quotas, for example after it appears; it returns
        // the alerts of the limits it creates.
        try (LockGuard lg = LockGuard.acquireWrite(lock)) {
            QuotaAlerts result = new QuotaAlerts();

            // Use all pools that may be assigned and check whether a quota already exists.
            // Skip existing quotas.
            Map<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.QuotaPool> column =
                    pools.column(toPoolEntity(entity));
            for (Map.Entry<QUOTADATAMODEL.Resource.Unit, QUOTADATAMODEL.QuotaPool> e : column.entrySet()) {
                // Units where the entity already has a limit, explicit or default, are left
                // untouched.
                final QuotaUsageRecord oldQuota = limits.get(e.getKey(), entity);
                if (oldQuota != null) {
                    continue;
                }

                QUOTADATAMODEL.QuotaPool pool = e.getValue();
                // quotaForEntity applies the whole pool to this exact entity, so a pool spanning
                // several units also goes through applyQuota for units that already have a limit.
                result.add(quotaForEntity(pool, entity));
            }

            return result;
        }
    }

    @Override
    public void removeInactiveLimits(QUOTADATAMODEL.ConsumingEntity entity) {
        try (LockGuard lg = LockGuard.acquireWrite(lock)) {
            // Iterating an immutable copy allows removing cells from the live column view inside
            // the loop.
            Map<QUOTADATAMODEL.Resource.Unit, QuotaUsageRecord> column = limits.column(entity);
            for (Map.Entry<QUOTADATAMODEL.Resource.Unit, QuotaUsageRecord> e : ImmutableMap.copyOf(column).entrySet()) {
                // Only records whose hasNoQuotaPoolId is true are dropped, and their states are
                // cleared without producing alerts.
                if (e.getValue().hasNoQuotaPoolId()) {
                    limits.remove(e.getKey(), entity);
                    exceeded.remove(e.getKey(), entity);
                    nearlyExceeded.remove(e.getKey(), entity);
                }
            }
        }
    }

    /**
     * Builds the key under which default pools are stored: all tenants share one key, while the
     * other types keep their tenant id but lose the identifier, so their defaults are separate for
     * each tenant. SYSTEM and unknown types throw.
     */
    private QUOTADATAMODEL.ConsumingEntity toPoolEntity(QUOTADATAMODEL.ConsumingEntity entity) {
        switch (entity.getType()) {
            case TENANT:
                return tenantEntity;
            case VOLUME:
            case GROUP:
            case USER:
            case EXTERNAL_STORAGE:
                return entity.toBuilder().clearIdentifier().build();
            default:
                throw new UnsupportedOperationException("Unsupported consuming entity type: " + entity.getType());
        }
    }

    /**
     * Compute usages, compare with limits.
     * Also generate events for exceeded state changes.
     *
     * @return alerts for the changes
     */
    @SuppressWarnings("UnstableApiUsage")
    public QuotaAlerts recalculateAll() {
        // Re-evaluates each stored limit against current usage and moves the cell into exactly one
        // of exceeded, nearly exceeded or neither.
        try (LockGuard lg = LockGuard.acquireWrite(lock)) {
            QuotaAlerts alerts = new QuotaAlerts();
            for (QUOTADATAMODEL.Resource.Unit unit : limits.rowKeySet()) {
                // Pairs of row and column keys without a cell are skipped by the null check.
                for (QUOTADATAMODEL.ConsumingEntity e : limits.columnKeySet()) {
                    QuotaUsageRecord limit = limits.get(unit, e);
                    if (limit != null) {
                        final long usage = getUsage(unit, e);
                        // Entering the exceeded state also leaves the nearly-exceeded state, so
                        // both alerts may be produced for one cell in one pass.
                        if (isExceeding(usage, limit.limit, e, unit)) {
                            if (exceeded.put(unit, e)) {
                                // Alerts on entering a state carry usage and limit; alerts on
                                // leaving carry only unit and entity.
                                alerts.addExceeded(unit, e, usage, limit.limit);
                            }
                            if (nearlyExceeded.remove(unit, e)) {
                                alerts.addNearlyExceeded(unit, e);
                            }
                        } else if (isOverThreshold(usage, limit.limit, e, unit)) {
                            if (exceeded.remove(unit, e)) {
                                alerts.addExceeded(unit, e);
                            }
                            if (nearlyExceeded.put(unit, e)) {
                                alerts.addNearlyExceeded(unit, e, usage, limit.limit);
                            }
                        } else {
                            if (exceeded.remove(unit, e)) {
                                alerts.addExceeded(unit, e);
                            }
                            if (nearlyExceeded.remove(unit, e)) {
                                alerts.addNearlyExceeded(unit, e);
                            }
                        }
                    }
                }
            }
            return alerts;
        }
    }

    /**
     * Takes no lock itself; callers in this class call it while holding the lock. A null totals
     * object from the cache yields 0 for every unit.
     */
    public long getUsage(QUOTADATAMODEL.Resource.Unit unit, QUOTADATAMODEL.ConsumingEntity requester) {
        FileCountStats totals = null;
        switch (requester.getType()) {
            // System physical-space units read SystemStats, and the two external-storage units are
            // summed over every snapshot entry and returned directly, which gives 0 when there are
            // none; other system units use the cache totals.
            case SYSTEM:
                switch (unit) {
                    case PHYSICAL_DISK_SPACE:
                    case SSD_PHYSICAL_DISK_SPACE:
                    case HDD_PHYSICAL_DISK_SPACE:
                        totals = systemStats.getStats();
                        break;
                    case EXTERNAL_STORAGE_LOGICAL_DISK_SPACE: {
                        Map<ByteString, FileCountStats> results = database.getSnapshotsOf(null);
                        if (results == null || results.isEmpty()) {
                            return 0L;
                        }
                        return results.values().stream().mapToLong(FileCountStats::getLogicalBytes).sum();
                    }
                    case EXTERNAL_STORAGE_FILE_COUNT: {
                        Map<ByteString, FileCountStats> results = database.getSnapshotsOf(null);
                        if (results == null || results.isEmpty()) {
                            return 0;
                        }
                        return results.values().stream().mapToLong(FileCountStats::getFileCount).sum();
                    }
                    default:
                        totals = database.getTotals();
                }
                break;
            case TENANT:
                // A TENANT entity without an identifier falls back to its tenant id as the lookup
                // key.
                if (requester.getIdentifierBytes().isEmpty()) {
                    totals = database.getTotalsByKey(requester.getTenantIdBytes());
                } else {
                    totals = database.getTotalsByKey(requester.getIdentifierBytes());
                }
                break;
            case VOLUME:
                totals = database.getTotalsOf(requester.getIdentifierBytes());
                break;
            case GROUP:
                totals = database.getVolumeUsage(requester.getTenantIdBytes(), requester.getIdentifierBytes());
                break;
            case USER:
                totals = database.getUsageOf(requester.getTenantIdBytes(), requester.getIdentifierBytes());
                break;
            case EXTERNAL_STORAGE:
                // External-storage usage is looked up by identifier alone, with no tenant.
                totals = database.getGroupUsage(null, requester.getIdentifierBytes());
                break;
            default:
                assert false : "Unsupported consumer entity type " + requester.getType();
        }

        if (totals != null) {
            switch (unit) {
                case FILE_COUNT:
                    // Counts every filesystem object, for example 10 files, 2 special files and 3
                    // directories give 15.
                    return totals.getFileCount() + totals.getSpecialFilesCount() + totals.getDirectoryCount();
                case HDD_PHYSICAL_DISK_SPACE:
                    return totals.getHddPhysicalBytes();
                case HDD_ALLOCATED_DISK_SPACE:
                    return totals.getHddAllocatedBytes();
                case LOGICAL_DISK_SPACE:
                    // External storage reports logical bytes directly; for every other type,
                    // logical space is the sum of allocated bytes over HDD, SSD and NVMe.
                    if (requester.getType() == QUOTADATAMODEL.ConsumingEntity.Type.EXTERNAL_STORAGE) {
                        return totals.getLogicalBytes();
                    }

                    return totals.getHddAllocatedBytes() +
                            totals.getSsdAllocatedBytes() +
                            totals.getNvmeAllocatedBytes();
                case VOLUME_COUNT:
                    return totals.getVolumeCount();
                case SSD_ALLOCATED_DISK_SPACE:
                    // SSD figures include NVMe, both for allocated and for physical bytes.
                    return totals.getSsdAllocatedBytes() + totals.getNvmeAllocatedBytes();
                case SSD_PHYSICAL_DISK_SPACE:
                    return totals.getSsdPhysicalBytes() + totals.getNvmePhysicalBytes();
                case PHYSICAL_DISK_SPACE:
                    return totals.getHddPhysicalBytes() +
                            totals.getSsdPhysicalBytes() +
                            totals.getNvmePhysicalBytes();
                // Units not listed, such as the two external-storage units when a non-system
                // entity reaches here, throw.
                default:
                    throw new UnsupportedOperationException("Unsupported resource unit: " + unit);
            }
        }

        return 0;
    }

    /**
     * For system physical-space units, and here also the external-storage logical unit, one TiB is
     * subtracted before dividing. For example 1.5 TiB used against a 1 TiB system limit becomes
     * 0.5 TiB, a ratio of 0.5, which is not over 0.9.
     */
    private static boolean isOverThreshold(long usage, long limit, QUOTADATAMODEL.ConsumingEntity entity,
                                           QUOTADATAMODEL.Resource.Unit unit) {
        if (QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM.equals(entity.getType())) {
            switch (unit) {
                case PHYSICAL_DISK_SPACE:
                case SSD_PHYSICAL_DISK_SPACE:
                case HDD_PHYSICAL_DISK_SPACE:
                case EXTERNAL_STORAGE_LOGICAL_DISK_SPACE:
                    // Allow one TiB of tolerance.
                    usage -= TEBIBYTE;
                    break;
            }
        }

        // The limit is assumed to be positive; the callers in this class only store limits greater
        // than zero.
        return ((double) usage / limit) > lowOnQuotaThreshold.get();
    }

    /**
     * Usage counts as exceeded once it reaches the limit. For system physical-space units one TiB
     * is subtracted first, so a 1 TiB system limit is exceeded only at 2 TiB of reported usage.
     */
    private static boolean isExceeding(long usage, long limit, QUOTADATAMODEL.ConsumingEntity entity,
                                       QUOTADATAMODEL.Resource.Unit unit) {
        if (QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM.equals(entity.getType())) {
            switch (unit) {
                case PHYSICAL_DISK_SPACE:
                case SSD_PHYSICAL_DISK_SPACE:
                case HDD_PHYSICAL_DISK_SPACE:
                    // Allow one TiB of tolerance.
                    usage -= TEBIBYTE;
                    break;
            }
        }

        return usage >= limit;
    }

    /**
     * Turns a default pool into one for a single entity by setting the identifier on its assigned
     * entity, then applies it with a null external key so the resulting limits can later be
     * matched by removeQuota.
     */
    private QuotaAlerts quotaForIdentifier(QUOTADATAMODEL.QuotaPool defaults, final ByteString identifier) {
        defaults = defaults.toBuilder()
                .setAssignedEntity(defaults.getAssignedEntity().toBuilder().setIdentifierBytes(identifier))
                .build();
        return applyQuota(null, defaults);
    }

    /**
     * Like quotaForIdentifier but replaces the assigned entity entirely, so the entity's own
     * tenant id and identifier are used.
     */
    private QuotaAlerts quotaForEntity(QUOTADATAMODEL.QuotaPool defaults, QUOTADATAMODEL.ConsumingEntity entity) {
        defaults = defaults.toBuilder()
                .setAssignedEntity(entity)
                .build();
        return applyQuota(null, defaults);
    }
}

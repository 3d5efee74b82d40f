/*
 * Manages quota pool definitions kept in a table and found by consuming entity through a
 * QuotaIndex. updateQuota and deleteQuota validate a change and only record the old and new pool
 * in a CacheTransaction. applyQuotaChange is what writes a QuotaMutation into the table inside a
 * DatabaseTransaction. Lookups go from an entity to its entityKey, then through the index to quota
 * ids, then to the pool in the table. checkVolumeQuota compares a volume pool's limits with its
 * tenant's pool and then runs a visitor over every stored record.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.QUOTADATAMODEL;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type;
import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL.QuotaPool.Builder;
import com.peldavik.proto.QUOTADATAMODEL.Resource;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.QuotaIndex;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.usage.QuotaRegistry;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.QuotaMutation;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public class QuotaManager {

    public static final Function KEY_FUNCTION = new QuotaKeyFunction();
    /**
     * SEPARATOR is declared below but is a compile-time constant string, so it is already set when
     * this initializer runs.
     */
    public static final String DEFAULT_ENTITY_KEY = entityKey(QuotaRegistry.systemEntity);

    /** Separates the parts of an entity key. */
    private static final String SEPARATOR = "|";
    private final Table2 store;
    /**
     * Maps entityKey strings to the primary keys of quota pools. This class only queries it.
     */
    private final QuotaIndex index;
    private final com.peldavik.registry.certificate.QuotaManager config;

    public QuotaManager(Table2 store, QuotaIndex index, com.peldavik.registry.certificate.QuotaManager config) {
        this.store = store;
        this.index = index;
        this.config = config;
    }

    public com.peldavik.registry.certificate.QuotaManager getConfig() {
        return config;
    }

    public void updateQuota(String quotaId, QUOTADATAMODEL.QuotaPool quota, CacheTransaction cacheTransaction) {
        // Runs before the system check because validatePool already rejects a pool with no
        // assigned entity.
        validatePool(quota);

        ErrorResponses.checkAccess(quota.getAssignedEntity().getType() != QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM,
                "System quota must not be modified.");

        // Setting a quota limit to zero disables the quota definition.
        // (Quota => unlimited)
        // Internally we support quota definitions without limits - so this action maps to remove.
        quota = removeZeroLimits(quota);
        // validatePool demands a non-empty list with every value above zero, so removeZeroLimits
        // cannot drop every limit and return null here.
        assert quota != null : "Quota definition check failed to detect an empty quota pool.";

        // The caller needs to replace existing quota.
        final List<String> existingQuota = findQuotaIds(quota.getAssignedEntity(), cacheTransaction.getTransaction());
        // An entity may own one quota id. If entity E already maps to q1, updating q2 for E fails,
        // while updating q1 again passes. The recorded old pool is the one stored under quotaId,
        // normalized the same way, or null.
        ErrorResponses.checkArgument(existingQuota.isEmpty() || existingQuota.contains(quotaId),
                "There exists a conflicting quota definition with id: %s", existingQuota);

        // Record the change in the cache transaction.
        cacheTransaction.recordUpdate(quotaId, removeZeroLimits(getQuotaPool(quotaId, cacheTransaction.getTransaction())), quota);

    }

    public void deleteQuota(String quotaId, CacheTransaction cacheTransaction) {
        // Reads inside the transaction, so an earlier change in the same batch is seen.
        QUOTADATAMODEL.QuotaPool storedQuota = (QUOTADATAMODEL.QuotaPool) store.getInBatch(quotaId, cacheTransaction.getTransaction());

        // A missing quota passes the check and is still recorded, with a null old pool and a null
        // new pool.
        ErrorResponses.checkAccess(storedQuota == null ||
                        storedQuota.getAssignedEntity().getType() != QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM,
                "System quota must not be modified.");

        // Record the change in the cache transaction.
        cacheTransaction.recordUpdate(quotaId, removeZeroLimits(storedQuota), null);
    }

    public void applyQuotaChange(String quotaId, QuotaMutation quotaMutation, DatabaseTransaction transaction) {
        // Only the definition table is written here; the index is not touched in this method.
        if (quotaMutation.isDeletion()) {
            // QUOTA DEFINITION STORE:
            store.deleteIn(quotaId, transaction);

        } else {
            QUOTADATAMODEL.QuotaPool quota = quotaMutation.getMessage();

            // QUOTA DEFINITION STORE:
            store.putIn(quotaId, quota, transaction);
        }
    }

    public boolean hasQuota(String quotaId, DatabaseTransaction transaction) {
        return store.existsIn(quotaId, transaction);
    }

    public QUOTADATAMODEL.QuotaPool getQuota(String quotaId) {
        return (QUOTADATAMODEL.QuotaPool) store.get(quotaId);
    }

    public QUOTADATAMODEL.QuotaPool getQuotaPool(String quotaId, DatabaseTransaction tx) {
        return (QUOTADATAMODEL.QuotaPool) store.getInBatch(quotaId, tx);
    }

    public String findQuotaId(QUOTADATAMODEL.ConsumingEntity entity, DatabaseTransaction tx) {
        List<String> quotaIds = findQuotaIds(entity, tx);
        // Returns the first id from the index, or null when the entity has no quota.
        if (quotaIds.isEmpty()) {
            return null;
        }
        return quotaIds.get(0);
    }

    private List<String> findQuotaIds(QUOTADATAMODEL.ConsumingEntity entity, DatabaseTransaction tx) {
        return index.lookupPrimaryKeys(entityKey(entity), tx);
    }

    public QUOTADATAMODEL.QuotaPool getTenantQuota(String tenantId, DatabaseTransaction tx) {
        // The lookup entity has type TENANT and the tenant id as identifier but no tenantId. For
        // tenant t1 and type number n, the key is n||t1.
        String quotaIdentifier = findQuotaId(QUOTADATAMODEL.ConsumingEntity.newBuilder().setIdentifier(tenantId).setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT).build(), tx);
        return quotaIdentifier == null? null:getQuotaPool(quotaIdentifier, tx);
    }

    public void checkVolumeQuota(final QUOTADATAMODEL.QuotaPool volumeQuota, DatabaseTransaction tx) {
        final String tenantId = volumeQuota.getAssignedEntity().getTenantId();
        final String volumeId = volumeQuota.getAssignedEntity().getIdentifier();
        final QUOTADATAMODEL.QuotaPool tenantQuota = getTenantQuota(tenantId, tx);
        // Without a tenant quota there is nothing to check against, and no visitor runs.
        if (tenantQuota == null) {
            return;
        }
        assert volumeQuota.getAssignedEntity().getType().equals(QUOTADATAMODEL.ConsumingEntity.Type.VOLUME);
        assert tenantQuota.getAssignedEntity().getType().equals(QUOTADATAMODEL.ConsumingEntity.Type.TENANT);
        assert tenantQuota.getAssignedEntity().getIdentifier().contentEquals(tenantId);
        final Map<QUOTADATAMODEL.Resource.Unit, Long> tenantQuotas = new HashMap<>();
        // If the tenant pool lists a unit twice, the later value wins.
        for (QUOTADATAMODEL.Resource r : tenantQuota.getQuotaList()) {
            tenantQuotas.put(r.getUnit(), r.getValue());
        }
        final Map<QUOTADATAMODEL.Resource.Unit, AtomicLong> volumeQuotas = new HashMap<>();
        for (QUOTADATAMODEL.Resource r : volumeQuota.getQuotaList()) {
            QUOTADATAMODEL.Resource.Unit unit = r.getUnit();
            // Units the tenant does not limit are not checked and are left out of volumeQuotas.
            // Tenant 100 against volume 150 for one unit fails; tenant 100 against volume 80
            // passes and stores 80.
            if (tenantQuotas.containsKey(unit)) {
                Long tenantQuotaLimit = tenantQuotas.get(unit);
                long volumeQuotaLimit = r.getValue();
                ErrorResponses.checkArgument(tenantQuotaLimit >= volumeQuotaLimit,
                        "Volume %s quotas cannot exceed tenant quota !", unit, tenantId);
                volumeQuotas.put(unit, new AtomicLong(volumeQuotaLimit));
            }
        }
        final TenantQuotaCallback callback = new TenantQuotaCallback(this);
        // The visitor gets the volume limits, the tenant limits and a callback bound to this
        // manager, and is run over every record through addObserver.
        addObserver(new VolumeQuotaUpdate(this, tenantId, volumeId, volumeQuotas, callback, tenantQuotas));
    }

    public void addObserver(RecordVisitor observer) {
        // Hands the visitor to store.forEach, which visits the stored records.
        store.forEach(observer);
    }

    static void validatePool(QUOTADATAMODEL.QuotaPool quota) {
        ErrorResponses.checkArgument(quota.hasAssignedEntity(),
                "The quota pool definition has no entity assigned.");
        // Empty pools are refused here even though removeZeroLimits would map them to null.
        ErrorResponses.checkArgument(!quota.getQuotaList().isEmpty(), "Quota without limits are not supported.");

        for (QUOTADATAMODEL.Resource r : quota.getQuotaList()) {
            ErrorResponses.checkArgument(r.hasUnit(), "Resource limits must have a unit definition.");
            // Zero and negative limits are refused at this step, so they never reach
            // removeZeroLimits through updateQuota.
            ErrorResponses.checkArgument(r.getValue() > 0, "Resource limits must be > 0.");
            // External storage pools accept only LOGICAL_DISK_SPACE and FILE_COUNT units.
            if (quota.getAssignedEntity().getType() == QUOTADATAMODEL.ConsumingEntity.Type.EXTERNAL_STORAGE) {
                ErrorResponses.checkArgument(
                        r.getUnit() == QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE ||
                                r.getUnit() == QUOTADATAMODEL.Resource.Unit.FILE_COUNT,
                        "Unsupported resource unit (%s) for external storage location Quota." +
                                " External storage location Quotas can only have LOGICAL_DISK_SPACE, FILE_COUNT units",
                        r.getUnit());
            }
        }

        validateEntity(quota.getAssignedEntity());
    }

    static void validateEntity(QUOTADATAMODEL.ConsumingEntity entity) {
        ErrorResponses.checkArgument(entity.hasType(),
                "The quota pool definition has no entity assigned");

        // A default entity is one with no identifier. isDefaultEntity asserts the type is not
        // SYSTEM.
        if (isDefaultEntity(entity)) {
            assert !entity.hasIdentifier();

            switch (entity.getType()) {
                case TENANT:
                    // A tenant default must not carry a tenant id. The volume, group and user
                    // defaults below must carry one, and an external storage default has no extra
                    // rule.
                    ErrorResponses.checkArgument(!entity.hasTenantId(), "A tenant default quota must not be restricted to a tenant");
                    break;
                case VOLUME:
                    ErrorResponses.checkArgument(entity.hasTenantId(), "A volume default quota must be restricted to a tenant");
                    break;
                case GROUP:
                    ErrorResponses.checkArgument(entity.hasTenantId(), "A group default quota must be restricted to a tenant");
                    break;
                case USER:
                    ErrorResponses.checkArgument(entity.hasTenantId(), "A user default quota must be restricted to a tenant");
                    break;
                case EXTERNAL_STORAGE:
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported consuming entity type: " + entity.getType());
            }
        }

        // Any type not listed throws here.
        switch (entity.getType()) {
            // This second check applies to every entity. A tenant quota never carries a tenant id,
            // and SYSTEM or any unlisted type throws UnsupportedOperationException.
            case TENANT:
                ErrorResponses.checkArgument(!entity.hasTenantId(), "A tenant quota does not need a seperate tenant id");
                break;
            case VOLUME:
            case GROUP:
            case USER:
            case EXTERNAL_STORAGE:
                break;
            default:
                throw new UnsupportedOperationException("Unsupported consuming entity type: " + entity.getType());
        }
    }

    /**
     * Setting a quota limit to zero disables the quota definition.
     * (Quota => unlimited)
     * Internally we support quota definitions without limits - so this action maps to remove.
     *
     * @param quota the given quota definition.
     * @return null for an empty quota definition, the modified pool without zero values or the original definition
     * unless they are actually set.
     */
    static QUOTADATAMODEL.QuotaPool removeZeroLimits(QUOTADATAMODEL.QuotaPool quota) {
        // null and empty pools both map to null, meaning no quota.
        if (quota == null || quota.getQuotaList().isEmpty()) {
            return null;
        }

        // Apply changes on a copy.
        QUOTADATAMODEL.QuotaPool.Builder modifiedQuota = null;
        // A tenant entity that also carries a tenant id is rebuilt with only type and identifier.
        // The identifier falls back to the tenant id when empty, so {TENANT, tenantId t1,
        // identifier empty} becomes {TENANT, identifier t1}.
        if (quota.getAssignedEntity().getType() == QUOTADATAMODEL.ConsumingEntity.Type.TENANT
                && quota.getAssignedEntity().hasTenantId()) {
            // Remove duplicated tenant identifiers.
            modifiedQuota = quota.toBuilder()
                    .setAssignedEntity(
                            QUOTADATAMODEL.ConsumingEntity.newBuilder()
                                    .setType(QUOTADATAMODEL.ConsumingEntity.Type.TENANT)
                                    .setIdentifierBytes(quota.getAssignedEntity().getIdentifierBytes().isEmpty()
                                            ? quota.getAssignedEntity().getTenantIdBytes()
                                            : quota.getAssignedEntity().getIdentifierBytes())
                    );
        }

        // Find resources with zero limits.
        Collection<QUOTADATAMODEL.Resource> posLimitQuos = null;
        // Collects every resource whose value is zero or below, creating the list only when the
        // first one is found.
        for (QUOTADATAMODEL.Resource resource : quota.getQuotaList()) {
            if (resource.getValue() <= 0) {
                if (posLimitQuos == null) {
                    posLimitQuos = Lists.newArrayList();
                }
                posLimitQuos.add(resource);
            }
        }

        // If any, remove them
        if (posLimitQuos != null && !posLimitQuos.isEmpty()) {
            // A HashSet does not keep the list order and merges equal resources, so the rebuilt
            // quota list may be ordered differently.
            Collection<QUOTADATAMODEL.Resource> modifiedResources = Sets.newHashSet(quota.getQuotaList());
            modifiedResources.removeAll(posLimitQuos);
            // Limits [A=0, B=5] become [B=5], while [A=0] alone returns null.
            if (modifiedResources.isEmpty()) {
                return null;
            }

            if (modifiedQuota == null) {
                modifiedQuota = quota.toBuilder();
            }
            modifiedQuota.clearQuota().addAllQuota(modifiedResources);
        }

        // The original object is returned unchanged when neither the entity nor any limit needed
        // changing.
        return modifiedQuota == null ? quota : modifiedQuota.build();
    }

    public static boolean isDefaultPool(QUOTADATAMODEL.QuotaPool quotaPool) {
        return isDefaultEntity(quotaPool.getAssignedEntity());
    }

    public static boolean isDefaultEntity(QUOTADATAMODEL.ConsumingEntity type) {
        assert type.getType() != QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM;
        // Having no identifier marks a default entity. With assertions off, a SYSTEM entity is
        // judged the same way.
        return !type.hasIdentifier();
    }

    static String entityKey(QUOTADATAMODEL.ConsumingEntity entity) {
        // Joins the type number, tenant id and identifier with the separator; unset fields add
        // empty strings. A volume v1 of tenant t1 with type number n gives n|t1|v1.
        return entity.getType().getNumber() + SEPARATOR + entity.getTenantId() + SEPARATOR + entity.getIdentifier();
    }
}

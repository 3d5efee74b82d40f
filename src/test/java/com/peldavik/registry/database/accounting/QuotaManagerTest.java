/*
 * Checks QuotaManager's rule that a tenant's volume quotas, summed per unit, may not exceed the
 * tenant's quota for that unit. Quota pools live in a shared table, with a secondary index by
 * consuming entity built from QuotaManager.KEY_FUNCTION. The manager reads both. Before each test,
 * tenant t1 gets 100 bytes of logical disk space and its volume v1 gets 60. Each check runs
 * checkVolumeQuota inside a batch from the pools table and either returns or throws
 * ErrorResponseException.
 */
package com.peldavik.registry.database.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL.Resource;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.registry.database.TableRegistry2;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Volume quotas on a registry database kept in a folder: the volume quotas of a tenant may not add
 * up to more than the tenant's quota, per unit the tenant quota limits.
 */
class QuotaManagerTest {

    @TempDir
    File dir;

    private DatabaseSystemApi system;
    private Table2 pools;
    private QuotaManager quotas;

    @BeforeEach
    void setUp() throws Exception {
        system = TestRegistryDatabase.start(dir);
        // The pools table uses the key prefix "qp:". The secondary table "2qpbc:" indexes the same
        // pools by consumer, so the manager can find a tenant's volume quotas without scanning
        // every pool.
        TableRegistry2 tables = new TableRegistry2(new Database(system.getStore(), "registry"),
                new UpdateListener(new ReplicaStatus(Runnable::run), Runnable::run), new TableDefinition[] {
                TableDefinition.shared(TableHandle.QUOTA_POOLS, 9, "qp:", QuotaPool.getDefaultInstance()),
                TableDefinition.secondary(TableHandle.QUOTA_POOLS_BY_CONSUMER, 9, "2qpbc:",
                        TableHandle.QUOTA_POOLS, QuotaManager.KEY_FUNCTION)}) {
            @Override
            public int getVersion() {
                return 1;
            }
        };
        pools = tables.getTable(TableHandle.QUOTA_POOLS);
        // The manager's third collaborator is passed as null.
        quotas = new QuotaManager(pools, tables.getSecondaryTable(TableHandle.QUOTA_POOLS_BY_CONSUMER), null);

        // Tenant t1 may hold 100 bytes; its volume v1 already has a quota of 60 of them.
        pools.store("qt1", pool(ConsumingEntity.Type.TENANT, "t1", null, Unit.LOGICAL_DISK_SPACE, 100));
        // The keys "qt1" and "qv1" are table keys only; which tenant or volume a pool belongs to
        // comes from its assigned entity.
        pools.store("qv1", pool(ConsumingEntity.Type.VOLUME, "v1", "t1", Unit.LOGICAL_DISK_SPACE, 60));
    }

    @AfterEach
    void tearDown() throws Exception {
        if (system != null) {
            system.shutdown();
        }
    }

    /**
     * Builds a pool with a single quota of one unit. A null tenantId leaves the entity's tenant id
     * unset, as for a tenant or external storage pool.
     */
    private static QuotaPool pool(ConsumingEntity.Type type, String id, String tenantId, Unit unit, long limit) {
        ConsumingEntity.Builder entity = ConsumingEntity.newBuilder().setType(type).setIdentifier(id);
        if (tenantId != null) {
            entity.setTenantId(tenantId);
        }
        return QuotaPool.newBuilder().setAssignedEntity(entity)
                .addQuota(Resource.newBuilder().setUnit(unit).setValue(limit)).build();
    }

    private void check(QuotaPool volumeQuota) throws ErrorResponseException {
        // The batch is closed by try-with-resources, even when the check throws.
        try (DatabaseTransaction tx = pools.newBatch()) {
            quotas.checkVolumeQuota(volumeQuota, tx);
        }
    }

    private void assertRefused(QuotaPool volumeQuota) {
        // A refusal must be reported as INVALID_ARGUMENTS, not some other error type.
        ErrorResponseException refused = assertThrows(ErrorResponseException.class, () -> check(volumeQuota));
        assertEquals(RPC.ErrorType.INVALID_ARGUMENTS, refused.getErrorType());
    }

    @Test
    void volumeQuotasOfATenantMayNotAddUpAboveTheTenantQuota() throws Exception {
        // 60 + 40 = 100 fits exactly; 60 + 50 does not; 101 alone is above the tenant quota.
        check(pool(ConsumingEntity.Type.VOLUME, "v2", "t1", Unit.LOGICAL_DISK_SPACE, 40));
        // 60 already held by v1 plus 50 for v2 makes 110, which is more than 100.
        assertRefused(pool(ConsumingEntity.Type.VOLUME, "v2", "t1", Unit.LOGICAL_DISK_SPACE, 50));
        // 101 is more than 100 even with no other volume counted.
        assertRefused(pool(ConsumingEntity.Type.VOLUME, "v2", "t1", Unit.LOGICAL_DISK_SPACE, 101));

        // A new quota of v1 replaces its stored one, so it may take the whole tenant quota.
        check(pool(ConsumingEntity.Type.VOLUME, "v1", "t1", Unit.LOGICAL_DISK_SPACE, 100));
    }

    @Test
    void aQuotaOfAnExternalStorageLocationIsValid() {
        // validatePool is static and needs no table. Here it accepts a pool with no tenant id, in
        // both units.
        QuotaManager.validatePool(pool(ConsumingEntity.Type.EXTERNAL_STORAGE, "loc1", null, Unit.LOGICAL_DISK_SPACE, 1000));
        QuotaManager.validatePool(pool(ConsumingEntity.Type.EXTERNAL_STORAGE, "loc1", null, Unit.FILE_COUNT, 10));
    }

    @Test
    void unitsAndTenantsWithoutATenantLimitAreNotChecked() throws Exception {
        // t1 only limits LOGICAL_DISK_SPACE, so 1000 FILE_COUNT for v2 is not summed against
        // anything.
        check(pool(ConsumingEntity.Type.VOLUME, "v2", "t1", Unit.FILE_COUNT, 1000));
        // t2 has no tenant pool at all, so its volume may take any amount.
        check(pool(ConsumingEntity.Type.VOLUME, "v3", "t2", Unit.LOGICAL_DISK_SPACE, 1000));
    }
}

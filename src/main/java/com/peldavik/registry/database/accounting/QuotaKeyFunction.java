package com.peldavik.registry.database.accounting;

import com.peldavik.proto.QUOTADATAMODEL;

import java.util.Collections;
import java.util.function.Function;

/**
 * Index key function of the quota pools by consumer: a quota pool is indexed under the entity
 * key of the entity it is assigned to.
 */
class QuotaKeyFunction implements Function {
    @Override
    public Object apply(Object value) {
        QUOTADATAMODEL.QuotaPool pool = (QUOTADATAMODEL.QuotaPool) value;
        // A null pool, or one without an assigned entity, yields null and is left out of the
        // index.
        if (pool == null || !pool.hasAssignedEntity()) {
            return null;
        }
        // Each pool has exactly one key, wrapped as a one-element list.
        return Collections.singletonList(QuotaManager.entityKey(pool.getAssignedEntity()));
    }
}

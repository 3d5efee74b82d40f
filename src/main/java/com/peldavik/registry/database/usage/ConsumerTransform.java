package com.peldavik.registry.database.usage;

import com.google.common.base.Function;
import com.google.protobuf.ByteString;
import com.peldavik.proto.QUOTADATAMODEL;

/**
 * Turns the id of an entity of a UsageGroup into the quota consumer it stands for: the entity
 * type, its id and, for users and groups, the tenant they belong to.
 */
class ConsumerTransform implements Function<ByteString, QUOTADATAMODEL.ConsumingEntity> {
    private final QUOTADATAMODEL.ConsumingEntity.Type type;
    /** The tenant of the entities, or null for tenants themselves. */
    private final ByteString tenantId;

    ConsumerTransform(QUOTADATAMODEL.ConsumingEntity.Type type, ByteString tenantId) {
        this.type = type;
        this.tenantId = tenantId;
    }

    @Override
    public QUOTADATAMODEL.ConsumingEntity apply(ByteString entityId) {
        // Builds a new entity on each call; the type and tenant are the same for every id this
        // transform maps.
        QUOTADATAMODEL.ConsumingEntity.Builder builder = QUOTADATAMODEL.ConsumingEntity.newBuilder()
                .setType(type)
                .setIdentifierBytes(entityId);
        // Tenants have no owning tenant, so no tenant id is set for them.
        if (tenantId != null) {
            builder.setTenantIdBytes(tenantId);
        }
        return builder.build();
    }
}

package com.peldavik.registry.database.usage;

import com.google.protobuf.ByteString;

import java.util.function.Function;

/**
 * Creates the empty usage of an entity (a null identifier gives a total).
 */
class EntityUsageFactory implements Function<ByteString, EntityUsage> {

    @Override
    public EntityUsage apply(ByteString identifier) {
        // Each call gives a new usage; identifiers are not cached or shared.
        return new EntityUsage(identifier);
    }
}

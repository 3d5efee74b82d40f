package com.peldavik.registry.certificate;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.TENANTDATAMODEL;

import java.util.function.Function;

/**
 * Resolves a tenant id to the tenant's name, for volume lists. A tenant that is not registered
 * (or cannot be read) resolves to the empty name.
 */
class TenantNameResolver implements Function<ByteString, ByteString> {
    private final VolumeRegistryService registry;

    TenantNameResolver(VolumeRegistryService registry) {
        this.registry = registry;
    }

    @Override
    public ByteString apply(ByteString tenantId) {
        try {
            // The tenant id bytes are read as UTF-8.
            TENANTDATAMODEL.TenantDomainConfiguration tenant =
                    registry.tenantConfigs.getTenant(tenantId.toStringUtf8());
            return tenant == null ? ByteString.EMPTY : tenant.getNameBytes();
        } catch (ErrorResponseException e) {
            return ByteString.EMPTY;
        }
    }
}

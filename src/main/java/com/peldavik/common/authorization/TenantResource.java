package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;

/** Something owned by a tenant (e.g. a volume) that access filters decide on. */
public interface TenantResource {

    /**
     * AclResolver compares these exact bytes with the tenant in the delegation credentials.
     */
    ByteString getTenantIdBytes();

    ByteString getUuidBytes();
}

/*
 * Holds one usage result: a tenant id, a volume usage record and a logical byte count. The
 * package-private constructor sets them once into final fields, and the getters only read them.
 */
package com.peldavik.systemstate;

import com.peldavik.proto.MRCMANAGEMENT;
import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCMANAGEMENT.VolumeUsage;

public class VolumeUsageEntry {
    private final ByteString tenantId;
    private final MRCMANAGEMENT.VolumeUsage usage;
    private final long logicalBytes;

    VolumeUsageEntry(ByteString tenantId, MRCMANAGEMENT.VolumeUsage usage, long logicalBytes) {
        this.tenantId = tenantId;
        this.usage = usage;
        this.logicalBytes = logicalBytes;
    }

    public ByteString getTenantId() {
        return tenantId;
    }

    public long getLogicalBytes() {
        return this.logicalBytes;
    }

    public MRCMANAGEMENT.VolumeUsage getUsage() {
        return usage;
    }

}

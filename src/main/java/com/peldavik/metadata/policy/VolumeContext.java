/*
 * Adapts a registered volume record, its tenant scope and a separately supplied set of volume
 * labels to the PolicyScope that policy rules evaluate. The tenant uuid and name are decoded from
 * the tenant's byte strings as UTF-8, while the volume uuid and name come straight from the volume
 * record. Both label collections are returned exactly as they were given.
 */
package com.peldavik.metadata.policy;

import com.peldavik.common.policies.PolicyScope;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;

import java.util.Collection;
import java.util.Map;

/** A volume and its tenant as the tenant and volume scopes of policy rules see them. */
class VolumeContext implements PolicyScope {

    private final TenantScope tenant;
    private final RegisteredVolume volume;
    private final Collection<Map.Entry<String, String>> labels;

    VolumeContext(TenantScope tenant, RegisteredVolume volume, Collection<Map.Entry<String, String>> labels) {
        this.tenant = tenant;
        this.volume = volume;
        this.labels = labels;
    }

    @Override
    public String getTenantUuid() {
        return tenant.tenantDomain.toStringUtf8();
    }

    @Override
    public String getTenantName() {
        return tenant.tenantName.toStringUtf8();
    }

    @Override
    public Collection<Map.Entry<String, String>> getTenantLabels() {
        return tenant.labels;
    }

    @Override
    public String getVolumeUuid() {
        return volume.getUuid();
    }

    @Override
    public String getVolumeName() {
        return volume.getName();
    }

    @Override
    public Collection<Map.Entry<String, String>> getVolumeLabels() {
        return labels;
    }

    @Override
    public String toString() {
        // For example, a volume named data with uuid u1 of tenant acme reads "volume data (u1) of
        // tenant acme".
        return "volume " + volume.getName() + " (" + volume.getUuid() + ") of tenant " + getTenantName();
    }
}

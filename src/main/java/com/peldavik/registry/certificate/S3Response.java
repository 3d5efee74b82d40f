/*
 * Converts a stored tenant configuration into the TENANT.Tenant message the tenant service
 * returns. The id, network restrictions and privileged users are always copied. The name,
 * privileged group and each volume's network restriction are copied only when set, so an unset
 * field stays unset in the result instead of becoming an empty default.
 * TenantService.toConfiguration performs the opposite mapping.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.TENANT;
import com.peldavik.proto.TENANTDATAMODEL;

/**
 * The tenant as the tenant service hands it out, built from its stored configuration.
 */
public final class S3Response {

    private S3Response() {
    }

    public static TENANT.Tenant toTenant(TENANTDATAMODEL.TenantDomainConfiguration configuration) {
        TENANT.Tenant.Builder tenant = TENANT.Tenant.newBuilder()
                .setTenantId(configuration.getTenantId())
                .addAllRestrictToNetwork(configuration.getRestrictToNetworkList())
                .addAllPrivilegedUser(configuration.getPrivilegedUserList());
        if (configuration.hasName()) {
            tenant.setTenantName(configuration.getName());
        }
        if (configuration.hasPrivilegedGroup()) {
            tenant.setPrivilegedGroup(configuration.getPrivilegedGroup());
        }
        // Volume accesses keep their order, and read-only is always copied, so an absent flag
        // comes out as false.
        for (TENANTDATAMODEL.TenantDomainConfiguration.VolumeAccess access
                : configuration.getVolumeAccessList()) {
            TENANT.VolumeAccess.Builder volumeAccess = TENANT.VolumeAccess.newBuilder()
                    .setVolumeUuid(access.getVolumeUuid())
                    .setReadOnly(access.getReadOnly());
            if (access.hasRestrictToNetwork()) {
                volumeAccess.setRestrictToNetwork(access.getRestrictToNetwork());
            }
            tenant.addVolumeAccess(volumeAccess);
        }
        return tenant.build();
    }
}

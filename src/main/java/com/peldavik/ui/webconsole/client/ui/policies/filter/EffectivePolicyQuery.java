/*
 * Holds the subject of one effective-policy lookup (a global flag, tenant, volume, file path,
 * client type and client IP) and turns it into a PolicySubjectForFilter for the shared policy
 * layer. Instances come only from the static factories, and each factory sets a fixed subset of
 * fields and leaves the rest null. No code in the class writes the fields after construction, so
 * toSubjectForFilter can be called any number of times with the same result.
 */
package com.peldavik.ui.webconsole.client.ui.policies.filter;

import com.peldavik.ui.webconsole.shared.policies.ClientPolicySubjectForFilter;
import com.peldavik.ui.webconsole.shared.policies.ClientScope;
import com.peldavik.ui.webconsole.shared.policies.FilePolicySubjectForFilter;
import com.peldavik.ui.webconsole.shared.policies.PolicySubjectForFilter;
import com.peldavik.ui.webconsole.shared.policies.TenantPolicySubjectForFilter;
import com.peldavik.ui.webconsole.shared.policies.VolumePolicySubjectForFilter;

import javax.annotation.Nullable;

public class EffectivePolicyQuery {
    private Boolean isGlobal;
    private String tenantUuid;
    private String volumeUuid;
    private String filePath;
    private ClientScope.ClientType clientType;
    private String clientIp;

    /**
     * Private so that only the factories below choose which fields are set; a null argument means
     * that part is not part of the query.
     */
    private EffectivePolicyQuery(@Nullable Boolean isGlobal,
                                 @Nullable String tenantUuid,
                                 @Nullable String volumeUuid,
                                 @Nullable String filePath,
                                 @Nullable ClientScope.ClientType clientType,
                                 @Nullable String clientIp) {
        this.isGlobal = isGlobal;
        this.tenantUuid = tenantUuid;
        this.volumeUuid = volumeUuid;
        this.filePath = filePath;
        this.clientType = clientType;
        this.clientIp = clientIp;
    }

    /**
     * Adds each part to the builder only when it is present: a null or empty string is skipped, so
     * createTenantQuery("") yields a subject with no tenant part at all. The Boolean global flag
     * is copied whenever it is non-null, so an explicit false would also be passed on.
     */
    public PolicySubjectForFilter toSubjectForFilter() {
        PolicySubjectForFilter.Builder builder = new PolicySubjectForFilter.Builder();
        if (isGlobal != null) {
            builder.global(isGlobal);
        }
        if (tenantUuid != null && !tenantUuid.isEmpty()) {
            builder.tenant(new TenantPolicySubjectForFilter.Builder().uuid(tenantUuid).build());
        }
        if (volumeUuid != null && !volumeUuid.isEmpty()) {
            builder.volume(new VolumePolicySubjectForFilter.Builder().uuid(volumeUuid).build());
        }
        if (filePath != null && !filePath.isEmpty()) {
            builder.file(new FilePolicySubjectForFilter.Builder().path(filePath).build());
        }
        // The client part needs both a type and a non-empty IP; if either is missing it is
        // dropped, while any volume and file parts are still added.
        if (clientType != null && clientIp != null && !clientIp.isEmpty()) {
            builder.client(new ClientPolicySubjectForFilter.Builder().clientType(clientType).clientIp(clientIp).build());
        }

        return builder.build();
    }

    public static EffectivePolicyQuery createGlobalQuery() {
        return new EffectivePolicyQuery(true, null, null, null, null, null);
    }

    public static EffectivePolicyQuery createTenantQuery(String tenantUuid) {
        return new EffectivePolicyQuery(null, tenantUuid, null, null, null, null);
    }

    public static EffectivePolicyQuery createVolumeQuery(String volumeUuid) {
        return new EffectivePolicyQuery(null, null, volumeUuid, null, null, null);
    }

    /**
     * Sets both volume and path, so the resulting subject carries a volume part as well as a file
     * part.
     */
    public static EffectivePolicyQuery createFileQuery(String volumeUuid, String filePath) {
        return new EffectivePolicyQuery(null, null, volumeUuid, filePath, null, null);
    }

    public static EffectivePolicyQuery createClientQuery(String volumeUuid, String filePath, ClientScope.ClientType clientType, String clientIp) {
        return new EffectivePolicyQuery(null, null, volumeUuid, filePath, clientType, clientIp);
    }
}

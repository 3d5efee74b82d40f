/*
 * Describes a volume query filtered by identifiers, by a tenant domain, or by both. The query is
 * built through a Builder, since the Builder-taking constructor is private. The identifier list is
 * created lazily on the first add. hasFilter reports whether either filter is present, treating
 * null and empty the same way.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class GetVolumeRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> volumeUuids;
    private String tenantDomain;

    public static class Builder {
        private List<String> volumeUuids;
        private String tenantDomain;

        public Builder addVolumeUuid(String uuid) {
            if (volumeUuids == null) {
                volumeUuids = Lists.newArrayList();
            }
            volumeUuids.add(uuid);
            return this;
        }

        /**
         * A null argument throws from addAll after the list has been created.
         * GetVolumeMappingInfosRequest.addAllUuids, by contrast, skips a null argument.
         */
        public Builder addAllVolumeUuid(List<String> uuids) {
            if (volumeUuids == null) {
                volumeUuids = Lists.newArrayList();
            }
            volumeUuids.addAll(uuids);
            return this;
        }

        public Builder tenantDomain(String tenantDomain) {
            this.tenantDomain = tenantDomain;
            return this;
        }

        public GetVolumeRequest build() {
            return new GetVolumeRequest(this);
        }
    }

    /**
     * Leaves both fields null, so hasFilter returns false.
     */
    @Deprecated
    public GetVolumeRequest() {}

    private GetVolumeRequest(Builder builder) {
        this.volumeUuids = builder.volumeUuids;
        this.tenantDomain = builder.tenantDomain;
    }

    public List<String> getVolumeUuids() {
        return volumeUuids;
    }

    public String getTenantDomain() {
        return tenantDomain;
    }

    /**
     * True when the list holds at least one identifier or the domain is non-empty. For example, a
     * null list with a null domain gives false, an empty list with "" gives false, and one uuid
     * gives true whatever the domain.
     */
    public boolean hasFilter() {
        return (volumeUuids != null && !volumeUuids.isEmpty()) || !Strings.isNullOrEmpty(tenantDomain);
    }
}

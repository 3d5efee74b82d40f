/*
 * Asks for volume mapping information, optionally including mirrored volumes and scoped by tenant
 * and by a list of identifiers. This Builder starts its list empty rather than null. A request
 * from build() therefore carries a non-null list, which is empty if nothing was added. The
 * no-argument constructor leaves the list null.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetVolumeMappingInfosRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean includeMirrored;
    private String tenantId;
    private List<String> uuids;

    public static class Builder {
        private boolean includeMirrored;
        private String tenantId;
        private List<String> uuids = new ArrayList<>();

        public Builder includeMirrored(boolean includeMirrored) {
            this.includeMirrored = includeMirrored;
            return this;
        }

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * A null uuid is appended as an ordinary element.
         */
        public Builder addUuid(String uuid) {
            uuids.add(uuid);
            return this;
        }

        /**
         * A null argument is ignored, so addAllUuids(null) leaves the list unchanged. Null
         * elements inside a non-null list are still added.
         */
        public Builder addAllUuids(List<String> uuids) {
            if (uuids != null) {
                this.uuids.addAll(uuids);
            }
            return this;
        }

        public GetVolumeMappingInfosRequest build() {
            return new GetVolumeMappingInfosRequest(this);
        }
    }

    public GetVolumeMappingInfosRequest() {}

    /**
     * Takes the builder's list itself, so two requests built from one builder share the same list
     * and both grow with it.
     */
    public GetVolumeMappingInfosRequest(Builder builder) {
        this.includeMirrored = builder.includeMirrored;
        this.tenantId = builder.tenantId;
        this.uuids = builder.uuids;
    }

    public boolean isIncludeMirrored() {
        return includeMirrored;
    }

    public String getTenantId() {
        return tenantId;
    }

    public List<String> getUuids() {
        return uuids;
    }
}

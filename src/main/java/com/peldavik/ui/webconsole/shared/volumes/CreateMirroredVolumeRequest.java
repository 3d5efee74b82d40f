/*
 * Describes a request to create a volume that mirrors a remote one, carrying the new volume name,
 * the remote volume identifier, a tenant identifier and a list of remote registry targets. Each
 * value is set through a chained Builder method. build() passes the Builder to the public
 * constructor, which copies all four fields without validating them. Any value left unset stays
 * null.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;
import java.util.List;

public class CreateMirroredVolumeRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String volumeName;
    private List<String> remoteRegistryTargets;
    private String remoteVolumeUuid;
    private String tenantId;

    public static class Builder {
        private String volumeName;
        private List<String> remoteRegistryTargets;
        private String remoteVolumeUuid;
        private String tenantId;

        public Builder volumeName(String volumeName) {
            this.volumeName = volumeName;
            return this;
        }

        public Builder remoteVolumeUuid(String remoteVolumeUuid) {
            this.remoteVolumeUuid = remoteVolumeUuid;
            return this;
        }

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * Stores the given list by reference rather than copying it, so the built request and the
         * caller share one list.
         */
        public Builder remoteRegistryTargets(List<String> remoteRegistryTargets) {
            this.remoteRegistryTargets = remoteRegistryTargets;
            return this;
        }

        public CreateMirroredVolumeRequest build() {
            return new CreateMirroredVolumeRequest(this);
        }
    }

    /**
     * Leaves all four fields null.
     */
    public CreateMirroredVolumeRequest() {}

    public CreateMirroredVolumeRequest(Builder builder) {
        this.volumeName = builder.volumeName;
        this.remoteRegistryTargets = builder.remoteRegistryTargets;
        this.remoteVolumeUuid = builder.remoteVolumeUuid;
        this.tenantId = builder.tenantId;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public List<String> getremoteRegistryTargets() {
        return remoteRegistryTargets;
    }

    public String getRemoteVolumeUuid() {
        return remoteVolumeUuid;
    }
}

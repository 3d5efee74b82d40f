/*
 * Identifies one snapshot to erase by volume identifier and snapshot name, assembled through the
 * nested Builder. The public Builder constructor copies both values without checks, so either may
 * be null.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

public class EraseSnapshotRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String volumeUuid;
    private String name;

    public static class Builder {
        private String volumeUuid;
        private String name;

        public Builder volumeUuid(String volumeUuid) {
            this.volumeUuid = volumeUuid;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public EraseSnapshotRequest build() {
            return new EraseSnapshotRequest(this);
        }
    }

    /**
     * Leaves both fields null. Only the Builder path fills them without using this deprecated
     * form.
     */
    @Deprecated
    public EraseSnapshotRequest() {}

    public EraseSnapshotRequest(Builder builder) {
        this.volumeUuid = builder.volumeUuid;
        this.name = builder.name;
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    public String getName() {
        return name;
    }
}

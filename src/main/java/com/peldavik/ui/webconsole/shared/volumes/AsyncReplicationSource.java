/*
 * Describes where a replicated volume comes from: a remote volume identifier, an external storage
 * location identifier, and a list of remote registry targets. The nested Builder collects the
 * values, and the Builder-taking constructor copies them field by field. Afterwards the values are
 * read only through getters, because the class has no setters.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;
import java.util.List;

public class AsyncReplicationSource implements Serializable {
    private static final long serialVersionUID = 1L;

    private String remoteVolumeUuid;
    private String externalStorageLocationUuid;
    private List<String> remoteRegistryTarget;

    public static class Builder {
        private String remoteVolumeUuid;
        private String externalStorageLocationUuid;
        private List<String> remoteRegistryTarget;

        public Builder remoteVolumeUuid(String remoteVolumeUuid) {
            this.remoteVolumeUuid = remoteVolumeUuid;
            return this;
        }

        public Builder externalStorageLocationUuid(String externalStorageLocationUuid) {
            this.externalStorageLocationUuid = externalStorageLocationUuid;
            return this;
        }

        /**
         * Keeps the caller's list by reference. Later changes to that list show up in every source
         * built from this builder and in getRemoteRegistryTarget.
         */
        public Builder remoteRegistryTarget(List<String> remoteRegistryTarget) {
            this.remoteRegistryTarget = remoteRegistryTarget;
            return this;
        }

        public AsyncReplicationSource build() {
            return new AsyncReplicationSource(this);
        }
    }

    /**
     * Leaves all three fields null, so every getter returns null on such an instance.
     */
    public AsyncReplicationSource() {}

    public AsyncReplicationSource(Builder builder) {
        this.remoteVolumeUuid = builder.remoteVolumeUuid;
        this.externalStorageLocationUuid = builder.externalStorageLocationUuid;
        this.remoteRegistryTarget = builder.remoteRegistryTarget;
    }

    public String getRemoteVolumeUuid() {
        return remoteVolumeUuid;
    }

    public String getExternalStorageLocationUuid() {
        return externalStorageLocationUuid;
    }

    public List<String> getRemoteRegistryTarget() {
        return remoteRegistryTarget;
    }
}

/*
 * Gathers the inputs for creating a volume: name, root user and group identifiers, tenant, an int
 * access mode, replica devices, labels, an encryption profile and policies. The Builder feeds
 * values into a private constructor, so build() is the only way to set them. The deprecated
 * no-argument constructor yields an instance with every field at its default. Both list fields are
 * created lazily by their add methods and handed over by reference, so a list that was never added
 * to stays null.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.policies.Policies;

import java.io.Serializable;
import java.util.List;

public class CreateVolumeRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Encryption choices for the new volume. NONE is one of the choices, yet a request built
     * without calling volumeEncryptionProfile carries null rather than NONE.
     */
    public static enum VolumeEncryptionProfile {
        NONE, SYSTEM_AES_128, USER_AES_128, SYSTEM_AES_256, USER_AES_256,
    }

    private String volumeName;
    private String rootUserId;
    private String rootGroupId;
    private String configurationName;
    private List<String> replicaDeviceList;
    private List<Label> labels;
    /**
     * A plain int with no range check. Both the Builder default and the no-argument constructor
     * leave it at 0.
     */
    private int accessMode;
    private String tenantId;
    private VolumeEncryptionProfile volumeEncryptionProfile;
    private Policies policies;

    public static class Builder {
        private String volumeName;
        private String rootUserId;
        private String rootGroupId;
        private String tenantId;
        private int accessMode;
        private List<String> replicaDeviceList;
        private List<Label> labels;
        private VolumeEncryptionProfile volumeEncryptionProfile;
        private Policies policies;

        public Builder volumeName(String volumeName) {
            this.volumeName = volumeName;
            return this;
        }

        public Builder rootUserId(String rootUserId) {
            this.rootUserId = rootUserId;
            return this;
        }

        public Builder rootGroupId(String rootGroupId) {
            this.rootGroupId = rootGroupId;
            return this;
        }

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * Appends to any devices already added rather than replacing them. For example,
         * addReplicaDevice("a") followed by addAllReplicaDeviceList of ["b", "c"] yields [a, b,
         * c]. A null argument throws from addAll after the list has been created.
         */
        public Builder addAllReplicaDeviceList(List<String> replicaDeviceList) {
            if (this.replicaDeviceList == null) {
                this.replicaDeviceList = Lists.newArrayList();
            }
            this.replicaDeviceList.addAll(replicaDeviceList);
            return this;
        }

        /**
         * Duplicates are kept, so a device added twice appears twice.
         */
        public Builder addReplicaDevice(String replica) {
            if (this.replicaDeviceList == null) {
                this.replicaDeviceList = Lists.newArrayList();
            }
            this.replicaDeviceList.add(replica);
            return this;
        }

        /**
         * Appends in call order, mixing freely with addLabel. A null argument throws from addAll.
         */
        public Builder addAllLabels(List<Label> labels) {
            if (this.labels == null) {
                this.labels = Lists.newArrayList();
            }
            this.labels.addAll(labels);
            return this;
        }

        public Builder addLabel(Label label) {
            if (this.labels == null) {
                this.labels = Lists.newArrayList();
            }
            this.labels.add(label);
            return this;
        }

        public Builder accessMode(int accessMode) {
            this.accessMode = accessMode;
            return this;
        }

        public Builder volumeEncryptionProfile(VolumeEncryptionProfile encProfile) {
            this.volumeEncryptionProfile = encProfile;
            return this;
        }

        /**
         * Stored by reference, so the request and the caller share the same Policies object.
         */
        public Builder policies(Policies policies) {
            this.policies = policies;
            return this;
        }

        public CreateVolumeRequest build() {
            return new CreateVolumeRequest(this);
        }
    }

    /**
     * Leaves every reference field null and accessMode 0.
     */
    @Deprecated
    public CreateVolumeRequest() {}

    /**
     * The two lists are taken from the builder without copying, so adding to the builder after
     * build() also changes this request.
     */
    private CreateVolumeRequest(Builder builder) {
        this.volumeName = builder.volumeName;
        this.rootUserId = builder.rootUserId;
        this.rootGroupId = builder.rootGroupId;
        this.replicaDeviceList = builder.replicaDeviceList;
        this.accessMode = builder.accessMode;
        this.tenantId = builder.tenantId;
        this.labels = builder.labels;
        this.volumeEncryptionProfile = builder.volumeEncryptionProfile;
        this.policies = builder.policies;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public String getRootUserId() {
        return rootUserId;
    }

    public String getRootGroupId() {
        return rootGroupId;
    }

    public List<String> getReplicaDeviceList() {
        return replicaDeviceList;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public int getAccessMode() {
        return accessMode;
    }

    public String getTenantId() {
        return tenantId;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public VolumeEncryptionProfile getVolumeEncryptionProfile() {
        return volumeEncryptionProfile;
    }

    public Policies getPolicies() {
        return policies;
    }
}

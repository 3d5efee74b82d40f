/*
 * Holds settings for a device as a serializable value built through the nested Builder: owning
 * service UUID, file-system type, device role, device path and an initial tag list. The nested
 * enums limit fsType to XFS or EXT4 and deviceType to DATA, REGISTRY or METADATA; either may still
 * be null when the builder never set it.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MakeDeviceSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    public enum FsType { XFS, EXT4 }
    public enum DeviceType { DATA, REGISTRY, METADATA }

    private String serviceUuid;
    private FsType fsType;
    private DeviceType deviceType;
    private String devicePath;
    /**
     * Stays null unless addAllInitialDeviceTags ran on the builder, which is distinct from an
     * empty list.
     */
    private List<String> initialDeviceTags;

    public static class Builder {
        private String serviceUuid;
        private FsType fsType;
        private DeviceType deviceType;
        private String devicePath;
        private List<String> initialDeviceTags;

        public Builder serviceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public Builder fsType(FsType fsType) {
            this.fsType = fsType;
            return this;
        }

        public Builder deviceType(DeviceType deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder devicePath(String devicePath) {
            this.devicePath = devicePath;
            return this;
        }

        /**
         * The only way to set tags: creates an ArrayList on the first call and appends, so
         * repeated calls accumulate and duplicates are kept. A null list makes addAll throw
         * NullPointerException.
         */
        public Builder addAllInitialDeviceTags(List<String> initialDeviceTags) {
            if (this.initialDeviceTags == null) {
                this.initialDeviceTags = new ArrayList<>();
            }
            this.initialDeviceTags.addAll(initialDeviceTags);
            return this;
        }

        public MakeDeviceSettings build() {
            return new MakeDeviceSettings(this);
        }
    }

    public MakeDeviceSettings() {
    }

    /**
     * Takes the builder's tag list by reference, so a later addAllInitialDeviceTags on the same
     * builder also changes this already-built object.
     */
    public MakeDeviceSettings(Builder builder) {
        this.serviceUuid = builder.serviceUuid;
        this.fsType = builder.fsType;
        this.deviceType = builder.deviceType;
        this.devicePath = builder.devicePath;
        this.initialDeviceTags = builder.initialDeviceTags;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public FsType getFsType() {
        return fsType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public List<String> getInitialDeviceTags() {
        return initialDeviceTags;
    }
}

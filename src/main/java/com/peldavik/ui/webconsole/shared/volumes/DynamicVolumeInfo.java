/*
 * Holds changing usage figures for a volume: file and directory counts, a device spread list, a
 * primary device id, and three byte counts for disk, logical and allocated space. The nested
 * Builder fills all seven fields through the private constructor. After construction, setters
 * exist for the counts, the device spread, the used disk space and the primary device id. The
 * logical and allocated byte counts can only be read. Unset long fields default to 0, and the list
 * defaults to null.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;
import java.util.List;

public class DynamicVolumeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Builder {
        private long fileCount;
        private long directoryCount;
        /**
         * Kept by reference whether it arrives through the Builder or through setDeviceSpread.
         */
        private List<String> deviceSpread;
        /**
         * The three byte measures are stored independently. None is derived from another, and no
         * relation between them is checked.
         */
        private long usedDiskSpaceBytes;
        private long usedAllocatedSpaceInBytes;
        private long usedLogicalSpaceInBytes;
        /**
         * A numeric id, while deviceSpread holds strings. Nothing here checks that the primary
         * device appears in that list.
         */
        private long primaryDeviceId;

        public Builder fileCount(long fileCount) {
            this.fileCount = fileCount;
            return this;
        }

        public Builder directoryCount(long directoryCount) {
            this.directoryCount = directoryCount;
            return this;
        }

        public Builder deviceSpread(List<String> deviceSpread) {
            this.deviceSpread = deviceSpread;
            return this;
        }

        public Builder usedDiskSpaceBytes(long usedDiskSpaceBytes) {
            this.usedDiskSpaceBytes = usedDiskSpaceBytes;
            return this;
        }

        public Builder usedLogicalSpaceInBytes(long usedLogicalSpaceInBytes) {
            this.usedLogicalSpaceInBytes = usedLogicalSpaceInBytes;
            return this;
        }

        public Builder usedAllocatedSpaceInBytes(long usedAllocatedSpaceInBytes) {
            this.usedAllocatedSpaceInBytes = usedAllocatedSpaceInBytes;
            return this;
        }

        public Builder primaryDeviceId(long primaryDeviceId) {
            this.primaryDeviceId = primaryDeviceId;
            return this;
        }

        public DynamicVolumeInfo build() {
            return new DynamicVolumeInfo(this);
        }
    }

    private long fileCount;
    private long directoryCount;
    private List<String> deviceSpread;
    private long usedDiskSpaceBytes;
    private long usedLogicalSpaceInBytes;
    private long usedAllocatedSpaceInBytes;
    private long primaryDeviceId;

    /**
     * Leaves every count at 0 and deviceSpread null.
     */
    public DynamicVolumeInfo() {}

    /**
     * Copies each Builder field exactly once. The assignment order differs from the declaration
     * order, which has no effect.
     */
    private DynamicVolumeInfo(Builder builder) {
        this.fileCount = builder.fileCount;
        this.directoryCount = builder.directoryCount;
        this.deviceSpread = builder.deviceSpread;
        this.usedDiskSpaceBytes = builder.usedDiskSpaceBytes;
        this.usedLogicalSpaceInBytes = builder.usedLogicalSpaceInBytes;
        this.primaryDeviceId = builder.primaryDeviceId;
        this.usedAllocatedSpaceInBytes = builder.usedAllocatedSpaceInBytes;
    }

    public long getFileCount() {
        return fileCount;
    }

    /**
     * The setters change the instance in place without synchronization, so every holder of a
     * shared instance sees the updates.
     */
    public void setFileCount(long fileCount) {
        this.fileCount = fileCount;
    }

    public long getDirectoryCount() {
        return directoryCount;
    }

    public void setDirectoryCount(long directoryCount) {
        this.directoryCount = directoryCount;
    }

    public List<String> getDeviceSpread() {
        return deviceSpread;
    }

    public void setDeviceSpread(List<String> deviceSpread) {
        this.deviceSpread = deviceSpread;
    }

    public long getUsedDiskSpaceBytes() {
        return usedDiskSpaceBytes;
    }

    public void setUsedDiskSpaceBytes(long usedDiskSpaceBytes) {
        this.usedDiskSpaceBytes = usedDiskSpaceBytes;
    }

    public long getPrimaryDeviceId() {
        return primaryDeviceId;
    }

    public void setPrimaryDeviceId(long primaryDeviceId) {
        this.primaryDeviceId = primaryDeviceId;
    }

    public long getUsedLogicalSpaceInBytes() {
        return usedLogicalSpaceInBytes;
    }

    public long getUsedAllocatedSpaceInBytes() {
        return usedAllocatedSpaceInBytes;
    }
}

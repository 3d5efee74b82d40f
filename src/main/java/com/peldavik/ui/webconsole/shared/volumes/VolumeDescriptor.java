/*
 * Serializable summary of one volume: name and UUID, file and error counts, total and used space
 * in bytes, owner and group, tenant, bucket names, three boolean flags, and the async replication
 * source and status. Values are collected by the nested Builder and copied once by the private
 * constructor, and the class has no setters. isMirroredVolume is the one derived answer, computed
 * from the replication source on each call. TenantPair is a separate small value type pairing a
 * tenant id with a name.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;

public class VolumeDescriptor implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Has no setters and only the two-argument constructor, so both values are fixed when it is
   * created; null is accepted for either.
   */
  public static class TenantPair implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tenantId;
    private String tenantName;

    public TenantPair(String tenantId, String tenantName) {
      this.tenantId = tenantId;
      this.tenantName = tenantName;
    }

    public String getTenantId() {
      return tenantId;
    }

    public String getTenantName() {
      return tenantName;
    }
  }

  /**
   * Each method overwrites the previous value and returns this for chaining. Fields never set keep
   * Java defaults: 0 for counts and sizes, false for flags and null for objects. build can be
   * called repeatedly, and each call produces a new descriptor from the builder's current state.
   */
  public static class Builder {
    private long fileCount;
    private long fileWithErrorCount;
    private long totalSpaceInBytes;
    private long usedPhysicalSpaceInBytes;
    /**
     * The three used-space figures and the total are kept exactly as given; no relation between
     * them is computed or checked.
     */
    private long usedAllocatedSpaceInBytes;
    private long usedLogicalSpaceInBytes;
    private String volumeName;
    private String uuid;
    private String ownerUid;
    private String groupGid;
    private String tenantId;
    /**
     * Kept by reference and handed to the descriptor as is, so changes to the caller's list after
     * build show up through getBucketNames.
     */
    private List<String> bucketNames;
    private boolean isExclusiveVolumeBucket;
    private boolean isDefaultBucket;
    private boolean isScheduledForDeletion;
    private AsyncReplicationSource asyncReplicationSource;
    /**
     * Holds only the Status of replication progress, not the progress object that
     * VolumeDescriptorDetails keeps.
     */
    private AsyncReplicationProgress.Status asyncReplicationStatus;

    public Builder volumeName(String volumeName) {
      this.volumeName = volumeName;
      return this;
    }

    public Builder uuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder totalSpaceInBytes(long totalSpaceInBytes) {
      this.totalSpaceInBytes = totalSpaceInBytes;
      return this;
    }

    public Builder usedPhysicalSpaceInBytes(long usedPhysicalSpaceInBytes) {
      this.usedPhysicalSpaceInBytes = usedPhysicalSpaceInBytes;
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

    public Builder isScheduledForDeletion(boolean isScheduledForDeletion) {
      this.isScheduledForDeletion = isScheduledForDeletion;
      return this;
    }

    public Builder ownerUid(String ownerUid) {
      this.ownerUid = ownerUid;
      return this;
    }

    public Builder groupGid(String groupGid) {
      this.groupGid = groupGid;
      return this;
    }

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    public Builder bucketNames(List<String> bucketNames) {
      this.bucketNames = bucketNames;
      return this;
    }

    public Builder isExclusiveVolumeBucket(boolean isExclusiveVolumeBucket) {
      this.isExclusiveVolumeBucket = isExclusiveVolumeBucket;
      return this;
    }

    public Builder isDefaultBucket(boolean isDefaultBucket) {
      this.isDefaultBucket = isDefaultBucket;
      return this;
    }

    public Builder asyncReplicationSource(AsyncReplicationSource asyncReplicationSource) {
      this.asyncReplicationSource = asyncReplicationSource;
      return this;
    }

    public Builder asyncReplicationStatus(AsyncReplicationProgress.Status status) {
      this.asyncReplicationStatus = status;
      return this;
    }

    public Builder fileCount(long fileCount) {
      this.fileCount = fileCount;
      return this;
    }

    public Builder fileWithErrorCount(long fileWithErrorCount) {
      this.fileWithErrorCount = fileWithErrorCount;
      return this;
    }

    public VolumeDescriptor build() {
      return new VolumeDescriptor(this);
    }
  }

  private long fileCount;
  private long fileWithErrorCount;
  private long totalSpaceInBytes;
  private long usedPhysicalSpaceInBytes;
  private long usedLogicalSpaceInBytes;
  private long usedAllocatedSpaceInBytes;
  private String volumeName;
  private String uuid;
  private String ownerUid;
  private String groupGid;
  private String tenantId;
  private List<String> bucketNames;
  private boolean isExclusiveVolumeBucket;
  private boolean isDefaultBucket;
  private boolean isScheduledForDeletion;
  private AsyncReplicationSource asyncReplicationSource;
  private AsyncReplicationProgress.Status asyncReplicationStatus;

  @Deprecated // Exists for GWT serialization only. Use builder to create.
  public VolumeDescriptor() {}

  /**
   * Copies every builder field once; none depends on another, so the order of the assignments
   * carries no meaning.
   */
  private VolumeDescriptor(Builder builder) {
    volumeName = builder.volumeName;
    uuid = builder.uuid;
    fileCount = builder.fileCount;
    fileWithErrorCount = builder.fileWithErrorCount;
    totalSpaceInBytes = builder.totalSpaceInBytes;
    usedPhysicalSpaceInBytes = builder.usedPhysicalSpaceInBytes;
    usedLogicalSpaceInBytes = builder.usedLogicalSpaceInBytes;
    usedAllocatedSpaceInBytes = builder.usedAllocatedSpaceInBytes;
    ownerUid = builder.ownerUid;
    groupGid = builder.groupGid;
    tenantId = builder.tenantId;
    bucketNames = builder.bucketNames;
    isExclusiveVolumeBucket = builder.isExclusiveVolumeBucket;
    isDefaultBucket = builder.isDefaultBucket;
    asyncReplicationSource = builder.asyncReplicationSource;
    asyncReplicationStatus = builder.asyncReplicationStatus;
    isScheduledForDeletion = builder.isScheduledForDeletion;
  }

  public String getVolumeName() {
    return volumeName;
  }

  public String getUuid() {
    return uuid;
  }

  public long getFileCount() {
    return fileCount;
  }

  public long getFileWithErrorCount() {
    return fileWithErrorCount;
  }

  public long getTotalSpaceInBytes() {
    return totalSpaceInBytes;
  }

  public long getUsedPhysicalSpaceInBytes() {
    return usedPhysicalSpaceInBytes;
  }

  public String getOwnerUid() {
    return ownerUid;
  }

  public String getGroupGid() {
    return groupGid;
  }

  public String getTenantId() {
    return tenantId;
  }

  public long getUsedLogicalSpaceInBytes() {
    return usedLogicalSpaceInBytes;
  }

  public long getUsedAllocatedSpaceInBytes() {
    return usedAllocatedSpaceInBytes;
  }

  /**
   * Returns the stored list itself, which is null if the builder never received one.
   */
  public List<String> getBucketNames() {
    return bucketNames;
  }

  public boolean isExclusiveVolumeBucket() {
    return isExclusiveVolumeBucket;
  }

  public boolean isDefaultBucket() {
    return isDefaultBucket;
  }

  public boolean isScheduledForDeletion() {
    return isScheduledForDeletion;
  }

  /**
   * May be null when no source was set; isMirroredVolume checks for that before reading it.
   */
  public AsyncReplicationSource getAsyncReplicationSource() {
    return asyncReplicationSource;
  }

  public AsyncReplicationProgress.Status getAsyncReplicationStatus() {
    return asyncReplicationStatus;
  }

  /**
   * True only when a replication source is present and its remote volume UUID is neither null nor
   * empty, as tested by Guava's Strings.isNullOrEmpty. A volume without a source, or with a source
   * whose remote UUID is null, returns false. The stored status is not consulted.
   */
  public boolean isMirroredVolume() {
    return asyncReplicationSource != null
        && !Strings.isNullOrEmpty(asyncReplicationSource.getRemoteVolumeUuid());
  }
}

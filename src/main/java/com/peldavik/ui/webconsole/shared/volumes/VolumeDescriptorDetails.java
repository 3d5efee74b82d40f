/*
 * Serializable detailed view of one volume: UUID and name, quota in bytes, file error count,
 * owner, tenant, replica device UUIDs, bucket names, last successful scrub time, dynamic volume
 * info, and the async replication source and progress. Values are gathered by the nested Builder
 * and copied once by the private constructor, and the class has no setters. isMirroredVolume
 * derives its answer from the replication source alone, by the same rule as VolumeDescriptor.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;

public class VolumeDescriptorDetails implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Four modes with NONE declared first, so any code depending on ordinal or values() order relies
   * on this sequence.
   */
  public static enum ReplicationMode {
    NONE,
    READ_WRITE_QUORUM,
    READ_ONE_WRITE_QUORUM,
    READ_ONLY
  }

  /**
   * Each method replaces the previous value and returns this; longs left unset read as 0 and
   * object fields as null.
   */
  public static class Builder {
    private long quotaDiskSpaceBytes;
    private long lastSuccessfulScrubMs;
    private long fileWithErrorCount;
    private String volumeUuid;
    private String volumeName;
    private String ownerId;
    private String tenantId;
    private List<String> replicaDeviceUuid;
    private List<String> bucketNames;
    private DynamicVolumeInfo dynamicVolumeInfo;
    private AsyncReplicationSource asyncReplicationSource;
    /**
     * Keeps the whole progress object, where VolumeDescriptor keeps only its Status.
     */
    private AsyncReplicationProgress asyncReplicationProgress;

    public Builder volumeUuid(String volumeUuid) {
      this.volumeUuid = volumeUuid;
      return this;
    }

    public Builder volumeName(String volumeName) {
      this.volumeName = volumeName;
      return this;
    }

    public Builder quotaDiskSpaceBytes(long quotaDiskSpaceBytes) {
      this.quotaDiskSpaceBytes = quotaDiskSpaceBytes;
      return this;
    }

    public Builder ownerId(String ownerId) {
      this.ownerId = ownerId;
      return this;
    }

    public Builder dynamicVolumeInfo(DynamicVolumeInfo dynamicVolumeInfo) {
      this.dynamicVolumeInfo = dynamicVolumeInfo;
      return this;
    }

    /**
     * Replaces any list given before instead of appending to it, so calling it twice keeps only
     * the second list; the list is stored by reference.
     */
    public Builder addReplicaDeviceUuid(List<String> replicaDeviceUuid) {
      this.replicaDeviceUuid = replicaDeviceUuid;
      return this;
    }

    public Builder bucketNames(List<String> bucketNames) {
      this.bucketNames = bucketNames;
      return this;
    }

    /**
     * Stored as given; when this is never called, getLastSuccessfulScrubMs returns 0.
     */
    public Builder lastSuccessfulScrubMs(long lastSuccessfulScrubMs) {
      this.lastSuccessfulScrubMs = lastSuccessfulScrubMs;
      return this;
    }

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    public Builder asyncReplicationSource(AsyncReplicationSource asyncReplicationSource) {
      this.asyncReplicationSource = asyncReplicationSource;
      return this;
    }

    public Builder asyncReplicationProgress(AsyncReplicationProgress asyncReplicationProgress) {
      this.asyncReplicationProgress = asyncReplicationProgress;
      return this;
    }

    public Builder fileWithErrorCount(long fileWithErrorCount) {
      this.fileWithErrorCount = fileWithErrorCount;
      return this;
    }

    public VolumeDescriptorDetails build() {
      return new VolumeDescriptorDetails(this);
    }
  }

  private long quotaDiskSpaceBytes;
  private long lastSuccessfulScrubMs;
  private long fileWithErrorCount;
  private String volumeUuid;
  private String volumeName;
  private String ownerId;
  private String tenantId;
  private List<String> replicaDeviceUuid;
  private List<String> bucketNames;
  private DynamicVolumeInfo dynamicVolumeInfo;
  private AsyncReplicationSource asyncReplicationSource;
  private AsyncReplicationProgress asyncReplicationProgress;

  @Deprecated // Exists for GWT serialization only. Use builder to create.
  public VolumeDescriptorDetails() {}

  /**
   * Copies each builder field once. Lists go through by reference, so edits made after build to a
   * list passed to the builder show up in the getters.
   */
  private VolumeDescriptorDetails(Builder builder) {
    volumeUuid = builder.volumeUuid;
    volumeName = builder.volumeName;
    quotaDiskSpaceBytes = builder.quotaDiskSpaceBytes;
    fileWithErrorCount = builder.fileWithErrorCount;
    ownerId = builder.ownerId;
    replicaDeviceUuid = builder.replicaDeviceUuid;
    lastSuccessfulScrubMs = builder.lastSuccessfulScrubMs;
    dynamicVolumeInfo = builder.dynamicVolumeInfo;
    tenantId = builder.tenantId;
    bucketNames = builder.bucketNames;
    asyncReplicationSource = builder.asyncReplicationSource;
    asyncReplicationProgress = builder.asyncReplicationProgress;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getVolumeName() {
    return volumeName;
  }

  public long getQuotaDiskSpaceBytes() {
    return quotaDiskSpaceBytes;
  }

  public long getFileWithErrorCount() {
    return fileWithErrorCount;
  }

  public String getOwnerId() {
    return ownerId;
  }

  /**
   * Returns the list set by addReplicaDeviceUuid, or null if that was never called.
   */
  public List<String> getReplicaDeviceUuid() {
    return replicaDeviceUuid;
  }

  public List<String> getBucketNames() {
    return bucketNames;
  }

  public long getLastSuccessfulScrubMs() {
    return lastSuccessfulScrubMs;
  }

  public DynamicVolumeInfo getDynamicVolumeInfo() {
    return dynamicVolumeInfo;
  }

  public String getTenantId() {
    return tenantId;
  }

  public AsyncReplicationSource getAsyncReplicationSource() {
    return asyncReplicationSource;
  }

  /**
   * May be null; it plays no part in isMirroredVolume.
   */
  public AsyncReplicationProgress getAsyncReplicationProgress() {
    return asyncReplicationProgress;
  }

  /**
   * True only when a replication source exists and its remote volume UUID is neither null nor
   * empty. For example, a details object built without asyncReplicationSource returns false even
   * if a progress object was set.
   */
  public boolean isMirroredVolume() {
    return asyncReplicationSource != null
        && !Strings.isNullOrEmpty(asyncReplicationSource.getRemoteVolumeUuid());
  }
}

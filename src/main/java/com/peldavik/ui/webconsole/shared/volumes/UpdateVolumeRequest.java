/*
 * Serializable request carrying changes for one volume: its UUID, a volume name, a configuration
 * name, a bucket name, and device ids to add or remove as replicas. Values go into the nested
 * Builder, the private constructor copies them once, and the request has no setters.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

public class UpdateVolumeRequest implements Serializable {

  private static final long serialVersionUID = 1L;

  public static class Builder {
    /**
     * Primitive longs default to 0, so a request built without calling addReplicaDeviceId or
     * removeReplicaDeviceId reports 0 from the matching getter, the same value as an explicit 0.
     */
    private long addReplicaDeviceId;
    private long removeReplicaDeviceId;
    private String volumeUuid;
    private String volumeName;
    private String configurationName;
    private String bucketName;

    public Builder volumeUuid(String volumeUuid) {
      this.volumeUuid = volumeUuid;
      return this;
    }

    public Builder volumeName(String volumeName) {
      this.volumeName = volumeName;
      return this;
    }

    public Builder bucketName(String bucketName) {
      this.bucketName = bucketName;
      return this;
    }

    public Builder addReplicaDeviceId(long addReplicaDeviceId) {
      this.addReplicaDeviceId = addReplicaDeviceId;
      return this;
    }

    public Builder removeReplicaDeviceId(long removeReplicaDeviceId) {
      this.removeReplicaDeviceId = removeReplicaDeviceId;
      return this;
    }

    /**
     * Uses a set prefix unlike its sibling methods but still returns the builder for chaining.
     */
    public Builder setConfigurationName(String configurationName) {
      this.configurationName = configurationName;
      return this;
    }

    public UpdateVolumeRequest build() {
      return new UpdateVolumeRequest(this);
    }
  }

  private long addReplicaDeviceId;
  private long removeReplicaDeviceId;
  private String volumeUuid;
  private String volumeName;
  private String configurationName;
  private String bucketName;

  /**
   * Leaves the strings null and both device ids at 0.
   */
  public UpdateVolumeRequest() { }

  private UpdateVolumeRequest(Builder builder) {
    volumeUuid = builder.volumeUuid;
    volumeName = builder.volumeName;
    addReplicaDeviceId = builder.addReplicaDeviceId;
    removeReplicaDeviceId = builder.removeReplicaDeviceId;
    configurationName = builder.configurationName;
    bucketName = builder.bucketName;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getVolumeName() {
    return volumeName;
  }

  public long getAddReplicaDeviceId() {
    return addReplicaDeviceId;
  }

  public long getRemoveReplicaDeviceId() {
    return removeReplicaDeviceId;
  }

  public String getConfigurationName() {
    return configurationName;
  }

  public String getBucketName() {
    return bucketName;
  }
}

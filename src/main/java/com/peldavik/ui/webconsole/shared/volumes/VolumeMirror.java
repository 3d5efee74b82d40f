/*
 * Holds one volume's mirror link: the volume's UUID, the mirror's cluster and volume UUIDs, and a
 * last-seen time in milliseconds. Values are set on the nested Builder, and build() copies them
 * into a new immutable instance that exposes only getters.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

/**
 * A mirror of a volume: the mirrored volume on another cluster and when that was last seen.
 */
public class VolumeMirror implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Each setter returns the same builder so calls can be chained; any field never set stays null,
   * or 0 for the timestamp.
   */
  public static class Builder {
    private String volumeUuid;
    private String mirrorClusterUuid;
    private String mirrorVolumeUuid;
    private long lastSeenTimestampMillis;

    public Builder volumeUuid(String volumeUuid) {
      this.volumeUuid = volumeUuid;
      return this;
    }

    public Builder mirrorClusterUuid(String mirrorClusterUuid) {
      this.mirrorClusterUuid = mirrorClusterUuid;
      return this;
    }

    public Builder mirrorVolumeUuid(String mirrorVolumeUuid) {
      this.mirrorVolumeUuid = mirrorVolumeUuid;
      return this;
    }

    public Builder lastSeenTimestampMillis(long lastSeenTimestampMillis) {
      this.lastSeenTimestampMillis = lastSeenTimestampMillis;
      return this;
    }

    /**
     * The builder is not reset, so calling build() again yields another instance with the
     * builder's current values.
     */
    public VolumeMirror build() {
      return new VolumeMirror(this);
    }
  }

  private String volumeUuid;
  private String mirrorClusterUuid;
  private String mirrorVolumeUuid;
  private long lastSeenTimestampMillis;

  /**
   * Leaves all three UUIDs null and the timestamp 0, with no way to set them afterwards.
   */
  @Deprecated
  public VolumeMirror() {
  }

  /**
   * Values are copied at construction, so later changes to the builder do not reach this instance.
   */
  public VolumeMirror(Builder builder) {
    this.volumeUuid = builder.volumeUuid;
    this.mirrorClusterUuid = builder.mirrorClusterUuid;
    this.mirrorVolumeUuid = builder.mirrorVolumeUuid;
    this.lastSeenTimestampMillis = builder.lastSeenTimestampMillis;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getMirrorClusterUuid() {
    return mirrorClusterUuid;
  }

  public String getMirrorVolumeUuid() {
    return mirrorVolumeUuid;
  }

  public long getLastSeenTimestampMillis() {
    return lastSeenTimestampMillis;
  }
}

/*
 * Describes one volume snapshot: the UUID of its volume, its name, version, comment, creation time
 * in milliseconds and pinned flag. The nested Builder gathers these through chained setters, and
 * build() copies them into a new snapshot that offers only getters.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

/**
 * A snapshot of a volume as listed in the web console.
 */
public class VolumeSnapshot implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Setters not called leave the strings null, version and createdAtTimestampMillis 0, and pinned
   * false. For example, new Builder().name("a").build() yields a snapshot with version 0 and a
   * null volume UUID.
   */
  public static class Builder {
    private String volumeUuid;
    private String name;
    private long version;
    private String comment;
    /**
     * Stored exactly as passed; nothing in this class checks or converts the milliseconds.
     */
    private long createdAtTimestampMillis;
    private boolean pinned;

    public Builder volumeUuid(String volumeUuid) {
      this.volumeUuid = volumeUuid;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder version(long version) {
      this.version = version;
      return this;
    }

    public Builder comment(String comment) {
      this.comment = comment;
      return this;
    }

    public Builder createdAtTimestampMillis(long createdAtTimestampMillis) {
      this.createdAtTimestampMillis = createdAtTimestampMillis;
      return this;
    }

    public Builder pinned(boolean pinned) {
      this.pinned = pinned;
      return this;
    }

    public VolumeSnapshot build() {
      return new VolumeSnapshot(this);
    }
  }

  private String volumeUuid;
  private String name;
  private long version;
  private String comment;
  private long createdAtTimestampMillis;
  private boolean pinned;

  /**
   * Leaves the strings null, both numbers 0 and pinned false, matching a snapshot built from an
   * empty Builder.
   */
  @Deprecated
  public VolumeSnapshot() {
  }

  public VolumeSnapshot(Builder builder) {
    this.volumeUuid = builder.volumeUuid;
    this.name = builder.name;
    this.version = builder.version;
    this.comment = builder.comment;
    this.createdAtTimestampMillis = builder.createdAtTimestampMillis;
    this.pinned = builder.pinned;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getName() {
    return name;
  }

  public long getVersion() {
    return version;
  }

  public String getComment() {
    return comment;
  }

  public long getCreatedAtTimestampMillis() {
    return createdAtTimestampMillis;
  }

  public boolean isPinned() {
    return pinned;
  }
}

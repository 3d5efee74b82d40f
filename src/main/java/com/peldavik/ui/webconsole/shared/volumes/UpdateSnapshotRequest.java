/*
 * Serializable request carrying a volume UUID plus name, comment and pinned values, all set on the
 * nested Builder and copied once into the request, which has no setters.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

public class UpdateSnapshotRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String volumeUuid;
    private String name;
    private String comment;
    /**
     * A boxed Boolean, so it stays null unless pinned is called and getPinned can return null; a
     * primitive would default to false instead.
     */
    private Boolean pinned;

    public Builder volumeUuid(String volumeUuid) {
      this.volumeUuid = volumeUuid;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder comment(String comment) {
      this.comment = comment;
      return this;
    }

    public Builder pinned(Boolean pinned) {
      this.pinned = pinned;
      return this;
    }

    public UpdateSnapshotRequest build() {
      return new UpdateSnapshotRequest(this);
    }
  }

  private String volumeUuid;
  private String name;
  private String comment;
  private Boolean pinned;

  @Deprecated // Exists for GWT serialization only. Use builder to create.
  public UpdateSnapshotRequest() {}

  /**
   * Any builder field never set stays null here.
   */
  public UpdateSnapshotRequest(Builder builder) {
    this.volumeUuid = builder.volumeUuid;
    this.name = builder.name;
    this.comment = builder.comment;
    this.pinned = builder.pinned;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getName() {
    return name;
  }

  public String getComment() {
    return comment;
  }

  public Boolean getPinned() {
    return pinned;
  }
}

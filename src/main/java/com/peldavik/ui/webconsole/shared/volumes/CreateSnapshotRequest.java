/*
 * Carries a volume UUID, snapshot name, comment and pinned flag in one serializable request. The
 * four-argument constructor is the only way to set them, since the class has no setters.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

/**
 * Asks to create a snapshot of a volume with the given name and comment.
 */
public class CreateSnapshotRequest implements Serializable {
  /**
   * Changing this value makes instances serialized earlier fail to deserialize.
   */
  private static final long serialVersionUID = 1L;

  private String volumeUuid;
  private String name;
  private String comment;
  private boolean pinned;

  /**
   * Leaves all strings null and pinned false.
   */
  @Deprecated
  public CreateSnapshotRequest() {
  }

  public CreateSnapshotRequest(String volumeUuid, String name, String comment, boolean pinned) {
    this.volumeUuid = volumeUuid;
    this.name = name;
    this.comment = comment;
    this.pinned = pinned;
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

  public boolean isPinned() {
    return pinned;
  }
}

package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

/** Request message for removing a volume mirror. */
public class UnregisterVolumeMirrorRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  private String sourceVolumeUuid;
  private String mirrorVolumeUuid;

  @Deprecated // Exists for GWT serialization only.
  public UnregisterVolumeMirrorRequest() {}

  /**
   * Both UUIDs are stored as given, without checks.
   */
  public UnregisterVolumeMirrorRequest(String sourceVolumeUuid, String mirrorVolumeUuid) {
    this.sourceVolumeUuid = sourceVolumeUuid;
    this.mirrorVolumeUuid = mirrorVolumeUuid;
  }

  /** UUID of the source volume of the mirror. */
  public String getSourceVolumeUuid() {
    return sourceVolumeUuid;
  }

  /** UUID of the mirror volume. */
  public String getMirrorVolumeUuid() {
    return mirrorVolumeUuid;
  }
}

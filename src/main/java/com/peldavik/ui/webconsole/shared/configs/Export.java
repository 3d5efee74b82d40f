/*
 * Serializable description of one export: the export string, the UUID of the volume it comes from
 * and the path inside that volume. It is built through Builder, whose build copies all three
 * fields.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public class Export implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String export;
    private String volumeUuid;
    private String pathInVolume;

    public Builder export(String export) {
      this.export = export;
      return this;
    }

    public Builder volumeUuid(String volumeUuid) {
      this.volumeUuid = volumeUuid;
      return this;
    }

    public Builder pathInVolume(String pathInVolume) {
      this.pathInVolume = pathInVolume;
      return this;
    }

    public Export build() {
      return new Export(this);
    }
  }

  private String export;
  private String volumeUuid;
  private String pathInVolume;

  /**
   * Leaves all three fields null. Builder-created instances set only what was given, so any of
   * them may still be null.
   */
  @Deprecated // for serialization
  public Export() {}

  public Export(Builder builder) {
    this.export = builder.export;
    this.volumeUuid = builder.volumeUuid;
    this.pathInVolume = builder.pathInVolume;
  }

  public String getExport() {
    return export;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getPathInVolume() {
    return pathInVolume;
  }
}

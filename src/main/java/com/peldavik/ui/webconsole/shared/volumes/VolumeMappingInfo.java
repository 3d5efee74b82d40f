/*
 * Maps one volume UUID to the volume's name, tenant ID and configuration name. The nested Builder
 * collects the four strings through chained setters, and build() copies them into a new instance
 * that has only getters, so later changes to the builder do not reach an instance already built.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import java.io.Serializable;

/**
 * Name, tenant and configuration of a volume, by its UUID.
 */
public class VolumeMappingInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Any setter not called leaves its field null in the result. One builder can produce several
   * instances, each with the values current at its build() call.
   */
  public static class Builder {
    private String volumeUuid;
    private String volumeName;
    private String tenantId;
    private String configurationName;

    public Builder volumeUuid(String volumeUuid) {
      this.volumeUuid = volumeUuid;
      return this;
    }

    public Builder volumeName(String volumeName) {
      this.volumeName = volumeName;
      return this;
    }

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    public Builder configurationName(String configurationName) {
      this.configurationName = configurationName;
      return this;
    }

    public VolumeMappingInfo build() {
      return new VolumeMappingInfo(this);
    }
  }

  private String volumeUuid;
  private String volumeName;
  private String tenantId;
  private String configurationName;

  /**
   * Leaves all four fields null, as an empty Builder would.
   */
  @Deprecated
  public VolumeMappingInfo() {
  }

  public VolumeMappingInfo(Builder builder) {
    this.volumeUuid = builder.volumeUuid;
    this.volumeName = builder.volumeName;
    this.tenantId = builder.tenantId;
    this.configurationName = builder.configurationName;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getVolumeName() {
    return volumeName;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getConfigurationName() {
    return configurationName;
  }
}

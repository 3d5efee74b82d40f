/*
 * Serializable device manager settings: whether newly created data and metadata devices are set
 * online, and the file system check policy applied before mounting. Instances come from Builder or
 * the no-argument constructor. DEFAULT_CONFIG turns both flags on and uses PER_DEVICE. Only the
 * check policy has a fallback accessor that reads the default when the field is null.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public class DeviceManagerConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  public static enum AutoFilesSystemCheckOnDeviceMount {
    DISABLE,
    ALWAYS,
    PER_DEVICE
  }

  public static class Builder {
    private boolean setCreatedDataDevicesOnline;
    private boolean setCreatedMetadataDevicesOnline;
    private AutoFilesSystemCheckOnDeviceMount fsckBeforeMount;

    public Builder setCreatedDataDevicesOnline(boolean setCreatedDataDevicesOnline) {
      this.setCreatedDataDevicesOnline = setCreatedDataDevicesOnline;
      return this;
    }

    public Builder setCreatedMetadataDevicesOnline(boolean setCreatedMetadataDevicesOnline) {
      this.setCreatedMetadataDevicesOnline = setCreatedMetadataDevicesOnline;
      return this;
    }

    public Builder fsckBeforeMount(AutoFilesSystemCheckOnDeviceMount fsckBeforeMount) {
      this.fsckBeforeMount = fsckBeforeMount;
      return this;
    }

    public DeviceManagerConfig build() {
      return new DeviceManagerConfig(this);
    }
  }

  /**
   * Both booleans are true here, while an unset builder or a no-argument instance gives false.
   * Those booleans have no fallback to these defaults.
   */
  private static final DeviceManagerConfig DEFAULT_CONFIG =
      new Builder()
          .setCreatedDataDevicesOnline(true)
          .setCreatedMetadataDevicesOnline(true)
          .fsckBeforeMount(AutoFilesSystemCheckOnDeviceMount.PER_DEVICE)
          .build();

  private boolean setCreatedDataDevicesOnline;
  private boolean setCreatedMetadataDevicesOnline;
  private AutoFilesSystemCheckOnDeviceMount fsckBeforeMount;

  @Deprecated // for serialization only
  public DeviceManagerConfig() {}

  public DeviceManagerConfig(Builder builder) {
    this.setCreatedDataDevicesOnline = builder.setCreatedDataDevicesOnline;
    this.setCreatedMetadataDevicesOnline = builder.setCreatedMetadataDevicesOnline;
    this.fsckBeforeMount = builder.fsckBeforeMount;
  }

  public boolean isSetCreatedDataDevicesOnline() {
    return setCreatedDataDevicesOnline;
  }

  public boolean isSetCreatedMetadataDevicesOnline() {
    return setCreatedMetadataDevicesOnline;
  }

  public AutoFilesSystemCheckOnDeviceMount getFsckBeforeMount() {
    return fsckBeforeMount;
  }

  /**
   * Example: new Builder().build() leaves the policy null, so this returns PER_DEVICE, while an
   * instance built with ALWAYS returns ALWAYS. The plain getter returns null in the first case.
   */
  public AutoFilesSystemCheckOnDeviceMount getFsckBeforeMountOrDefault() {
    return fsckBeforeMount == null ? DEFAULT_CONFIG.getFsckBeforeMount() : fsckBeforeMount;
  }

  public static DeviceManagerConfig getDefault() {
    return DEFAULT_CONFIG;
  }
}

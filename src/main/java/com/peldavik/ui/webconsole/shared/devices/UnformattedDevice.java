/*
 * Describes a disk by service UUID, disk name, hardware type, model, serial, host name and size.
 * Values are set once through the nested builder and read through getters. getId derives an
 * identifier from the service UUID and disk name, and yields null when either is missing.
 */
package com.peldavik.ui.webconsole.shared.devices;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceHardwareType;

import java.io.Serializable;

import javax.annotation.Nullable;

public class UnformattedDevice implements Serializable {

  private static final long serialVersionUID = 1L;

  private String serviceUuid;
  private String diskName;
  private DeviceHardwareType type;
  private String model;
  private String serial;
  private String hostname;
  private long sizeInBytes;

  public static class Builder {
    private String serviceUuid;
    private String diskName;
    private String hostname;
    private DeviceHardwareType type;
    private String model;
    private String serial;
    /**
     * Stays 0 when never set, while the string and type fields stay null.
     */
    private long sizeInBytes;

    public Builder serviceUuid(String serviceUuid) {
      this.serviceUuid = serviceUuid;
      return this;
    }

    public Builder diskName(String diskName) {
      this.diskName = diskName;
      return this;
    }

    public Builder hostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    public Builder model(String model) {
      this.model = model;
      return this;
    }

    public Builder serial(String serial) {
      this.serial = serial;
      return this;
    }

    public Builder type(DeviceHardwareType type) {
      this.type = type;
      return this;
    }

    public Builder sizeInBytes(long sizeInBytes) {
      this.sizeInBytes = sizeInBytes;
      return this;
    }

    public UnformattedDevice build() {
      return new UnformattedDevice(this);
    };
  }

  /**
   * needed for serialization
   */
  public UnformattedDevice() {
  }
  
  /**
   * Copies every builder field one to one, so a builder can be reused to build further devices
   * without affecting this one.
   */
  public UnformattedDevice(Builder builder) {
    this.serviceUuid = builder.serviceUuid;
    this.diskName = builder.diskName;
    this.type = builder.type;
    this.model = builder.model;
    this.serial = builder.serial;
    this.hostname = builder.hostname;
    this.sizeInBytes = builder.sizeInBytes;
  }

  public String getServiceUuid() {
    return serviceUuid;
  }

  public String getDiskName() {
    return diskName;
  }

  public DeviceHardwareType getType() {
    return type;
  }

  public String getModel() {
    return model;
  }

  public String getSerial() {
    return serial;
  }

  public String getHostname() {
    return hostname;
  }

  public long getSizeInBytes() {
    return sizeInBytes;
  }

  /**
   * Joins the two parts with no separator; for example, service UUID "svc1" and disk name "sdb"
   * give "svc1sdb". An empty string counts as missing just like null, so either part being null or
   * empty returns null.
   */
  @Nullable
  public String getId() {
    if (Strings.isNullOrEmpty(serviceUuid)) {
      return null;
    }
    if (Strings.isNullOrEmpty(diskName)) {
      return null;
    }
    return serviceUuid + diskName;
  }
}

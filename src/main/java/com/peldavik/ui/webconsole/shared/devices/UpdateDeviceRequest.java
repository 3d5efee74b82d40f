/*
 * Carries a set of changes for one device, identified by a numeric id: tag list, comment, status,
 * content type, LED state, health, mount state and file-system check setting, plus three boolean
 * flags. All values pass through the nested builder into the private constructor field by field
 * and are read back through getters only. Reference fields not set stay null, flags stay false and
 * the id stays 0.
 */
package com.peldavik.ui.webconsole.shared.devices;

import com.peldavik.ui.webconsole.shared.devices.DeviceContent.ContentType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.FileSystemCheckBeforeMount;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.LEDStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.MountState;

import java.io.Serializable;
import java.util.List;

public class UpdateDeviceRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * An id never set on the builder arrives here as 0.
   */
  private long deviceId;
  /**
   * Set independently of deviceTags, so a tag list may come with this flag false, or the flag may
   * be true with a null list.
   */
  private boolean updateDeviceTags;
  /**
   * Set independently of deviceType; both a new type and this flag can be set in one request.
   */
  private boolean removeDeviceType;
  private boolean draining;
  private String comment;
  /**
   * Holds the caller's list object itself, so later changes to that list show in this request.
   */
  private List<String> deviceTags;
  private DeviceStatus deviceStatus;
  private DeviceContent.ContentType deviceType;
  private LEDStatus ledStatus;
  private DeviceHealth deviceHealth;
  private MountState mountState;
  private FileSystemCheckBeforeMount fileSystemCheckBeforeMount;

  /**
   * Mirrors the outer fields. Each setter overwrites the previous value, so calling one twice
   * keeps the last, and returns this for chaining.
   */
  public static class Builder {
    private long deviceId;
    private boolean updateDeviceTags;
    private boolean removeDeviceType;
    private boolean draining;
    private String comment;
    private List<String> deviceTags;
    private DeviceStatus deviceStatus;
    private DeviceContent.ContentType deviceType;
    private LEDStatus ledStatus;
    private DeviceHealth deviceHealth;
    private MountState mountState;
    private FileSystemCheckBeforeMount fileSystemCheckBeforeMount;

    public Builder() {};

    public Builder deviceId(final long deviceId) {
      this.deviceId = deviceId;
      return this;
    }

    public Builder updateDeviceTags(final boolean updateDeviceTags) {
      this.updateDeviceTags = updateDeviceTags;
      return this;
    }

    public Builder removeDeviceType(final boolean removeDeviceType) {
      this.removeDeviceType = removeDeviceType;
      return this;
    }

    public Builder draining(final boolean draining) {
      this.draining = draining;
      return this;
    }

    public Builder comment(final String comment) {
      this.comment = comment;
      return this;
    }

    /**
     * Keeps the given list itself, not a copy, and accepts null.
     */
    public Builder deviceTags(final List<String> deviceTags) {
      this.deviceTags = deviceTags;
      return this;
    }

    public Builder deviceStatus(final DeviceStatus deviceStatus) {
      this.deviceStatus = deviceStatus;
      return this;
    }

    public Builder deviceType(final ContentType deviceType) {
      this.deviceType = deviceType;
      return this;
    }

    public Builder ledStatus(final LEDStatus ledStatus) {
      this.ledStatus = ledStatus;
      return this;
    }

    public Builder deviceHealth(final DeviceHealth deviceHealth) {
      this.deviceHealth = deviceHealth;
      return this;
    }

    public Builder mountState(final MountState mountState) {
      this.mountState = mountState;
      return this;
    }

    public Builder fileSystemCheckBeforeMount(
        final FileSystemCheckBeforeMount fileSystemCheckBeforeMount) {
      this.fileSystemCheckBeforeMount = fileSystemCheckBeforeMount;
      return this;
    }

    /**
     * Each call makes a new request from the builder's current values, so one builder can produce
     * several requests; these share the same tag list object.
     */
    public UpdateDeviceRequest build() {
      return new UpdateDeviceRequest(this);
    }
  }

  /**
   * needed for serialization
   */
  public UpdateDeviceRequest() {}

  /**
   * Private, so outside callers reach it only through Builder.build. The public no-argument
   * constructor instead leaves every field at its default.
   */
  private UpdateDeviceRequest(final Builder builder) {
    this.deviceId = builder.deviceId;
    this.updateDeviceTags = builder.updateDeviceTags;
    this.removeDeviceType = builder.removeDeviceType;
    this.draining = builder.draining;
    this.comment = builder.comment;
    this.deviceTags = builder.deviceTags;
    this.deviceStatus = builder.deviceStatus;
    this.deviceType = builder.deviceType;
    this.ledStatus = builder.ledStatus;
    this.deviceHealth = builder.deviceHealth;
    this.mountState = builder.mountState;
    this.fileSystemCheckBeforeMount = builder.fileSystemCheckBeforeMount;
  }

  public long getDeviceId() {
    return deviceId;
  }

  public boolean isUpdateDeviceTags() {
    return updateDeviceTags;
  }

  public boolean isRemoveDeviceType() {
    return removeDeviceType;
  }

  public boolean isDraining() {
    return draining;
  }

  public String getComment() {
    return comment;
  }

  /**
   * Returns the stored list itself, so changes made through it alter this request and the list the
   * builder was given.
   */
  public List<String> getDeviceTags() {
    return deviceTags;
  }

  public DeviceStatus getDeviceStatus() {
    return deviceStatus;
  }

  public ContentType getDeviceType() {
    return deviceType;
  }

  public LEDStatus getLedStatus() {
    return ledStatus;
  }

  public DeviceHealth getDeviceHealth() {
    return deviceHealth;
  }

  public MountState getMountState() {
    return mountState;
  }

  public FileSystemCheckBeforeMount getFileSystemCheckBeforeMount() {
    return fileSystemCheckBeforeMount;
  }
}

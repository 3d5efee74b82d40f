/*
 * Asks for one device by id, optionally with its running tasks. The request is built through the
 * nested builder and compared by value, so two requests with the same id and flag are equal and
 * hash alike.
 */
package com.peldavik.ui.webconsole.shared.devices;

import java.io.Serializable;

public class GetDeviceRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  private boolean includeRunningTasks;
  private String deviceId;

  public static class Builder {
    private boolean includeRunningTasks;
    private String deviceId;

    public Builder includeRunningTasks(final boolean includeRunningTasks) {
      this.includeRunningTasks = includeRunningTasks;
      return this;
    }

    public Builder deviceId(final String deviceId) {
      this.deviceId = deviceId;
      return this;
    }

    public GetDeviceRequest build() {
      return new GetDeviceRequest(this);
    }
  }

  /**
   * needed for serialization
   */
  public GetDeviceRequest() {

  }

  /**
   * Copies the builder's id and flag. The flag is false when the builder never set it, and the id
   * is null when never set.
   */
  public GetDeviceRequest(final Builder builder) {
    this.deviceId = builder.deviceId;
    this.includeRunningTasks = builder.includeRunningTasks;
  }

  public boolean isIncludeRunningTasks() {
    return includeRunningTasks;
  }

  public String getDeviceId() {
    return deviceId;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null id contributes 0, so requests without an id still hash without throwing.
    result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (includeRunningTasks ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same class rather than instanceof, so a subclass instance never equals a
    // plain GetDeviceRequest.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final GetDeviceRequest other = (GetDeviceRequest) obj;
    // Two null ids count as equal, and a null id never equals a non-null one.
    if (deviceId == null) {
      if (other.deviceId != null) {
        return false;
      }
    } else {
      if (!deviceId.equals(other.deviceId)) {
        return false;
      }
    }
    if (includeRunningTasks != other.includeRunningTasks) {
      return false;
    }
    return true;
  }
}

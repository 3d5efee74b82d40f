/*
 * Holds the host name, port and device content type of one network endpoint. Values go into the
 * nested builder, which hands itself to the private constructor, and are read back through
 * getters. The class has no setters.
 */
package com.peldavik.ui.webconsole.shared.devices;

import java.io.Serializable;

public class DeviceNetworkEndpoint implements Serializable {
  private static final long serialVersionUID = 1L;
  private String hostname;
  private int port;
  private DeviceContent.ContentType deviceType;

  /**
   * Fluent builder. Each setter stores its argument and returns the same builder so calls can be
   * chained. Fields never set stay null, or 0 for the port.
   */
  public static class Builder {
    private String hostname;
    private int port;
    private DeviceContent.ContentType deviceType;

    public Builder() {};

    public Builder hostname(String hostname) {
      this.hostname = hostname; return this;
    }
    public Builder port(int port) {
      this.port = port; return this;
    }
    public Builder deviceType(DeviceContent.ContentType deviceType) {
      this.deviceType = deviceType; return this;
    }

    public DeviceNetworkEndpoint build() {
      return new DeviceNetworkEndpoint(this);
    };
  }

  /**
   * needed for serialization
   */
  public DeviceNetworkEndpoint() {}

  private DeviceNetworkEndpoint(final Builder builder) {
    hostname = builder.hostname;
    port = builder.port;
    deviceType = builder.deviceType;
  }

  public String getHostname() {
    return hostname;
  }
  public int getPort() {
    return port;
  }
  public DeviceContent.ContentType getDeviceType() {
    return deviceType;
  }
}

package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

/**
 * IP address or CIDR (when netmask is specified) for a virtual IP address of the network.
 *
 */
public class VirtualIp implements Serializable {
  /**
   * Stored as given with no parsing or check of the address or netmask.
   */
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String ip;
    private String serviceUuidAffinity;

    public Builder ip(String ip) {
      this.ip = ip;
      return this;
    }

    public Builder serviceUuidAffinity(String serviceUuidAffinity) {
      this.serviceUuidAffinity = serviceUuidAffinity;
      return this;
    }

    public VirtualIp build() {
      return new VirtualIp(this);
    }
  }


  private String ip;
  // Affinity for Peldavik services running on hosts with the specified service UUID
  // This should be a service UUID from ListPeldavikServicesRequest/Response.
  private String serviceUuidAffinity;

  /**
   * Leaves ip and affinity null; the builder is the intended way to create instances.
   */
  @Deprecated
  public VirtualIp() {}

  /**
   * An unset affinity stays null.
   */
  public VirtualIp(Builder builder) {
    ip = builder.ip;
    serviceUuidAffinity = builder.serviceUuidAffinity;
  }

  public String getIp() {
    return ip;
  }

  public String getServiceUuidAffinity() {
    return serviceUuidAffinity;
  }
}

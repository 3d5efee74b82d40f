/*
 * Groups virtual IPs that share an id, a subnet mask length and an interface name into one
 * serializable value. Instances come from the Builder, either fresh or through toBuilder, which
 * seeds a Builder from an existing group so a variant can be changed and rebuilt. The mask length
 * is a nullable Long, and two accessors turn a missing value into an empty string or 0.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VirtualIpGroup implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String id;
    private List<VirtualIp> virtualIps;
    private Long subnetMaskLength;
    private String interfaceName;

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder subnetMaskLength(Long subnetMaskLength) {
      this.subnetMaskLength = subnetMaskLength;
      return this;
    }

    public Builder interfaceName(String interfaceName) {
      this.interfaceName = interfaceName;
      return this;
    }

    /**
     * Stores the given list reference as is. A later addVirtualIp appends to that same list, so if
     * an unmodifiable list was passed here, the add throws UnsupportedOperationException.
     */
    public Builder virtualIps(List<VirtualIp> virtualIps) {
      this.virtualIps = virtualIps;
      return this;
    }

    /**
     * Creates a list only if neither virtualIps nor an earlier add has set one.
     */
    public Builder addVirtualIp(VirtualIp ip) {
      if (this.virtualIps == null) {
        this.virtualIps = new ArrayList<>();
      }
      this.virtualIps.add(ip);
      return this;
    }

    public VirtualIpGroup build() {
      return new VirtualIpGroup(this);
    }
  }


  private String id; // unique identifier for virtual IP configuration
  // Virtual IP addresses for networking
  private List<VirtualIp> virtualIps;
  private Long subnetMaskLength;
  private String interfaceName;

  @Deprecated
  public VirtualIpGroup() {}

  public VirtualIpGroup(Builder builder) {
    id = builder.id;
    virtualIps = builder.virtualIps;
    subnetMaskLength = builder.subnetMaskLength;
    interfaceName = builder.interfaceName;
  }

  public String getId() {
    return id;
  }

  public List<VirtualIp> getVirtualIps() {
    return virtualIps;
  }

  public Long getSubnetMaskLength() {
    return subnetMaskLength;
  }

  /**
   * For example, 24 gives "24", and null gives an empty string rather than "null".
   */
  public String getSubnetMaskLengthAsStringOrEmpty() {
    return subnetMaskLength == null ? "" : String.valueOf(subnetMaskLength);
  }

  public long getSubnetMaskLengthAsPrimitive() {
    return subnetMaskLength == null ? 0 : subnetMaskLength;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  /**
   * The new Builder holds this group's list reference, not a copy, so addVirtualIp on it also
   * changes this group's list. If the list is null, the add creates a fresh list and this group is
   * left unchanged.
   */
  public Builder toBuilder() {
    return new Builder()
        .id(this.id)
        .virtualIps(this.virtualIps)
        .interfaceName(this.interfaceName)
        .subnetMaskLength(this.subnetMaskLength);
  }
}

/*
 * Holds a tenant's settings as a serializable value: id, name, permitted networks, privileged
 * users and group, and a list of per-volume access entries. Instances come from the Builder, whose
 * build() passes the builder to a private constructor that copies each field. toBuilder() reverses
 * this so a config can be changed into a new one. Two static helpers split a network string of the
 * form address/mask.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;

/**
 * Tenant settings exchanged with the web console; the builder and toBuilder pass list references
 * through unchanged, so mutating a returned list also changes every config that shares it.
 */
public class TenantConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * One volume a tenant may reach, optionally limited to a network and to read-only use.
   */
  public static class VolumeAccess implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * When null or empty, getVolumeAccessId returns null whatever the network is.
     */
    private String volumeUuid;
    private String restrictToNetwork;
    /**
     * Defaults to false until setReadOnly is called.
     */
    private boolean readOnly;

    public String getVolumeUuid() {
      return volumeUuid;
    }

    public void setVolumeUuid(String volumeUuid) {
      this.volumeUuid = volumeUuid;
    }

    public String getRestrictToNetwork() {
      return restrictToNetwork;
    }

    public void setRestrictToNetwork(String restrictToNetwork) {
      this.restrictToNetwork = restrictToNetwork;
    }

    public boolean getReadOnly() {
      return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
    }

    public String getVolumeAccessId() {
      if (Strings.isNullOrEmpty(volumeUuid)) {
        return null;
      }

      if (!Strings.isNullOrEmpty(restrictToNetwork)) {
        return volumeUuid + "@" + restrictToNetwork;
      }

      return volumeUuid + "@";
    }
  }

  /**
   * Fields start null and no setter checks its argument, so any value not set stays null in the
   * built config.
   */
  public static class Builder {
    private String tenantId;
    private String name;
    private List<String> restrictToNetwork;
    private List<String> privilegedUsers;
    private String privilegedGroup;
    private List<TenantConfig.VolumeAccess> volumeAccess;

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder restrictToNetwork(List<String> restrictToNetwork) {
      this.restrictToNetwork = restrictToNetwork;
      return this;
    }

    public Builder privilegedUsers(List<String> privileged) {
      this.privilegedUsers = privileged;
      return this;
    }

    public Builder privilegedGroup(String privileged) {
      this.privilegedGroup = privileged;
      return this;
    }

    public Builder volumeAccess(List<TenantConfig.VolumeAccess> volumeAccess) {
      this.volumeAccess = volumeAccess;
      return this;
    }

    public TenantConfig build() {
      return new TenantConfig(this);
    }
  }

  private String tenantId;
  private String name;
  private List<String> restrictToNetwork;
  private List<String> privilegedUsers;
  private String privilegedGroup;
  private List<TenantConfig.VolumeAccess> volumeAccess;

  /**
   * No-arg constructor for serialization; every field stays null.
   */
  public TenantConfig() {}

  /**
   * Assigns references only, so later changes to the builder's lists show through this config.
   */
  private TenantConfig(Builder builder) {
    tenantId = builder.tenantId;
    name = builder.name;
    volumeAccess = builder.volumeAccess;
    restrictToNetwork = builder.restrictToNetwork;
    privilegedUsers = builder.privilegedUsers;
    privilegedGroup =  builder.privilegedGroup;
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getName() {
    return name;
  }

  public List<String> getRestrictToNetwork() {
    return restrictToNetwork;
  }

  public List<TenantConfig.VolumeAccess> getVolumeAccess() {
    return volumeAccess;
  }

  public List<String> getPrivilegedUsers() {
    return privilegedUsers;
  }

  public String getPrivilegedGroup() {
    return privilegedGroup;
  }

  /**
   * Copies references, not lists, so the new builder shares lists with this config.
   */
  public Builder toBuilder() {
    return new Builder()
        .tenantId(tenantId)
        .name(name)
        .volumeAccess(volumeAccess)
        .restrictToNetwork(restrictToNetwork)
        .privilegedUsers(privilegedUsers)
        .privilegedGroup(privilegedGroup);
  }

  public static String getNetworkAddressFor(String network) {
    return network == null ? "" : network.split("/")[0];
  }

  public static String getNetworkMaskFor(String network) {
    return network == null || !network.contains("/") ? "" : network.split("/", -1)[1];
  }
}

/*
 * Describes a delegated identity: a tenant, volume and user, read-only and forbid-root flags, and
 * a list of groups. Values pass through the chaining Builder into a private constructor that
 * copies them, keeping the groups list reference itself. hasMainRestriction reports whether a
 * tenant or a volume is set.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;

public class DelegationSubject implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String tenant;
    private String volume;
    private String user;
    private boolean readOnly;
    private boolean forbidRoot;
    /**
     * Stored by reference, so the built object and whoever passed in the list both see any later
     * changes to it.
     */
    private List<String> groups;

    public Builder tenant(String tenant) {
      this.tenant = tenant;
      return this;
    }

    public Builder volume(String volume) {
      this.volume = volume;
      return this;
    }

    public Builder user(String user) {
      this.user = user;
      return this;
    }

    public Builder readOnly(boolean readOnly) {
      this.readOnly = readOnly;
      return this;
    }

    public Builder forbidRoot(boolean forbidRoot) {
      this.forbidRoot = forbidRoot;
      return this;
    }

    public Builder groups(List<String> groups) {
      this.groups = groups;
      return this;
    }

    public DelegationSubject build() {
      return new DelegationSubject(this);
    }
  }

  private String tenant;
  private String volume;
  private String user;
  private boolean readOnly;
  private boolean forbidRoot;
  private List<String> groups;

  private DelegationSubject() {}

  private DelegationSubject(Builder builder) {
    this.tenant = builder.tenant;
    this.volume = builder.volume;
    this.user = builder.user;
    this.readOnly = builder.readOnly;
    this.forbidRoot = builder.forbidRoot;
    this.groups = builder.groups;
  }

  public String getTenant() {
    return tenant;
  }

  public String getVolume() {
    return volume;
  }

  public String getUser() {
    return user;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isForbidRoot() {
    return forbidRoot;
  }

  public List<String> getGroups() {
    return groups;
  }

  /**
   * Uses Guava's Strings.isNullOrEmpty, so an empty string counts as unset. For example, tenant ""
   * with volume "v1" gives true, while both null or empty give false; user and groups never affect
   * the result.
   */
  public boolean hasMainRestriction() {
    return !Strings.isNullOrEmpty(tenant) || !Strings.isNullOrEmpty(volume);
  }
}

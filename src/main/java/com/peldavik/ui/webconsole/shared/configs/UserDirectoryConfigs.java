/*
 * Holds the optional LDAP, OIDC and Keystone directory settings as one serializable value, filled
 * through the nested Builder and read back through getters. Builder fields stay null until
 * something is set, and build copies them into a new instance, so a source that was never
 * configured stays null rather than empty. The built object shares the builder's lists, so later
 * adds through the same builder also show up in it.
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.peldavik.ui.webconsole.shared.configs.oidc.OpenIdConnectConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Cumulative configs for the directories supported by the user management system. At the moment,
 * LDAP, OIDC, and Keystone are supported as user sources.
 *
 */
public class UserDirectoryConfigs implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private List<LdapServerConfig> ldapConfigs;
    private List<OpenIdConnectConfig> oidcConfigs;
    private KeystoneConfig keystoneConfig;

    public Builder addLdapConfig(LdapServerConfig config) {
      // The list is created on the first add, so a builder that never receives an LDAP config
      // leaves the field null, and getLdapConfigs then returns null.
      if (ldapConfigs == null) {
        ldapConfigs = new ArrayList<>();
      }
      ldapConfigs.add(config);
      return this;
    }

    public Builder addOidcConfig(OpenIdConnectConfig config) {
      if (oidcConfigs == null) {
        oidcConfigs = new ArrayList<>();
      }
      oidcConfigs.add(config);
      return this;
    }

    /**
     * Keystone holds a single config rather than a list, so a second call replaces the first.
     */
    public Builder keystoneConfig(KeystoneConfig keystoneConfig) {
      this.keystoneConfig = keystoneConfig;
      return this;
    }

    public UserDirectoryConfigs build() {
      return new UserDirectoryConfigs(this);
    }
  }


  @Nullable // LDAP configs are optional
  private List<LdapServerConfig> ldapConfigs;
  @Nullable // OIDC configs are optional
  private List<OpenIdConnectConfig> oidcConfigs;
  @Nullable // Keystone config is optional
  private KeystoneConfig keystoneConfig;


  /**
   * Leaves all three sources null, the same state as building from an empty Builder.
   */
  public UserDirectoryConfigs() {}

  private UserDirectoryConfigs(Builder builder) {
    ldapConfigs = builder.ldapConfigs;
    oidcConfigs = builder.oidcConfigs;
    keystoneConfig = builder.keystoneConfig;
  }

  /**
   * Returns null, not an empty list, when no LDAP config was added, so callers must check for null
   * before iterating.
   */
  @Nullable
  public List<LdapServerConfig> getLdapConfigs() {
    return ldapConfigs;
  }

  @Nullable
  public List<OpenIdConnectConfig> getOidcConfigs() {
    return oidcConfigs;
  }

  @Nullable
  public KeystoneConfig getKeystoneConfig() {
    return keystoneConfig;
  }
}

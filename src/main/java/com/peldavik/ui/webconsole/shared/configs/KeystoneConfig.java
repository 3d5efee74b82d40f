package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

/**
 * Keystone connection settings. Every field except disabled may be null, and the OrDefault getters
 * fill nulls from DEFAULT_CONFIG_FOR_UI.
 */
public class KeystoneConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private boolean disabled;
    private Integer port;
    private String hostname;
    private String adminUserId;
    private String adminPassword;
    private String adminProject;
    private Boolean alternativeMapping;

    public Builder() {}
    
    public Builder disabled(boolean disabled) {
      this.disabled = disabled;
      return this;
    }
    
    public Builder port(Integer port) {
      this.port = port;
      return this;
    }
    
    public Builder hostname(String hostname) {
      this.hostname = hostname;
      return this;
    }
    
    public Builder adminUserId(String adminUserId) {
      this.adminUserId = adminUserId;
      return this;
    }
    
    public Builder adminPassword(String adminPassword) {
      this.adminPassword = adminPassword;
      return this;
    }
    
    public Builder adminProject(String adminProject) {
      this.adminProject = adminProject;
      return this;
    }
    
    public Builder alternativeMapping(Boolean alternativeMapping) {
      this.alternativeMapping = alternativeMapping;
      return this;
    }
    
    public KeystoneConfig build() {
      return new KeystoneConfig(this);
    }
  }
  
  /**
   * Values shown in the UI when nothing is configured: empty strings, alternative mapping false,
   * not disabled, and no port.
   */
  private static final KeystoneConfig DEFAULT_CONFIG_FOR_UI =
      new Builder()
        .disabled(false)
        .hostname("")
        .port(null)
        .adminUserId("")
        .adminPassword("")
        .adminProject("")
        .alternativeMapping(false)
        .build();
  
  private boolean disabled;
  private Integer port;
  private String hostname;
  private String adminUserId;
  private String adminPassword;
  private String adminProject;
  private Boolean alternativeMapping;
  
  /**
   * Leaves every field null and disabled false, so the OrDefault getters fall back to the UI
   * defaults.
   */
  public KeystoneConfig() {}
  
  private KeystoneConfig(Builder builder) {
    this.disabled = builder.disabled;
    this.port = builder.port;
    this.hostname = builder.hostname;
    this.adminUserId = builder.adminUserId;
    this.adminPassword = builder.adminPassword;
    this.adminProject = builder.adminProject;
    this.alternativeMapping = builder.alternativeMapping;
  }

  public boolean isDisabled() {
    return this.disabled;
  }

  /**
   * @return the port or null if none was set.
   */
  public Integer getPort() {
    return port;
  }

  /**
   * @return the port or the default port if non was specified.
   */
  public int getPortOrDefault() {
    // The default port may be null, in which case an unset port reads as 0.
    return port == null ? DEFAULT_CONFIG_FOR_UI.getPortAsPrimitive() : port;
  }

  /**
   * Ensure that the port cannot be null.
   * @return The port or 0 if none was specified.
   */
  public int getPortAsPrimitive() {
    // Use this when a primitive is needed without any fallback: an unset port reads as 0.
    return port == null ? 0 : port;
  }

  /**
   * @return the hostname or null if no hostname was set.
   */
  public String getHostname() {
    return hostname;
  }

  /**
   * @return the hostname or the default hostname if no hostname was set.
   */
  public String getHostnameOrDefault() {
    return hostname == null ? DEFAULT_CONFIG_FOR_UI.getHostname() : hostname;
  }

  public String getAdminUserId() {
    return adminUserId;
  }

  public String getAdminUserIdOrDefault() {
    return adminUserId == null ? DEFAULT_CONFIG_FOR_UI.getAdminUserId() : adminUserId;
  }

  public String getAdminPassword() {
    return adminPassword;
  }

  public String getAdminPasswordOrDefault() {
    return adminPassword == null ? DEFAULT_CONFIG_FOR_UI.getAdminPassword() : adminPassword;
  }

  public String getAdminProject() {
    return adminProject;
  }

  public String getAdminProjectOrDefault() {
    return adminProject == null ? DEFAULT_CONFIG_FOR_UI.getAdminProject() : adminProject;
  }

  public Boolean getAlternativeMapping() {
    return alternativeMapping;
  }

  /**
   * @return the alternative mapping or the default alternative mapping if none
   * was specified.
   */
  public Boolean getAlternativeMappingOrDefault() {
      return alternativeMapping == null
          ? DEFAULT_CONFIG_FOR_UI.getAlternativeMapping()
          : alternativeMapping;
  }

  /**
   * Ensure that the alternative mapping cannot be null.
   * @return The alternative mapping value or false if none was specified.
   */
  public boolean getAlternativeMappingAsPrimitive() {
    // An unset value reads as false, which matches the UI default.
    return alternativeMapping == null ? false : alternativeMapping;
  }
  
  /**
   * @return The default configuration for display in the UI.
   */
  public static KeystoneConfig getDefault() {
    return DEFAULT_CONFIG_FOR_UI;
  }
}

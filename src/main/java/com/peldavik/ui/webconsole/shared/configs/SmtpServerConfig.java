/*
 * Holds SMTP server settings (host, credentials, default sender, port and a TLS flag) as a
 * serializable value built through Builder. Plain getters return stored values that may be null,
 * the OrEmpty getters turn null into an empty string, and hasMinimalSetup checks that host and
 * port are both present. getDefault() returns one shared instance built from an empty builder.
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.google.common.base.Strings;

import java.io.Serializable;

public class SmtpServerConfig implements Serializable {
  public static class Builder {
    private String host;
    private String username;
    private String password;
    private String defaultSender;
    private Integer port;
    private boolean useTls;

    public Builder host(String host) {
      this.host = host;
      return this;
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    public Builder defaultSender(String defaultSender) {
      this.defaultSender = defaultSender;
      return this;
    }

    public Builder port(Integer port) {
      this.port = port;
      return this;
    }

    public Builder useTls(boolean useTls) {
      this.useTls = useTls;
      return this;
    }

    public SmtpServerConfig build() {
      return new SmtpServerConfig(this);
    }
  }

  private static final long serialVersionUID = 1L;

  /**
   * Built from an untouched builder: all strings and the port are null and useTls is false.
   */
  private static final SmtpServerConfig DEFAULT_CONFIG = new Builder().build();

  private String host;
  private String username;
  private String password;
  private String defaultSender;
  private Integer port;
  private boolean useTls;

  @Deprecated
  public SmtpServerConfig() {}

  private SmtpServerConfig(Builder builder) {
    this.host = builder.host;
    this.username = builder.username;
    this.password = builder.password;
    this.defaultSender = builder.defaultSender;
    this.port = builder.port;
    this.useTls = builder.useTls;
  }

  public String getHost() {
    return host;
  }

  public String getHostOrEmpty() {
    return host == null ? "" : host;
  }

  public String getUsername() {
    return username;
  }

  public String getUsernameOrEmpty() {
    return username == null ? "" : username;
  }

  public String getPassword() {
    return password;
  }

  public String getPasswordOrEmpty() {
    return password == null ? "" : password;
  }

  public String getDefaultSender() {
    return defaultSender;
  }

  public String getDefaultSenderOrEmpty() {
    return defaultSender == null ? "" : defaultSender;
  }

  public Integer getPort() {
    return port;
  }

  /**
   * Formats a present port with String.valueOf, for example 587 gives "587"; null gives an empty
   * string.
   */
  public String getPortAsStringOrEmpty() {
    return port == null ? "" : String.valueOf(port);
  }

  public boolean isUseTls() {
    return useTls;
  }

  /**
   * Requires a non-empty host and a non-null, non-zero port: host "mail" with port 0 gives false,
   * and the default instance always gives false.
   */
  public boolean hasMinimalSetup() {
    return !Strings.isNullOrEmpty(host) && port != null && port != 0;
  }

  public static SmtpServerConfig getDefault() {
    return DEFAULT_CONFIG;
  }
}

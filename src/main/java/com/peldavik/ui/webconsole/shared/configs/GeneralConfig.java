/*
 * Bundles the client, cluster and audit log configurations into one serializable object so they
 * travel together. DEFAULT_CONFIG is assembled from each part's getDefault, so it refers to the
 * same shared instances. Builder fields left unset stay null, and the getters do not fall back to
 * the defaults.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

/** For handling state and sending configs */
public class GeneralConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private ClientConfig clientConfig;
    private ClusterConfiguration clusterConfig;
    private AuditLogConfiguration auditLogConfig;

    public Builder clientConfig(ClientConfig clientConfig) {
      this.clientConfig = clientConfig;
      return this;
    }

    public Builder clusterConfig(ClusterConfiguration clusterConfig) {
      this.clusterConfig = clusterConfig;
      return this;
    }

    public Builder auditLogConfig(AuditLogConfiguration auditLogConfig) {
      this.auditLogConfig = auditLogConfig;
      return this;
    }

    public GeneralConfig build() {
      return new GeneralConfig(this);
    }
  }

  /**
   * Building this calls the other classes' getDefault, so those classes are initialised first. The
   * result enables minidump uploads, has a null cluster name and holds 0 purge hours.
   */
  private static final GeneralConfig DEFAULT_CONFIG =
      new Builder()
          .clientConfig(ClientConfig.getDefault())
          .clusterConfig(ClusterConfiguration.getDefault())
          .auditLogConfig(AuditLogConfiguration.getDefault())
          .build();

  private ClientConfig clientConfig;
  private ClusterConfiguration clusterConfig;
  private AuditLogConfiguration auditLogConfig;

  @Deprecated // for serialization only
  public GeneralConfig() {}

  /**
   * Copies references only, so a shared part such as ClientConfig.getDefault() stays the same
   * object here.
   */
  public GeneralConfig(Builder builder) {
    this.clientConfig = builder.clientConfig;
    this.clusterConfig = builder.clusterConfig;
    this.auditLogConfig = builder.auditLogConfig;
  }

  public ClientConfig getClientConfig() {
    return clientConfig;
  }

  public ClusterConfiguration getClusterConfig() {
    return clusterConfig;
  }

  public AuditLogConfiguration getAuditLogConfig() {
    return auditLogConfig;
  }

  public static GeneralConfig getDefault() {
    return DEFAULT_CONFIG;
  }
}

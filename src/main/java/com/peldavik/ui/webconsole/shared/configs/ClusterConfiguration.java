/*
 * Serializable holder for the cluster's name, created through Builder. getDefault shares a single
 * instance, and a name-or-empty accessor shields callers from null.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public class ClusterConfiguration implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String clusterName;

    public Builder clusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    public ClusterConfiguration build() {
      return new ClusterConfiguration(this);
    }
  }

  /**
   * Built from an empty builder, so the default name is null.
   */
  private static final ClusterConfiguration DEFAULT_CONFIG = new Builder().build();

  private String clusterName;

  @Deprecated // for serialization only
  public ClusterConfiguration() {}

  public ClusterConfiguration(Builder builder) {
    this.clusterName = builder.clusterName;
  }

  public String getClusterName() {
    return clusterName;
  }

  /**
   * Maps a null name to "". Example: the default config returns "" here but null from
   * getClusterName.
   */
  public String getClusterNameOrEmpty() {
    return clusterName == null ? "" : clusterName;
  }

  public static ClusterConfiguration getDefault() {
    return DEFAULT_CONFIG;
  }
}

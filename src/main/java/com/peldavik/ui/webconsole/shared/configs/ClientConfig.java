/*
 * Serializable flag for whether minidump uploads are enabled. It is built through Builder, and
 * getDefault hands out one shared, setter-free instance.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public class ClientConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private boolean enableMinidumpUploads;

    public Builder enableMinidumpUploads(boolean enableMinidumpUploads) {
      this.enableMinidumpUploads = enableMinidumpUploads;
      return this;
    }

    public ClientConfig build() {
      return new ClientConfig(this);
    }
  }

  /**
   * Enables uploads, whereas the no-argument constructor or a builder left unset yields false. A
   * missing config and the default therefore differ.
   */
  private static final ClientConfig DEFAULT_CONFIG =
      new Builder().enableMinidumpUploads(true).build();

  private boolean enableMinidumpUploads;

  @Deprecated // for serialization only
  public ClientConfig() {}

  public ClientConfig(Builder builder) {
    this.enableMinidumpUploads = builder.enableMinidumpUploads;
  }

  public boolean isEnableMinidumpUploads() {
    return enableMinidumpUploads;
  }

  public static ClientConfig getDefault() {
    return DEFAULT_CONFIG;
  }
}

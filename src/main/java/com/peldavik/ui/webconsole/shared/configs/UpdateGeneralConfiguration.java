/*
 * Wraps a single GeneralConfig in a serializable update request, set through Builder and read back
 * by getGeneralConfig().
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public class UpdateGeneralConfiguration implements Serializable {
  public static class Builder {
    private GeneralConfig generalConfig;

    public Builder generalConfig(GeneralConfig generalConfig) {
      this.generalConfig = generalConfig;
      return this;
    }

    public UpdateGeneralConfiguration build() {
      return new UpdateGeneralConfiguration(this);
    }
  }

  private static final long serialVersionUID = 1L;

  private GeneralConfig generalConfig;

  @Deprecated
  public UpdateGeneralConfiguration() {}

  /**
   * Keeps the builder's reference; a builder with no config set yields a request whose getter
   * returns null.
   */
  public UpdateGeneralConfiguration(Builder builder) {
    this.generalConfig = builder.generalConfig;
  }

  public GeneralConfig getGeneralConfig() {
    return generalConfig;
  }
}

/*
 * Holds catch-up settings, an enable flag and a nullable on-demand flag, built through the nested
 * Builder. When on-demand is unset, isOnDemandOrDefault falls back to DEFAULT_CONFIG, which turns
 * both on.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

public class CatchupPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Builder for {@link CatchupPolicy} */
  public static class Builder {
    private boolean enable;
    private Boolean onDemand;

    public Builder enable(boolean enable) {
      this.enable = enable;
      return this;
    }

    public Builder onDemand(Boolean onDemand) {
      this.onDemand = onDemand;
      return this;
    }

    public CatchupPolicy build() {
      return new CatchupPolicy(this);
    }
  }

  /**
   * The same shared instance is returned by each getDefault call; its onDemand is non-null, so the
   * fallback never returns null.
   */
  private static final CatchupPolicy DEFAULT_CONFIG =
      new CatchupPolicy.Builder()
          .enable(true)
          .onDemand(true)
          .build();

  private boolean enable;
  private Boolean onDemand;

  /** Used during (de)serialization. */
  public CatchupPolicy() {
    // For serialization only.
  }

  public CatchupPolicy(Builder builder) {
    this.enable = builder.enable;
    this.onDemand = builder.onDemand;
  }

  public boolean isEnable() {
    return enable;
  }

  // NOTE: `onDemand` may be null.
  public Boolean isOnDemand() {
    return onDemand;
  }

  /**
   * Example: new Builder().enable(false).build() gives true here.
   */
  public Boolean isOnDemandOrDefault() {
    return onDemand == null ? DEFAULT_CONFIG.isOnDemand() : onDemand;
  }

  public static CatchupPolicy getDefault() {
    return DEFAULT_CONFIG;
  }
}

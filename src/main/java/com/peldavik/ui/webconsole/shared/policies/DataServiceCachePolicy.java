package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/** Toggles in-memory drive caching. */
public class DataServiceCachePolicy implements Serializable {

  private static final long serialVersionUID = 1;

  public static class Builder {
    private Boolean notifyOnClose;

    public Builder notifyOnClose(Boolean notifyOnClose) {
      this.notifyOnClose = notifyOnClose;
      return this;
    }

    public DataServiceCachePolicy build() {
      return new DataServiceCachePolicy(this);
    }
  }

  /**
   * The no-argument constructor leaves notifyOnClose null, which the primitive getter reads as
   * false.
   */
  public DataServiceCachePolicy() {}

  public DataServiceCachePolicy(final Builder builder) {
    this.notifyOnClose = builder.notifyOnClose;
  }

  /**
   * Unregister the accessed file from the in-memory drive metadata cache after the file has been
   * closed by the client.
   */
  private Boolean notifyOnClose;

  /**
   * Unregister the accessed file from the in-memory drive metadata cache after the file has been closed
   * by the client.
   */
  public Boolean getNotifyOnClose() {
    return notifyOnClose;
  }

  /**
   * Unregister the accessed file from the in-memory drive metadata cache after the file has been closed
   * by the client.
   */
  public boolean getNotifyOnCloseAsPrimitive() {
    // Null maps to false, matching DefaultPolicies.DATA_SERVICE_CACHE.
    return (notifyOnClose == null) ? false : notifyOnClose;
  }
}

package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Defines the behavior of the Peldavik client cache.
 *
 * <p>Do not enable caching of data for a file system set that has the EC_FILE_REDUNDANCY policy
 * applied, as this might lead to data corruption. Peldavik offers the POSIX API O_DIRECT to bypass
 * the Peldavik client cache. Prevent eviction from memory by disabling the operating system's page
 * cache on these volumes.
 */
public class ClientCachePolicy implements Serializable {

  private static final long serialVersionUID = 1;

  public static enum Mode {
    /**
     * Never read from or write to the cache, even if applications request to use it. Disabling the
     * cache should be an exceptional action and can have an impact on performance. We recommend to
     * use {@link ClientCachePolicy.Mode#DISABLE_FOR_O_DIRECT} instead.
     */
    DISABLE_ALWAYS,

    /**
     * Automatically disable the client cache when the O_DIRECT flag is set and allow reading from
     * and writing to the client cache otherwise. Use this mode, if your application calls usually
     * use O_DIRECT to bypass the cache.
     */
    DISABLE_FOR_O_DIRECT,

    /**
     * Always use the cache, even if the O_DIRECT flag is set. Enable this mode, if your application
     * does not use O_DIRECT but only caches recently used files or file-chunks.
     */
    ENABLE_ALWAYS,

    /**
     * The lone semicolon ends the constant list, so new constants go above it.
     */
    ;
  }

  /**
   * Used as the fallback in getEnablePrefetchingOrDefault; changing it turns prefetching off for
   * every policy that leaves the flag unset.
   */
  public static final boolean ENABLE_PREFETCHING_DEFAULT_MUST_BE_TRUE = true;

  public static class Builder {
    private Mode mode;
    private Boolean enablePrefetching;

    public Builder mode(Mode mode) {
      this.mode = mode;
      return this;
    }

    public Builder enablePrefetching(Boolean enablePrefetching) {
      this.enablePrefetching = enablePrefetching;
      return this;
    }

    public ClientCachePolicy build() {
      return new ClientCachePolicy(this);
    }
  }

  public ClientCachePolicy() {}

  /**
   * The mode is copied unchecked and may be null; no default mode is applied anywhere in this
   * class.
   */
  public ClientCachePolicy(final Builder builder) {
    this.mode = builder.mode;
    this.enablePrefetching = builder.enablePrefetching;
  }

  /**
   * Determines if the policy should disable the use of the client cache for specific applications.
   */
  private Mode mode;

  /** Controls if the client is allowed to prefetch volume-data. */
  private Boolean enablePrefetching;

  /**
   * Determines if the policy should disable the use of the client cache for specific applications.
   */
  public Mode getMode() {
    return mode;
  }

  /** @return Controls if the client is allowed to prefetch volume-data. */
  public Boolean getEnablePrefetching() {
    // Null when prefetching was never configured; getEnablePrefetchingOrDefault resolves that to
    // true.
    return enablePrefetching;
  }

  /** @return Controls if the client is allowed to prefetch volume-data. */
  public boolean getEnablePrefetchingOrDefault() {
    // Unlike the checksum getters, null falls back to true and not to false.
    return (enablePrefetching == null) ? ENABLE_PREFETCHING_DEFAULT_MUST_BE_TRUE : enablePrefetching;
  }
}

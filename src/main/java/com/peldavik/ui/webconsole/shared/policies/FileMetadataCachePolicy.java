/*
 * Bundles a client's metadata cache settings: a TTL for cached entries and a TTL for cached
 * lookups of missing entries, both in milliseconds, plus a writeback-cache switch. Each setting is
 * optional, set through the Builder, and may stay null. Every field has a boxed getter that
 * returns null when unset and a primitive getter that maps null to a default.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class FileMetadataCachePolicy implements Serializable {

    public static class Builder {

        /**
         * Boxed types let "not set" be told apart from an explicit 0 or false.
         */
        private Integer cacheTtlMs;
        private Integer negativeCacheTtlMs;
        private Boolean enableWriteBackCache;

        /**
         * @param cacheTtlMs
         *            How long cached metadata entries are considered valid. In
         *            milliseconds.
         */
        public Builder cacheTtlMs(Integer cacheTtlMs) {
            this.cacheTtlMs = cacheTtlMs;
            return this;
        }

        /**
         * @param negativeCacheTtlMs
         *            How long to cache the result of locating an entry that
         *            does not exist. In milliseconds.
         */
        public Builder negativeCacheTtlMs(Integer negativeCacheTtlMs) {
            this.negativeCacheTtlMs = negativeCacheTtlMs;
            return this;
        }

        /**
         * @param enableWriteBackCache
         *            Whether the client uses a metadata writeback cache.
         */
        public Builder enableWriteBackCache(Boolean enableWriteBackCache) {
            this.enableWriteBackCache = enableWriteBackCache;
            return this;
        }

        public FileMetadataCachePolicy build() {
            return new FileMetadataCachePolicy(this);
        }

    }

    private static final long serialVersionUID = 1L;

    private Integer cacheTtlMs;
    private Integer negativeCacheTtlMs;
    private Boolean enableWriteBackCache;

    public FileMetadataCachePolicy() {
    }

    public FileMetadataCachePolicy(Builder builder) {
        cacheTtlMs = builder.cacheTtlMs;
        negativeCacheTtlMs = builder.negativeCacheTtlMs;
        enableWriteBackCache = builder.enableWriteBackCache;
    }

    public Integer getCacheTtlMs() {
        return cacheTtlMs;
    }

    /**
     * An unset TTL gives 0, so callers of this getter cannot tell it from an explicit 0; a TTL of
     * 5000 gives 5000.
     */
    public int getCacheTtlMsAsPrimitive() {
        return cacheTtlMs == null ? 0 : cacheTtlMs;
    }

    public Integer getNegativeCacheTtlMs() {
        return negativeCacheTtlMs;
    }

    /**
     * Applies the same null-to-0 mapping as the entry TTL getter.
     */
    public int getNegativeCacheTtlMsAsPrimitive() {
        return negativeCacheTtlMs == null ? 0 : negativeCacheTtlMs;
    }

    public Boolean getEnableWriteBackCache() {
        return enableWriteBackCache;
    }

    /**
     * Null maps to false, so the writeback cache reads as off unless it was explicitly set to
     * true.
     */
    public boolean getEnableWriteBackCacheAsPrimitive() {
        return enableWriteBackCache == null ? false : enableWriteBackCache;
    }

}

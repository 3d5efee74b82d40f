/*
 * Pairs a page cache Mode for the volume with an optional flag for direct writebacks. Both are set
 * through the Builder and stay null until then. The mode is returned as stored, and the flag can
 * also be read as a primitive.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Defines the page cache policies, for the volume.
 *
 */

public class PageCachePolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A null mode means none of these four was chosen.
     */
    public static enum Mode {
        KEEP_ALWAYS, USE_HEURISTIC, FLUSH_ALWAYS, DISABLE_PAGECACHE;
    }

    private Mode mode;

    private Boolean enableDirectWritebacks;

    public static class Builder {

        private Mode mode;

        private Boolean enableDirectWritebacks;

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder enableDirectWritebacks(Boolean enableDirectWritebacks) {
            this.enableDirectWritebacks = enableDirectWritebacks;
            return this;
        }

        public PageCachePolicy build() {
            return new PageCachePolicy(this);
        }
    }

    public PageCachePolicy() {
    }

    public PageCachePolicy(Builder builder) {
        this.mode = builder.mode;
        this.enableDirectWritebacks = builder.enableDirectWritebacks;
    }

    public Mode getMode() {
        return mode;
    }

    public Boolean getEnableDirectWritebacks() {
        return enableDirectWritebacks;
    }

    /**
     * Null becomes false, so an unset flag and an explicit false read the same here;
     * getEnableDirectWritebacks keeps the difference.
     */
    public boolean getEnableDirectWritebacksAsPrimitive() {
        return enableDirectWritebacks == null ? false : enableDirectWritebacks;
    }
}

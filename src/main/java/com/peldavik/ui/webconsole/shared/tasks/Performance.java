/*
 * Reports counters for one kind of work unit, chosen by Type: a rate, processed and error counts,
 * and an optional total. It is a serializable value assembled through the nested Builder and read
 * through getters.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;

public class Performance implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type { BYTE, FILE, VOLUME, REGISTRY, SCANNING }

    private Type type;
    /**
     * A primitive float, so it reads 0.0 when never set; hasPerSecond is what tells an unset rate
     * apart from a real rate of zero.
     */
    private float perSecond;
    private boolean hasPerSecond;
    private long processed;
    private long error;
    /**
     * Boxed so it can be null when no total is known, unlike processed and error, which default to
     * 0.
     */
    private Long total;

    public static class Builder {
        private Type type;
        private float perSecond;
        private boolean hasPerSecond;
        private long processed;
        private long error;
        private Long total;

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder perSecond(float perSecond) {
            this.perSecond = perSecond;
            return this;
        }

        /**
         * Not set automatically by perSecond, so callers must set both. Otherwise a rate of, say,
         * 12.5 is stored while hasPerSecond still reports false.
         */
        public Builder hasPerSecond(boolean hasPerSecond) {
            this.hasPerSecond = hasPerSecond;
            return this;
        }

        public Builder processed(long processed) {
            this.processed = processed;
            return this;
        }

        public Builder error(long error) {
            this.error = error;
            return this;
        }

        public Builder total(Long total) {
            this.total = total;
            return this;
        }

        public Performance build() {
            return new Performance(this);
        }
    }

    public Performance() {
    }

    private Performance(Builder builder) {
        type = builder.type;
        perSecond = builder.perSecond;
        hasPerSecond = builder.hasPerSecond;
        processed = builder.processed;
        error = builder.error;
        total = builder.total;
    }

    public Type getType() {
        return type;
    }

    public float getPerSecond() {
        return perSecond;
    }

    public long getProcessed() {
        return processed;
    }

    public long getError() {
        return error;
    }

    public Long getTotal() {
        return total;
    }

    public boolean hasPerSecond() {
        return hasPerSecond;
    }
}

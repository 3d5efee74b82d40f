/*
 * Pairs a label with a long count as a Serializable value, filled through a chained Builder whose
 * build() copies both fields into a new entry. An unset label stays null and an unset count stays
 * 0.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import java.io.Serializable;

public class CounterMapEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Builder {
        private String label;
        private long count;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder count(long count) {
            this.count = count;
            return this;
        }

        public CounterMapEntry build() {
            return new CounterMapEntry(this);
        }

    }

    private String label;
    private long count;

    /**
     * Leaves label null and count 0.
     */
    public CounterMapEntry() {
    }

    /**
     * Private, so outside code can only reach it through Builder.build().
     */
    private CounterMapEntry(Builder builder) {
        this.label = builder.label;
        this.count = builder.count;
    }

    /**
     * @return label of the counter.
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return counter
     */
    public long getCount() {
        return count;
    }

}

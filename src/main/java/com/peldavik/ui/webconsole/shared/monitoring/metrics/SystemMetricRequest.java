/*
 * Describes a request for one metric by name, optionally narrowed to a qualifier key and any
 * number of values for that key. The Builder gathers values one at a time or in bulk into a list
 * it creates on first use, and build hands that same list to the request.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Request for a metric.  It has to include a metric name and may include a
 * qualifier.
 */
public class SystemMetricRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Builder {
        private String metricName;
        private String qualifierKey;
        private List<String> qualifierValues;

        public Builder() {
        }

        public Builder metricName(String metricName) {
            this.metricName = metricName;
            return this;
        }

        public Builder qualifierKey(String qualifierKey) {
            this.qualifierKey = qualifierKey;
            return this;
        }

        /**
         * The list is created lazily, so a builder that never receives a value builds a request
         * whose getQualifierValues returns null rather than an empty list.
         */
        public Builder addQualifierValue(String qualifierValue) {
            if (qualifierValues == null) {
                qualifierValues = new ArrayList<>();
            }
            qualifierValues.add(qualifierValue);
            return this;
        }

        /**
         * A null collection makes addAll throw NullPointerException after the empty list has been
         * created. Duplicates are kept.
         */
        public Builder addAllQualifierValue(Collection<String> qualifierValues) {
            if (this.qualifierValues == null) {
                this.qualifierValues = new ArrayList<>();
            }
            this.qualifierValues.addAll(qualifierValues);
            return this;
        }

        /**
         * True only once at least one value is held. An empty collection passed to
         * addAllQualifierValue still leaves it false.
         */
        public boolean hasQualifierValues() {
            return this.qualifierValues != null && !this.qualifierValues.isEmpty();
        }

        public SystemMetricRequest build() {
            return new SystemMetricRequest(this);
        }
    }

    private String metricName;
    private String qualifierKey;
    private List<String> qualifierValues;

    @Deprecated
    public SystemMetricRequest() {
    }

    public SystemMetricRequest(Builder builder) {
        this.metricName = builder.metricName;
        this.qualifierKey = builder.qualifierKey;
        this.qualifierValues = builder.qualifierValues;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getQualifierKey() {
        return qualifierKey;
    }

    public List<String> getQualifierValues() {
        return qualifierValues;
    }

}

/*
 * Holds one numeric value together with the list of qualifier strings it belongs to, built through
 * the nested Builder and read back only through getters.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import java.io.Serializable;
import java.util.List;

public class QualifiersValue implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Unset fields keep their defaults, so a build with no setter calls gives null qualifiers and
     * a value of 0.0.
     */
    public static class Builder {
        private List<String> qualifiers;
        private double value;

        public Builder value(double value) {
            this.value = value;
            return this;
        }

        public Builder qualifiers(List<String> qualifiers) {
            this.qualifiers = qualifiers;
            return this;
        }

        public QualifiersValue build() {
            return new QualifiersValue(this);
        }
    }

    private List<String> qualifiers;
    private double value;

    private QualifiersValue() {
    }

    private QualifiersValue(Builder builder) {
        this.value = builder.value;
        // The qualifiers list is kept by reference, not copied, so changes the caller makes to it
        // later show up here.
        this.qualifiers = builder.qualifiers;
    }

    public List<String> getQualifiers() {
        return qualifiers;
    }

    public double getValue() {
        return value;
    }
}

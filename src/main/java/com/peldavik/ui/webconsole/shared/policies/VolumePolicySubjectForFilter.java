package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Filter on a policy subject's uuid. A null or empty uuid matches every subject.
 */
public class VolumePolicySubjectForFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private String uuid;

    public static class Builder {

        private String uuid;

        /**
         * A string representation of the policy subject's uuid.
         * If not set, any policy subject will be matched by this filter
         *
         * The filter is disabled as long as any input argument is null.
         */
        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public VolumePolicySubjectForFilter build() {
            return new VolumePolicySubjectForFilter(this);
        }
    }

    public VolumePolicySubjectForFilter() {

    }

    public VolumePolicySubjectForFilter(Builder builder) {
        this.uuid = builder.uuid;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * An empty string counts as no filter, the same as null.
     */
    public boolean hasNoFilter() {
        return uuid == null || uuid.isEmpty();
    }
}

/*
 * Wraps an optional tenant uuid used as one part of PolicySubjectForFilter, set through the nested
 * Builder.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class TenantPolicySubjectForFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uuid;

    /** For serialization only */
    public TenantPolicySubjectForFilter() {
    }

    public TenantPolicySubjectForFilter(Builder builder) {
        this.uuid = builder.uuid;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Null and the empty string both mean no tenant restriction, which
     * PolicySubjectForFilter.hasNoFilter relies on.
     */
    public boolean hasNoFilter() {
        return uuid == null || uuid.isEmpty();
    }

    public static class Builder {

        private String uuid;

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public TenantPolicySubjectForFilter build() {
            return new TenantPolicySubjectForFilter(this);
        }

    }

}

/*
 * A request that carries an optional policy subject and an optional rule-set version. Both stay
 * null unless they are set through the Builder, and isFilterPolicyRequest reports whether at least
 * one of them is present.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Request to filter policies related to given policy subject/version.
 *
 */
public class FilterPolicyRulesRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private PolicySubjectForFilter policySubject;

    private Long policyRuleSetVersion;

    public static class Builder {

        private PolicySubjectForFilter policySubject;

        private Long policyRuleSetVersion;

        public Builder policySubject(PolicySubjectForFilter policySubject) {
            this.policySubject = policySubject;
            return this;
        }

        public Builder policyRuleSetVersion(Long policyRuleSetVersion) {
            this.policyRuleSetVersion = policyRuleSetVersion;
            return this;
        }

        public FilterPolicyRulesRequest build() {
            return new FilterPolicyRulesRequest(this);
        }

    }

    public FilterPolicyRulesRequest() {
    }

    public FilterPolicyRulesRequest(Builder builder) {
        this.policySubject = builder.policySubject;
        this.policyRuleSetVersion = builder.policyRuleSetVersion;
    }

    public PolicySubjectForFilter getPolicySubject() {
        return policySubject;
    }

    public Long getPolicyRuleSetVersion() {
        return policyRuleSetVersion;
    }
    
    /**
     * Returns false only when both criteria are null, for example after the no-argument
     * constructor. Only null is checked, so a version of 0 still counts as a filter.
     */
    public boolean isFilterPolicyRequest() {
        return policyRuleSetVersion != null || policySubject != null;
    }
}

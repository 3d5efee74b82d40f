/*
 * Collects the UUIDs of policy rules to delete into one serializable request. The Builder gathers
 * them one at a time or in bulk, in call order, and build() hands its list to the request.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class DeletePolicyRulesRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class Builder {

        private List<String> policyRuleUuids;

        /**
         * @param policyRulleUuids
         *            Each UUID is the identifier of a policy rule to delete.
         */
        public Builder addAllPolicyRulleUuids(List<String> policyRulleUuids) {
            // The list is created lazily, so a builder with no add calls yields a request whose
            // getPolicyRuleUuids() returns null rather than an empty list.
            if (this.policyRuleUuids == null) {
                this.policyRuleUuids = Lists.newArrayList();
            }
            // A null argument makes ArrayList.addAll throw NullPointerException, and duplicate
            // UUIDs are kept as given.
            this.policyRuleUuids.addAll(policyRulleUuids);
            return this;
        }

        /**
         * @param policyRuleUuid
         *            A UUID that is the identifier of a policy rule to delete.
         */
        public Builder addPolicyRuleUuid(String policyRuleUuid) {
            if (this.policyRuleUuids == null) {
                this.policyRuleUuids = Lists.newArrayList();
            }
            this.policyRuleUuids.add(policyRuleUuid);
            return this;
        }

        public DeletePolicyRulesRequest build() {
            return new DeletePolicyRulesRequest(this);
        }

    }

    private List<String> policyRuleUuids;

    public DeletePolicyRulesRequest() {
    }

    public DeletePolicyRulesRequest(Builder builder) {
        // The request keeps the builder's own list, not a copy, so adding to the same builder
        // after build() also changes requests already built from it.
        policyRuleUuids = builder.policyRuleUuids;
    }

    public List<String> getPolicyRuleUuids() {
        return policyRuleUuids;
    }

}

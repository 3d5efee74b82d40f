/*
 * Serializable request carrying a list of PolicyRule objects, assembled through a Builder that
 * creates the list lazily on the first add call.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class UpdatePolicyRulesRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PolicyRule> policyRules;

    public static class Builder {
        private List<PolicyRule> policyRules;

        public Builder addAllPolicyRules(List<PolicyRule> policyRules) {
            // The list exists only after an add call, so a request built without any add has a
            // null rule list, not an empty one.
            if (this.policyRules == null) {
                this.policyRules = Lists.newArrayList();
            }
            this.policyRules.addAll(policyRules);
            return this;
        }

        public Builder addPolicyRule(PolicyRule policyRule) {
            if (this.policyRules == null) {
                this.policyRules = Lists.newArrayList();
            }
            this.policyRules.add(policyRule);
            return this;
        }

        public UpdatePolicyRulesRequest build() {
            return new UpdatePolicyRulesRequest(this);
        }
    }

    public UpdatePolicyRulesRequest() {
    }

    public UpdatePolicyRulesRequest(Builder builder) {
        // The builder's list is handed over without copying, so rules added to the same builder
        // after build also appear in this request.
        this.policyRules = builder.policyRules;
    }

    public List<PolicyRule> getPolicyRules() {
        return policyRules;
    }
}

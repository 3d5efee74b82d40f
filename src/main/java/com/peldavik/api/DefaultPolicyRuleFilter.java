package com.peldavik.api;

import com.google.common.base.Predicate;
import com.peldavik.proto.MGMTAPI;

/** Keeps either only the default policy rules (the system's own) or only the others. */
class DefaultPolicyRuleFilter implements Predicate<MGMTAPI.PolicyRule> {
    /**
     * true keeps only the rules flagged default, false only the others. An unset flag reads false,
     * so such a rule counts as non-default.
     */
    private final boolean defaultRules;

    DefaultPolicyRuleFilter(boolean defaultRules) {
        this.defaultRules = defaultRules;
    }

    @Override
    public boolean apply(MGMTAPI.PolicyRule rule) {
        return rule.getDefault() == defaultRules;
    }
}

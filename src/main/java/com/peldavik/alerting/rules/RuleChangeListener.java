/*
 * Callback interface that receives a rule identifier with its new parameters.
 */
package com.peldavik.alerting.rules;

import com.google.common.collect.ImmutableList;

public interface RuleChangeListener {
    void onRulesChanged(String ruleId, ImmutableList<String> newParams);
}

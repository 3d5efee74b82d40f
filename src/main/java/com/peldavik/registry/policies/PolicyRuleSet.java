/*
 * Pairs a rule set's version with its rules, which PolicyRulesResponder copies into a response.
 */
package com.peldavik.registry.policies;

import java.util.Collection;

class PolicyRuleSet {

  final long ruleSetVersion;
  final Collection policyRules;

  PolicyRuleSet(long ruleSetVersion, Collection policyRules) {
    this.ruleSetVersion = ruleSetVersion;
    this.policyRules = policyRules;
  }
}

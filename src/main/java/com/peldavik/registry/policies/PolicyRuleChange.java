/*
 * Holds one rule change as a value: the static create builds it from the user, the three rule
 * lists and the resulting rule set, and the getters return the same list objects that were passed
 * in. toString sums up the change by user, version and the size of each list.
 */
package com.peldavik.registry.policies;

import com.google.protobuf.ByteString;
import com.peldavik.proto.POLICIESDATAMODEL;

import java.util.Collection;
import java.util.List;

/**
 * One change of the policy rules, applied as a whole: the rules deleted, updated and created, by
 * whom, and the rule set it leads to.
 */
class PolicyRuleChange {

    private final ByteString username;
    private final List<POLICIESDATAMODEL.PolicyRule> deletedRules;
    private final List<POLICIESDATAMODEL.PolicyRule> updatedRules;
    private final List<POLICIESDATAMODEL.PolicyRule> createdRules;
    private final POLICIESDATAMODEL.PolicyRuleSet ruleSet;

    /**
     * Stores each reference as given, with no copying and no checks.
     */
    private PolicyRuleChange(ByteString username, List<POLICIESDATAMODEL.PolicyRule> deletedRules,
            List<POLICIESDATAMODEL.PolicyRule> updatedRules, List<POLICIESDATAMODEL.PolicyRule> createdRules,
            POLICIESDATAMODEL.PolicyRuleSet ruleSet) {
        this.username = username;
        this.deletedRules = deletedRules;
        this.updatedRules = updatedRules;
        this.createdRules = createdRules;
        this.ruleSet = ruleSet;
    }

    /**
     * Builds a change with the lists in the order given and validates nothing; PolicyService
     * checks the resulting rules before calling it.
     */
    static PolicyRuleChange create(ByteString username, PresetRegistry presets,
            List<POLICIESDATAMODEL.PolicyRule> deletedRules, List<POLICIESDATAMODEL.PolicyRule> updatedRules,
            List<POLICIESDATAMODEL.PolicyRule> createdRules, POLICIESDATAMODEL.PolicyRuleSet ruleSet) {
        return new PolicyRuleChange(username, deletedRules, updatedRules, createdRules, ruleSet);
    }

    ByteString getUsername() {
        return username;
    }

    Collection<POLICIESDATAMODEL.PolicyRule> getDeletedRules() {
        return deletedRules;
    }

    Collection<POLICIESDATAMODEL.PolicyRule> getUpdatedRules() {
        return updatedRules;
    }

    Collection<POLICIESDATAMODEL.PolicyRule> getCreatedRules() {
        return createdRules;
    }

    POLICIESDATAMODEL.PolicyRuleSet getRuleSet() {
        return ruleSet;
    }

    @Override
    public String toString() {
        // The username bytes are decoded as UTF-8, e.g. one deleted and two created by admin at
        // version 7 reads "policy rule change by admin to version 7: 1 deleted, 0 updated, 2
        // created".
        return "policy rule change by " + username.toStringUtf8() + " to version " + ruleSet.getVersion() + ": "
                + deletedRules.size() + " deleted, " + updatedRules.size() + " updated, "
                + createdRules.size() + " created";
    }
}

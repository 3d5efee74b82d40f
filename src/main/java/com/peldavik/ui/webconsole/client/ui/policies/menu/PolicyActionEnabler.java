/*
 * Reduces a policy selection to four flags that decide which menu actions apply. Both static
 * getEnabler overloads end in the set-and-map version. It looks up each selected id, skips ids
 * with no rule, and records whether it found any rule, exactly one rule, any disabled rule and any
 * enabled rule. The constructor only stores these flags, and the getters return them unchanged.
 */
package com.peldavik.ui.webconsole.client.ui.policies.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.Map;
import java.util.Set;

/**
 * Computes which policy menu actions apply to the current selection.
 */
public class PolicyActionEnabler {
    private boolean hasSelection;
    private boolean hasSinglePolicySelection;
    private boolean hasDisabledSelection;
    private boolean hasEnabledSelection;

    public PolicyActionEnabler(boolean hasSelection, boolean hasSinglePolicySelection, boolean hasDisabledSelection,
            boolean hasEnabledSelection) {
        super();
        this.hasSelection = hasSelection;
        this.hasSinglePolicySelection = hasSinglePolicySelection;

        this.hasDisabledSelection = hasDisabledSelection;
        this.hasEnabledSelection = hasEnabledSelection;
    }

    public boolean hasSelection() {
        return hasSelection;
    }

    public boolean hasSinglePolicySelection() {
        return hasSinglePolicySelection;
    }

    public boolean hasDisabledSelection() {
        return hasDisabledSelection;
    }

    public boolean hasEnabledSelection() {
        return hasEnabledSelection;
    }

    /**
     * Wraps one id and its rule in a one-entry set and map. A null or empty id yields empty
     * collections, so every flag is false. A non-empty id with a null rule also gives all false,
     * because the set-based overload skips ids whose map value is null.
     */
    public static final PolicyActionEnabler getEnabler(final String policyRuleUuid, final PolicyRule rule) {
        Set<String> policyIds = Sets.newHashSet();
        Map<String, PolicyRule> policyMap = Maps.newHashMap();

        if (!Strings.isNullOrEmpty(policyRuleUuid)) {
            policyIds.add(policyRuleUuid);
            policyMap.put(policyRuleUuid, rule);
        }

        return getEnabler(policyIds, policyMap);
    }

    /**
     * Null or empty ids give all four flags false. Example with A enabled, B missing from the map
     * and C disabled: A sets selection and single; B is skipped; C turns single back to false and
     * sets disabled. The result is selection true, single false, enabled true and disabled true,
     * whatever the iteration order.
     */
    public static PolicyActionEnabler getEnabler(final Set<String> policyIds, final Map<String, PolicyRule> policyMap) {
        boolean hasSelection = false;
        boolean hasSinglePolicySelection = false;
        boolean hasDisabledSelection = false;
        boolean hasEnabledSelection = false;

        if (policyIds != null && !policyIds.isEmpty()) {
            for (String policyId : policyIds) {
                PolicyRule rule = policyMap.get(policyId);
                if (rule == null) {
                    continue;
                }
                // Single selection holds only while exactly one known rule has been seen
                hasSinglePolicySelection = !hasSelection;
                hasSelection = true;

                if (rule.getEnabledAsPrimitive()) {
                    hasEnabledSelection = true;
                } else {
                    hasDisabledSelection = true;
                }
            }
        }

        return new PolicyActionEnabler(hasSelection, hasSinglePolicySelection, hasDisabledSelection, hasEnabledSelection);
    }

}

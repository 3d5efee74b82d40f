package com.peldavik.registry.database.accounting;

import com.google.common.base.Preconditions;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.registry.database.Table2;

/**
 * The alert rules of the automation, as stored in the registry's rules table (keyed by rule
 * identifier). The table is set once the registry database is open.
 */
public class RuleRepository {

    /**
     * Volatile so that a table set by one thread is seen by the others.
     */
    private volatile Table2<AUTOMATION.RuleDescriptor> rules;

    public RuleRepository() {
    }

    public void setTable(Table2 rules) {
        this.rules = rules;
    }

    private Table2<AUTOMATION.RuleDescriptor> table() {
        // Any access before setTable fails here with IllegalStateException.
        Preconditions.checkState(rules != null, "Rule repository has no table yet");
        return rules;
    }

    public boolean containsRule(String ruleIdentifier) {
        return table().exists(ruleIdentifier);
    }

    /** @return the stored rule, or null if there is none with this identifier */
    public AUTOMATION.RuleDescriptor getRuleDescriptor(String ruleIdentifier) {
        return table().get(ruleIdentifier);
    }

    public void storeRule(AUTOMATION.RuleDescriptor descriptor) {
        table().store(descriptor.getRuleIdentifier(), descriptor);
    }
}

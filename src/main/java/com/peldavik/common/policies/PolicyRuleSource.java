package com.peldavik.common.policies;

import java.util.List;

/**
 * Policy rules as a service receives them: the current version and rules, and the rules made
 * ready to resolve (the rule set); publish() puts a new set in force and tells the listeners.
 */
public abstract class PolicyRuleSource extends PolicyRuleNotifier {

    /**
     * Volatile so other threads see the newest set; publish() writes it before any listener is
     * told.
     */
    protected volatile ChangeEvent changeEvent;

    public abstract long getVersion();

    public abstract List getRules();

    public abstract ChangeEvent getChangeEvent();

    public ChangeEvent getRuleSet() {
        return getChangeEvent();
    }

    protected void publish(long version, List rules) {
        changeEvent = new ChangeEvent(rules);
        notifyListeners(version, rules, changeEvent);
    }
}

package com.peldavik.common.policies;

import com.peldavik.proto.POLICIESDATAMODEL;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells its listeners each new set of policy rules. */
public class PolicyRuleNotifier {

    /**
     * Copy on write: listeners can be added or removed while a notification runs, which iterates a
     * snapshot.
     */
    private final List<PolicyListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(PolicyListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PolicyListener listener) {
        listeners.remove(listener);
    }

    /** A new set of rules is in force: the listeners get it with the rules made ready to resolve. */
    protected void onRulesLoaded(long version, Collection<POLICIESDATAMODEL.PolicyRule> rules) {
        notifyListeners(version, rules, new ChangeEvent(rules));
    }

    protected void notifyListeners(long version, Collection rules, ChangeEvent event) {
        // Listeners run in order on the caller's thread; one that throws stops the rest.
        for (PolicyListener listener : listeners) {
            listener.onPoliciesChanged(version, rules, event);
        }
    }
}

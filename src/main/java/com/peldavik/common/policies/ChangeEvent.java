package com.peldavik.common.policies;

import com.peldavik.proto.POLICIESDATAMODEL;

import java.util.Collection;

/**
 * A set of policy rules made ready for resolving: the file rules, whose configuration is the
 * merged Policies, and the client rules, whose configuration is the volume's configuration as
 * clients get it.
 */
public class ChangeEvent {

    private final PolicyRules fileRules;
    private final PolicyRules clientRules;

    /**
     * Both sets come from the same rules; each drops the disabled ones and sorts by ordering
     * number on its own.
     */
    public ChangeEvent(Collection<POLICIESDATAMODEL.PolicyRule> rules) {
        this.fileRules = new PolicyRules(rules, false);
        this.clientRules = new PolicyRules(rules, true);
    }

    public PolicyRules getFileRules() {
        return fileRules;
    }

    public PolicyRules getClientRules() {
        return clientRules;
    }
}

package com.peldavik.common.policies;

import java.util.Collection;

/** Told when a new set of policy rules is in force. */
public interface PolicyListener {

    /**
     * Raw Collection: the rules as the source passed them, alongside the prepared event.
     */
    void onPoliciesChanged(long version, Collection policies, ChangeEvent event);
}

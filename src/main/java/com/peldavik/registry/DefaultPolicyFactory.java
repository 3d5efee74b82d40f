package com.peldavik.registry;

import com.peldavik.rpc.admission.AdmissionPolicy;
import com.peldavik.rpc.admission.AdmissionPolicyFactory;

/**
 * Admission of the registry's RPC server: every target's queue takes the default policy.
 */
class DefaultPolicyFactory implements AdmissionPolicyFactory {

    @Override
    public AdmissionPolicy createPolicy(String target, int priority) {
        // No policy object for any target or priority, so each queue keeps the default.
        return null;
    }

    @Override
    public boolean isTemporaryAccounting() {
        return false;
    }
}

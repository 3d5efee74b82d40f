package com.peldavik.rpc.admission;

/** Gives each RPC target its admission policy. */
public interface AdmissionPolicyFactory {

    /**
     * @return the policy of the target's queue, or null for the default policy
     * @throws IllegalArgumentException if the target is not known
     */
    AdmissionPolicy createPolicy(String target, int priority);

    /**
     * Whether the global queue reserves bytes for a request before its size is known (see
     * AdmissionControl.reserveTemporaryBytes).
     */
    boolean isTemporaryAccounting();
}

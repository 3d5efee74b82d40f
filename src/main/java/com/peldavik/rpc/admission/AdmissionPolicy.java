package com.peldavik.rpc.admission;

/** Decides whether a queue may admit more requests. */
public interface AdmissionPolicy {

    /**
     * @param bytesInFlight bytes of the requests admitted and not yet released, with the new one
     * @param requestsInFlight requests admitted and not yet released
     */
    boolean hasCapacity(long bytesInFlight, int requestsInFlight);
}

/*
 * Admission policy that never refuses a request, whatever the number of requests or bytes in
 * flight.
 */
package com.peldavik.rpc.admission;

/** Admits every request. */
class UnlimitedAdmissionPolicy implements AdmissionPolicy {

    @Override
    public boolean hasCapacity(long bytesInFlight, int requestsInFlight) {
        return true;
    }

    @Override
    public String toString() {
        return "unlimited";
    }
}

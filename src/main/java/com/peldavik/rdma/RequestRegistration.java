package com.peldavik.rdma;

/**
 * Per-request bookkeeping attached to the server request, recording which counters must be
 * released when the final response is sent.
 */
class RequestRegistration {
    public boolean admitted; // Registered with admission controller
    public boolean registered; // Registered with the queue pair registry
    /**
     * Read and advanced under the registration's monitor in RdmaQueuePair.isAllowed.
     */
    public int responseSequence;
    final QueuePairRegistry registry;

    RequestRegistration(QueuePairRegistry registry) {
        this.registry = registry;
    }

}

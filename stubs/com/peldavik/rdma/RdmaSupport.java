package com.peldavik.rdma;

/**
 * Stand-in for the RDMA device layer, which lives in the project's native library (see
 * com.peldavik.bridge.Bridge) and needs RDMA hardware: neither can be had here, so
 * {@link #initialize()} reports RDMA as unavailable and the services use TCP.
 */
public final class RdmaSupport {

    private static volatile RdmaState state = RdmaState.NOT_INITIALIZED;
    private static volatile String statusMessage = "RDMA is not initialized";

    private RdmaSupport() {}

    /** Sets RDMA up once; returns whether it can be used. */
    public static synchronized boolean initialize() {
        if (state == RdmaState.NOT_INITIALIZED) {
            state = RdmaState.UNAVAILABLE;
            statusMessage = "RDMA is not available: the native RDMA layer is not part of this build";
        }
        return state == RdmaState.INITIALIZED;
    }

    public static RdmaState getState() {
        return state;
    }

    public static String getStatusMessage() {
        return statusMessage;
    }
}

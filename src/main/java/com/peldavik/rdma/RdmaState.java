package com.peldavik.rdma;

/** Whether this process can use RDMA (see {@link RdmaSupport}). */
public enum RdmaState {
    NOT_INITIALIZED,
    INITIALIZED,
    UNAVAILABLE
}

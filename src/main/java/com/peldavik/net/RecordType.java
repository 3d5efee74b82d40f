package com.peldavik.net;

/** DNS record types supported by the resolver */
public enum RecordType {
    /**
     * Each constant needs a matching case in Resolver.toDnsType, or lookups with it throw.
     */
    A,
    SRV,
}

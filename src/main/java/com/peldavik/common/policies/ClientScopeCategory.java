package com.peldavik.common.policies;

/** The kinds of client scope entries: by client network, or by client type. */
enum ClientScopeCategory {
    /**
     * One category for networks, then one per client type.
     */
    CLIENT_NETWORK,
    CLIENT_TYPE_NATIVE,
    CLIENT_TYPE_S3,
    CLIENT_TYPE_NFS
}

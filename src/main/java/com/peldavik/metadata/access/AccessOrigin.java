package com.peldavik.metadata.access;

/**
 * How a client's access to a volume was authenticated; shown as the authentication source (e.g.
 * in the whoami system attribute).
 */
public enum AccessOrigin {
    /** Through the management API. */
    API,
    /** With an S3 access key. */
    ACCESS_KEY,
    /** With a client certificate. */
    CERTIFICATE,
    /** A service of the cluster. */
    TRUSTED_SERVICE,
    /** By the client's address, allowed for the tenant. */
    TENANT_IP,
    /** By the client's address, allowed for the volume. */
    VOLUME_IP
}

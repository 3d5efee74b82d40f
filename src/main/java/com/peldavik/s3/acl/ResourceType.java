package com.peldavik.s3.acl;

/** What an ACL is built for: a folder (bucket or prefix directory) or a regular file (object). */
public enum ResourceType {
    /**
     * Selects the permission bits AclBuilder maps each S3 permission to.
     */
    FOLDER,
    REGULAR
}

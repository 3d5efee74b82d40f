package com.peldavik.s3;

/**
 * The operations the S3 service times: the qualifier of its latency and size metrics, and the
 * direction (UPLOAD, DOWNLOAD) of its in-flight byte budgets.
 */
public enum S3Operation {
    // buckets
    CREATE,
    EXISTS,
    LIST,
    GET_ACL,
    SET_ACL,
    GET_VERSIONING,
    PUT_VERSIONING,
    GET_CORS,
    SET_CORS,
    DELETE_CORS,
    CORS_PRE_FLIGHT,
    GET_LOCATION,
    GET_OBJECT_LOCK_CONFIGURATION,
    SET_OBJECT_LOCK_CONFIGURATION,
    // objects
    STAT,
    /**
     * Besides naming its metrics, this constant selects the download byte budget, as UPLOAD
     * selects the upload budget.
     */
    DOWNLOAD,
    UPLOAD,
    COPY,
    REPLACE,
    MERGE,
    DELETE,
    BATCH_DELETE,
    RETENTION,
    LIST_VERSIONS,
    GET_OBJECT_TAGS,
    // multipart uploads
    INITIATE,
    COMPLETE,
    CLEANUP,
    ABORT
}

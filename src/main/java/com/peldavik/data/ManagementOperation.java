package com.peldavik.data;

/**
 * The procedures of the storage management service, as the labels of its latency and in-flight
 * metrics name them.
 */
public enum ManagementOperation {
    CHECK_OBJECT,
    DELETE_REPLICA,
    DUMP_METADATA,
    GET_METADATA,
    REPAIR_OBJECT
}

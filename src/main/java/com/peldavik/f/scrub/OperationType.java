package com.peldavik.f.scrub;

/** The kinds of operations ReplicaSetOperations reports to a task's operation tracker. */
enum OperationType {
    GET_STORAGE_FILE_METADATA,
    CHECK_OBJECT,
    REPAIR_OBJECT,
    /**
     * The first three read or repair; the last three reset or delete.
     */
    RESET_FILE,
    DELETE_REPLICA,
    DELETE_FILE
}

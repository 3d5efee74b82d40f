package com.peldavik.registryclient;

/**
 * Names of the registry calls a maintenance task makes through StorageDeviceLookup, as its
 * long-running operations are tracked.
 */
enum RegistryOperation {
    /**
     * Each value stands for one kind of registry call that is tracked.
     */
    IS_VOLUME_DELETED,
    GET_DATA_DEVICES,
    RESOLVE_UUID
}

/*
 * Builds DeviceId objects from qualified id strings with a default prefix, using an empty string
 * when the prefix is null.
 */
package com.peldavik.db.replication;

public class ReplicaFactory {
    private final String defaultPrefix;

    public ReplicaFactory(String defaultPrefix) {
        this.defaultPrefix = defaultPrefix == null ? "" : defaultPrefix;
    }

    public DeviceId createReplica(String qualifiedDeviceId) {
        return new DeviceId(qualifiedDeviceId, this.defaultPrefix);
    }
}

/*
 * Keeps one replication service client per device, building each one through the factory on first
 * request and reusing it afterwards.
 */
package com.peldavik.db.replication;

import com.google.common.collect.Maps;
import com.peldavik.proto.DBREPLICATIONServiceClient;

import java.util.Map;
import java.util.function.Function;

public class ReplicationClientCache {

    private final Function<DeviceId,DBREPLICATIONServiceClient> loader = new ReplicationClientLoader(this);
    private final Map<DeviceId,DBREPLICATIONServiceClient> clients;
    final ReplicaClientFactory factory;

    public ReplicationClientCache(ReplicaClientFactory factory) {
        this.factory = factory;
        clients = Maps.newConcurrentMap();
    }

    public DBREPLICATIONServiceClient getClient(DeviceId deviceId) {
        // computeIfAbsent on the concurrent map runs the loader at most once per absent key; a
        // null client is not stored.
        return clients.computeIfAbsent(deviceId,loader);
    }


}

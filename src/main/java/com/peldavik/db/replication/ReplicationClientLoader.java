/*
 * Creates a missing client for the cache by asking the cache's factory, which is read at call
 * time, after the cache has set it.
 */
package com.peldavik.db.replication;

import com.peldavik.proto.DBREPLICATIONServiceClient;

import java.util.function.Function;

class ReplicationClientLoader implements Function<DeviceId, DBREPLICATIONServiceClient> {
    final ReplicationClientCache cache;

    ReplicationClientLoader(ReplicationClientCache cache) {
        this.cache = cache;
    }

    @Override
    public DBREPLICATIONServiceClient apply(DeviceId deviceId) {
        return cache.factory.createClient(deviceId);
    }
}

package com.peldavik.database;

import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.rpc.server.RpcServer;

/**
 * Creates the database system of a device: its log, checkpoints and (when the configuration
 * enables it) replication, served through the given RPC server.
 */
public final class DatabaseFactory {

    /**
     * No instances; a database system is built only through create.
     */
    private DatabaseFactory() {
    }

    /**
     * Callers get the system only as DatabaseSystemApi. The arguments are passed to the
     * constructor unchanged.
     */
    public static DatabaseSystemApi create(DatabaseConfig config, ReplicaFactory replicaFactory,
            RpcServer rpcServer, RpcDispatcher dispatcher, ChannelFactory channelFactory,
            WatchdogRegistry watchdogRegistry) {
        return new DatabaseSystem(config, replicaFactory, rpcServer, dispatcher, channelFactory,
                watchdogRegistry);
    }
}

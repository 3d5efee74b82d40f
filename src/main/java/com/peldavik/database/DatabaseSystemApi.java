/*
 * Declares the contract of a database system: start it once, read its store, configuration, log
 * stage and replication parts, flush replication and shut it down. In the implementation shown,
 * getStore throws before start has run and after shutdown, peekStore skips that check, and the
 * replication getters return null when replication is disabled.
 */
package com.peldavik.database;

import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicationManager;
import com.peldavik.db.replication.async.AsyncReplicationManager;
import com.peldavik.flease2.LeaseService;
import com.peldavik.database2.DataStore;
import com.peldavik.database.replication.DatabaseInstanceListener;
import com.peldavik.flease.FleaseService;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;

/**
 * Describes a self-contained database system with its data store, transaction log, checkpoints and optional
 * replication.
 */
public interface DatabaseSystemApi {
    /**
     * The implementation shown throws unless the state is still CREATED, so a second call fails.
     */
    void start(DatabaseInstanceListener layoutMismatchType) throws ErrorResponseException;
    void shutdown() throws ErrorResponseException;
    DataStore getStore() throws ErrorResponseException;
    DataStore peekStore();
    DatabaseConfig getConfig();
    DBREPLICATIONServiceSkeleton getReplicationSkeleton();
    LeaseService getReplicationService();
    FleaseService getServiceContext();
    boolean isRunning();
    ReplicaFactory getNetworkContext();
    ReplicationManager getReplicationManager();
    AsyncReplicationManager getHeartbeatService();
    /**
     * Does nothing when replication is disabled.
     */
    void flushReplicationQueue();

    LogStage getMetadataStore();
}

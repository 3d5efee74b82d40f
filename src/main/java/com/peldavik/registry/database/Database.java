package com.peldavik.registry.database;

import com.peldavik.database2.DataStore;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * The registry database as this node reaches it: the registry database of one of the local
 * devices' stores, the local primary's once it is known. The tables read and write through it.
 */
public class Database {

    private final List<DataStore> localStores = new ArrayList<>();
    private DataStore activeStore;
    private String databaseName;
    private ReplicaManager activeDatabase;

    public Database() {
    }

    /** The registry database of one store (e.g. of a device opened without replication). */
    public Database(DataStore store, String databaseName) {
        this.databaseName = databaseName;
        localStores.add(store);
        this.activeStore = store;
    }

    /** The database the tables use; looked up in the active store on first use. */
    @SneakyThrows
    public synchronized ReplicaManager getStore() {
        if (activeDatabase == null) {
            activeDatabase = getFreshStore();
        }
        return activeDatabase;
    }

    /** The database as the active store holds it now (not the one looked up before). */
    @SneakyThrows
    public synchronized ReplicaManager getFreshStore() {
        if (activeStore == null || databaseName == null) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY,
                    "No local replica of the registry database");
        }
        activeDatabase = activeStore.getDatabase(databaseName);
        return activeDatabase;
    }

    /** Writes what was committed to the database to its device (see {@link Table2#sync()}). */
    public void persist() throws ErrorResponseException {
        getStore().flush();
    }

    /** The local store of the primary replica becomes the one the tables use. */
    public synchronized void activatePrimary(DataStore store, String databaseName) {
        this.databaseName = databaseName;
        this.activeStore = store;
        this.activeDatabase = null;
    }

    /** A local device's store holding a replica; used while no other store is active. */
    public synchronized void addReplica(DataStore store, String databaseName) {
        if (!localStores.contains(store)) {
            localStores.add(store);
        }
        if (activeStore == null) {
            this.databaseName = databaseName;
            this.activeStore = store;
            this.activeDatabase = null;
        }
    }

    /** The store's replica is gone; another local replica (if any) takes over. */
    public synchronized void removeReplica(DataStore store) {
        localStores.remove(store);
        if (activeStore == store) {
            activeStore = localStores.isEmpty() ? null : localStores.get(0);
            activeDatabase = null;
        }
    }
}

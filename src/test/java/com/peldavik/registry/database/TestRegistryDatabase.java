package com.peldavik.registry.database;

import com.peldavik.database.DatabaseFactory;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database.config.DatabaseConfigBuilder;
import com.peldavik.db.replication.ReplicaFactory;

import java.io.File;

/** The database system of a registry's tests: kept in a folder, without replication, holding the "registry" database. */
public final class TestRegistryDatabase {

    private TestRegistryDatabase() {
    }

    /** Starts the database system in dir and creates the "registry" database in it. */
    public static DatabaseSystemApi start(File dir) throws Exception {
        DatabaseSystemApi system = DatabaseFactory.create(new DatabaseConfigBuilder()
                .setDeviceId("1")
                .setCheckpointDir(new File(dir, "checkpoints").getPath())
                .setLogDir(new File(dir, "log").getPath())
                .setReplicationEnabled(false)
                .build(), new ReplicaFactory("test"), null, null, null, null);
        system.start(null);
        system.getStore().createDatabase("registry");
        return system;
    }
}

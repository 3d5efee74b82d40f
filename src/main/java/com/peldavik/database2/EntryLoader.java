package com.peldavik.database2;

import java.util.function.Function;

/**
 * Creates the Database of a name for {@link DatabaseSystem}'s map, from the system's parts, and
 * tells the system's instance listener of it. The new database is not initialized here.
 */
class EntryLoader implements Function<String, Database> {

    private final DatabaseSystem system;
    /** Set to true in its first element when a database was created; may be null. */
    private final boolean[] created;

    EntryLoader(DatabaseSystem system, boolean[] created) {
        this.system = system;
        this.created = created;
    }

    @Override
    public Database apply(String name) {
        Database database = new Database(name, system.blockCache, system.logManager, system.logStage,
                system.replication, system.asyncReplicationManager, system.logReplayer, system.executor, system,
                system.deviceId, system.replicaFactory, system.checkpointer);
        // created lets the caller learn whether this call made a database.
        if (created != null) {
            created[0] = true;
        }
        if (system.deviceManager != null) {
            // The listener is told before apply returns, so before the caller can store the
            // database, and before it is initialized.
            system.deviceManager.onDatabaseInstantiated(database, system);
        }
        return database;
    }
}

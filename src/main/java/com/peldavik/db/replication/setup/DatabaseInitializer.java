package com.peldavik.db.replication.setup;

import com.peldavik.database2.DataStore;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.db.replication.async.CheckpointWriter;

/**
 * Sets up the local database a mirror subscription fills: when the source has no checkpoint to
 * pull, the subscription has it create the database (write); once the database is in, created or
 * pulled (flush), it completes.
 */
public interface DatabaseInitializer extends CheckpointWriter {

    /** Creates the database on the store. */
    void initialize(DataStore store);

    /** The database is in. */
    void onComplete();

    @Override
    default void write(DatabaseSystem databases) {
        // Creates the database first, so onComplete only comes once it exists. Unlike the
        // interface method, this default throws no checked exception.
        initialize(databases);
        onComplete();
    }

    @Override
    default void flush() {
        // A pulled checkpoint already brought the database in, so only completion is left.
        onComplete();
    }
}

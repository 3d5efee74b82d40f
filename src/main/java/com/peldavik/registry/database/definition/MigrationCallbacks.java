package com.peldavik.registry.database.definition;

import com.peldavik.registry.database.TableRegistry;

/**
 * The schema step between Migration6 and Migration7 (it brings version 6), also run after every
 * migration pass. Its steps are not held by this build: as a migration it refuses an older
 * database; after the migration pass it leaves an up-to-date database as it is.
 */
public class MigrationCallbacks extends UnavailableMigration implements PostMigrationTask {

    public MigrationCallbacks() {
        super(6);
    }

    /**
     * Declares no ErrorResponseException, so the post-migration pass never fails in this task.
     */
    @Override
    public void run(TableRegistry database) {
    }
}

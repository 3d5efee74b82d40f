package com.peldavik.registry.database.definition;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.registry.database.TableRegistry;

/**
 * Runs after every schema migration pass, once the tables have the target version.
 */
public interface PostMigrationTask {

    /**
     * If this throws, the tables are already at the target version.
     */
    void run(TableRegistry database) throws ErrorResponseException;
}

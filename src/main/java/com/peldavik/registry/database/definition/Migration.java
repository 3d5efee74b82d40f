package com.peldavik.registry.database.definition;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.registry.database.TableRegistry;

/**
 * One step of the registry database schema: brings the tables from the version before
 * {@link #getVersion()} to that version.
 */
public interface Migration {

    /**
     * The schema version the tables have after apply.
     */
    long getVersion();

    void apply(TableRegistry database) throws ErrorResponseException;
}

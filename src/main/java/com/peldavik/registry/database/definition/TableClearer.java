/*
 * Static helper that maps a table name to its TableHandle constant, logs a notice, and then clears
 * that table through the registry.
 */
package com.peldavik.registry.database.definition;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.TableRegistry;

/**
 * Empties one table of the registry database, named by its table handle.
 */
final class TableClearer {

    private TableClearer() {
    }

    static void clearTable(String tableName, TableRegistry database) throws ErrorResponseException {
        final TableHandle handle;
        // An unknown name becomes an INVALID_ARGUMENTS error before anything is logged or cleared;
        // valueOf matches names exactly, case included.
        try {
            handle = TableHandle.valueOf(tableName);
        } catch (IllegalArgumentException e) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Unknown database table %s", tableName);
        }
        Logging.logMessage(Logging.LEVEL_NOTICE, TableClearer.class, "Clearing database table %s", tableName);
        database.getTable(handle).clear();
    }
}

package com.peldavik.registry.database;

import com.peldavik.proto.DIRDATAMODEL.TableHandle;

/**
 * The tables of the registry database, by handle.
 */
public interface TableRegistry {

    Table2 getTable(TableHandle tableHandle);

    SecondaryIndex getTableIndex(TableHandle tableHandle);

    /**
     * Every table, including those no listener watches.
     */
    Iterable<Table2> getAllTables();
}

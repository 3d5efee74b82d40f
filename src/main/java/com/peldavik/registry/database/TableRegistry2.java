/*
 * Builds and indexes the table objects named by an array of definitions. Exclusive and shared
 * definitions become IndexedTable instances stored by handle, and each also gets an entry in a
 * sorted map from TableKey to handle. Secondary definitions become SecondaryIndex instances over a
 * primary table built earlier in the array. lookupHandle maps a stored index and key bytes back to
 * the owning table's handle with a floor search in that sorted map.
 */
package com.peldavik.registry.database;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Base class that indexes all database tables.
 */
public abstract class TableRegistry2 {

    public abstract int getVersion();

    protected TableRegistry2(Database database, UpdateListener listener,
            TableDefinition[] definitions) {
        // The listener is registered before any table exists, and the same listener is handed to
        // every IndexedTable.
        if (listener != null) {
            listener.register(this);
        }
        for (TableDefinition table : definitions) {
            // Checks only against non-secondary tables, and only when assertions are enabled.
            assert !tablesByHandle.containsKey(table.handle);
            switch (table.kind) {
                case EXCLUSIVE: {
                    Table2 view  = new IndexedTable(
                            database, table.index, table.message,
                            table.codec == null
                            ? DefaultKeyCodec.INSTANCE
                            : table.codec,
                            listener);
                    tablesByHandle.put(table.handle, view);
                    // An index-only key, which compares equal to any key in this index.
                    keyIndex.put(new TableKey(table.index), table.handle);
                    break;
                }
                case SHARED: {
                    Table2 view  = new IndexedTable(
                            database, table.index, table.message,
                            table.codec == null
                            ? new PrefixKeyCodec(table.prefix)
                            : table.codec,
                            listener);
                    tablesByHandle.put(table.handle, view);
                    // Shared tables in one index are ordered by prefix bytes, so a floor lookup
                    // finds the greatest prefix not above a given key.
                    keyIndex.put(new TableKey(table.index, table.prefix), table.handle);
                    break;
                }
                case SECONDARY: {
                    // The primary is fetched from the tables built so far; a primary defined later
                    // in the array is not present yet.
                    SecondaryIndex view = new SecondaryIndex(
                            (Table2) tablesByHandle.get(table.secondaryHandle), database,
                            table.index,
                            table.codec == null
                                    ? new PrefixKeyCodec(table.prefix)
                                    : table.codec,
                            table.keyFunction);
                    secondaryTablesByHandle.put(table.handle, view);
                    break;
                }
                default:
                    throw new IllegalArgumentException(
                            "Unknown type: " + table.kind);
            }
        }
    }

    public boolean hasTable(DIRDATAMODEL.TableHandle handle) {
        return tablesByHandle.containsKey(handle);
    }

    /**
     * Returns a table in this database.
     *
     * @param name the table name.
     * @return a table.
     */
    public Table2 getTable(DIRDATAMODEL.TableHandle name) {
        assert tablesByHandle.containsKey(name)
                : "Table '" + name + "' not registered.";
        return (Table2) tablesByHandle.get(name);
    }

    /**
     * Returns a table in this database.
     *
     * @param name the table name.
     * @return a table.
     */
    public SecondaryIndex getSecondaryTable(DIRDATAMODEL.TableHandle name) {
        assert secondaryTablesByHandle.containsKey(name)
                : "Table '" + name + "' not registered.";
        return (SecondaryIndex) secondaryTablesByHandle.get(name);
    }

    public Collection getTables() {
        assert !tablesByHandle.isEmpty() : "Not yet initialized.";
        return tablesByHandle.values();
    }

    /**
     * Example: with shared prefixes "a:" and "b:" on index 3, key "b:42" floors to "b:" and
     * returns its handle, and a query in index 4 whose floor lies in index 3 returns null. For an
     * exclusive index, the empty stored key compares equal to any key, so every key in that index
     * finds it.
     */
    public TableHandle lookupHandle(int index, byte[] key) {
        Entry entry = keyIndex.floorEntry(new TableKey(index, key));
        if (entry == null || ((TableKey)entry.getKey()).index != index) {
            return null;
        } else {
            return (TableHandle)entry.getValue();
        }
    }

    private final Map tablesByHandle =
            new EnumMap(DIRDATAMODEL.TableHandle.class);
    private final Map secondaryTablesByHandle =
            new EnumMap(DIRDATAMODEL.TableHandle.class);
    /**
     * Sorted by TableKey order: index first, then prefix bytes.
     */
    private final TreeMap keyIndex = new TreeMap();
}

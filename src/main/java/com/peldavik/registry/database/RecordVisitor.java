package com.peldavik.registry.database;

/**
 * Visits the records of a registry table, one at a time, in key order.
 *
 * @param <T> the record type (the table's message)
 */
public interface RecordVisitor<T> {

    /** @return true to stop the iteration */
    boolean visit(String key, T record);
}

package com.peldavik.registry.database;

/**
 * How a registry table is stored in the database indexes.
 */
public enum TableKind {
    /** The table has an index of its own. */
    EXCLUSIVE,
    /** The table shares an index with others; its keys carry the table's prefix. */
    SHARED,
    /** A secondary index of another table, under a prefix in a shared index. */
    SECONDARY
}

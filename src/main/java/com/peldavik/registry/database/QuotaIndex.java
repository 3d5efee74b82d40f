package com.peldavik.registry.database;

import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;

/**
 * A secondary index of a registry table: maps secondary keys (derived from the table's records)
 * to the primary keys of the records, and is updated in the same transaction as the table.
 */
public interface QuotaIndex {

    /**
     * Raw List and Map: the element types depend on the implementation.
     */
    List getPrimaryKeys(String secondaryKey);

    List lookupPrimaryKeys(String secondaryKey, DatabaseTransaction batch);

    List getEntries(String secondaryKey);

    List lookupEntries(String secondaryKey, DatabaseTransaction batch);

    /** Like lookupEntries, failing if an index entry points to no record. */
    List lookupEntriesStrict(String secondaryKey, DatabaseTransaction batch);

    /** Moves the index entries of a record from its old to its new version (old may be null). */
    void updateIndex(DatabaseTransaction batch, String primaryKey, Message oldRecord, Message newRecord);

    /**
     * Call this in the same batch as the record's delete so the index and the table commit
     * together.
     */
    void removeFromIndex(DatabaseTransaction batch, String primaryKey, Message record);

    boolean isEmpty();

    Map getIndexEntries();

    String getName();

    int getIndexId();

    List findFirstPrimaryKeys(String from, boolean descending);

    void clear();

    /**
     * The scan stops as soon as the visitor returns true.
     */
    void scanMatches(String from, String to, RecordVisitor visitor, boolean descending);
}

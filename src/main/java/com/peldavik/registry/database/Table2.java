package com.peldavik.registry.database;

import com.google.common.base.Predicate;
import com.google.protobuf.Message;
import com.peldavik.database.transaction.IsolationLevel;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRTYPES;

import java.util.List;
import java.util.Map;

/**
 * A table in the database.
 */
public interface Table2<T extends Message> {

    /**
     * Isolation used for all write batches; the commit group asserts this value.
     */
    final IsolationLevel isolation = IsolationLevel.ISOLATED_RW_PRIMARY;

    int getIndex();

    KeyCodec getKeyCodec();

    /**
     * Creates a new update batch for this table.
     *
     * @return the batch.
     */
    DatabaseTransaction newBatch();

    /**
     * Gets a message matched by the key.
     *
     * @param key the lookup key.
     * @return a matching message.
     */
    T get(String key);

    /**
     * Gets an entry through the update session.
     *
     * @param key the entry key.
     * @param txn the database batch.
     * @return either the entry or <code>null</code> if no such entry was
     * found.
     */
    T getInBatch(String key, DatabaseTransaction txn);

    /**
     * Get the current database entry.
     *
     * @param key the entry key.
     * @param txn the database batch.
     * @return the entry or <code>null</code>.
     */
    Message readCurrentIn(String key, DatabaseTransaction txn);

    /**
     * Get the current database entry.
     *
     * @param key the entry key.
     * @return the entry or <code>null</code>.
     * @throws ErrorResponseException on database failure.
     */
    Message getFresh(String key) throws ErrorResponseException;

    /**
     * saves a mapping in the table.
     *
     * @param key the lookup key.
     * @param message an optional message.
     */
    DIRTYPES.DatabaseSequenceNumber store(String key, Message message);

    /**
     * Saves an entry in an update session.
     *
     * @param key the lookup key.
     * @param message an optional message.
     * @param txn the update batch.
     */
    void putIn(String key, Message message, DatabaseTransaction txn);

    /**
     * Determines whether a record is defined for the key.
     *
     * @param key the lookup key.
     * @return true if there is a record.
     */
    boolean exists(String key);

    /**
     * Determines whether a record is defined for the key.
     *
     * @param key the lookup key.
     * @param txn the update session.
     * @return true if there is a record.
     */
    boolean existsIn(String key, DatabaseTransaction txn);

    /**
     * Deletes the entry matched by the key.
     *
     * @param key the lookup key.
     */
    void delete(String key);

    /**
     * Deletes the entry matched by the key.
     *
     * @param key the lookup key.
     * @param txn the update session.
     */
    void deleteIn(String key, DatabaseTransaction txn);

    Map getAll();

    Map getAllRecords();

    /**
     * Returns all entries in the table.
     *
     * @return a list of messages.
     */
    List<T> listAll();

    /**
     * Returns all entries in the table which start with the given prefix.
     *
     * @param prefix the lookup key.
     * @return a list of messages.
     */
    List<T> listWithPrefix(String prefix);

    /**
     * Returns the keys of all entries in the table which start with the given
     * prefix.
     *
     * @param prefix the lookup key.
     * @return a list of key strings.
     */
    List listKeysWithPrefix(String prefix);

    /**
     * Returns all entries in the table that match the filter computed by the
     * predicate.
     *
     * @param predicate the predicate.
     * @return the list of matches.
     */
    List listMatching(Predicate predicate);

    /**
     * Returns the key of the previous record.
     *
     * @param key the lookup key.
     * @return the previous key.
     */
    String getPreviousKey(String key);

    /**
     * Returns the entry that comes before the key, or <code>null</code> if
     * there is none.
     *
     * @param key the lookup key.
     * @return the value of the previous entry.
     */
    Message getPrevious(String key);

    Map getAllMatching(Predicate filter);

    /**
     * Determines whether there are entries in the map.
     *
     * @return true, if no entries are in the map.
     */
    boolean isEmpty();

    /**
     * Iterate over all records.
     *
     * @param visitor the visitor.
     */
    void forEach(RecordVisitor visitor);

    /**
     * Iterate over the given records.
     *
     * @param keys the target keys.
     * @param visitor the visitor.
     */
    void forEachOf(List keys, RecordVisitor visitor);

    /**
     * Iterate over a range of keys.
     *
     * @param lowerBound an optional lower key limit.
     * @param upperBound an optional upper key limit.
     */
    void forEachInRange(String lowerBound,
                               String upperBound,
                               RecordVisitor visitor,
                               boolean forward);

    /**
     * Iterates over all entries.
     *
     * @return the iterator.
     */
    RecordIterable iterator();

    /**
     * Adds a secondary index mapping on this table.
     *
     * @param index the secondary index.
     */
    void addSecondaryIndex(QuotaIndex index);

    /**
     * Returns the secondary indices.
     *
     * @return a list of indices.
     */
    List getSecondaryIndexes();

    /**
     * Rebuilds the secondary indexes that are empty.
     */
    void pruneSecondaryIndexes() throws ErrorResponseException;

    void sync() throws ErrorResponseException;

    void clear();

    List listKeysContaining(String subString);
}

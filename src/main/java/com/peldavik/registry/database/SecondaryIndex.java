/*
 * Keeps a secondary index inside the store under indexId: each secondary key, encoded by keyCodec,
 * maps to a SecondaryIndexValue that lists primary keys. The constructor hands the index to its
 * primary table. updateIndex and removeFromIndex write index entries through the
 * DatabaseTransaction they are given, and callers pass the same transaction they use for the
 * primary record. Lookups go through lookupIndexValue, which reads from the transaction or
 * straight from the store, and the entry lookups then load the matching records from the primary
 * table. The scan, clear and listing methods iterate the store by the codec prefix.
 */
package com.peldavik.registry.database;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protobuf.Message;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL.SecondaryIndexValue;
import com.peldavik.proto.DIRDATAMODEL.SecondaryIndexValue.Builder;
import com.peldavik.proto.RPC.ErrorType;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Manages a secondary index where the keys are generated from primary
 * records. The index entries are updated together with the
 * primary index entry.
 */
public class SecondaryIndex implements QuotaIndex {

    private final int indexId;
    private final KeyCodec keyCodec;
    private final Table2 primaryIndex;
    private final Database database;
    private final Function keyExtractor;

    /**
     * Instantiates a SecondaryIndex with properties that are specific for
     * a Kind of records.
     *
     * @param primaryIndex where your primary records (lhs of mapping) are stored
     * @param database the database that we are running under
     * @param indexId numeric ID identifying the secondary index in the DB
     * @param keyCodec converts secondary key strings to and from binary form in the index
     * @param keyExtractor the function which will be called to extract secondary
     *     keys from the primary records
     */
    public SecondaryIndex(
            final Table2 primaryIndex,
            final Database database,
            final int indexId,
            final KeyCodec keyCodec,
            final Function keyExtractor) {
        this.keyExtractor = keyExtractor;
        this.primaryIndex = primaryIndex;
        this.database = database;
        this.keyCodec = keyCodec;
        this.indexId = indexId;
        // Registration happens only after all fields are set, so the primary table never receives
        // an index whose keyExtractor or keyCodec is still null.
        primaryIndex.addSecondaryIndex(this);
    }

    @Override
    public List getPrimaryKeys(final String secondaryKey) {
        // A null batch makes lookupIndexValue read from the store instead of from a transaction.
        return lookupPrimaryKeys(secondaryKey, null);
    }

    /**
     * @return the primary keys for the given secondary key, possibly empty
     */
    @Override
    public List lookupPrimaryKeys(final String secondaryKey, final DatabaseTransaction batch) {
        final DIRDATAMODEL.SecondaryIndexValue entry = lookupIndexValue(
                secondaryKey,
                batch);
        // A secondary key with no stored entry yields an empty list, not null.
        if (entry != null) {
            return entry.getPrimaryKeyList();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List getEntries(final String secondaryKey) {
        // With a null batch, records are read outside any transaction.
        return lookupEntries(secondaryKey, (DatabaseTransaction) null);
    }

    /**
     * @return list of records that belong to the given secondary key, possibly empty
     */
    @Override
    public List lookupEntries(final String secondaryKey, final DatabaseTransaction batch) {
        final List primaryKeys = lookupPrimaryKeys(secondaryKey, batch);
        if (primaryKeys.isEmpty()) {
            return Collections.emptyList();
        }
        final List records = new ArrayList(primaryKeys.size());
        for (String primaryKey : (List<String>) primaryKeys) {
            Message entry = primaryIndex.getInBatch(primaryKey, batch);
            // The check fails only inside a transaction. Without a batch, an index key whose
            // primary record is missing is skipped: for example, keys [p1, p2] with p2 absent
            // return just the p1 record.
            Preconditions.checkState(entry != null || batch == null,
                    "(idx:%s) Secondary key %s with missing primary index entry (k:%s)",
                    indexId, secondaryKey, primaryKey);
            if (entry != null) {
                records.add(entry);
            }
        }
        return records;
    }

    /**
     * @return list of current records that belong to the given secondary key
     * @throws IllegalStateException if secondary index contains keys that don't
     *     point to records in primary index.
     */
    @Override
    public List lookupEntriesStrict(
            final String secondaryKey,
            final DatabaseTransaction batch) {
        final List primaryKeys = lookupPrimaryKeys(secondaryKey, batch);
        if (primaryKeys.isEmpty()) {
            return Collections.emptyList();
        }
        final List records = new ArrayList(primaryKeys.size());
        for (String primaryKey : (List<String>) primaryKeys) {
            // Unlike lookupEntries, this reads each record with readCurrentIn and fails on any
            // missing record, whether or not a batch is given.
            Message entry = primaryIndex.readCurrentIn(primaryKey, batch);
            Preconditions.checkState(entry != null,
                    "(idx:%s) Secondary key %s with missing primary index entry (k:%s)",
                    indexId, secondaryKey, primaryKey);
            records.add(entry);
        }
        return records;
    }

    @Override
    public void updateIndex(
            final DatabaseTransaction batch,
            final String primaryKey,
            Message oldRecord,
            final Message newRecord) {
        // The extractor returns the record's secondary keys as a list, which may be null or empty.
        List newKeys = (List) keyExtractor.apply(newRecord);
        if (oldRecord != null) {
            List oldKeys = (List) keyExtractor.apply(oldRecord);
            // When the key list is unchanged, nothing is written. Two null lists fall through, and
            // both the removal and the add below then return early.
            if (oldKeys != null && oldKeys.equals(newKeys)) {
                return;
            }
            // Removal covers every old key, so keys present in both lists are dropped first and
            // added back below. For old [a, b] and new [b, c], primaryKey is removed under a and
            // b, then added under b and c.
            removeFromIndex(batch, primaryKey, oldRecord);
        }
        if (newKeys == null || newKeys.isEmpty()) {
            return;
        }
        for (String key : (List<String>) newKeys) {
            DIRDATAMODEL.SecondaryIndexValue value = lookupIndexValue(key, batch);
            if (value == null) {
                // The default instance has an empty key list, so the first primary key for a
                // secondary key creates the entry.
                value = DIRDATAMODEL.SecondaryIndexValue.getDefaultInstance();
            }
            // The contains check keeps each primary key at most once per secondary key.
            if (!value.getPrimaryKeyList().contains(primaryKey)) {
                value = value.toBuilder().addPrimaryKey(primaryKey).build();
            }
            // The value is put even when it already held primaryKey. Both the serialized bytes and
            // the message are passed to the transaction.
            batch.put(indexId,
                    keyCodec.encode(key),
                    value.toByteArray(),
                    value);
        }
    }

    @Override
    public void removeFromIndex(
            final DatabaseTransaction batch,
            final String primaryKey,
            final Message record) {
        List oldKeys = (List) keyExtractor.apply(record);
        if (oldKeys == null || oldKeys.isEmpty()) {
            return;
        }
        for (String key : (List<String>) oldKeys) {
            DIRDATAMODEL.SecondaryIndexValue value = lookupIndexValue(key, batch);
            if (value == null) {
                continue;
            }
            // A fresh builder copies every primary key except this one, so duplicates of
            // primaryKey are dropped as well.
            DIRDATAMODEL.SecondaryIndexValue.Builder builder = DIRDATAMODEL.SecondaryIndexValue.newBuilder();
            for (String k : value.getPrimaryKeyList()) {
                if (!k.equals(primaryKey)) {
                    builder.addPrimaryKey(k);
                }
            }
            // An entry left with no primary keys is deleted instead of stored empty, so a later
            // lookupIndexValue finds nothing and lookups return an empty list.
            if (builder.getPrimaryKeyList().isEmpty()) {
                batch.delete(indexId, keyCodec.encode(key));
            } else {
                DIRDATAMODEL.SecondaryIndexValue finalValue = builder.build();
                batch.put(indexId,
                        keyCodec.encode(key),
                        finalValue.toByteArray(),
                        finalValue);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // The store is queried with the codec prefix. The index counts as empty when the iterator
        // yields nothing, and try-with-resources closes the iterator.
        try (DirectoryTreeIterator it = database.getStore().query(
                indexId,
                null,
                keyCodec.prefix(),
                null,
                true)) {
            return !it.hasNext();
        }
    }

    @Override
    public Map getIndexEntries() {
        final Map result = new HashMap();
        try (
                DirectoryTreeIterator it = database.getStore().queryWithCallback(
                        indexId,
                        null,
                        keyCodec.prefix(),
                        null,
                        true,
                        DIRDATAMODEL.SecondaryIndexValue.getDefaultInstance(),
                        null)) {
            while (it.hasNext()) {
                IndexRecord pair = it.next();
                DIRDATAMODEL.SecondaryIndexValue value = (DIRDATAMODEL.SecondaryIndexValue) pair.getMessage(
                        DIRDATAMODEL.SecondaryIndexValue.getDefaultInstance());
                // Records whose value comes back null are left out. Each key is decoded by
                // stripping the codec prefix.
                if (value != null) {
                    result.put(keyCodec.decode(pair.getKey()), value);
                }
            }
        }
        return result;
    }

    @Override
    public String getName() {
        // The name is the codec prefix bytes read back as UTF-8.
        return new String(keyCodec.prefix(), Charsets.UTF_8);
    }

    @Override
    public int getIndexId() {
        return indexId;
    }

    /**
     * Return the primary keys of the first record with primary keys in the given secondary key range.
     *
     * @param from the start point in the range (exclusive), or null to start at the beginning
     * @param descending iterate over records in descending order.
     * @return primary keys list or empty list (never null)
     */
    @Override
    public List findFirstPrimaryKeys(
            final String from,
            final boolean descending) {
        try (
                DirectoryTreeIterator it = database.getStore().queryWithCallback(
                        indexId,
                        null,
                        keyCodec.prefix(),
                        from == null ? null : keyCodec.encode(from),
                        descending,
                        DIRDATAMODEL.SecondaryIndexValue.getDefaultInstance(),
                        null)) {
            while (it.hasNext()) {
                IndexRecord pair = it.next();
                String key = keyCodec.decode(pair.getKey());
                // The range excludes from itself. If the iterator returns the entry equal to from,
                // it is skipped, so from = "k5" yields the next key after k5 in the chosen order.
                if (from != null && key.equals(from)) {
                    continue;
                }

                final DIRDATAMODEL.SecondaryIndexValue val = (DIRDATAMODEL.SecondaryIndexValue)
                        pair.getMessage(DIRDATAMODEL.SecondaryIndexValue.getDefaultInstance());

                // Entries with no primary keys are passed over, so the result is the first key in
                // order that has at least one primary key.
                if (val != null && !val.getPrimaryKeyList().isEmpty()) {
                    return val.getPrimaryKeyList();
                }
            }

            return Collections.emptyList();
        }
    }

    private DIRDATAMODEL.SecondaryIndexValue lookupIndexValue(
            final String key,
            final DatabaseTransaction batch) {
        // The store key is the secondary key encoded with the codec prefix.
        final byte[] primaryKeyBytes = keyCodec.encode(key);
        // With no transaction, the value is fetched from the store directly; otherwise it is read
        // through the transaction.
        if (batch == null) {
            return (DIRDATAMODEL.SecondaryIndexValue) database.getStore().invokeAsync(
                    indexId,
                    null,
                    primaryKeyBytes,
                    DIRDATAMODEL.SecondaryIndexValue.getDefaultInstance()
            );
        }
        return (DIRDATAMODEL.SecondaryIndexValue) batch.read(indexId, primaryKeyBytes,
                DIRDATAMODEL.SecondaryIndexValue.getDefaultInstance());
    }

    @Override
    public void clear() {
        // Everything under the codec prefix is removed, which is every entry this index wrote.
        clearRange(keyCodec.prefix());
    }

    /**
     * Clear the index for the given prefix.
     */
    @SneakyThrows
    private void clearRange(final byte[] fromPrefix) {
        try {
            // The transaction is opened lazily, on the first key found, so an empty range never
            // connects to the store.
            ErrorClassifier batch = null;
            int batchCount = 0;

            try (
                    DirectoryTreeIterator it = database.getStore().query(
                            indexId,
                            null,
                            fromPrefix,
                            null,
                            true)
            ) {
                while (it.hasNext()) {
                    if (batch == null) {
                        batch = database.getStore().connect(Table2.isolation, null);
                    }
                    IndexRecord pair = it.next();
                    // A null value is written for each key found, and the clear relies on this to
                    // drop the entry.
                    batch.write(indexId, pair.getKey(), null);
                    batchCount++;
                    // Committing every clearBatchLimit writes bounds the size of each transaction.
                    // With a limit of 1000 and 2500 keys, commits happen after 1000 and 2000, and
                    // the last 500 are committed below. Batches committed earlier stay committed
                    // if a later one fails.
                    if (batchCount % IndexedTable.clearBatchLimit.get() == 0) {
                        batch.commit();
                        batch = null;
                    }
                }
            }

            // This commits the trailing partial batch, if any keys are left over after the last
            // full one.
            if (batch != null) {
                batch.commit();
            }
        } catch (RetryableException e) {
            // A retryable store error is rethrown as a RETRY response. @SneakyThrows lets this
            // checked exception leave a method that does not declare it.
            throw new ErrorResponseException(RPC.ErrorType.RETRY, e);
        }
    }

    @Override
    public void scanMatches(
            final String from,
            final String to,
            final RecordVisitor visitor,
            final boolean descending) {
        // An empty or null from starts the scan at the codec prefix, and an empty or null to
        // leaves the scan with no upper bound.
        try (DirectoryTreeIterator it = database.getStore().queryWithCallback(
                indexId,
                null,
                Strings.isNullOrEmpty(from) ? keyCodec.prefix() : keyCodec.encode(from),
                Strings.isNullOrEmpty(to) ? null : keyCodec.encode(to),
                descending,
                DIRDATAMODEL.SecondaryIndexValue.getDefaultInstance(),
                null
        )) {
            while (it.hasNext()) {
                IndexRecord pair = it.next();
                final String key = keyCodec.decode(pair.getKey());

                final DIRDATAMODEL.SecondaryIndexValue value = (DIRDATAMODEL.SecondaryIndexValue) pair.getMessage
                        (DIRDATAMODEL.SecondaryIndexValue.getDefaultInstance());

                // stop scanning as soon as the visitor accepts a primary record
                for (String primaryKey : value.getPrimaryKeyList()) {
                    // Each record is read from the primary table without a transaction. Missing
                    // records are skipped, and the first visit that returns true ends the whole
                    // scan.
                    final Message primaryValue = primaryIndex.get(primaryKey);
                    if (primaryValue != null && visitor.visit(key, primaryValue)) {
                        return;
                    }
                }
            }
        }
    }
}

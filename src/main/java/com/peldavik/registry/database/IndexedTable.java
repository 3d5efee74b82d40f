/*
 * Presents one numbered index of the store as a table of protobuf messages under string keys,
 * which the codec turns into stored bytes and back. Writes go through batches from newBatch, each
 * a CommitGroup carrying the update listener; putIn and deleteIn read the old value inside the
 * batch so every registered secondary index can update its own entries before the row is written
 * or removed. Reads either go straight to the store or, given a batch, through that batch's
 * transaction. The secondary index list is shared between writers and addSecondaryIndex.
 * pruneSecondaryIndexes refills empty indexes by visiting every record with an IndexCleaner.
 */
package com.peldavik.registry.database;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.protobuf.Message;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database.transaction.IsolationLevel;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * A logical table.
 */
class IndexedTable implements Table2 {

    private final Database database;
    private final int index;
    private final Message prototype;
    /**
     * Turns string keys into stored bytes and back; its prefix is the start point of every
     * full-table scan.
     */
    private final KeyCodec codec;

    /**
     * Holds QuotaIndex entries; registration order is the order in which they see each put, delete
     * and clear.
     */
    private final List secondaryIndexes;
    /**
     * Handed to each CommitGroup, which passes it the write buffer after every commit it makes.
     */
    private final UpdateListener listener;

    /**
     * Creates a view.
     *
     * @param registry the registry.
     * @param index the index number.
     * @param prototype a prototype.
     */
    IndexedTable(Database registry,
                    int index,
                    Message prototype,
                    KeyCodec keyCodec,
                    UpdateListener listener) {
        this.database = registry;
        this.index = index;
        this.prototype = prototype;
        this.codec = keyCodec;
        // Copy-on-write lets putIn and deleteIn walk the indexes while indexes are added from
        // another thread.
        this.secondaryIndexes = new CopyOnWriteArrayList();
        this.listener = listener;
    }

    @Override
    public KeyCodec getKeyCodec() {
        return codec;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void addSecondaryIndex(QuotaIndex index) {
        // Duplicates are caught only when assertions are enabled.
        assert !secondaryIndexes.contains(index) : "secondary index "
                + index + " already registered";
        secondaryIndexes.add(index);
    }

    @Override
    public List getSecondaryIndexes() {
        // This is a read-only view over the live list, so indexes added later show through it.
        return Collections.unmodifiableList(secondaryIndexes);
    }

    @Override
    public void pruneSecondaryIndexes() throws ErrorResponseException {
        // Only secondary indexes that are still empty are kept in this copy; filled ones are left
        // alone.
        List emptyIndexes = new ArrayList(secondaryIndexes);
        // Entries are removed from the ArrayList copy, because a copy-on-write list's iterator
        // does not support remove.
        for (Iterator i = emptyIndexes.iterator(); i.hasNext();) {
            QuotaIndex secondary = (QuotaIndex) i.next();
            if (!secondary.isEmpty()) {
                i.remove();
            }
        }
        if (emptyIndexes.isEmpty()) {
            return;
        }

        // Each record is fed to the empty indexes in its own batch, which rebuilds them from the
        // primary data.
        IndexCleaner cleaner = new IndexCleaner(this, emptyIndexes);
        forEach(cleaner);
    }

    @Override
    public DatabaseTransaction newBatch() {
        // A fresh batch on each call; callers close it, as store and delete do with
        // try-with-resources.
        return new CommitGroup(database, listener);
    }

    @Override
    public Message get(String key) {
        return database.getStore().invoke(index, null, codec.encode(key),
                prototype);
    }

    @Override
    public Message getFresh(String key)
            throws ErrorResponseException {
        // Unlike get, this goes through getFreshStore and invokeAsync.
        return database.getFreshStore().invokeAsync(index, null, codec.encode(key),
                prototype);
    }

    @Override
    public Message getInBatch(String key, DatabaseTransaction txn) {
        // A null batch falls back to a plain read from the store outside any transaction.
        if (txn == null) {
            return get(key);
        } else {
            return txn.read(index, codec.encode(key), prototype);
        }
    }

    @Override
    public Message readCurrentIn(String key, DatabaseTransaction txn) {
        // Unlike getInBatch, there is no fallback here, so txn must not be null.
        return txn.readCurrent(index, codec.encode(key), prototype);
    }

    @Override
    public List listAll() {
        // Forward from the first key, no start key, no limit (-1) and no filter.
        return scan(true, null, -1, null);
    }

    @Override
    public List listMatching(Predicate filter) {
        return scan(true, null, -1, filter);
    }

    private List scan(boolean forward, String startAt, long limit,
            Predicate filter) {
        // The read-only session and the iterator are both closed when collect returns; the
        // returned list holds parsed messages, so it stays usable afterwards.
        try (ErrorClassifier session = database.getStore().connect(IsolationLevel.ISOLATED_RO_PRIMARY, null);
                DirectoryTreeIterator iter = session.readPrefix(index,
                        codec.prefix(), Strings.isNullOrEmpty(startAt) ? null : codec.encode(startAt), !forward, prototype);
            ) {
            // Example: with limit 3 and records A, B, C, D all matching, A, B and C are gathered
            // and the loop stops before D.
            return collect(iter, filter, limit);
        }
    }

    private List collect(DirectoryTreeIterator iter, Predicate filter, long limit) {
        List result = new ArrayList();
        while (iter.hasNext()) {
            IndexRecord record = iter.next();
            // Each record is parsed with the prototype before filtering, so the predicate always
            // sees a message.
            Message message = record.getMessage(prototype);
            if ((filter == null) || filter.apply(message)) {
                result.add(message);
            }
            // A limit of zero or below means no limit; otherwise collection stops once exactly
            // limit matches are gathered.
            if ((limit > 0) && (result.size() == limit)) {
                break;
            }
        }
        return result;
    }

    @Override
    public DIRTYPES.DatabaseSequenceNumber store(String key, Message message) {
        // The whole put, index updates included, runs in one batch that is closed even when commit
        // throws.
        try (DatabaseTransaction txn = newBatch()) {
            putIn(key, message, txn);
            LogSequenceNumber updateLsn = txn.commitAndNotify();
            assert updateLsn != null : "unexpected >null< updateLsn";
            return toSequenceNumber(updateLsn);
        }
    }

    public static DIRTYPES.DatabaseSequenceNumber toSequenceNumber(
            LogSequenceNumber lsn) {
        // Copies only the epoch and sequence numbers into the protobuf form.
        return DIRTYPES.DatabaseSequenceNumber.newBuilder()
                .setEpochNo(lsn.getEpochNo())
                .setSequenceNo(lsn.getSequenceNo())
                .build();
    }

    @Override
    public void putIn(String key, Message message, DatabaseTransaction txn) {
        // A null message means delete, so store(key, null) removes the record and its secondary
        // entries.
        if (message == null) {
            deleteIn(key, txn);
            return;
        }

        byte[] keyEncoded = codec.encode(key);
        byte[] encoded = message.toByteArray();

        // The encoded record must be strictly smaller than maxUpdateRecordSize, or the request
        // fails as an invalid argument.
        ErrorResponses.checkArgument(encoded.length < maxUpdateRecordSize.get(),
                "buffer for update (key=%s, index=%d) exceeds size limit of"
                + " %d bytes: %s",
                key, index, maxUpdateRecordSize.get(), message);

        // Iterating the copy-on-write list walks a snapshot, so an index added during this loop
        // does not see this write.
        List indices = secondaryIndexes;
        if (!indices.isEmpty()) {
            // Secondary indexes need the old value to drop stale entries, so it is read inside the
            // same batch before the new value is written.
            Message current = txn.read(index, keyEncoded, prototype);
            for (Iterator i = indices.iterator(); i.hasNext();) {
                QuotaIndex secondary = (QuotaIndex) i.next();
                secondary.updateIndex(txn, key, current, message);
            }
        }
        // CommitGroup.put may flush when its count or byte limit is reached, so index entries
        // written above can commit in an earlier transaction than this row.
        txn.put(index, keyEncoded, encoded, message);
    }

    @Override
    public void delete(String key) {
        try (DatabaseTransaction txn = newBatch()) {
            deleteIn(key, txn);
            txn.commitAndNotify();
        }
    }

    @Override
    public void deleteIn(String key, DatabaseTransaction txn) {
        List indices = secondaryIndexes;
        if (!indices.isEmpty()) {
            // Encoding happens here only when indexes need the old value; the delete call below
            // encodes the key again.
            byte[] keyEncoded = codec.encode(key);
            // The old value is read before deletion so that each secondary index can remove the
            // entries derived from it.
            Message current = txn.read(index, keyEncoded, prototype);
            for (Iterator i = indices.iterator(); i.hasNext();) {
                QuotaIndex secondary = (QuotaIndex) i.next();
                // Current may be null when no record exists, and removeFromIndex receives it
                // unchanged.
                secondary.removeFromIndex(txn, key, current);
            }
        }
        txn.delete(index, codec.encode(key));
    }

    @Override
    public boolean exists(String key) {
        // Goes straight to the store outside any batch; the record exists when encodeRequest
        // returns non-null.
        return database.getStore().encodeRequest(index, null, codec.encode(key))
                != null;
    }

    @Override
    public boolean existsIn(String key, DatabaseTransaction txn) {
        // Reads and parses the whole record inside the batch only to test it for null.
        return txn.read(index, codec.encode(key), prototype) != null;
    }

    @Override
    public boolean isEmpty() {
        try (DirectoryTreeIterator iter = database.getStore()
                .query(index, null, codec.prefix(), null, false);
            ) {
            // Only the first record of a forward scan from the codec prefix is needed to decide.
            return !iter.hasNext();
        }
    }

    @Override
    public void forEach(RecordVisitor visitor) {
        // Visits the whole table, forward, with no bounds.
        forEachInRange(null, null, visitor, true);
    }

    @Override
    public void forEachInRange(
            String lowerBound, String upperBound,
            RecordVisitor visitor, boolean forward) {
        try (DirectoryTreeIterator iter = database.getStore()
                .queryWithCallback(index, null,
                        Strings.isNullOrEmpty(lowerBound) ? codec.prefix() : codec.encode(lowerBound),
                        Strings.isNullOrEmpty(upperBound) ? null : codec.encode(upperBound),
                        !forward, prototype, null);
            ) {
            while (iter.hasNext()) {
                IndexRecord record = iter.next();
                Message message = record.getMessage(prototype);
                // the visitor returns true to stop the iteration
                if (visitor.visit(codec.decode(record.getKey()), message)) {
                    break;
                }
            }
        }
    }

    @Override
    public RecordIterable iterator() {
        // The store iterator is handed to RecordIterable without being closed here.
        DirectoryTreeIterator iter = database.getStore()
                .queryWithCallback(index, null, codec.prefix(), null, false, prototype, null);
        return new RecordIterable(iter, prototype);
    }

    @Override
    public void forEachOf(List keys, RecordVisitor visitor) {
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String key = (String) i.next();
            // Each key is a separate store lookup outside any batch, in the order of the given
            // list.
            Message message = database.getStore().invoke(
                    index, null, codec.encode(key), prototype);
            // Keys that have no record are skipped silently and cannot stop the loop.
            if ((message != null) && visitor.visit(key, message)) {
                break;
            }
        }
    }

    @Override
    public Map getAllRecords() {
        Map result = new HashMap();
        try (DirectoryTreeIterator iter = database.getStore()
                .query(index, null, codec.prefix(), null, false);
            ) {
            while (iter.hasNext()) {
                IndexRecord record = iter.next();
                // Values are kept as the raw stored bytes from getValue, not parsed messages; the
                // HashMap drops scan order.
                result.put(codec.decode(record.getKey()), record.getValue());
            }
        }
        return result;
    }

    @Override
    public Map getAll() {
        return mapMatching(null);
    }

    @Override
    public Map getAllMatching(Predicate filter) {
        return mapMatching(filter);
    }

    private Map mapMatching(Predicate filter) {
        // A null filter keeps every record; results lose scan order in the HashMap.
        Map result = new HashMap();
        try (DirectoryTreeIterator iter = database.getStore()
                .queryWithCallback(index, null, codec.prefix(), null, false, prototype, null);
            ) {
            while (iter.hasNext()) {
                IndexRecord record = iter.next();
                Message message = record.getMessage(prototype);
                if ((filter == null) || filter.apply(message)) {
                    result.put(codec.decode(record.getKey()), message);
                }
            }
        }
        return result;
    }

    @Override
    public String getPreviousKey(String key) {
        // A null or empty key starts the backward scan at the codec's first key.
        byte[] encoded = Strings.isNullOrEmpty(key) ? codec.prefix()
                : codec.encode(key);
        // The reverse scan starts at the encoded key, so the first record returned is that key or
        // the one before it.
        try (DirectoryTreeIterator iter = database.getStore()
                .queryWithCallback(index, null, encoded, null, true,
                prototype, null);
            ) {
            if (iter.hasNext()) {
                IndexRecord result = iter.next();
                // The backward scan starts at the key itself, so a hit on that exact key means
                // there is no earlier record and null is returned.
                return Arrays.equals(result.getKey(), encoded) ? null
                        : codec.decode(result.getKey());
            } else {
                return null;
            }
        }
    }

    @Override
    public Message getPrevious(String key) {
        byte[] encoded = Strings.isNullOrEmpty(key) ? codec.prefix()
                : codec.encode(key);
        try (DirectoryTreeIterator iter = database.getStore()
                .queryWithCallback(index, null, encoded, null, true,
                prototype, null);
            ) {
            if(iter.hasNext()) {
                IndexRecord result = iter.next();
                // Same exact-key check as getPreviousKey, but returning the parsed message instead
                // of the key.
                return Arrays.equals(result.getKey(), encoded) ? null
                        : result.getMessage(prototype);
            } else {
                return null;
            }
        }
    }

    @Override
    public List listWithPrefix(String prefix) {
        // An empty prefix would turn this into a full scan, which the assert rejects.
        assert !Strings.isNullOrEmpty(prefix)
                : "May not be used for complete database iterations due to the performance impact.";
        List result = new ArrayList();
        // Records are collected in forward scan order, each parsed with the prototype.
        try (DirectoryTreeIterator iter = database.getStore()
                .queryWithCallback(index, null, codec.encode(prefix),
                null, false, prototype, null);
            ) {
            while (iter.hasNext()) {
                result.add(iter.next().getMessage(prototype));
            }
        }
        return result;
    }

    @Override
    public List listKeysWithPrefix(String prefix) {
        assert !Strings.isNullOrEmpty(prefix)
                : "May not be used for complete database iterations due to the performance impact.";
        List result = new ArrayList();
        try (DirectoryTreeIterator iter = database.getStore()
                .queryWithCallback(index, null, codec.encode(prefix),
                null, false, prototype, null);
            ) {
            while (iter.hasNext()) {
                IndexRecord record = iter.next();
                // Only the decoded keys are kept; messages are not parsed.
                result.add(codec.decode(record.getKey()));
            }
        }
        return result;
    }

    @SneakyThrows
    @Override
    public void clear() {
        // Secondary indexes are cleared first so they never point at rows that are gone.
        for (Iterator i = secondaryIndexes.iterator(); i.hasNext();) {
            // This local named index hides the field inside the loop; below the loop, index refers
            // to the table's index number again.
            QuotaIndex index = (QuotaIndex) i.next();
            index.clear();
        }
        // The iterator is opened before the try and closed by the nested try-with-resources.
        DirectoryTreeIterator records = database.getStore()
                .query(index, null, codec.prefix(), null, false);
        ErrorClassifier update = null;
        int count = 0;
        try {
            try (DirectoryTreeIterator iterator = records) {
                while (iterator.hasNext()) {
                    if (update == null) {
                        // A transaction opens only when a row exists; unlike CommitGroup, none of
                        // these commits calls the update listener.
                        update = database.getStore().connect(isolation, null);
                    }
                    // Writing a null value deletes the row, the same way CommitGroup.delete does.
                    update.write(index, iterator.next().getKey(), null);
                    count++;
                    // Deletes are committed every clearBatchLimit rows, 1000 by default, to keep
                    // each transaction small; a failure midway leaves the table partly cleared.
                    if (count % clearBatchLimit.get() == 0) {
                        update.commit();
                        update = null;
                    }
                }
            }
            // Commits the last partial batch; an empty table never opens a transaction.
            if (update != null) {
                update.commit();
            }
        } catch (RetryableException ex) {
            // Retryable store failures are reported to callers as RETRY errors.
            throw new ErrorResponseException(RPC.ErrorType.RETRY, ex);
        }
    }

    @Override
    public List listKeysContaining(String subString) {
        List result = new ArrayList();
        try (DirectoryTreeIterator iter = database.getStore()
                .query(index, null, null, null, false);
            ) {
            while (iter.hasNext()) {
                IndexRecord record = iter.next();
                String key = codec.decode(record.getKey());
                // String.contains is case-sensitive, and an empty subString matches every key.
                if(key.contains(subString)) result.add(key);
            }
        }
        return result;
    }

    @Override
    public void sync() throws ErrorResponseException {
        database.getStore().flush();
    }

    /**
     * CommitGroup's smaller byte limit can still refuse a record that passes this check, when key
     * plus value exceed it and its batch has no writes yet.
     */
    private static final LongConstant maxUpdateRecordSize
            = new LongConstant("databaseIndexMapping.maxUpdateRecordSize", 10000000);

    /**
     * Number of deletes clear commits per transaction.
     */
    final static IntegerConstant clearBatchLimit = new IntegerConstant(
            "registry.databaseIndexMapping.clear.batch.limit", 1000);

    final static TimeConstant clearMasterTimeout = new TimeConstant(
            "registry.databaseIndexMapping.clear.waitForMaster.timeout", 5,
            TimeUnit.MINUTES);
}

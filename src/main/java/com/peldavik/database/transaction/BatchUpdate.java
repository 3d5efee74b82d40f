package com.peldavik.database.transaction;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.Metrics;
import com.google.common.base.Joiner;
import com.google.protobuf.Message;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.DBDATAMODEL.LogSequenceNumber;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A set of index entries, reads and listeners that are applied together in a transaction.
 *
 */
public class BatchUpdate implements IndexWriter2 {
    /**
     * Number of overwrites to the same key in a single batch.
     */
    public static final Counter3 DOUBLE_SERIALIZATIONS =
            new Counter3("/db/transaction_double_serializations", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of overwrites to the same key in a single transaction");

    /**
     * Returned by getValue when the batch has no entry for the key, so callers can tell "no entry"
     * apart from a null "entry without message".
     */
    static final Message DEFAULT_INSTANCE = DBDATAMODEL.LogSequenceNumber.getDefaultInstance();
    /**
     * A one-byte array returned for missing keys. It is shared, so callers must not modify it.
     */
    static final byte[] EMPTY_BYTES = new byte[1]; 

    /**
     * Starts as the immutable empty map and is swapped for a TreeMap on the first add. The tree
     * keeps entries sorted by BatchKey order, so keys are iterated in index then byte order.
     */
    private Map entries; 

    /**
     * Direct reads that shall be performed within the transaction in which this update is applied.
     */
    private List reads;
    private List listeners;

    /**
     * A later record with the same index and key replaces an earlier one; the last one wins.
     */
    public BatchUpdate(IndexRecord2... entries) {
        this.entries = Collections.EMPTY_MAP;
        for (IndexRecord2 h : entries) {
            addEntry(h);
        }
        // Reads and listeners stay null until first added; getters return null rather than an
        // empty list.
        reads = null;
        listeners = null;
    }

    public BatchUpdate(List entries) {
        this.entries = Collections.EMPTY_MAP;
        for (IndexRecord2 h : (List<IndexRecord2>) entries) {
            addEntry(h);
        }
        reads = null;
        listeners = null;
    }

    @Override
    public void write(int indexId, byte[] key, byte[] value) {
        addEntry(new IndexRecord2(indexId, key, value));
    }

    @Override
    public void writeMessage(int indexId, byte[] key, byte[] value, Message message) {
        addEntry(new IndexRecord2(indexId, key, value, message));
    }

    @Override
    public void writeEntries(int indexId, byte[] key, byte[] value, Message message,
            Collection listeners) {
        addEntry(new IndexRecord2(indexId, key, value, message, listeners));
    }
    
    /**
     * Readers run in order at commit time, after the batch entries are applied.
     */
    public void addRead(AbstractValueReader reader) {
        if (reads == null) {
            reads = new ArrayList();
        }
        reads.add(reader);
    }

    public void addListener(RecordSource listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    /**
     * @return true, if there are no changes specified by this batch update.
     */
    public boolean isEmpty() {
        return entries.isEmpty()
                && (reads == null || reads.isEmpty())
                && (listeners == null || listeners.isEmpty());
    }

    /**
     * @return the number of changes specified by this batch update
     */
    public int size() {
        // Counts entries, reads and listeners together, e.g. 2 entries plus 1 read gives 3.
        return entries.size()
                + (reads != null ? reads.size() : 0)
                + (listeners != null ? listeners.size() : 0);
    }
    
    /**
     * Returns the <b>serialized</b> value that belongs to that key, or {@link #EMPTY_BYTES} if the
     * batch has no entry for it.
     */
    public byte[] getValueBytes(BatchKey acquiredKey) {
        IndexRecord2 entry = (IndexRecord2) entries.get(acquiredKey);
        if (entry == null) {
            return EMPTY_BYTES;
        } else {
            return entry.getValue();
        }
    }

    /**
     * Retrieves a value submitted with the batch update.
     * 
     * @param acquiredKey the submission key
     * @param defaultInstance an instance of the expected type, used to check the stored value.
     * @return the stored message, null if the entry has no message, or {@link #DEFAULT_INSTANCE} if
     *         the batch has no entry for the key.
     */
    public Message getValue(BatchKey acquiredKey, Message defaultInstance) {
        IndexRecord2 entry = (IndexRecord2) entries.get(acquiredKey);
        if (entry == null) {
            return DEFAULT_INSTANCE;
        }
        Message m = entry.getMessage();
        if (m == null) {
            return null;
        }
        // The cast throws ClassCastException on a mismatch, even with assertions disabled. The
        // assert message only applies if the cast returns null, which it never does for a non-null
        // message.
        assert defaultInstance.getClass().cast(m) != null : acquiredKey
                + ": Mismatching types between proto " + m.getClass().getCanonicalName()
                + " and default instance " + defaultInstance.getClass().getCanonicalName() + ".";
        return m;
    }

    /**
     * @return all updated entries
     */
    public Collection<IndexRecord2> getEntries() {
        return (Collection<IndexRecord2>) entries.values();
    }

    /**
     * @return all updated keys
     */
    public Set getKeys() {
        return entries.keySet();
    }

    /**
     * @return the reads, or null if none were added.
     */
    public List getReads() {
        return reads;
    }

    /**
     * @return the listeners, or null if none were added.
     */
    public List getListeners() {
        return listeners;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BatchUpdate\n");
        builder.append(Joiner.on("\n").join(getEntries()));
        return builder.toString();
    }

    public void addEntry(IndexRecord2 indexRecord) {
        BatchKey key = new BatchKey(indexRecord.getIndexId(), indexRecord.getKey());
        // The TreeMap is created lazily so that batches with no entries share the immutable empty
        // map. This check must come before the put, since the empty map rejects writes.
        if (entries.isEmpty()) {
            entries = new TreeMap();
        }
        // Replacing a key overwrites the earlier record.
        boolean overwritten = entries.put(key, indexRecord) != null;
    }  
}

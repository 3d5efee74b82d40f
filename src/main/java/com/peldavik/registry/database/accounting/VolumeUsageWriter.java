/*
 * Index over the volume usage table, tied to one batch. The constructor compares each volume's
 * cached usage with the row stored in that batch, rewrites the rows that differ and records them
 * in written. Rows absent from the store are left alone. Later updateIndex and removeFromIndex
 * calls for the same batch keep written in step, and calls for any other batch are ignored. The
 * get, find and scan methods read only written, while the lookup methods read the store through
 * the batch they are given.
 */
package com.peldavik.registry.database.accounting;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.proto.ACCOUNTINGDATAMODEL;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.QuotaIndex;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.usage.VolumeUsageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Registered on the volume usage table by {@link UsageCache#persist()} for the batch that writes
 * the volume usages. On that batch it rewrites every stored row that differs from its volume's
 * cache (persist writes the missing rows), and indexes, by volume id, the rows written on the
 * batch. Writes of other batches pass it by.
 */
class VolumeUsageWriter implements QuotaIndex {
    private final UsageCache owner;
    /**
     * Raw map whose keys are UTF-8 volume ids held as ByteString and whose values are
     * VolumeUsageCache, as the cast in the constructor assumes.
     */
    private final Map volumeCaches;
    private final DatabaseTransaction batch;
    /** Volume id to the usage row written on the batch. */
    private final NavigableMap<String, Message> written = new TreeMap<>();

    VolumeUsageWriter(UsageCache owner, Map volumeCaches, DatabaseTransaction batch) {
        this.owner = owner;
        this.volumeCaches = volumeCaches;
        this.batch = batch;
        for (Map.Entry<ByteString, VolumeUsageCache> entry : ((Map<ByteString, VolumeUsageCache>) volumeCaches).entrySet()) {
            String volumeId = entry.getKey().toStringUtf8();
            Message stored = owner.store.getInBatch(volumeId, batch);
            ACCOUNTINGDATAMODEL.VolumeUsage usage = entry.getValue().toProto();
            // A missing stored row (null) is skipped, and an equal row is not rewritten, so
            // written holds only rows whose content changed.
            if (stored != null && !stored.equals(usage)) {
                owner.store.putIn(volumeId, usage, batch);
                written.put(volumeId, usage);
            }
        }
    }

    @Override
    public List getPrimaryKeys(String secondaryKey) {
        // Primary and secondary key are both the volume id, so a hit returns the key itself.
        return written.containsKey(secondaryKey) ? Collections.singletonList(secondaryKey) : Collections.emptyList();
    }

    @Override
    public List lookupPrimaryKeys(String secondaryKey, DatabaseTransaction batch) {
        return owner.store.existsIn(secondaryKey, batch) ? Collections.singletonList(secondaryKey) : Collections.emptyList();
    }

    @Override
    public List getEntries(String secondaryKey) {
        Message usage = written.get(secondaryKey);
        return usage == null ? Collections.emptyList() : Collections.singletonList(usage);
    }

    @Override
    public List lookupEntries(String secondaryKey, DatabaseTransaction batch) {
        Message usage = owner.store.getInBatch(secondaryKey, batch);
        return usage == null ? Collections.emptyList() : Collections.singletonList(usage);
    }

    @Override
    public List lookupEntriesStrict(String secondaryKey, DatabaseTransaction batch) {
        List entries = lookupEntries(secondaryKey, batch);
        // Throws IllegalStateException when the batch has no row for a volume that still has a
        // cache entry; a volume without a cache entry may have no row.
        Preconditions.checkState(!entries.isEmpty() || !volumeCaches.containsKey(ByteString.copyFromUtf8(secondaryKey)),
                "(idx:%s) volume %s has a usage cache but no usage row", getName(), secondaryKey);
        return entries;
    }

    @Override
    public void updateIndex(DatabaseTransaction batch, String primaryKey, Message oldRecord, Message newRecord) {
        // Identity comparison: only the batch given at construction changes written.
        if (batch == this.batch) {
            written.put(primaryKey, newRecord);
        }
    }

    @Override
    public void removeFromIndex(DatabaseTransaction batch, String primaryKey, Message record) {
        if (batch == this.batch) {
            written.remove(primaryKey);
        }
    }

    @Override
    public boolean isEmpty() {
        return written.isEmpty();
    }

    @Override
    public Map getIndexEntries() {
        return Collections.unmodifiableMap(written);
    }

    @Override
    public String getName() {
        return "volume-usage-writer";
    }

    @Override
    public int getIndexId() {
        return owner.store.getIndex();
    }

    @Override
    public List findFirstPrimaryKeys(String from, boolean descending) {
        NavigableMap<String, Message> view = descending ? written.descendingMap() : written;
        // 'from' is exclusive
        String first = from == null ? (view.isEmpty() ? null : view.firstKey()) : view.higherKey(from);
        return first == null ? Collections.emptyList() : Collections.singletonList(first);
    }

    @Override
    public void clear() {
        written.clear();
    }

    @Override
    public void scanMatches(String from, String to, RecordVisitor visitor, boolean descending) {
        NavigableMap<String, Message> view = descending ? written.descendingMap() : written;
        // from is inclusive and to is exclusive, and null or empty means unbounded; on a
        // descending view from must sort at or after to.
        if (from != null && !from.isEmpty()) {
            view = view.tailMap(from, true);
        }
        if (to != null && !to.isEmpty()) {
            view = view.headMap(to, false);
        }
        // The loop iterates over a copy, so a visitor that changes written (through updateIndex,
        // for example) causes no ConcurrentModificationException; a true return ends the scan.
        for (Map.Entry<String, Message> entry : new ArrayList<>(view.entrySet())) {
            if (visitor.visit(entry.getKey(), entry.getValue())) {
                return;
            }
        }
    }
}

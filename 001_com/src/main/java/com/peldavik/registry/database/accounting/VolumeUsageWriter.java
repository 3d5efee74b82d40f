package com.peldavik.registry.database.accounting;

import com.google.protobuf.Message;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.QuotaIndex;
import com.peldavik.registry.database.RecordVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Registered on the volume usage table by {@link UsageCache#persist()} for the batch that writes
 * the volume usages. It keeps no index entries of its own: every lookup is empty and the table's
 * writes pass through it unchanged.
 */
class VolumeUsageWriter implements QuotaIndex {
    private final UsageCache owner;
    private final Map volumeCaches;
    private final DatabaseTransaction batch;

    VolumeUsageWriter(UsageCache owner, Map volumeCaches, DatabaseTransaction batch) {
        this.owner = owner;
        this.volumeCaches = volumeCaches;
        this.batch = batch;
    }

    @Override
    public List getPrimaryKeys(String secondaryKey) {
        return Collections.emptyList();
    }

    @Override
    public List lookupPrimaryKeys(String secondaryKey, DatabaseTransaction batch) {
        return Collections.emptyList();
    }

    @Override
    public List getEntries(String secondaryKey) {
        return Collections.emptyList();
    }

    @Override
    public List lookupEntries(String secondaryKey, DatabaseTransaction batch) {
        return Collections.emptyList();
    }

    @Override
    public List lookupEntriesStrict(String secondaryKey, DatabaseTransaction batch) {
        return Collections.emptyList();
    }

    @Override
    public void updateIndex(DatabaseTransaction batch, String primaryKey, Message oldRecord, Message newRecord) {
    }

    @Override
    public void removeFromIndex(DatabaseTransaction batch, String primaryKey, Message record) {
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Map getIndexEntries() {
        return Collections.emptyMap();
    }

    @Override
    public String getName() {
        return "volume-usage-writer";
    }

    @Override
    public int getIndexId() {
        return -1;
    }

    @Override
    public List findFirstPrimaryKeys(String from, boolean descending) {
        return Collections.emptyList();
    }

    @Override
    public void clear() {
    }

    @Override
    public void scanMatches(String from, String to, RecordVisitor visitor, boolean descending) {
    }
}

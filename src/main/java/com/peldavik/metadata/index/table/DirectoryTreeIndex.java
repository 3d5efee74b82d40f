/*
 * Gives typed access to one directory tree index, identified by indexId, in a ReplicaManager.
 * Entries are DirectoryTreeIndexEntry messages under byte keys that DirectoryTreeKeys.toKey builds
 * from a parent id and a name. Reads go to the backend directly or through an ErrorClassifier, and
 * writes go through an IndexWriter2. setBackend must run before any read, cursor or scan that uses
 * the backend.
 */
package com.peldavik.metadata.index.table;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.proto.MRCDATAMODEL.DirectoryTreeIndexEntry;
import lombok.SneakyThrows;

public class DirectoryTreeIndex {

    private final int indexId;
    /**
     * Set after construction; reads without a classifier, cursors and scans all dereference it.
     */
    private ReplicaManager backend;

    public DirectoryTreeIndex(int indexId) {

        this.indexId = indexId;
    }

    public void setBackend(ReplicaManager backend) {

        this.backend = backend;
    }

    public int getIndexId() {

        return indexId;
    }

    /**
     * Builds the key from the parent id and the name, then reads it like lookup.
     */
    public DirectoryTreeIndexEntry lookupByKey(long pid, ByteString key, LogSequenceNumber fsn, ErrorClassifier ec) {

        return lookup(DirectoryTreeKeys.toKey(pid, key), fsn, ec);
    }

    @SneakyThrows
    public DirectoryTreeIndexEntry lookup(byte[] keyBytes,
                                          LogSequenceNumber fsn,
                                          ErrorClassifier ec) {

        DirectoryTreeIndexEntry defaultInstance = DirectoryTreeIndexEntry.getDefaultInstance();

        // With no classifier the backend is read directly; otherwise ErrorClassifier.readMessage
        // is used. Both are given the entry's default instance.
        if (ec == null) {
            return (DirectoryTreeIndexEntry) backend.invoke(indexId, fsn, keyBytes, defaultInstance);
        } else {
            return (DirectoryTreeIndexEntry) ec.readMessage(indexId, fsn, keyBytes, defaultInstance);
        }
    }

    @SneakyThrows
    public DirectoryTreeIndexEntry lookupOrCreate(byte[] keyBytes,
                                                  LogSequenceNumber fsn,
                                                  ErrorClassifier ec) {

        DirectoryTreeIndexEntry defaultInstance = DirectoryTreeIndexEntry.getDefaultInstance();

        // Unlike lookup, ec must be non-null here, and the strict read is always used.
        return (DirectoryTreeIndexEntry) ec.readMessageStrict(indexId, fsn, keyBytes, defaultInstance);
    }

    public void putByKey(long pid, ByteString key, DirectoryTreeIndexEntry entry, IndexWriter2 writer) {

        put(DirectoryTreeKeys.toKey(pid, key), entry, writer);
    }

    public void put(byte[] keyBytes, DirectoryTreeIndexEntry entry, IndexWriter2 writer) {

        assert keyBytes != null;

        // The entry is passed to the writer both serialized and as a message.
        writeEntry(keyBytes, entry.toByteArray(), entry, writer);
    }

    public void deleteByKey(long pid, ByteString key, IndexWriter2 writer) {

        delete(DirectoryTreeKeys.toKey(pid, key), writer);
    }

    public void delete(byte[] keyBytes, IndexWriter2 writer) {

        // A null value is how a key is deleted through the writer.
        writeBytes(keyBytes, (byte[]) null, writer);
    }

    private void writeBytes(byte[] keyBytes, byte[] valueBytes, IndexWriter2 writer) {

        writer.write(indexId, keyBytes, valueBytes);
    }

    private void writeEntry(byte[] keyBytes, byte[] valueBytes, Message entry, IndexWriter2 writer) {

        writer.writeMessage(indexId, keyBytes, valueBytes, entry);
    }

    public DirectoryTreeIterator openCursor(byte[] keyBytes, boolean caseInsensitive, boolean partialQuery) {

        // A partial query passes the key as the start key; a full query passes it as the end key.
        // Both scan in ascending key order, so a page's last key resumes the next page.
        if (partialQuery) {
            return backend.queryWithFlagsAndCallback(
                        indexId, null, keyBytes, caseInsensitive,
                        null, false, false,
                        DirectoryTreeIndexEntry.getDefaultInstance(), null);
        } else {
            return backend.queryWithFlagsAndCallback(
                        indexId, null, null, false,
                        keyBytes, caseInsensitive, false,
                        DirectoryTreeIndexEntry.getDefaultInstance(), null);
        }
    }

    /**
     * Reads the keys from from to to at the given log position, with the same default instance as
     * the lookups.
     */
    public DirectoryTreeIterator scan(LogSequenceNumber fsn,
                                      byte[] from,
                                      byte[] to,
                                      boolean caseInsensitive) {

        return backend.queryWithCallback(indexId, fsn, from, to, caseInsensitive,
                                         DirectoryTreeIndexEntry.getDefaultInstance(), null);
    }

    /**
     * Returns the entry when it has no deleting request id or when that id equals requestId, and
     * null otherwise. For example, an entry deleted by request 7 is returned for requestId 7 and
     * gives null for 8 or for a null requestId. The null check on requestId comes before the
     * comparison, which unboxes it.
     */
    public static DirectoryTreeIndexEntry matchDeletedByRequest(DirectoryTreeIndexEntry dtie, Long requestId) {
        return dtie != null
            && (!dtie.hasDeletedByRpcRequestId()
                || (requestId != null && dtie.getDeletedByRpcRequestId() == requestId))
            ? dtie
            : null;
    }
}

/*
 * Gives typed access to one index of FileIdIndexEntry records in a ReplicaManager, keyed either
 * through FileIdKeys.toKey or by raw key bytes. Lookups read at a null log position, either
 * directly or through an ErrorClassifier. Writes go through an IndexWriter2, and with assertions
 * enabled they refuse entries that isConsistent rejects.
 */
package com.peldavik.metadata.index.table;

import com.google.protobuf.Message;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;
import lombok.SneakyThrows;

public class FileIdIndex {

    private final int indexId;
    private ReplicaManager backend;

    public FileIdIndex(int indexId) {

        this.indexId = indexId;
    }

    public void setBackend(ReplicaManager backend) {

        this.backend = backend;
    }

    public int getIndexId() {

        return indexId;
    }

    public FileIdIndexEntry lookup(long fileId, ErrorClassifier ec) {

        return lookupRaw(FileIdKeys.toKey(fileId), ec);
    }

    @SneakyThrows
    public FileIdIndexEntry lookupRaw(byte[] keyBytes, ErrorClassifier ec) {

        FileIdIndexEntry defaultInstance = FileIdIndexEntry.getDefaultInstance();

        if (ec == null) {
            // Both paths read at a null log position and are given the entry's default instance.
            return (FileIdIndexEntry) backend.invoke(indexId, null, keyBytes, defaultInstance);
        } else {
            return (FileIdIndexEntry) ec.readMessage(indexId, (LogSequenceNumber) null, keyBytes, defaultInstance);
        }
    }

    @SneakyThrows
    public FileIdIndexEntry lookupOrCreateRaw(byte[] keyBytes, ErrorClassifier ec) {

        FileIdIndexEntry defaultInstance = FileIdIndexEntry.getDefaultInstance();

        // ec must be non-null here.
        return (FileIdIndexEntry) ec.readMessageStrict(indexId, null, keyBytes, defaultInstance);
    }

    public void put(long fileId, FileIdIndexEntry entry, IndexWriter2 writer) {
        // The message, built from the backend name, the file id and the entry, is evaluated only
        // when the check fails.
        assert isConsistent(entry) : "Refusing to write " + backend.getName() + ":" + fileId + " " + entry;

        writer.writeMessage(indexId, FileIdKeys.toKey(fileId), entry.toByteArray(), entry);
    }

    public void putRaw(byte[] keyBytes, FileIdIndexEntry entry, IndexWriter2 writer) {
        assert keyBytes != null;
        // The failure message turns the raw key back into a file id with FileIdKeys.fromKey.
        assert isConsistent(entry) : "Refusing to write " + backend.getName() + ":" + FileIdKeys.fromKey(keyBytes) + " " + entry;

        writer.writeMessage(indexId, keyBytes, entry.toByteArray(), entry);
    }

    /**
     * Rejects an entry that references a previous-version file id above 0 and has POSIX attributes
     * without a mode; every other entry passes. For example, previous id 5 with attributes that
     * lack a mode fails, while previous id 0 passes.
     */
    private static boolean isConsistent(FileIdIndexEntry fileIndexEntry) {
        // if a previous version is referenced
        if (fileIndexEntry.getMetadata().getOBSOLETEPreviousVersionFileId() > 0 &&
            // and we have a POSIX attribute
            fileIndexEntry.getMetadata().hasPosixAttrs() &&
            // and the mode is not set
            !fileIndexEntry.getMetadata().getPosixAttrs().hasMode())
        {
            return false;
        }

        return true;
    }

    public void delete(long fileId, IndexWriter2 writer) {

        writer.write(indexId, FileIdKeys.toKey(fileId), null);
    }

    public void deleteRaw(byte[] keyBytes, IndexWriter2 writer) {

        assert keyBytes != null;

        // A null value deletes the entry.
        writer.write(indexId, keyBytes, null);
    }

    /**
     * Iterates from startFileIdKey with no end key, passing snapshot to the backend as the message
     * instance.
     */
    public DirectoryTreeIterator openCursor(LogSequenceNumber fsn, byte[] startFileIdKey, Message snapshot) {

        return backend.queryWithFlagsAndCallback(
                indexId, fsn, startFileIdKey,
                false,
                null, // no explicit endKey
                false,
                false, // ascending
                snapshot,
                null);
    }
}

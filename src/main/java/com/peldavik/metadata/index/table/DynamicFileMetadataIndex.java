/*
 * Gives typed access to one index of DynamicFileMetadata entries in a ReplicaManager, keyed by
 * FileIdKeys.toKey(fileId). Reads go to the backend directly in lookup, through an ErrorClassifier
 * in lookupVia, or through its strict read in lookupOrCreate. Writes and deletes go through an
 * IndexWriter2, and setBackend must run before lookup or openCursor.
 */
package com.peldavik.metadata.index.table;

import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;
import lombok.SneakyThrows;

public class DynamicFileMetadataIndex {

    /**
     * The shared default instance handed to every read and cursor.
     */
    private final static DynamicFileMetadata defaultMetadata = DynamicFileMetadata.getDefaultInstance();

    private final int indexId;
    private ReplicaManager backend;

    public DynamicFileMetadataIndex(int indexId) {

        this.indexId = indexId;
    }

    public void setBackend(ReplicaManager backend) {

        this.backend = backend;
    }

    public int getIndexId() {

        return indexId;
    }

    public DynamicFileMetadata lookup(long fileId, LogSequenceNumber fsn) {

        return (DynamicFileMetadata) backend.invoke(
                indexId, fsn, FileIdKeys.toKey(fileId), defaultMetadata);
    }

    @SneakyThrows
    public DynamicFileMetadata lookupVia(long fileId, LogSequenceNumber fsn, ErrorClassifier ec) {

        return (DynamicFileMetadata) ec.readMessage(
                indexId, fsn, FileIdKeys.toKey(fileId), defaultMetadata);
    }

    @SneakyThrows
    public DynamicFileMetadata lookupOrCreate(long fileId, LogSequenceNumber fsn, ErrorClassifier ec) {

        // ec must be non-null, and the strict read is used.
        return (DynamicFileMetadata) ec.readMessageStrict(
                indexId, fsn, FileIdKeys.toKey(fileId), defaultMetadata);
    }

    public void put(long fileId, DynamicFileMetadata metadata, IndexWriter2 writer) {

        writer.writeMessage(indexId, FileIdKeys.toKey(fileId), metadata.toByteArray(), metadata);
    }

    /**
     * For callers that already hold a built key, so no file id conversion takes place.
     */
    public void putRaw(byte[] fileIdKey, DynamicFileMetadata snapshot, IndexWriter2 writer) {

        assert fileIdKey != null;

        writer.writeMessage(indexId, fileIdKey, snapshot.toByteArray(), snapshot);
    }

    public void delete(long fileId, IndexWriter2 writer) {

        // A null value deletes the entry.
        writer.write(indexId, FileIdKeys.toKey(fileId), null);
    }

    /**
     * Starts at startFileIdSizeKey with no end key, and passes reverse and options on to the
     * backend.
     */
    public DirectoryTreeIterator openCursor(LogSequenceNumber fsn, byte[] startFileIdSizeKey,
                                            boolean reverse, CursorOptions options) {
        return backend.queryWithFlagsAndCallback(indexId, fsn, startFileIdSizeKey,
                                                 reverse, null, false, true,
                                                 defaultMetadata, options);
    }
}

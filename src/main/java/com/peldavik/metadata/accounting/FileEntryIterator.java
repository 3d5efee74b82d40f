/*
 * Wraps a file ID index cursor as an EntryCursor that yields pairs of file ID and InodeMetadata.
 * Each next reads one record and parses it as a FileIdIndexEntry. The accessor's current
 * FileAccessor then converts it at the reference sequence number, with no transaction. hasNext and
 * close delegate to the cursor, and getLastKey is unsupported.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.proto.MRCDATAMODEL;
import com.google.common.primitives.Longs;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.IndexRecord;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.EntryCursor;
import com.peldavik.metadata.index.table.FileAccessor;
import com.peldavik.proto.MRCDATAMODEL.FileIdIndexEntry;

import java.util.AbstractMap;
import java.util.Map;

class FileEntryIterator implements EntryCursor {
    final DirectoryTreeIterator entryIterator;
    final LogSequenceNumber accessKey;
    final DatabaseAccessor accessor;
    
    FileEntryIterator(DatabaseAccessor database, DirectoryTreeIterator entryIterator, LogSequenceNumber referenceKey) {
        this.accessor = database;
        this.entryIterator = entryIterator;
        this.accessKey = referenceKey;
    }
        
    @Override
    public boolean hasNext() {
        return entryIterator.hasNext();
    }

    public Map.Entry nextEntry() {
        IndexRecord entry = entryIterator.next();
        MRCDATAMODEL.FileIdIndexEntry fileIdEntry = (MRCDATAMODEL.FileIdIndexEntry) entry.getMessage(MRCDATAMODEL.FileIdIndexEntry.getDefaultInstance());
        // The accessor's field is read on every call, so conversions use whichever FileAccessor
        // the last index load built.
        FileAccessor fileAccessor = accessor.fileAccessor;
        InodeMetadata value = fileAccessor.toInodeMetadata(fileIdEntry, entry.getKey(), accessKey, null, true);
        // Guava's Longs.fromByteArray reads the first eight key bytes as a big-endian long. Keys
        // shorter than eight bytes throw IllegalArgumentException.
        return new AbstractMap.SimpleEntry<Long, InodeMetadata>(Longs.fromByteArray(entry.getKey()), value);
    }

    @Override
    public void close() {
        entryIterator.close();
    }
    
    @Override
    public byte[] getLastKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextEntry();
    }
}

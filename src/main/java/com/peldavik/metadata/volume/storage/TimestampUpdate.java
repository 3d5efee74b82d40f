/*
 * Builds the value written back for one batch key. createValue reads the current bytes, parses
 * them as a directory tree entry or a file id index entry by comparing the key's index with the
 * directory tree index id, and lets setTimestamps change the posix attributes according to the
 * type. The rebuilt message is returned as an IndexRecord2 carrying both its bytes and the
 * message.
 */
package com.peldavik.metadata.volume.storage;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.database.transaction.AbstractValueReader;
import com.peldavik.database.transaction.BatchKey;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.metadata.accounting.DatabaseAccessor;
import com.peldavik.proto.MRCDATAMODEL;

/**
 * Sets timestamps of a stored inode when its transaction commits: the inode record (of the
 * directory tree or the file id index) is read at the commit, its timestamps set, and the record
 * written back. An inode deleted by then is left alone.
 */
public class TimestampUpdate extends AbstractValueReader {

  private final DatabaseAccessor metadataStore;
  private final TimestampUpdateType type;
  private final long timestampS;

  public TimestampUpdate(DatabaseAccessor metadataStore, BatchKey key, TimestampUpdateType type,
      long timestampS) {
    super(metadataStore.getDatabase(), key);
    this.metadataStore = metadataStore;
    this.type = type;
    this.timestampS = timestampS;
  }

  @Override
  protected IndexRecord2 createValue() {
    byte[] value = metadataStore.getDatabase().encodeRequest(key.getIndex(), null, key.getKeyBytes());
    // No stored value under the key yields no record, so nothing is rebuilt.
    if (value == null) {
      return null;
    }
    try {
      // Any index other than the directory tree index is parsed as a file id index entry.
      if (key.getIndex() == metadataStore.getDirectoryTreeIndexId()) {
        MRCDATAMODEL.DirectoryTreeIndexEntry.Builder entry =
            MRCDATAMODEL.DirectoryTreeIndexEntry.parseFrom(value).toBuilder();
        setTimestamps(entry.getMetadataBuilder().getPosixAttrsBuilder());
        MRCDATAMODEL.DirectoryTreeIndexEntry updated = entry.build();
        return new IndexRecord2(key.getIndex(), key.getKeyBytes(), updated.toByteArray(), updated);
      } else {
        MRCDATAMODEL.FileIdIndexEntry.Builder entry =
            MRCDATAMODEL.FileIdIndexEntry.parseFrom(value).toBuilder();
        setTimestamps(entry.getMetadataBuilder().getPosixAttrsBuilder());
        MRCDATAMODEL.FileIdIndexEntry updated = entry.build();
        return new IndexRecord2(key.getIndex(), key.getKeyBytes(), updated.toByteArray(), updated);
      }
    } catch (InvalidProtocolBufferException e) {
      // A corrupt record becomes an unchecked exception that names the key.
      throw new IllegalStateException("Cannot parse the inode record of " + key + ": " + e.getMessage(), e);
    }
  }

  private void setTimestamps(MRCDATAMODEL.PosixAttributes.Builder attrs) {
    switch (type) {
      // Both fields get the same seconds value.
      case CTIME_AND_MTIME:
        attrs.setCtime(timestampS);
        attrs.setMtime(timestampS);
        break;
      case ATIME:
        attrs.setAtime(timestampS);
        break;
      default:
        // Adding a TimestampUpdateType constant needs a case here, or its updates throw at commit.
        throw new UnsupportedOperationException("Unsupported timestamp update: " + type);
    }
  }
}

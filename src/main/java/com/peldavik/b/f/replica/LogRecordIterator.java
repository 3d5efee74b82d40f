/*
 * Walks serialized log entries laid end to end in a buffer, from a start offset up to the buffer
 * limit. Each entry is deserialized and tagged with the database name. Callers alternate hasNext
 * and nextEntry, and getOffset reports progress.
 */
package com.peldavik.b.f.replica;

import com.peldavik.b.f.log.InvalidEntryException;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;

/**
 * Iterates the serialized log entries in a buffer.
 */
public class LogRecordIterator {

  private final String dbName;
  private final ReusableBuffer buffer;
  private final ReplicaFactory replicaSet;
  private int offset;

  public LogRecordIterator(String dbName, ReusableBuffer buffer,
      int initialOffset, ReplicaFactory replicaSet) {
    this.dbName = dbName;
    this.buffer = buffer;
    this.offset = initialOffset;
    this.replicaSet = replicaSet;
  }

  public boolean hasNext() {
    assert offset <= buffer.limit() :
        "invalid buffer offset: " + offset + "/" + buffer;
    // An offset equal to the limit means every entry has been read.
    return offset < buffer.limit();
  }

  public LogEntry nextEntry() {
    try {
      LogEntry entry =
          LogEntry.deserialize(buffer, offset, replicaSet);
      // Advancing by the serialized size lands on the next entry, e.g. offset 0 and a 40-byte
      // entry give 40.
      offset += entry.getSerializedSize();
      entry.setDatabaseId(dbName);
      return entry;
    } catch (InvalidEntryException e) {
      // Both failure kinds are rethrown unchecked, and the offset stays where it was.
      throw new RuntimeException(e);
    } catch (ErrorResponseException e) {
      throw new RuntimeException(e);
    }
  }

  public int getOffset() {
    return offset;
  }
}

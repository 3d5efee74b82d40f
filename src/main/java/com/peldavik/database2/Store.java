package com.peldavik.database2;

import com.google.protobuf.Message;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * The key/value view of a database's indexes at one LSN: the live database or a frozen snapshot of
 * it. A null value written deletes the key.
 */
public interface Store {

    LogSequenceNumber getLsn();

    /**
     * A null value deletes the key rather than storing null.
     */
    void put(int indexId, byte[] key, byte[] value);

    byte[] get(int indexId, byte[] key);

    /**
     * Each bound can be inclusive or exclusive. Stored values are parsed as defaultInstance's
     * message type.
     */
    DirectoryTreeIterator query(int indexId, byte[] low, boolean lowInclusive, byte[] high,
            boolean highInclusive, boolean reverse, Message defaultInstance);

    DirectoryTreeIterator queryPrefix(int indexId, byte[] prefix, Message defaultInstance);
}

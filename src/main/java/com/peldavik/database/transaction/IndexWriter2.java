package com.peldavik.database.transaction;

import com.google.protobuf.Message;

import java.util.Collection;

/**
 * Takes the writes of a transaction or batch: index entries, a null value deleting the key.
 */
public interface IndexWriter2 {

    /**
     * A null value deletes the key from index indexId, as in writeMessage and writeEntries.
     */
    void write(int indexId, byte[] key, byte[] value);

    /** Writes the serialized value together with the message it was made from. */
    void writeMessage(int indexId, byte[] key, byte[] value, Message message);

    /** Like writeMessage, with the annotations (record listeners) of the entry. */
    void writeEntries(int indexId, byte[] key, byte[] value, Message message, Collection annotations);
}

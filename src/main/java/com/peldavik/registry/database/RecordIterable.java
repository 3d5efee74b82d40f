package com.peldavik.registry.database;

import com.google.protobuf.Message;
import com.peldavik.database2.DirectoryTreeIterator;

import java.util.Iterator;

/**
 * The records of a registry table in key order, parsed as the table's message type. Holds an
 * index cursor: close it after use.
 */
public class RecordIterable implements Iterator<Message>, AutoCloseable {

    private final DirectoryTreeIterator records;
    private final Message prototype;

    /**
     * Takes over the cursor; close() here closes it.
     */
    public RecordIterable(DirectoryTreeIterator records, Message prototype) {
        this.records = records;
        this.prototype = prototype;
    }

    @Override
    public boolean hasNext() {
        return records.hasNext();
    }

    @Override
    public Message next() {
        // Each call parses only the next record, so the table is never read whole.
        return records.next().getMessage(prototype);
    }

    @Override
    public void close() {
        // A for-each loop does not call this; use try-with-resources.
        records.close();
    }
}

package com.peldavik.db.kv.checkpoint;

import com.peldavik.db.checkpoint.BlockEntry;

/** The entries of a checkpoint file set in key order, read entry by entry. */
public interface EntryIterator extends AutoCloseable {

    boolean hasNext();

    BlockEntry nextEntry();

    /**
     * close is redeclared without the checked exception that AutoCloseable declares.
     */
    @Override
    void close();
}

package com.peldavik.metadata.volume;

import java.util.Iterator;

/**
 * A cursor over index entries (directory entries or files by id), closed after use; the key of
 * the last entry returned lets a later cursor resume after it.
 */
public interface EntryCursor extends Iterator, AutoCloseable {

    /** The index key of the last entry returned. */
    byte[] getLastKey();

    /**
     * Narrows AutoCloseable.close so callers need not handle a checked exception.
     */
    @Override
    void close();
}

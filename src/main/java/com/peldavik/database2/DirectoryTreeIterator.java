package com.peldavik.database2;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A cursor over the records of a database index in key order, to be closed after use (it may hold
 * checkpoint blocks or be registered with its table).
 */
public interface DirectoryTreeIterator extends Iterator<IndexRecord>, AutoCloseable {

    /** The cursor of an index that does not exist (yet): it has no records. */
    DirectoryTreeIterator EMPTY = new DirectoryTreeIterator() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public IndexRecord next() {
            // Follows Iterator's contract: next on a cursor with no records throws.
            throw new NoSuchElementException();
        }

        // EMPTY is shared, so close does nothing and may be called any number of times.
        @Override
        public void close() {
        }
    };

    /**
     * Redeclared without throws, so try-with-resources needs no catch of Exception.
     */
    @Override
    void close();
}

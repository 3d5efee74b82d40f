package com.peldavik.database2;

import java.util.Iterator;

/**
 * A cursor over the records of a database index in key order, to be closed after use (it may hold
 * checkpoint blocks or be registered with its table).
 */
public interface DirectoryTreeIterator extends Iterator<IndexRecord>, AutoCloseable {

    @Override
    void close();
}

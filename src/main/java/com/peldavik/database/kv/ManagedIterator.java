package com.peldavik.database.kv;

/**
 * An iterator that its table keeps track of, so closing the table (or deleting the database) can
 * end it.
 */
public interface ManagedIterator extends AutoCloseable {

    /**
     * Redeclared without a throws clause, so callers need not catch Exception.
     */
    @Override
    void close();

    /** Frees the block buffers of the entries already returned, which the caller is done with. */
    void releaseConsumed();

    /** Marks the database as deleted, so later use reports the deletion rather than the close. */
    void markDbDeleted();
}

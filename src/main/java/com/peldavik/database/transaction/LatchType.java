package com.peldavik.database.transaction;

/**
 * The kinds of latch a transaction takes on a key: shared for reading, exclusive for writing.
 */
public enum LatchType {
    /**
     * READ latches on a key may be held together. A WRITE latch excludes both kinds.
     */
    READ, WRITE
}

package com.peldavik.database2;

/**
 * The key order of a database index: signed byte order ({@code ByteComparators.DEFAULT}) or
 * unsigned lexicographic order ({@code ByteComparators.LEXICOGRAPHIC}).
 */
public enum IndexOrder {
    /**
     * Byte 0x80 sorts before 0x01 under SIGNED and after it under UNSIGNED.
     */
    SIGNED, UNSIGNED
}

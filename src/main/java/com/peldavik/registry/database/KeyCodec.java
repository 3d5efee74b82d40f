package com.peldavik.registry.database;

/**
 * Maps the String keys of a registry table to the byte keys of its database index.
 */
public interface KeyCodec {

    /**
     * The result must start with prefix() so the table's keys stay within its range.
     */
    byte[] encode(String key);

    /** The first key of the table's range in its index; every key of the table starts with it. */
    byte[] prefix();

    String decode(byte[] key);
}

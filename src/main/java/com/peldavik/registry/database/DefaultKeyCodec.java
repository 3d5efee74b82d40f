package com.peldavik.registry.database;

import java.nio.charset.StandardCharsets;

/**
 * The keys of a table that has an index of its own: the UTF-8 bytes of the key, no prefix.
 */
class DefaultKeyCodec implements KeyCodec {
    static final DefaultKeyCodec INSTANCE = new DefaultKeyCodec();

    /**
     * The table owns its index, so its key range is the whole index.
     */
    private static final byte[] NO_PREFIX = new byte[0];

    private DefaultKeyCodec() {
    }

    @Override
    public byte[] encode(String key) {
        // Any String key is accepted; the empty string maps to an empty key.
        return key.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] prefix() {
        return NO_PREFIX;
    }

    @Override
    public String decode(byte[] key) {
        return new String(key, StandardCharsets.UTF_8);
    }
}

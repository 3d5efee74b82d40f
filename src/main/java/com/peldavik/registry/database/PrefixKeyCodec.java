/*
 * Maps string keys to UTF-8 bytes by putting one fixed prefix in front, so every key of one codec
 * shares a byte prefix that store queries can match. Decode drops the first prefixLength bytes and
 * reads the rest as UTF-8.
 */
package com.peldavik.registry.database;

import java.nio.charset.Charset;

/**
 * Stores keys in the format <prefix><key>.
 */
class PrefixKeyCodec implements KeyCodec {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    private final String prefix;
    private final byte[] prefixBytes;
    private final int prefixLength;

    PrefixKeyCodec(String prefix) {
        this.prefix = prefix;
        this.prefixLength = prefix.length();
        this.prefixBytes = prefix.getBytes(CHARSET);
    }

    @Override
    public byte[] encode(String key) {
        return (prefix + key).getBytes(CHARSET);
    }

    @Override
    public byte[] prefix() {
        return prefixBytes;
    }

    @Override
    public String decode(byte[] k) {
        return new String(k, prefixLength, k.length - prefixLength, CHARSET);
    }
}

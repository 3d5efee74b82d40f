/*
 * Hash key pairing a client address with a volume id. Two keys are equal only when both parts are
 * equal, and the hash XORs both parts' hashes so it agrees with equals.
 */
package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;

import java.net.InetAddress;

class CacheKey {

    private final InetAddress address;
    private final ByteString volumeId;

    CacheKey(InetAddress address, ByteString volumeId) {
        this.address = address;
        this.volumeId = volumeId;
    }

    @Override
    public boolean equals(Object o2) {
        CacheKey that = (CacheKey) o2;
        return this.address.equals(that.address) && this.volumeId.equals(that.volumeId);
    }

    @Override
    public int hashCode() {
        return this.address.hashCode() ^ this.volumeId.hashCode();
    }
}

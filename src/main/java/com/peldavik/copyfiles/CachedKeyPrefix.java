package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;

/**
 * A directory the FileLister lists: its id (sequenceNumber), its path (prefixKey), its own name
 * (parentKey), and the directory tree key to continue the listing at (cachedKey, null to start at
 * the first entry).
 */
class CachedKeyPrefix {
    final long sequenceNumber;
    final ByteString prefixKey;
    final ByteString parentKey;
    byte[] cachedKey;
    /**
     * Set if the directory must first step past the subdirectory at cachedValue (listed on its
     * own) before its files are listed on.
     */
    boolean cachedFlag;
    byte[] cachedValue;

    CachedKeyPrefix(long sequenceNumber, ByteString prefixKey, ByteString parentKey) {
        this.sequenceNumber = sequenceNumber;
        this.prefixKey = prefixKey;
        this.parentKey = parentKey;
    }

    /** The path of the entry of the given name in this directory. */
    ByteString childKey(ByteString name) {
        // A trailing separator is dropped first, so exactly one separator joins prefix and name.
        // Both "dir" and "dir" + SEPARATOR give "dir" + SEPARATOR + name, and a prefix of
        // SEPARATOR alone gives SEPARATOR + name.
        ByteString base = prefixKey.endsWith(PathConstants.SEPARATOR)
            ? prefixKey.substring(0, prefixKey.size() - PathConstants.SEPARATOR.size())
            : prefixKey;
        return base.concat(PathConstants.SEPARATOR).concat(name);
    }

    @Override
    public String toString() {
        return "CachedKeyPrefix(" + sequenceNumber + ", " + prefixKey.toStringUtf8() + ")";
    }
}

package com.peldavik.registry.keystore;

import java.util.Arrays;

/**
 * The key store's master key while the key store is unlocked; it is held in memory only (the
 * database holds it encrypted for each master key store slot).
 */
public class MasterKeyStore {

    /**
     * Null while locked; no method shown here sets it back to null once a key is held.
     */
    private volatile byte[] masterKey;

    /** @return true if the key store was locked and is now unlocked with the given key */
    public synchronized boolean unlock(byte[] key) {
        // A second unlock never replaces the held key.
        if (masterKey != null) {
            return false;
        }
        // Copied so later changes to the caller's array leave the held key as it was.
        masterKey = Arrays.copyOf(key, key.length);
        return true;
    }

    public boolean isUnlocked() {
        return masterKey != null;
    }

    /** @return the master key, or null while locked */
    public byte[] getMasterKey() {
        // Read the volatile field once so the null check and the copy see the same array.
        byte[] key = masterKey;
        return key == null ? null : Arrays.copyOf(key, key.length);
    }
}

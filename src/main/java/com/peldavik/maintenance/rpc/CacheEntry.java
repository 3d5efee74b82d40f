package com.peldavik.maintenance.rpc;

/** A value of the {@link LruCache}. */
interface CacheEntry {

    /** @return true if the entry holds nothing that is still needed and may be dropped */
    boolean isEvictable();
}

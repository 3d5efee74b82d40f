package com.peldavik.db.checkpoint;

import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.foundation.concurrent.LockFreeStack;

import java.util.concurrent.atomic.AtomicInteger;

/** A bounded pool to recycle {@link BlockEntry} instances. */
abstract class EntryPairPool {
    /**
     * Upper limit on pooled instances; further releases are dropped.
     */
    static final int MAX_POOL_SIZE = 1000;

    /**
     * Reuse an existing instance from the pool iff it is not empty or allocate a new instance otherwise. If
     * <code>returnIterator</code> is true, the value of the returned entry is marked as released.
     */
    public static BlockEntry obtain(MiniPage keys, MiniPage values, int index, boolean returnIterator) {
        // The pool holds BlockEntry instances with their key and value slices, so reuse refills
        // those slices rather than allocating new ones.
        BlockEntry entry = (BlockEntry) EntryPairPool.pool.pop();
        if (entry == null) {
            // No entry available to recycle: allocate a new instance.
            ByteBufferSlice key = new ByteBufferSlice();
            keys.readEntry(index, key);
            ByteBufferSlice value = new ByteBufferSlice();
            values.readEntry(index, value);
            if (returnIterator) {
                value.markReleased();
            }

            return new BlockEntry(key, value);
        }

        // The counter is lowered only after a successful pop, keeping it from exceeding the actual
        // stack size.
        EntryPairPool.pooledCount.decrementAndGet();
        entry.reuse();
        keys.readEntry(index, entry.getKeySlice());
        values.readEntry(index, entry.getValueSlice());
        if (returnIterator) {
            entry.getValueSlice().markReleased();
        }
        return entry;
    }

    private EntryPairPool() {
        // Utility class.
    }

    static int getPooledCount() {
        return EntryPairPool.pooledCount.get();
    }

    /**
     * Reserves a slot by CAS on the counter before pushing, so concurrent releases never grow the
     * pool past MAX_POOL_SIZE.
     */
    static void release(BlockEntry iterator) {
        while (true) {
            int currentPooledCount = EntryPairPool.pooledCount.get();
            if (currentPooledCount >= EntryPairPool.MAX_POOL_SIZE) {
                break;
            }

            if (EntryPairPool.pooledCount.compareAndSet(currentPooledCount, currentPooledCount + 1)) {
                // Got an empty free slot, put the entry into the pool.
                EntryPairPool.pool.push(iterator);
                break;
            }
        }
    }

    private static final LockFreeStack pool = new LockFreeStack();
    private static final AtomicInteger pooledCount = new AtomicInteger();
}

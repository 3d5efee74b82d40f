/*
 * Holds a sorted run of entries that subclasses decode through readEntry. Its binary searches find
 * exact matches and range end points by comparing each entry with a query key through the
 * BlockFormat. Each search reuses the caller's ByteBufferSlice as scratch, so its content is
 * overwritten.
 */
package com.peldavik.db.checkpoint;

import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.database.kv.BlockFormat;

import java.nio.ByteBuffer;

/**
 * A sorted run of entries inside a checkpoint block, searched by binary search.
 */
public abstract class MiniPage {

    /**
     * The page must start within the block buffer; an offset equal to the buffer limit is allowed
     * only for an empty page.
     */
    MiniPage(ByteBuffer buffer, int entryCount, int miniPageOffset, CheckpointBlock block, BlockFormat comparator) {
        assert miniPageOffset <= block.getBuffer().limit() : "invalid mini page offset: offset == " + miniPageOffset
                + ", buffer limit == " + block.getBuffer().limit();
        assert miniPageOffset != block.getBuffer().limit() || entryCount == 0 : "invalid mini page offset: offset == "
                + miniPageOffset + ", buffer limit == " + block.getBuffer().limit();
        assert entryCount >= 0 : "invalid number of page entries: " + entryCount;
        this.buffer = buffer;
        this.entryCount = entryCount;
        this.miniPageOffset = miniPageOffset;
        this.block = block;
        this.comparator = comparator;
    }

    public abstract int getDataLength();

    public int getEntryCount() {
        return this.entryCount;
    }

    public abstract void readEntry(int entryNumber, ByteBufferSlice output);

    /** Find the index of the key equal to the query key, or -1 if there is none. */
    public int findExact(byte[] queryKey, ByteBufferSlice buffer) {
        // A negative compare result means the entry sorts before the query. With keys [10, 20, 30]
        // and query 20, the first probe (mid 1) matches.
        int start = 0;
        int end = this.entryCount - 1;
        int mid = end;
        int value = 0;

        while (start <= end) {
            mid = (start + end) >>> 1;
            this.readEntry(mid, buffer);
            value = this.comparator.compare(buffer, queryKey);
            if (value < 0) {
                start = mid + 1;
                continue;
            } else if (value <= 0) {
                return mid;
            }
            end = mid - 1;
        }
        return -1;
    }

    /** Find the first key > query key. */
    public int upperBound(byte[] queryKey, ByteBufferSlice buffer) {
        // A null query means no lower bound, so the range starts at index 0.
        if (queryKey == null) {
            return 0;
        }

        int start = 0;
        int end = entryCount - 1;
        int mid = end;
        int value = 0;

        while (start <= end) {
            mid = (start + end) >>> 1;
            this.readEntry(mid, buffer);
            value = this.comparator.compare(buffer, queryKey);
            if (value < 0) {
                start = mid + 1;
                continue;
            } else if (value <= 0) {
                return mid + 1;
            }
            end = mid - 1;
        }
        // With keys [10, 20, 30] and query 25, the search ends with mid 2 and value > 0, giving 2.
        // With query 35 it ends at mid 2 with value < 0, giving 3, which equals entryCount and
        // means no such key.
        return value > 0 ? mid : mid + 1;
    }

    /** Find the first key >= query key which makes the key part of a range query. */
    public int lowerBound(byte[] queryKey, ByteBufferSlice buffer) {
        // A null query means no lower bound; with an empty page the result is also 0, one past the
        // last index -1.
        if (queryKey == null) {
            return 0;
        }

        int start = 0;
        int end = entryCount - 1;
        int mid = end;
        int value = 0;

        while (start <= end) {
            mid = (start + end) >>> 1;
            this.readEntry(mid, buffer);
            value = this.comparator.compare(buffer, queryKey);
            if (value < 0) {
                start = mid + 1;
                continue;
            } else if (value <= 0) {
                return mid;
            }
            end = mid - 1;
        }

        // With keys [10, 20, 30]: query 25 gives 2 (key 30) and query 5 gives 0.
        return value > 0 ? mid : mid + 1;
    }

    /** Find the last key that is < query key which makes the key a non-inclusive upper end point for range queries. */
    public int lastLessThan(byte[] queryKey, ByteBufferSlice buffer) {
        // A null query means no upper bound, so the last index is returned; an empty page gives
        // -1.
        if (queryKey == null) {
            return entryCount - 1;
        }

        int start = 0;
        int end = entryCount - 1;
        int mid = end;
        int value = 0;

        while (start <= end) {
            mid = (start + end) >>> 1;
            this.readEntry(mid, buffer);
            value = this.comparator.compare(buffer, queryKey);
            if (value < 0) {
                start = mid + 1;
                continue;
            } else if (value <= 0) {
                return mid - 1;
            }
            end = mid - 1;
        }

        // With keys [10, 20, 30]: query 25 ends at mid 2 with value > 0, giving 1 (key 20). Query
        // 5 gives -1, meaning no key qualifies.
        return value > 0 ? mid - 1 : mid;
    }

    /** Find the last key <= query key which makes the key an inclusive upper end point for range queries. */
    public int lastLessOrEqual(byte[] queryKey, ByteBufferSlice buffer) {
        if (queryKey == null) {
            return entryCount - 1;
        }

        int start = 0;
        int end = entryCount - 1;
        int mid = end;
        int value = 0;

        while (start <= end) {
            mid = (start + end) >>> 1;
            this.readEntry(mid, buffer);
            value = this.comparator.compare(buffer, queryKey);
            if (value < 0) {
                start = mid + 1;
                continue;
            } else if (value <= 0) {
                return mid;
            }
            end = mid - 1;
        }

        // With keys [10, 20, 30]: query 20 matches and returns 1, query 35 ends at mid 2 with
        // value < 0 and returns 2, and an empty page returns -1.
        return value > 0 ? mid - 1 : mid;
    }

    protected final ByteBuffer buffer;
    protected final CheckpointBlock block;
    protected final int miniPageOffset;
    protected final int entryCount;
    protected final BlockFormat comparator;
}

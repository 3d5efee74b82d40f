/*
 * Tracks the end of data in a file laid out as a header followed by objects, each object preceded
 * by padding for its chunk headers, and derives the logical payload size and the allocated end
 * from that position. The position is a generation plus an object number, chunk index and block
 * index. load must run once before any other change, and clear returns the state to unloaded.
 * updateState applies only newer states, using an optimistic read to reject stale ones cheaply,
 * while the setters overwrite under the write lock.
 */
package com.peldavik.data.metadata;

import java.util.concurrent.locks.StampedLock;

class ObjectLayoutState {

    /**
     * Means "no object yet" for lastObjectNumber and "keep the current reservation" in
     * setStateWithReserved.
     */
    private static final long UNSET = -1;

    private final StampedLock lock;
    // fields required for offset calculation
    private final long fileHeaderBytes;
    private final int objectSizeBytes;
    private final int chunkSizeBytes;
    private final long headerPaddingBytes;
    private final boolean ecLayout;

    private volatile long generation;
    private volatile long lastObjectNumber;
    private volatile int lastChunkIndex;
    private volatile int lastBlockIndex;
    private volatile long logicalFileSizeBytes;
    private volatile long allocatedEndBytes;
    private volatile long reservedBytes;
    // Growth beyond reservedBytes since it was last set, capped by updateAllocatedSizeEveryNthByte.
    private volatile long pendingGrowthBytes;
    private volatile boolean loaded;

    // updateState ignores updates that are based on older state
    // all fields are set via the state-transition-methods or only read

    ObjectLayoutState(long fileHeaderBytes, int objectSizeBytes, int chunkSizeBytes, boolean ecLayout) {
        this.fileHeaderBytes = fileHeaderBytes;
        this.objectSizeBytes = objectSizeBytes;
        this.chunkSizeBytes = chunkSizeBytes;
        this.ecLayout = ecLayout;
        // precompute padding offset relative to object beginning
        int chunkCountPerObject = objectSizeBytes / chunkSizeBytes;
        // Rounds the chunk-header area up to whole chunks: if BlockState.offsetOf returned 5000
        // for chunks of 4096 bytes, (4999 / 4096) + 1 = 2, so the padding is 8192 bytes.
        int blockCountForChunkHeaders = (BlockState.offsetOf(chunkCountPerObject) - 1) / chunkSizeBytes + 1;
        headerPaddingBytes = (long) blockCountForChunkHeaders * chunkSizeBytes;
        lock = new StampedLock();
    }

    // set the initial state, must be called once before any other state change
    void load(long generation, long lastObjectNumber, int lastChunkIndex, int lastBlockIndex, long reservedBytes) {
        assert !loaded;
        // Set before the state call, because setStateWithReserved asserts loaded.
        loaded = true;
        setStateWithReserved(generation, lastObjectNumber, lastChunkIndex, lastBlockIndex, reservedBytes);
    }

    void clear() {
        assert loaded;
        generation = 0;
        lastObjectNumber = UNSET;
        lastChunkIndex = 0;
        lastBlockIndex = 0;
        logicalFileSizeBytes = 0;
        allocatedEndBytes = 0;
        reservedBytes = 0;
        pendingGrowthBytes = 0;
        loaded = false;
    }

    /**
     * Returns false without writing when the given state is not ahead of the held one: an older
     * generation, or the same generation with a lower position. An equal position is also
     * rejected, except in an EC layout, where it is applied again and its growth is added. A
     * higher generation is accepted even at a lower position. For example, holding (3, 5, 2, 10):
     * (3, 5, 2, 9) and (2, 9, 0, 0) are rejected, while (3, 5, 2, 11) and (4, 0, 0, 0) are
     * applied.
     */
    boolean updateState(long generation, long lastObjectNumber, int lastChunkIndex, int lastBlockIndex, long growthBytes) {
        assert loaded;
        // assert that the position information has a valid relationships:
        // cannot point to anything beyond initial object number or when any of the indices is used
        assert lastObjectNumber >= 0 || lastChunkIndex == 0 && lastBlockIndex == 0;
        assert lastChunkIndex >= 0;
        assert lastBlockIndex >= 0;
        assert growthBytes >= 0;

        long stamp = 0;
        try {
            while (true) {
                // Attempt for quick exit via optimistic lock
                stamp = lock.tryOptimisticRead();
                // Generation check
                if (this.generation > generation && lock.validate(stamp)) {
                    return false;
                }
                // Progress checks
                if (this.generation == generation) {
                    if (this.lastObjectNumber > lastObjectNumber && lock.validate(stamp)) {
                        return false;
                    }
                    if (this.lastObjectNumber == lastObjectNumber) {
                        if (this.lastChunkIndex > lastChunkIndex && lock.validate(stamp)) {
                            return false;
                        }
                        if (this.lastChunkIndex == lastChunkIndex && (this.lastBlockIndex > lastBlockIndex || this.lastBlockIndex == lastBlockIndex && !ecLayout) && lock.validate(stamp)) {
                            return false;
                        }
                    }
                }
                // Failed to exit early: try to obtain write lock
                stamp = lock.tryConvertToWriteLock(stamp);
                if (lock.validate(stamp)) {
                    break;
                }
                // Failed to obtain write lock, restart state read
                stamp = 0;
            }
            // Write lock confirmed, perform state update
            assert lock.isWriteLocked() && lock.validate(stamp) : "no write lock available although update is required";
            this.generation = generation;
            this.lastObjectNumber = lastObjectNumber;
            this.lastChunkIndex = lastChunkIndex;
            this.lastBlockIndex = lastBlockIndex;
            logicalFileSizeBytes = computeLogicalSizeBytes(lastObjectNumber, lastChunkIndex, lastBlockIndex);

            // Growth accumulates up to the cap, and must be added before computeAllocatedEnd reads
            // pendingGrowthBytes.
            pendingGrowthBytes = Math.min(AllocationSettings.updateAllocatedSizeEveryNthByte.get(), pendingGrowthBytes + growthBytes);
            allocatedEndBytes = computeAllocatedEnd(lastObjectNumber, lastChunkIndex, lastBlockIndex);
            return true;
        } finally {
            // Only the path that won the write lock unlocks; the early returns hold just an
            // optimistic stamp, which needs no release.
            if (lock.isWriteLocked() && (lock.validate(stamp))) {
                lock.unlock(stamp);
            }
        }
    }

    void setGeneration(long generation) {
        assert loaded;
        long stamp = 0;
        try {
            stamp = lock.writeLock();
            assert generation >= this.generation;
            this.generation = generation;
        } finally {
            if (lock.validate(stamp)) {
                lock.unlock(stamp);
            }
        }
    }

    /**
     * Passing UNSET keeps reservedBytes and pendingGrowthBytes but still recomputes both derived
     * sizes from the new position.
     */
    void setState(long generation, long lastObjectNumber, int lastChunkIndex, int lastBlockIndex) {
        setStateWithReserved(generation, lastObjectNumber, lastChunkIndex, lastBlockIndex, UNSET);
    }

    void setStateWithReserved(long generation, long lastObjectNumber, int lastChunkIndex, int lastBlockIndex, long reservedBytes) {
        assert loaded;
        long stamp = 0;
        try {
            stamp = lock.writeLock();
            this.generation = generation;
            this.lastObjectNumber = lastObjectNumber;
            this.lastChunkIndex = lastChunkIndex;
            this.lastBlockIndex = lastBlockIndex;
            logicalFileSizeBytes = computeLogicalSizeBytes(lastObjectNumber, lastChunkIndex, lastBlockIndex);
            if (reservedBytes != UNSET) {
                this.reservedBytes = reservedBytes;
                this.pendingGrowthBytes  = 0;
            }
            allocatedEndBytes = computeAllocatedEnd(lastObjectNumber, lastChunkIndex, lastBlockIndex);
        } finally {
            if (lock.validate(stamp)) {
                lock.unlock(stamp);
            }
        }
    }

    void setReservedBytes(long reservedBytes) {
        assert loaded;
        assert reservedBytes >= 0;
        long stamp = 0;
        try {
            stamp = lock.writeLock();
            this.reservedBytes = reservedBytes;
            // Pending growth restarts at zero, so the allocated end follows the new reservation
            // alone, but never falls below fileHeaderBytes.
            this.pendingGrowthBytes = 0;
            allocatedEndBytes = computeAllocatedEnd(lastObjectNumber, lastChunkIndex, lastBlockIndex);
        } finally {
            if (lock.validate(stamp)) {
                lock.unlock(stamp);
            }
        }
    }

    long getEndOffset() {
        assert loaded;
        return computeOffset(lastObjectNumber, lastChunkIndex, lastBlockIndex);
    }

    long getLogicalFileSizeBytes() {
        assert loaded;
        return logicalFileSizeBytes;
    }

    long getAllocatedEndBytes() {
        assert loaded;
        return allocatedEndBytes;
    }

    long getLastObjectNumber() {
        assert loaded;
        return lastObjectNumber;
    }

    int getLastChunkIndex() {
        return lastChunkIndex;
    }

    int getLastBlockIndex() {
        return lastBlockIndex;
    }

    /**
     * Counts payload bytes only, without the header or padding: with objects of 1048576 bytes and
     * chunks of 4096 bytes, position (2, 3, 100) gives 2·1048576 + 3·4096 + 100 = 2109540.
     */
    private long computeLogicalSizeBytes(long lastObjectNumber, int lastChunkIndex, int lastBlockIndex) {
        assert lastObjectNumber >= 0 || lastChunkIndex == 0 && lastBlockIndex == 0;
        assert lastChunkIndex >= 0;
        assert lastBlockIndex >= 0;
        if (lastObjectNumber < 0) {
            return 0;
        }
        return lastObjectNumber * (long) objectSizeBytes
               + lastChunkIndex * chunkSizeBytes
               + lastBlockIndex;
    }

    /**
     * Takes the smaller of the data end and max(fileHeaderBytes, reservedBytes +
     * pendingGrowthBytes): with 1,000,000 reserved, 50,000 pending and a data end of 2,138,212,
     * the result is 1,050,000.
     */
    private long computeAllocatedEnd(long lastObjectNumber, int lastChunkIndex, int lastBlockIndex) {
        assert reservedBytes != UNSET;
        assert lastObjectNumber >= 0 || lastChunkIndex == 0 && lastBlockIndex == 0;
        assert lastChunkIndex >= 0;
        assert lastBlockIndex >= 0;
        long endOffset = computeOffset(lastObjectNumber, lastChunkIndex, lastBlockIndex);
        assert endOffset >= 0;
        long allocatedEnd = Math.max(fileHeaderBytes, reservedBytes + pendingGrowthBytes);
        return endOffset < allocatedEnd ? endOffset : allocatedEnd;
    }

    /**
     * Each earlier object spans its padding plus its size, and the current object's padding
     * precedes its data. With a 4096-byte header, 8192 bytes of padding, objects of 1048576 bytes
     * and chunks of 4096 bytes, position (2, 3, 100) gives 4096 + 2·1056768 + 8192 + 12288 + 100 =
     * 2138212.
     */
    private long computeOffset(long lastObjectNumber, int lastChunkIndex, int lastBlockIndex) {
        if (lastObjectNumber < 0) {
            return fileHeaderBytes;
        }
        long objectOffset = fileHeaderBytes
                            + lastObjectNumber * (objectSizeBytes + headerPaddingBytes)
                            + headerPaddingBytes
                            + lastChunkIndex * chunkSizeBytes
                            + lastBlockIndex;
        return objectOffset;
    }

}

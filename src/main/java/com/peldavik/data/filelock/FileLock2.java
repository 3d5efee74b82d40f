package com.peldavik.data.filelock;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Lists.newArrayList;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

import java.util.Collection;
import java.util.List;

/**
 * A byte range lock of one owner within a lock namespace. A last byte of
 * {@link #UNLIMITED} means the lock reaches up to the end of the file.
 */
public class FileLock2 {

    /**
     * Sentinel for lastByte meaning "to the end of the file"; also used as the length value -1 in
     * the lock proto, so both encodings must stay equal.
     */
    static final long UNLIMITED = -1;
    final private boolean exclusive;
    private final boolean sharedAccess;

    private final boolean preventDeletion;
    private final boolean requestDeletion;
    private final boolean requestWrite;

    final long lastByte;
    final long offset;
    private final String ownerId;
    private long leaseTimeoutMs;
    private final STORAGESERVICE.Lock.LockNamespace lockNamespace;

    public FileLock2(long offset, long lastByte, boolean exclusive,
            String ownerId, long leaseTimeoutMs,
            STORAGESERVICE.Lock.LockNamespace lockNamespace) {
        this(offset, lastByte, exclusive, ownerId, leaseTimeoutMs,
                lockNamespace, false, false, false, false);
    }

    public FileLock2(long offset, long lastByte, boolean exclusive,
            String ownerId, long leaseTimeoutMs,
            STORAGESERVICE.Lock.LockNamespace lockNamespace,
            boolean sharedAccess, boolean preventDeletion,
            boolean requestDeletion, boolean requestWrite) {
        this.lockNamespace = lockNamespace;
        checkArgument(offset >= 0);
        checkArgument(lastByte >= UNLIMITED);
        // An unlimited lock may start at any offset; a finite one must cover at least one byte,
        // e.g. offset 5 with lastByte 5 covers exactly byte 5.
        checkArgument(offset <= lastByte || lastByte == UNLIMITED);
        // Shared access and exclusive are mutually exclusive; shared access only makes sense for
        // non-exclusive locks.
        checkArgument(!sharedAccess || !exclusive);

        this.exclusive = exclusive;
        this.offset = offset;
        this.lastByte = lastByte;
        this.leaseTimeoutMs = leaseTimeoutMs;
        this.ownerId = ownerId;
        this.sharedAccess = sharedAccess;
        this.requestDeletion = requestDeletion;
        this.requestWrite = requestWrite;
        this.preventDeletion = preventDeletion;
    }

    public FileLock2(STORAGESERVICE.Lock lock, long leaseTimeoutMs) {
        this.exclusive = lock.getExclusive();
        this.offset = lock.getOffset();
        this.leaseTimeoutMs = leaseTimeoutMs;
        this.lockNamespace = lock.getLockNamespace();
        // The proto carries a length, not a last byte; a length of -1 is taken as unlimited.
        if (lock.getLength() == UNLIMITED) {
            lastByte = UNLIMITED;
        } else {
            // Converts length to an inclusive last byte, e.g. offset 10 and length 4 give lastByte
            // 13. A length of 0 at offset 0 would give -1 (UNLIMITED), so the result is clamped to
            // 0.
            lastByte = Math.max(offset + lock.getLength() - 1, 0);
        }
        this.sharedAccess = lock.getSharedAccess();
        this.preventDeletion = lock.getPreventDeletion();
        this.requestDeletion = lock.getRequestDeletion();
        this.requestWrite = lock.getRequestWrite();
        this.ownerId = lock.getOwnerId();
    }

    /**
     * The replicated form already stores an inclusive last byte, so no length conversion happens
     * here.
     */
    public FileLock2(STORAGESERVICEREPLICATION.ReplicatedFileLock lock) {
        this.exclusive = lock.getExclusiveLock();
        this.offset = lock.getFirstByteLocked();
        this.lastByte = lock.getLastByteLocked();
        this.leaseTimeoutMs = lock.getLeaseTimeoutMs();
        this.ownerId = lock.getOwnerId();
        this.lockNamespace = lock.getLockNamespace();
        this.sharedAccess = lock.getSharedAccess();
        this.preventDeletion = lock.getPreventDeletion();
        this.requestDeletion = lock.getRequestDeletion();
        this.requestWrite = lock.getRequestWrite();
    }

    public boolean conflictsWithAny(Collection<FileLock2> locks) {
        for (FileLock2 lock : locks) {
            // Namespaces are enum values, so identity comparison is enough; locks in different
            // namespaces never conflict.
            if (lockNamespace == lock.lockNamespace && overlaps(lock)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the locks overlap at any point of their range.
     */
    public boolean overlaps(FileLock2 that) {
        // one of the locks has no end
        if (this.lastByte == UNLIMITED) {
            // An unlimited range starting at this.offset overlaps any range that ends at or after
            // that offset, or that is unlimited itself.
            return that.lastByte >= this.offset || that.lastByte == UNLIMITED;
        } else if (that.lastByte == UNLIMITED) {
            return this.lastByte >= that.offset || this.lastByte == UNLIMITED;
        }
        // ordinary case, both lock end
        return this.lastByte >= that.offset && this.offset <= that.lastByte;
    }

    /**
     * Conflict test between two locks.
     * 
     * Locks conflict iff their ranges overlap and
     * <ul>
     * <li>one of the locks is exclusive,
     * <li>or only one of the locks requests shared access,
     * <li>or one lock requests deletion while the other prevents it,
     * <li>or both locks request write access and at least one of them is not
     * shared.
     * </ul>
     */
    public boolean conflictsWith(FileLock2 that) {
        // Ranges that do not overlap never conflict, whatever their flags.
        if (!overlaps(that)) {
            return false;
        }

        boolean lockDoNotPreventDrop = (this.requestDeletion
                && that.preventDeletion)
                || (this.preventDeletion && that.requestDeletion);
        boolean lockRequestWrite = (this.requestWrite && !this.sharedAccess
                && that.requestWrite)
                || (that.requestWrite && !that.sharedAccess && this.requestWrite);
        // Flag-based conflicts apply only to overlapping ranges. Shared access conflicts when
        // exactly one side has it, so two shared-access locks can coexist.
        return this.exclusive || that.exclusive
                || (this.sharedAccess ^ that.sharedAccess) || lockDoNotPreventDrop
                || lockRequestWrite;
    }

    /**
     * Check if the two locks have the same ownerId.
     */
    public boolean hasSameOwner(FileLock2 that) {
        // Throws if this lock has a null ownerId.
        return this.ownerId.equals(that.ownerId);
    }

    /**
     * Check if the two locks have the same full range.
     */
    public boolean hasSameRange(FileLock2 that) {
        return that.offset == this.offset && that.lastByte == this.lastByte;
    }

    /**
     * True if that range lies fully inside this range. For example, this [10, UNLIMITED] contains
     * [20, 30] and [20, UNLIMITED], and [10, 50] contains [20, 50] but not [20, UNLIMITED].
     */
    public boolean containsRange(FileLock2 that) {
        return that.offset >= this.offset
                && ((that.lastByte == UNLIMITED && this.lastByte == UNLIMITED)
                // this lock is infinite => fully contained
                        || (this.lastByte == UNLIMITED
                                // that lock is finite => fully contained
                                && that.lastByte != UNLIMITED
                                // that lock is contained
                                && that.lastByte >= this.offset)
                        // that is finite
                        || (that.lastByte <= this.lastByte
                                && that.lastByte != UNLIMITED));
    }

    /**
     * True if that range starts strictly below this offset and ends inside this range, e.g. this
     * [10, 50] and that [5, 20]. Equal offsets are handled as containment, not as overlap from
     * below.
     */
    public boolean overlapsFromBelow(FileLock2 that) {
        return that.offset < this.offset
                && (that.lastByte >= this.offset
                        || (that.lastByte == UNLIMITED
                                && this.lastByte == UNLIMITED))
                && (that.lastByte <= this.lastByte || this.lastByte == UNLIMITED);
    }

    /**
     * True if that range starts at or before this last byte and ends after it, e.g. this [10, 50]
     * and that [40, 60]. An unlimited this can never be overlapped from above. The start of that
     * range is not compared with this offset.
     */
    public boolean overlapsFromAbove(FileLock2 that) {
        return that.offset <= this.lastByte && this.lastByte != UNLIMITED
                && (that.lastByte == UNLIMITED || that.lastByte > this.lastByte);
    }

    /**
     * Splits a larger locks around a shorter sub range.
     * 
     * @param subRange has to be fully contained.
     */
    public List<FileLock2> splitAround(FileLock2 subRange) {
        // Callers must ensure subRange lies fully inside this lock; otherwise this throws
        // IllegalArgumentException.
        checkArgument(containsRange(subRange));
        List<FileLock2> split = newArrayList();
        // add part from the start of this up to subRange start
        if (offset < subRange.offset) {
            // The lower remainder ends one byte before subRange, e.g. this [0, 99] around [40, 59]
            // gives [0, 39]. It takes the lease timeout of subRange, not of this lock.
            split.add(new FileLock2(offset, subRange.offset - 1, exclusive,
                    ownerId, subRange.leaseTimeoutMs, lockNamespace,
                    sharedAccess, preventDeletion, requestDeletion,
                    requestWrite));
        }
        // add part from the subRange end to this end
        if (subRange.lastByte != UNLIMITED
                && (subRange.lastByte < lastByte || lastByte == UNLIMITED)) {
            // The upper remainder starts one byte after subRange, e.g. [60, 99] for the example
            // above. If subRange is unlimited, nothing remains above it.
            split.add(new FileLock2(subRange.lastByte + 1, lastByte, exclusive,
                    ownerId, subRange.leaseTimeoutMs, lockNamespace,
                    sharedAccess, preventDeletion, requestDeletion,
                    requestWrite));
        }

        return split;
    }

    /**
     * Subtracts the given interval from this lock keeping the lease data from
     * this lock.
     * 
     * @param unwantedRange is the range to remove.
     */
    public List<FileLock2> subtract(FileLock2 unwantedRange) {
        // Unlike splitAround, the pieces created here keep this lock's lease timeout.
        if (containsRange(unwantedRange)) {
            // we can simply split this one up around the unwanted range
            FileLock2 split1 = offset == unwantedRange.offset ? null
                    : new FileLock2(offset, unwantedRange.offset - 1,
                            exclusive, ownerId, this.leaseTimeoutMs,
                            lockNamespace, sharedAccess, preventDeletion,
                            requestDeletion, requestWrite);
            // When both this lock and the unwanted range are unlimited, their last bytes are
            // equal, so no upper piece is created.
            FileLock2 split2 = lastByte == unwantedRange.lastByte ? null
                    : new FileLock2(unwantedRange.lastByte + 1, lastByte,
                            exclusive, ownerId, this.leaseTimeoutMs,
                            lockNamespace, sharedAccess, preventDeletion,
                            requestDeletion, requestWrite);

            List<FileLock2> newLocks = newArrayList();
            if (split1 != null) {
                newLocks.add(split1);
            }
            if (split2 != null) {
                newLocks.add(split2);
            }

            return newLocks;

        } else if (unwantedRange.containsRange(this)) {
            // this lock is completely contained in the unwanted range, so remove
            return newArrayList();

        } else if (overlapsFromAbove(unwantedRange)) {
            // range below the unwanted range that survives
            return newArrayList(this.withLastByte(unwantedRange.offset - 1));

        } else if (overlapsFromBelow(unwantedRange)) {
            // range above the unwanted range that survives
            return newArrayList(this.withOffset(unwantedRange.lastByte + 1));

        } else {
            // keep everything, if there is no overlap
            return newArrayList(this);
        }
    }

    /**
     * Creates a copy with a new offset, including the lease timeout. Throws if the new offset
     * would be past lastByte.
     */
    public FileLock2 withOffset(long newOffset) {
        return new FileLock2(newOffset, lastByte, exclusive, ownerId,
                leaseTimeoutMs, lockNamespace, sharedAccess, preventDeletion,
                requestDeletion, requestWrite);
    }

    public FileLock2 withLastByte(long newLastByte) {
        return new FileLock2(offset, newLastByte, exclusive, ownerId,
                leaseTimeoutMs, lockNamespace, sharedAccess, preventDeletion,
                requestDeletion, requestWrite);
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Inverse of the proto conversion, e.g. offset 10 and lastByte 13 give length 4.
     */
    public long getLength() {
        if (lastByte == UNLIMITED) {
            return UNLIMITED;
        } else {
            return lastByte - offset + 1;
        }
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public long getLeaseTimeoutMs() {
        return leaseTimeoutMs;
    }

    /**
     * The lease counts as valid up to and including the timeout millisecond.
     */
    public boolean isLeaseValidAt(long policyChangeTimestamp) {
        return this.leaseTimeoutMs >= policyChangeTimestamp;
    }

    public STORAGESERVICE.Lock.LockNamespace getLockNamespace() {
        return lockNamespace;
    }

    public STORAGESERVICE.Lock toLockProto() {
        return STORAGESERVICE.Lock.newBuilder().setExclusive(exclusive)
                .setOffset(offset)
                .setLength(lastByte == UNLIMITED ? -1 : lastByte - offset + 1)
                .setOwnerId(ownerId).setLockNamespace(lockNamespace)
                .setSharedAccess(sharedAccess)
                .setPreventDeletion(preventDeletion)
                .setRequestDeletion(requestDeletion)
                .setRequestWrite(requestWrite).build();
    }

    public STORAGESERVICEREPLICATION.ReplicatedFileLock toReplicatedLockProto() {
        return STORAGESERVICEREPLICATION.ReplicatedFileLock.newBuilder()
                .setExclusiveLock(exclusive).setFirstByteLocked(offset)
                .setLastByteLocked(lastByte).setOwnerId(ownerId)
                .setLeaseTimeoutMs(leaseTimeoutMs)
                .setLockNamespace(lockNamespace)
                .setSharedAccess(sharedAccess)
                .setPreventDeletion(preventDeletion)
                .setRequestDeletion(requestDeletion)
                .setRequestWrite(requestWrite).build();
    }

    /**
     * The only mutator; equals ignores the lease timeout, so changing it never changes equality.
     */
    void setLeaseTimeoutMs2(long newTimestamp) {
        leaseTimeoutMs = newTimestamp;
    }

    /**
     * Compares all fields but the leaseTimeout.
     */
    @Override
    public boolean equals(Object thatObj) {
        if (thatObj == null || !(thatObj instanceof FileLock2)) {
            return false;
        }
        FileLock2 that = (FileLock2) thatObj;
        return this.hasSameOwner(that) && this.offset == that.offset
                && this.lastByte == that.lastByte
                && this.exclusive == that.exclusive
                && this.lockNamespace == that.lockNamespace
                && this.sharedAccess == that.sharedAccess
                && this.preventDeletion == that.preventDeletion
                && this.requestDeletion == that.requestDeletion
                && this.requestWrite == that.requestWrite;
    }

    @Override
    public int hashCode() {
        // hashCode always throws, so FileLock2 must not be used in hash-based sets or maps.
        throw new UnsupportedOperationException("No hash function specified.");
    }

    @Override
    public String toString() {
        return "[" + lockNamespace + ", " + offset + ", " + lastByte + ", "
                + exclusive + ", " + ownerId + ", " + leaseTimeoutMs + ", "
                + sharedAccess + ", " + preventDeletion + ", "
                + requestDeletion + ", " + requestWrite + "]";
    }
}

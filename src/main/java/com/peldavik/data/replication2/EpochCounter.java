package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.google.common.base.Preconditions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.ErrorType;

/**
 * Combines a primary epoch with a version counter to unique and
 * strictly increasing version numbers.
 */
public class EpochCounter implements ChecksumProvider {

    private static final int SHIFT_BITS = 32;
    static final int MAX_EPOCH = Integer.MAX_VALUE;
    /**
     * Non-final and shared by all counters. The overflow checks compare against this value, not
     * MAX_EPOCH.
     */
    static int maxEpoch = MAX_EPOCH;

    private int nextEpoch;
    final int rangeSize;

    /**
     * Creates a new epoch counter whose counter starts at 1.
     */
    public EpochCounter(int rangeSize) {
        assert rangeSize > 0;
        this.rangeSize = rangeSize;
        this.nextEpoch = 1;
    }

    /**
     * Reserves the next {@code size} versions and returns them as a range.
     */
    public synchronized ChecksumProvider reserveRange(int size) throws ErrorResponseException {
            // Checks rangeSize, the value packed as the upper half of every version, rather than
            // the counter.
            if (isExhausted(this.rangeSize)) {
                throw new ErrorResponseException(RPC.ErrorType.PRIMARY_EPOCH_RANGE_EXHAUSTED,
                        "The file is now unmodifiable because its update version range has been exhausted. " +
                        "Please copy the file content to a new inode.");
            }

            // Written as a subtraction so that nextEpoch + size cannot overflow int. Example:
            // maxEpoch 100, nextEpoch 95, size 10 gives 95 > 90, so the call throws.
            if (nextEpoch > maxEpoch - size) {
                throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                        "Increasing primary epoch now; IO will resume after the reset, no action required.");
            }

                    int first = nextEpoch;
                    nextEpoch = first + size;
                    // The end is exclusive. Example: with first 5 and size 3, the range hands out
                    // counters 5, 6 and 7, and nextEpoch becomes 8.
                    return new EpochRange(this, nextEpoch, first);
    }

    /**
     * Returns the next version and advances the counter.
     */
    @Override
    public synchronized long nextVersion() throws ErrorResponseException {
            if (isExhausted(this.rangeSize)) {
                throw new ErrorResponseException(RPC.ErrorType.PRIMARY_EPOCH_RANGE_EXHAUSTED,
                        "The file is now unmodifiable because its update version range has been exhausted. " +
                        "Please copy the file content to a new inode.");
            }
            // Stops one short of maxEpoch, so the post-increment below never passes it.
            if (nextEpoch == maxEpoch) {
                throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                        "Increasing primary epoch now; IO will resume after the reset, no action required.");
            }
            return packVersion(rangeSize, nextEpoch++);
    }

    /**
     * Returns the counter value the next version will use.
     */
    public synchronized int currentEpoch() {
            return nextEpoch;
    }

    /**
     * Constructs a new 64bit version, combining a 32 bit primary epoch with a
     * 32 bit counter. Guaranteed not to be negative if both components are
     * positive.
     *
     * @param primaryEpoch not 0
     * @param counter not 0
     */
    static long packVersion(int primaryEpoch, int counter) {
        Preconditions.checkArgument(primaryEpoch > 0);
        Preconditions.checkArgument(counter > 0);
        // The upper 32 bits hold the epoch and the lower 32 bits hold the counter. Example:
        // packVersion(2, 5) = 2 * 2^32 + 5 = 8589934597.
        return ((long) primaryEpoch << SHIFT_BITS) + counter;
    }

    /**
     * Extracts the primary epoch component of a combined unsigned 64bit version,
     * for example created by a call to {@link #packVersion(int, int)}.
     *
     * @param version to extract the primary epoch from. Must be non-negative
     * @return primary epoch
     */
    public static int primaryEpochOf(long version) {
        assert version >= 0;
        // The shift drops the counter half. Negative versions would give a negative epoch, which
        // is why the assertion is there.
        return (int) (version >> SHIFT_BITS);
    }

    /**
     * Returns true if the value has reached the maximum epoch.
     *
     * @param nextVersion non-negative epoch
     * @return true if the value is >= {@code Integer.MAX_VALUE}
     */
    public static boolean isExhausted(long nextVersion) {
        assert nextVersion >= 0;
        return nextVersion >= Integer.MAX_VALUE;
    }
}

package com.peldavik.data.localstore.ops;

import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.data.metadata.DeviceProfiles;
import com.peldavik.foundation.buffer.BufferPool;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Budget of buffer bytes that background scrubbing may reserve, derived from
 * the global buffer pool size limit.
 */
class ScrubBufferBudget {

    /**
     * By default the limit is the pool size for the scrub chunk size of the unknown device
     * profile.
     */
    private static final LongConstant poolSizeLimit = new LongConstant(
            "data.global.bufferPoolSizeLimit",
            BufferPool.getPoolSizeForBufferSize(
                    DeviceProfiles.unknownDeviceProfile.getScrubChunkSize()));

    /**
     * Fraction of {@link #poolSizeLimit} that background scrub may hold at once.
     * Configurable via {@code data.maintenance.scrubBufferPoolRatio}.
     */
    private static final DoubleConstant scrubRatio = new DoubleConstant(
            "data.maintenance.scrubBufferPoolRatio", 0.2);

    private final AtomicLong budget;

    ScrubBufferBudget() {
        assert scrubRatio.get() > 0 && scrubRatio.get() < 1
                : "Scrub buffer ratio out of bounds: " + scrubRatio.get();
        // With a 0.2 ratio and a 1 GiB limit, the budget is about 205 MiB. Any result below 8 MiB
        // is raised to 8 MiB.
        long limit = (long) (poolSizeLimit.get() * scrubRatio.get());
        // at least 8 MiB
        budget = new AtomicLong(Math.max(8388608L, limit));
    }

    /**
     * Non-positive requests always succeed and reserve nothing. The budget is never driven below
     * zero; the loop retries when a concurrent update makes compareAndSet fail.
     */
    boolean tryReserve(long bytes) {
        if (bytes <= 0) {
            return true;
        }
        for (;;) {
            long available = budget.get();
            if (available < bytes) {
                return false;
            }
            if (budget.compareAndSet(available, available - bytes)) {
                return true;
            }
        }
    }

    /**
     * Adds the bytes back with no upper cap, so releasing more than was reserved grows the budget.
     */
    void release(long bytes) {
        if (bytes > 0) {
            budget.addAndGet(bytes);
        }
    }
}

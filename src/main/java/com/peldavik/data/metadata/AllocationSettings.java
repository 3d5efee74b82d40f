package com.peldavik.data.metadata;

import com.peldavik.constants.LongConstant;

/**
 * Settings of the allocated size that the object-structured files of a device report.
 */
final class AllocationSettings {

    /**
     * How many bytes a file may grow past its last reserved size before that growth stops
     * counting in its allocated end; the reserved size is then updated again.
     */
    static final LongConstant updateAllocatedSizeEveryNthByte =
            new LongConstant("data.storage.updateAllocatedSizeEveryNthByte", 64L << 20);

    /**
     * Only a holder of static settings, so it cannot be instantiated; the default above is 64 MiB
     * (64 << 20 bytes).
     */
    private AllocationSettings() {
    }
}

/*
 * Projects a range to its start bound, mapping a null range to 0.
 */
package com.peldavik.data.replication2;

import java.util.function.Function;

class LongRangeStartFunction implements Function<LongRange, Long> {

    @Override
    public Long apply(LongRange range) {
        return range == null ? 0L : range.start;
    }

}

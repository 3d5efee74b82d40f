/*
 * Projects a range to its end bound, mapping a null range to 0.
 */
package com.peldavik.data.replication2;

import java.util.function.Function;

class LongRangeEndFunction implements Function<LongRange, Long> {

    @Override
    public Long apply(LongRange range) {
        return range == null ? 0L : range.end;
    }

}

/*
 * Immutable pair of long bounds, with shared functions that project a range to its start or its
 * end.
 */
package com.peldavik.data.replication2;

import java.util.function.Function;

class LongRange {

    static final Function<LongRange, Long> END_OF = new LongRangeEndFunction();
    static final Function<LongRange, Long> START_OF = new LongRangeStartFunction();

    final long start;
    final long end;

    LongRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}

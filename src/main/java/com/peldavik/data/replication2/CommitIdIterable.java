package com.peldavik.data.replication2;

import java.util.Iterator;
import java.util.function.Function;

/**
 * The per-object values of a {@link ReplicatedFileState} (e.g. the commit ids), object 0 up to the
 * last object, read at iteration time.
 */
class CommitIdIterable implements Iterable<Long> {
    final ReplicatedFileState source;
    final Function<LongRange, Long> projection;

    CommitIdIterable(ReplicatedFileState source, Function<LongRange, Long> projection) {
        this.source = source;
        this.projection = projection;
    }

    @Override
    public Iterator<Long> iterator() {
        // The last object number is read each time iterator() is called, so each iteration uses
        // the state's current end.
        return new LongRangeIterator(this, source.getLastObjectNumber());
    }
}

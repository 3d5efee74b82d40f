/*
 * Walks indexes 0 through last, inclusive, of a CommitIdIterable's source, and yields each entry
 * passed through that iterable's projection.
 */
package com.peldavik.data.replication2;

import java.util.Iterator;
import java.util.NoSuchElementException;

class LongRangeIterator implements Iterator<Long> {

    final CommitIdIterable range;
    final long last;

    long position;

    LongRangeIterator(CommitIdIterable range, long last) {
        this.range = range;
        this.last = last;
        this.position = 0;
    }

    @Override
    public Long next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        return range.projection.apply(range.source.getObjectEntry(position++));
    }

    @Override
    public boolean hasNext() {
        // The bound is inclusive: with last = 2 it yields entries 0, 1 and 2, and with last = -1
        // it yields none.
        return position <= last;
    }

}

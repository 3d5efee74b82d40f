/*
 * Orders volumes by their last finished scrub time in milliseconds, ascending, so the least
 * recently scrubbed volumes come first; compare casts both arguments to AbstractVolume.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.systemstate.AbstractVolume;

import java.util.Comparator;

class LastScrubComparator implements Comparator {
    public int compareByLastScrub(AbstractVolume a, AbstractVolume b) {
        return Long.compare(a.getLastFinishedScrubMs(),
                b.getLastFinishedScrubMs());
    }

    @Override
    public int compare(Object a, Object b) {
        return compareByLastScrub((AbstractVolume) a, (AbstractVolume) b);
    }
}

/*
 * Orders volumes by their stored last retention cleanup time in milliseconds, ascending, so
 * volumes cleaned longest ago come first; compare casts both arguments to AbstractVolume.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.systemstate.AbstractVolume;

import java.util.Comparator;

class LastRetentionCleanupComparator implements Comparator {
    public int compareByLastCleanup(AbstractVolume a, AbstractVolume b) {
        return Long.compare(a.getLastRetentionCleanupMs(),
                b.getLastRetentionCleanupMs());
    }

    @Override
    public int compare(Object a, Object b) {
        return compareByLastCleanup((AbstractVolume) a, (AbstractVolume) b);
    }
}

package com.peldavik.healthmanager.tasks;

import com.peldavik.systemstate.AbstractVolume;

import java.util.Comparator;

/**
 * Sorts by volume uuid, so the same volumes always give the same order.
 */
class CleanupVolumeOrder implements Comparator {
    public int compareByUuid(AbstractVolume a, AbstractVolume b) {
        // This is plain string order of the uuids; a null uuid on either side throws.
        return a.getUuid().compareTo(b.getUuid());
    }

    @Override
    public int compare(Object a, Object b) {
        // Anything that is not an AbstractVolume throws ClassCastException.
        return compareByUuid((AbstractVolume) a, (AbstractVolume) b);
    }
}

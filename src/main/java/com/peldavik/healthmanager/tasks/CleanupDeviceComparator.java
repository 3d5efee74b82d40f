package com.peldavik.healthmanager.tasks;

import com.peldavik.systemstate.DeviceView;

import java.util.Comparator;

/**
 * Sorts in ascending order of stored last cleanup time, so the devices waiting longest come
 * first; equal times sort by device id.
 */
class CleanupDeviceComparator implements Comparator {
    public int compareByLastCleanup(DeviceView a, DeviceView b) {
        int result = Long.compare(a.getLastCleanupMs(), b.getLastCleanupMs());
        // The device id breaks ties, so devices with the same cleanup time still get a fixed
        // order.
        return result != 0 ? result : Long.compare(a.getDeviceId(), b.getDeviceId());
    }

    @Override
    public int compare(Object a, Object b) {
        // This is a raw Comparator, so anything that is not a DeviceView throws
        // ClassCastException.
        return compareByLastCleanup((DeviceView) a, (DeviceView) b);
    }
}

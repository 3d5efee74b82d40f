package com.peldavik.healthmanager.tasks;

import com.peldavik.systemstate.DeviceView;

import java.util.Comparator;

/**
 * Sorts in ascending order of stored last fstrim time, so the device trimmed longest ago comes
 * first; equal times sort by device id.
 */
class DeviceTrimComparator implements Comparator {
    public int compareByLastFstrim(DeviceView a, DeviceView b) {
        int result = Long.compare(a.getLastFstrimMs(), b.getLastFstrimMs());
        // The device id breaks ties, so the order stays fixed when trim times are equal.
        return result != 0 ? result : Long.compare(a.getDeviceId(), b.getDeviceId());
    }

    @Override
    public int compare(Object a, Object b) {
        // Anything that is not a DeviceView throws ClassCastException.
        return compareByLastFstrim((DeviceView) a, (DeviceView) b);
    }
}

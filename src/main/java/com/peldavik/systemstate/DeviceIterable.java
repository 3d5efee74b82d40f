package com.peldavik.systemstate;

import java.util.Collection;
import java.util.Iterator;

/**
 * The devices of the given ids in their order, null for an id without a device.
 */
class DeviceIterable implements Iterable<DeviceView> {
    private final SystemState state;
    private final Collection<Long> deviceIds;

    DeviceIterable(SystemState state, Collection<Long> deviceIds) {
        this.state = state;
        this.deviceIds = deviceIds;
    }

    @Override
    public Iterator<DeviceView> iterator() {
        // Each call takes a fresh id iterator, so the iterable can be walked more than once.
        // Devices are looked up at next(), so they reflect the state at that moment.
        final Iterator<Long> ids = deviceIds.iterator();
        return new Iterator<DeviceView>() {
            @Override
            public boolean hasNext() {
                return ids.hasNext();
            }

            @Override
            public DeviceView next() {
                // remove() is not overridden, so Iterator's default throws
                // UnsupportedOperationException.
                return state.getDevice(ids.next());
            }
        };
    }
}

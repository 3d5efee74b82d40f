package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;

import java.util.function.BiFunction;

/**
 * Drops the queue of a target whose endpoints could not be resolved, unless an endpoint has been
 * set on it meanwhile. Messages still arriving for the target then start a new queue and lookup.
 */
class QueuePruner implements BiFunction<DeviceTarget, PerTargetQueue, PerTargetQueue> {

    final FleaseUdpSender owner;

    QueuePruner(FleaseUdpSender owner) {
        this.owner = owner;
    }

    /**
     * close() decides the outcome. True drops the queue; false keeps it in place because an
     * endpoint was set meanwhile.
     */
    @Override
    public PerTargetQueue apply(DeviceTarget target, PerTargetQueue queue) {
        // null removes the entry from the map.
        return queue.close() ? null : queue;
    }
}

package com.peldavik.maintenance.rpc;

/**
 * The queues of one data service in the {@link DeviceRequestLimiter}: one for the service and one
 * per device of it.
 */
class TaskLimiterState implements CacheEntry {

    final RequestQueue taskQueue;

    // Device queues keyed by DeviceInfo.
    final LruCache deviceQueues;

    TaskLimiterState(RequestQueue taskQueue, LruCache deviceQueues) {
        this.taskQueue = taskQueue;
        this.deviceQueues = deviceQueues;
    }

    /** Every request of a device queue holds a place in the service queue too. */
    @Override
    public boolean isEvictable() {
        // The device queues are not checked: since their requests sit in the service queue too, an
        // empty service queue implies empty device queues.
        return taskQueue.isEvictable();
    }

    @Override
    public String toString() {
        return taskQueue + "\n" + deviceQueues;
    }
}

package com.peldavik.maintenance.rpc;

import java.util.function.Function;

/** Creates the queues of a data service for the {@link DeviceRequestLimiter}. */
class TaskStateFactory implements Function<Object, TaskLimiterState> {

    @Override
    public TaskLimiterState apply(Object serviceId) {
        // The service queue gets an initial limit and no ceiling; the device queue cache is sized
        // by the dispatcher's high watermark.
        return new TaskLimiterState(
                new RequestQueue(new ConcurrentRequestLimiter(DeviceRequestLimiter.INITIAL_LIMIT.get())),
                new LruCache(RequestDispatcher.highWatermarkConstant.get()));
    }
}

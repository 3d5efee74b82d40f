package com.peldavik.maintenance.rpc;

import java.util.function.Function;

/** Creates the queue of a volume for the {@link VolumeRequestLimiter}. */
class VolumeQueueFactory implements Function<Object, RequestQueue> {

    @Override
    public RequestQueue apply(Object volume) {
        // Every volume gets its own limiter with the same bounds; the volume object is not looked
        // at.
        return new RequestQueue(new ConcurrentRequestLimiter(
                VolumeRequestLimiter.INITIAL_LIMIT.get(), VolumeRequestLimiter.MAX_LIMIT.get()));
    }
}

package com.peldavik.maintenance.rpc;

import java.util.function.Function;

/** Creates the queue of a target service for the {@link RequestDispatcher}. */
class TargetToLimiterFunction implements Function<Object, RequestQueue> {

    @Override
    public RequestQueue apply(Object target) {
        // Every target gets its own limiter with the same initial limit and ceiling; the target
        // object is not looked at.
        return new RequestQueue(new ConcurrentRequestLimiter(
                RequestDispatcher.initialLimitConstant.get(), RequestDispatcher.maxJniLimitConstant.get()));
    }
}

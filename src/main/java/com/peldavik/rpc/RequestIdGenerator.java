package com.peldavik.rpc;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out the call ids of the RPCs this process sends, unique until they wrap around. */
final class RequestIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    static int nextId() {
        // The first id is 1; after Integer.MAX_VALUE the next id wraps to Integer.MIN_VALUE.
        return lastId.incrementAndGet();
    }
}

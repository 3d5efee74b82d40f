/*
 * Collects a fixed number of DeviceInfo results and, when the last expected one arrives, passes
 * the non-null ones to a wrapped callback.
 */
package com.peldavik.registryclient;

import com.google.common.collect.Lists;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.foundation.concurrent.Callback;

import java.util.List;

class ResultAggregator extends Callback {

    ResultAggregator(int expectedResults,
            Callback callback) {
        super();
        // The callback fires only when a collect brings the count exactly to zero, so with 0
        // expected it never fires here.
        this.pendingCount = expectedResults;
        this.callback = callback;
        this.results = Lists.newArrayList();
    }

    /**
     * Example: expected 3, results A, null, B give onSuccess with [A, B] on the third call; a
     * fourth call drops the count to -1 and fires nothing.
     */
    public synchronized void collect(final DeviceInfo result) {
        if (result != null) {
            results.add(result);
        }

        --pendingCount;

        if (pendingCount == 0) {
            callback.onSuccess(results);
        }
    }

    public void assertNotReached(Void t) {
        assert false : "This block should be unreachable.";
    }

    @Override
    public void handle(Object o) {
        collect((DeviceInfo) o);
    }

    @Override
    public void onError(Object o) {
        assertNotReached((Void) o);
    }

    private final List<DeviceInfo> results;

    private final Callback callback;

    private int pendingCount;
}

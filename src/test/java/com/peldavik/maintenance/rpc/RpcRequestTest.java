package com.peldavik.maintenance.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.foundation.concurrent.Callback;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The backlog order of requests: higher priority first, then the earlier request, and a retried
 * request goes behind the fresh ones its penalty passes.
 */
class RpcRequestTest {

    private static RpcRequest request(int priority, long sequence) {
        RpcRequest request = new RpcRequest("test.order-1", priority, null) {
            @Override
            public void deliver(Callback responseHandler) {
            }
        };
        request.sequence = sequence;
        return request;
    }

    @Test
    void backlogTakesEarlierRequestsFirstAndRetriedOnesLater() {
        RpcRequest first = request(1, 1);
        RpcRequest second = request(1, 2);
        RpcRequest urgent = request(2, 3);
        TreeSet<RpcRequest> backlog = new TreeSet<>(List.of(second, urgent, first));
        // Priority 2 leads whatever its sequence; then the equal priorities go by sequence, 1
        // before 2.
        assertEquals(List.of(urgent, first, second), List.copyOf(backlog));

        // A TreeSet must not see an element's order change while it holds it, so the request is
        // taken out before its penalty and put back after.
        backlog.remove(first);
        first.addPenalty();
        backlog.add(first);
        assertEquals(List.of(urgent, second, first), List.copyOf(backlog));
    }
}

package com.peldavik.maintenance.rpc;

import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The requests of one target: those holding a slot of the limiter and, in priority order, those
 * waiting for one. Used on the maintenance thread only.
 */
class RequestQueue implements CacheEntry {

    private final RequestLimiterBase limiter;

    // Requests waiting for a slot, highest priority first.
    private final SortedSet<AbstractRpcRequest> backlog = new TreeSet<>();

    private final RateCounter responseRate = new RateCounter();
    private final RateCounter rejectRate = new RateCounter();

    RequestQueue(RequestLimiterBase limiter) {
        this.limiter = limiter;
    }

    /** Gives the request a slot, or queues it if there is none free (or others wait already). */
    AdmissionResult admit(AbstractRpcRequest request) {
        // A non-empty backlog keeps a new request from taking a freed slot ahead of
        // higher-priority requests that are already waiting.
        if (backlog.isEmpty() && limiter.tryAcquire(request)) {
            return AdmissionResult.CAN_SEND;
        }
        // The TreeSet orders by compareTo, so a request that compares equal to a queued one is not
        // added.
        boolean added = backlog.add(request);
        assert added : "Queue already contains an equal request: " + request;
        return AdmissionResult.QUEUED;
    }

    /**
     * The request failed with an overload error: its slot is given back (which lowers the limit)
     * and it waits in the queue to be sent again.
     *
     * @return true if the request has to go to another target (never: it stays at this one)
     */
    boolean failRequest(AbstractRpcRequest request, RPC.ErrorType errorType) {
        // The slot is returned first, then the request waits for a new slot like any other.
        discard(request);
        boolean added = backlog.add(request);
        assert added : "Queue already contains an equal request: " + request;
        return false;
    }

    /** The request failed: its slot is given back, which lowers the limit. */
    void discard(AbstractRpcRequest request) {
        rejectRate.record();
        limiter.cancel(request);
    }

    /** The request completed or was cancelled: its slot (or its queue place) is freed. */
    void remove(AbstractRpcRequest request) {
        // A queued request holds no slot, so dropping it from the backlog is enough and it is not
        // counted as a response.
        if (backlog.remove(request)) {
            return;
        }
        responseRate.record();
        limiter.release(request);
    }

    /** @return the queued requests that got a slot now, in priority order */
    Collection<AbstractRpcRequest> drainReady() {
        List<AbstractRpcRequest> ready = new ArrayList<>();
        Iterator<AbstractRpcRequest> iterator = backlog.iterator();
        while (iterator.hasNext()) {
            AbstractRpcRequest request = iterator.next();
            // Draining stops at the first refusal, so lower-priority requests never overtake it.
            if (!limiter.tryAcquire(request)) {
                break;
            }
            iterator.remove();
            ready.add(request);
        }
        return ready;
    }

    @Override
    public boolean isEvictable() {
        // A queue is evictable only with nothing queued and nothing in flight, so eviction drops
        // no request.
        return backlog.isEmpty() && !limiter.hasInFlight();
    }

    /** @return one row: in-flight, limit, responses/s, overload-rejects/s, queue length */
    List describe() {
        return Collections.singletonList(Arrays.asList(
                String.valueOf(limiter.getInFlightCount()),
                String.valueOf(limiter.getLimit()),
                responseRate.formatRate(),
                rejectRate.formatRate(),
                String.valueOf(backlog.size())));
    }

    @Override
    public String toString() {
        return "in-flight: " + limiter.getInFlightCount() + "/" + limiter.getLimit()
                + ", queued: " + backlog.size();
    }
}

/*
 * Defines four process-wide metrics of the RPC server as static fields, named under
 * "/rpc/server/": two counters of events and two gauges of requests still open. The private
 * constructor keeps the class from being instantiated.
 */
package com.peldavik.foundation.pbrpc.server;

import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.Metrics;

/** Metrics of the RPC server connections, shared by all servers of the process. */
public final class RpcMetrics {

    public static final Counter3 requestsReceived = new Counter3("/rpc/server/requests_received",
            Metrics.MetricDescription.Unit.NO_UNIT, "Requests received on all connections");

    public static final Gauge3 requestsInFlight = new Gauge3("/rpc/server/requests_in_flight",
            Metrics.MetricDescription.Unit.NO_UNIT, "Requests received and not yet answered");

    /**
     * Covers only the later part of a request's life, after dispatch, where requestsInFlight
     * starts at receipt.
     */
    public static final Gauge3 dispatchedRequests = new Gauge3("/rpc/server/dispatched_requests",
            Metrics.MetricDescription.Unit.NO_UNIT, "Requests handed to the dispatcher and not yet answered");

    public static final Counter3 blockedConnections = new Counter3("/rpc/server/blocked_connections",
            Metrics.MetricDescription.Unit.NO_UNIT, "Times a connection was blocked by admission control");

    private RpcMetrics() {
    }
}

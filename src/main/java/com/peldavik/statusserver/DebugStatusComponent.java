/*
 * Acts as the RPC client's retry tracker and serves a debug page of its calls. startTrace opens a
 * trace in inFlight under the initial call id, recordStuck and markStuckFinished add and drop
 * entries of stuck, and finish takes a trace out of inFlight and keeps it in the bounded recent
 * list when it was retried or traceAll is set. Every mutation holds the object's monitor, and
 * render copies the three collections under that same lock before building HTML outside it.
 */
package com.peldavik.statusserver;

import com.google.protobuf.Message;
import com.peldavik.foundation.Clock;
import com.peldavik.rpc.RetryTracker;
import com.peldavik.rpc.RpcCallTrace;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the RPCs of a client as its retry tracker and shows the stuck calls, the calls in
 * flight that were retried, and the last finished calls that were retried (with traceAll, as in
 * debug logging, every finished call).
 */
public class DebugStatusComponent extends StatusPage implements RetryTracker {
    /**
     * How many finished calls are kept for the page.
     */
    private static final int RECENT_CALLS = 100;

    /**
     * When true, finish keeps every finished call, not only the retried ones, and the heading of
     * the last section changes to match.
     */
    private final boolean traceAll;
    /**
     * Insertion-ordered, so the retried-in-flight section lists calls in the order they started; a
     * second startTrace with the same id replaces the earlier trace.
     */
    private final Map<Integer, RpcCallTrace> inFlight = new LinkedHashMap<>();
    private final Map<Integer, RpcCallTrace> stuck = new LinkedHashMap<>();
    private final Deque<RpcCallTrace> recent = new ArrayDeque<>();

    public DebugStatusComponent(boolean traceAll) {
        this.traceAll = traceAll;
    }

    @Override
    public synchronized RpcCallTrace startTrace(int initialCallId, long startTimeNanos, int callIndex,
                                                int callTotal, int priority, Message request) {
        RpcCallTrace trace = new RpcCallTrace(initialCallId, Clock.currentTimeMillis(), callIndex,
                callTotal, priority, request);
        inFlight.put(initialCallId, trace);
        return trace;
    }

    @Override
    public synchronized void recordStuck(int initialCallId, long startTimeNanos, int callIndex,
                                         int callTotal, int priority, Message request) {
        // Reuses the in-flight trace when there is one, so the stuck section shows the same object
        // that keeps recording retries; a fresh trace is made only for a call this tracker never
        // started.
        RpcCallTrace trace = inFlight.get(initialCallId);
        if (trace == null) {
            trace = new RpcCallTrace(initialCallId, Clock.currentTimeMillis(), callIndex, callTotal,
                    priority, request);
        }
        // Stays listed until markStuckFinished removes it; finish does not touch this map.
        stuck.put(initialCallId, trace);
    }

    @Override
    public synchronized void markStuckFinished(int initialCallId) {
        stuck.remove(initialCallId);
    }

    @Override
    public synchronized void finish(int initialCallId) {
        // Removing first makes a second finish, or a finish for an unknown id, do nothing.
        RpcCallTrace trace = inFlight.remove(initialCallId);
        if (trace != null && (traceAll || trace.isRetried())) {
            // Newest first; with 100 traces held, the 101st pushes the oldest off the tail, so at
            // most RECENT_CALLS remain.
            recent.addFirst(trace);
            if (recent.size() > RECENT_CALLS) {
                recent.removeLast();
            }
        }
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        List<RpcCallTrace> stuckCalls;
        List<RpcCallTrace> retriedInFlight = new ArrayList<>();
        List<RpcCallTrace> finished;
        // The lists are copied under the lock so tracker callbacks can go on while the HTML is
        // built; the trace objects themselves are shared, not copied.
        synchronized (this) {
            stuckCalls = new ArrayList<>(stuck.values());
            for (RpcCallTrace trace : inFlight.values()) {
                if (trace.isRetried()) {
                    retriedInFlight.add(trace);
                }
            }
            finished = new ArrayList<>(recent);
        }
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        appendTraces(builder, "Stuck calls", stuckCalls);
        appendTraces(builder, "Retried calls in flight", retriedInFlight);
        appendTraces(builder, traceAll ? "Last finished calls" : "Last finished retried calls", finished);
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    private static void appendTraces(StringBuilder builder, String heading, List<RpcCallTrace> traces) {
        // The heading carries the count, for example "Stuck calls (3)".
        builder.append("<h2>").append(heading).append(" (").append(traces.size()).append(")</h2>\n");
        for (RpcCallTrace trace : traces) {
            builder.append(trace.toHtml()).append('\n');
        }
    }

    @Override
    public String getTitle() {
        return "RPC Client Debug";
    }

    @Override
    public String getPath() {
        return "/rpc_debug";
    }
}

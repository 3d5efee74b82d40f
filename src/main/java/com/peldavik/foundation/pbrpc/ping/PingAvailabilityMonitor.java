/*
 * Tracks whether remote services can be reached by sending them ping requests over an RPC
 * transport and matching the replies. startMonitoring and stopMonitoring keep reference-counted
 * ServiceEntry records in two maps, one keyed by address and one by token, both guarded by the
 * monitoredByAddress lock. The run loop executes queued MonitorTasks and calls sendPings once per
 * interval, which marks entries whose last reply is older than TIMEOUT_MS as unavailable.
 * handlePingResponse matches a reply by its token, marks the entry available, stores the peer's
 * reported start time to detect restarts, and notifies listeners after releasing the lock.
 * registerHandlers must be called for this instance to answer pings sent by other monitors.
 */
package com.peldavik.foundation.pbrpc.ping;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.SERVICEPING;
import com.google.protobuf.ByteString;
import com.google.protobuf.DiscardUnknownFieldsParser;
import com.google.protobuf.Parser;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.LifecycleThread;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.AvailabilityListener;
import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge3;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.MessageType;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.proto.RPC.RPCHeader.RequestHeader;
import com.peldavik.proto.SERVICEPING.ServicePingRequest;
import com.peldavik.proto.SERVICEPING.ServicePingRequest.Builder;
import com.peldavik.proto.SERVICEPING.ServicePingResponse;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A monitor that uses 'ping' to verify the availability of services and monitors if a service was restarted.
 *
 * An availability ping to a remote service is send regularly through {@link #sendPings} and a
 * service is considered unavailable if no response for a period of {@link #TIMEOUT_MS} milliseconds was
 * received. The monitor also reports the start time of responding services to the
 * {@link AvailabilityListener#onServiceRestarted} method and logs detected restarts.
 *
 * Each monitored service has its own token that is sent to them and receives back in their response.
 * This is required in order to make sure that the response we gather is not from a previously monitored
 * service with the same address.
 *
 */
public class PingAvailabilityMonitor extends LifecycleThread implements AvailabilityMonitor {

    /**
     * Both parsers wrap the generated protobuf parsers so that unknown fields in incoming ping
     * messages are dropped rather than kept.
     */
    static final Parser<SERVICEPING.ServicePingRequest> REQUEST_PARSER =
            DiscardUnknownFieldsParser.wrap(SERVICEPING.ServicePingRequest.parser());

    static final Parser<SERVICEPING.ServicePingResponse> RESPONSE_PARSER =
            DiscardUnknownFieldsParser.wrap(SERVICEPING.ServicePingResponse.parser());

    private static final Counter3 PING_SENT = new Counter3("/rpc/availability/ping_sent",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Total number of ping packets sent");
    
    final static Counter3 PING_RECEIVED = new Counter3("/rpc/availability/ping_received",
            Metrics.MetricDescription.Unit.NO_UNIT,
            ("Total number of ping packets received"));

    final static Counter3 OVERFLOW_DROP = new Counter3("/rpc/availability/overflow_drop",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Total number of ping packets dropped due to Queue overflow");

    private static final Counter3 PING_RESPONSE = new Counter3("/rpc/availability/ping_response",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Total number of ping responses received");
    
    private static final Counter3 PING_OUTDATED = new Counter3("/rpc/availability/ping_outdated",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Total number of outdated ping responses received");

    private final static LatencyHistogramMetric PING_ROUND_DURATION = new LatencyHistogramMetric(
            "/rpc/availability/ping_round_duration",
            "Duration of a ping round, i.e. a ping of all connected servers",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    private static final Counter3 ALL_SERVICES_UNAVAILABLE = new Counter3(
            "/rpc/availability/all_services_unavailable",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times all services were marked as unavailable");

    private static final Counter3 SERVICE_DETECTED_UNAVAILABLE = new Counter3(
            "/rpc/availability/service_detected_unavailable",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Total number of times a service was deemed unavailable");

    private static final Counter3 SERVICE_DETECTED_AVAILABLE = new Counter3(
            "/rpc/availability/service_detected_available",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Total number of times a service was deemed available");

    /**
     * Kept equal to the number of monitored entries whose available flag is false: raised when
     * sendPings flips an entry to unavailable, lowered when a response flips it back or when
     * stopMonitoring removes an entry that is still unavailable.
     */
    private static final Gauge3 CURRENT_UNAVAILABLE_SERVICES = new Gauge3(
            "/rpc/availability/current_unavailable_services",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Current number of unavailable services");

    /**
     * handlePingResponse discards a response as outdated if its echoed send timestamp is more than
     * this many milliseconds old.
     */
    static final IntegerConstant MAX_RTT_MS = new IntegerConstant("availability.max_rtt_ms", 10 * 1000);

    // ping every 5 seconds
    static final IntegerConstant INTERVAL_MS = new IntegerConstant("availability.interval_ms", 5000);

    // timeout after 30 seconds
    static final IntegerConstant TIMEOUT_MS = new IntegerConstant("availability.timeout_ms", 30 * 1000);

    /**
     * Sets the capacity of the task queue; run also drains at most a tenth of it per iteration,
     * which is 100 with the default.
     */
    private final static IntegerConstant QUEUE_LENGTH = new IntegerConstant("availability.queueLength", 1000);

    /**
     * Header for outgoing pings; interface 10001 and procedure 1 are the same ids under which
     * registerHandlers installs the ping handler, so a peer running this monitor routes the
     * request to that handler.
     */
    private final static RPC.RPCHeader PING_REQUEST_HEADER = RPC.RPCHeader.newBuilder().setCallId(1).setMessageType(
            RPC.MessageType.RPC_REQUEST).setRequestHeader(RPC.RPCHeader.RequestHeader.newBuilder().setInterfaceId(
            10001).setProcId(1)).build();

    /**
     * PingResponseTask uses this header for replies; it carries a success message type and the
     * same interface and procedure ids as the request.
     */
    final static RPC.RPCHeader PING_RESPONSE_HEADER = RPC.RPCHeader.newBuilder().setCallId(0).setMessageType(
            RPC.MessageType.RPC_RESPONSE_SUCCESS).setRequestHeader(RPC.RPCHeader.RequestHeader.newBuilder().setInterfaceId(
            10001).setProcId(1)).build();

    final RpcTransport client;

    /** Services indexed by InetSocketAddress. */
    private final Map<InetSocketAddress, ServiceEntry> monitoredByAddress;

    /** Same services as in monitoredByAddress indexed by token. */
    private final Map<ByteString, ServiceEntry> monitoredByToken;

    /**
     * The list is copy-on-write so listeners can be added while sendPings or handlePingResponse
     * iterate over it without holding a lock.
     */
    private final Collection<AvailabilityListener> listeners;

    /** Queue used for pending tasks, mainly responses (to avoid blocking main thread). */
    final BlockingQueue<MonitorTask> queue;

    /**
     * The ping interval is read once here and then used by run to pace the ping rounds.
     */
    private final long intervalMs;

    /**
     * When the local service was started. This information is attach to ping responses, so other
     * instances can determine if we have been restarted.
     */
    final long serviceStartMs;

    /**
     * Supplies per-entry tokens. It starts at 1 and is incremented before use, so the first token
     * is the hex string "2". An address that is removed and added again gets a fresh token, so
     * late replies carrying the old token no longer match.
     */
    private long tokenCounter;

    public PingAvailabilityMonitor(RpcTransport client) {
        super("PingServAvailMon");

        this.client = client;

        monitoredByAddress = new HashMap<InetSocketAddress, ServiceEntry>();
        monitoredByToken = new HashMap<ByteString, ServiceEntry>();
        listeners = new CopyOnWriteArrayList<AvailabilityListener>();
        queue = new ArrayBlockingQueue<MonitorTask>(QUEUE_LENGTH.get());

        tokenCounter = 1;

        intervalMs = INTERVAL_MS.get();
        // Captured once per monitor instance; PingResponseTask puts it in every reply so that
        // peers can tell when this instance was recreated.
        serviceStartMs = Clock.currentTimeMillis();
    }

    @Override
    @SuppressWarnings("element-type-mismatch")
    public boolean startMonitoring(InetSocketAddress address) {
        // Every read and change of both maps happens under this single lock, which also covers
        // monitoredByToken.
        synchronized (monitoredByAddress) {
            ServiceEntry entry = monitoredByAddress.get(address);

            boolean avail = true;
            // A new entry starts as available, with lastSeenMs set to now, so the caller gets true
            // and the service has a full TIMEOUT_MS before it can be marked unavailable.
            if (entry == null) {
                ++tokenCounter;
                entry = new ServiceEntry(ByteString.copyFromUtf8(Long.toString(tokenCounter, 16)), address);
                monitoredByAddress.put(address, entry);
                monitoredByToken.put(entry.token, entry);
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "Start monitoring service (s:%s #:%d token:%s)", address, address.hashCode(),
                            entry.token.toStringUtf8());
                }
            } else {
                // For an existing entry the current flag is returned and only the reference count
                // grows.
                avail = entry.available;
            }
            entry.refCount += 1;

            return avail;
        }
    }

    @Override
    public void stopMonitoring(InetSocketAddress address) {
        synchronized (monitoredByAddress) {
            ServiceEntry entry = monitoredByAddress.get(address);

            assert entry != null;
            assert entry.refCount > 0 : entry.refCount;

            if (entry != null) {
                if (entry.refCount > 0) {
                    entry.refCount -= 1;

                    // Only the last stopMonitoring call for an address removes it from both maps.
                    // After two startMonitoring calls, the first stop leaves refCount at 1 and
                    // pinging continues.
                    if (entry.refCount == 0) {
                        ServiceEntry e = monitoredByAddress.remove(address);
                        monitoredByToken.remove(entry.token);
                        // An unavailable entry was counted in the gauge, so removing it must lower
                        // the gauge to keep the gauge equal to the unavailable entries that
                        // remain.
                        if (!e.available) {
                            CURRENT_UNAVAILABLE_SERVICES.decrement();
                        }

                        if (Logging.isDebug()) {
                            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                    "Removed from list of monitored services (s:%s)", address);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void addListener(AvailabilityListener l) {
        assert l != null;

        listeners.add(l);
    }

    /**
     * Installs the handler that answers incoming pings; without this call, this process sends no
     * replies to pings from other monitors.
     */
    public void registerHandlers(RequestDispatcher dispatcher) {
        PingRequestHandler pingHandler = new PingRequestHandler(this);
        dispatcher.register(10001, 1, pingHandler);
    }

    //
    // Thread implementation
    //

    @Override
    public void shutdown() {
        // Stopping depends on interruption: a blocked poll throws InterruptedException, and an
        // interrupt seen by the loop check ends the while loop.
        interrupt();
    }

    @Override
    public void run() {
        notifyStarted();

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "PingAvailability monitor started, ping every %d ms, timeout %d ms", intervalMs, TIMEOUT_MS.get());
        }

        final int maxRequestsPerIteration = QUEUE_LENGTH.get() / 10;

        try {
            // Starts at zero so the first poll returns at once, and the first ping round starts on
            // the first iteration because lastPingTime is also zero.
            long timeoutMs = 0;

            long now;
            long lastPingTime = 0;

            final Collection<MonitorTask> requests = new LinkedList<MonitorTask>();

            while (!interrupted()) {
                // Waits no longer than the time until the next ping round is due, because this one
                // thread serves both queued tasks and pings.
                MonitorTask event = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
                if (event != null) {
                    // Each iteration runs one polled task plus up to maxRequestsPerIteration
                    // drained tasks, 101 in total with the default queue length, before the ping
                    // deadline is checked again.
                    event.execute();
                    // instead of only taking a single request,
                    // batch up to maxRequestsPerIteration of the queued ones
                    queue.drainTo(requests, maxRequestsPerIteration);
                    for (MonitorTask r : requests) {
                        r.execute();
                    }
                    requests.clear();
                }

                now = Clock.currentTimeMillis();
                // Example with a 5000 ms interval: a task that arrives 1200 ms after a round sets
                // the next wait to 3800 ms; once more than 5000 ms have passed, a new round starts
                // and the wait resets to the full interval.
                if ((lastPingTime + intervalMs) < now) {
                    sendPings();
                    lastPingTime = now;
                    timeoutMs = intervalMs;
                } else {
                    timeoutMs = intervalMs - (now - lastPingTime);
                }

                assert timeoutMs >= 0;
            }

            Logging.logMessage(Logging.LEVEL_INFO, this, "service monitor shutdown complete");

            notifyStopped();
        } catch (InterruptedException e) {
        } catch (Throwable err) {
            Logging.logError(this, "PingServiceAvailabilityMonitor crashed", err);

            notifyCrashed(err);
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "PingServiceAvailabilityMonitor shut down complete.");
        notifyStopped();
    }

    private void sendPings() {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Sending pings");
        }

        BucketedTimer timer = PING_ROUND_DURATION.startTimer();
        long now = Clock.currentTimeMillis();

        SERVICEPING.ServicePingRequest.Builder requestBuilder = SERVICEPING.ServicePingRequest.newBuilder()
                .setLocalTimestampMs(now);

        // collect services that are newly detected as unavailable
        // defer the actual unavailable handling, since we are holding a global lock
        // and don't know how the listener reacts
        List<InetSocketAddress> newlyUnavailableServices = new ArrayList<InetSocketAddress>();
        List<ServiceEntry> services;
        synchronized (monitoredByAddress) {
            // The entries are copied under the lock so that pings are sent and listeners are
            // called without holding it; an entry removed in the meantime can still receive one
            // ping in this round.
            services = new ArrayList<ServiceEntry>(monitoredByAddress.values());
        }

        // if all services became unavailable in this round we log it loudly
        boolean allServicesDown = !services.isEmpty();
        // Every entry is pinged each round, including unavailable ones, so a reply can mark it
        // available again. The shared builder is given each entry's token and this transport's
        // local port as the reply port before each build.
        for (ServiceEntry entry: services) {
            // Example with the default 30000 ms timeout: an entry last seen at 100000 becomes
            // unavailable in the first round at or after 130000.
            boolean timedOut = entry.lastSeenMs + TIMEOUT_MS.get() <= now;
            // Only the change from available to unavailable is recorded here. An entry that is
            // already unavailable takes the else branch, which also clears allServicesDown, so the
            // warning below fires only when every entry times out in the same round.
            if (timedOut && entry.available) {
                newlyUnavailableServices.add(entry.address);
                entry.available = false;
                CURRENT_UNAVAILABLE_SERVICES.increment();
            } else {
                allServicesDown = false;
            }

            // also send a ping to unavailable services, if we receive a response we mark
            // them as available again

            client.send(PING_REQUEST_HEADER,
                    requestBuilder.setTokenBytes(entry.token).setRespondToPort(client.getLocalPort()).build(),
                    entry.address);
            PING_SENT.increment();
        }

        if (allServicesDown) {
            synchronized (monitoredByAddress) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "All remote services %s are currently marked as unavailable. " +
                                "Please check your service and network configuration to make " +
                                "sure that your Peldavik services can communicate with each other " +
                                "via TCP and UDP.", monitoredByAddress.keySet());
            }
            ALL_SERVICES_UNAVAILABLE.add(1L);
        }

        // Logging and listener calls happen after the loop and outside the lock, once for each
        // newly unavailable address.
        for (InetSocketAddress address: newlyUnavailableServices) {
            SERVICE_DETECTED_UNAVAILABLE.increment();
            Logging.logMessage(Logging.LEVEL_INFO, this, "Service availability changed to UNAVAILABLE (s:%s)",
                    address);

            for (AvailabilityListener l: listeners) {
                l.onAvailabilityChanged(false, address);
            }
        }

        // The timer value is divided by 1000 and compared with the ping interval; a round that
        // lasts at least one interval is logged as an error.
        long durationMs = timer.stop() / 1000;
        if (durationMs >= INTERVAL_MS.get()) {
            synchronized (monitoredByAddress) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Availability ping took too long (#servers: %d, duration: %dms)",
                        monitoredByAddress.size(), durationMs);
            }
        }
    }

    @Override
    public Map getServiceStatus() {
        // A TreeMap sorts the keys by their string form. Each key holds the address, the token in
        // parentheses and the last-seen time, and each value is the availability flag as a string.
        Map retState = new TreeMap();
        synchronized (monitoredByAddress) {
            for (Map.Entry<InetSocketAddress, ServiceEntry> e: monitoredByAddress.entrySet()) {
                String key = e.getKey().toString() + " (" + e.getValue().token.toStringUtf8() + ") @ "
                        + e.getValue().lastSeenMs;
                retState.put(key, Boolean.toString(e.getValue().available));
            }
        }
        return retState;
    }

    final void handlePingResponse(InetSocketAddress address, SERVICEPING.ServicePingResponse response) {
        PING_RESPONSE.increment();

        // The response echoes the timestamp this monitor put in the request. With the default
        // 10000 ms limit, a ping sent at 1000 and answered at 12000 is dropped because 11000 <
        // 12000.
        if (response.getRemoteTimestampMs() + MAX_RTT_MS.get() < Clock.currentTimeMillis()) {
            // Outdated response
            PING_OUTDATED.increment();
            return;
        }

        boolean serviceBecomingAvailable = false;
        ServiceEntry e = null;
        synchronized (monitoredByAddress) {
            // Matching by token rather than by sender address ignores replies meant for entries
            // that were removed and added again under a new token; a response without a token
            // never matches.
            if (response.hasToken()) {
                e = monitoredByToken.get(response.getTokenBytes());
            }

            if (e != null) {
                serviceBecomingAvailable = !e.available;
                e.available = true;
                e.lastSeenMs = Clock.currentTimeMillis();
                // A start time is stored only if it is non-zero and newer than the stored one, so
                // an older or repeated value never replaces it.
                if (response.getServiceStartTimestampMs() != 0
                        && response.getServiceStartTimestampMs() > e.serviceStartMs) {
                    // If serviceStartMs is 0, this is the first time we're pinging this service,
                    // ie it's the first response we're receiving. Otherwise, we want to log only
                    // in the case the service is really restarting. That is, it's start time is
                    // different than the one we got in its previous ping responses. Then we update
                    // it, so the next time this information is sent by the other service, we can
                    // detect if it's currently restarted or not.
                    if (e.serviceStartMs != 0) {
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "Service %s has been restarted (current start time %s, previous start time %s)",
                                address, Instant.ofEpochMilli(response.getServiceStartTimestampMs()).toString(),
                                Instant.ofEpochMilli(e.serviceStartMs).toString());
                    }
                    e.serviceStartMs = response.getServiceStartTimestampMs();
                }
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Ping response from service not monitored: %s #:%d", address, address.hashCode());
            }
        }

        // The counter and the gauge change only on the change from unavailable to available, which
        // mirrors the increment done in sendPings.
        if (serviceBecomingAvailable) {
            SERVICE_DETECTED_AVAILABLE.increment();
            CURRENT_UNAVAILABLE_SERVICES.decrement();
            Logging.logMessage(Logging.LEVEL_INFO, this, "Service availability changed to AVAILABLE (s:%s)",
                    address);
        }

        // Listeners are called for every matched response, not only when the state changes, so
        // onAvailabilityChanged(true) and onServiceRestarted repeat each ping interval with the
        // currently stored start time.
        if (e != null) {
            for (AvailabilityListener l: listeners) {
                l.onAvailabilityChanged(true, e.address);
                l.onServiceRestarted(e.serviceStartMs, e.address);
            }
        }
    }
}

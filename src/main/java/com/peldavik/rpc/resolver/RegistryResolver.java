/*
 * Resolves RPC target strings to endpoint lists by trying sources in a fixed order: a direct
 * address, the cache, the config resolver for registry targets, a local-only broadcast with a
 * local database fallback for registry devices, the local targets for services, and finally a
 * registry RPC. The constructor stores config and store only; start must run before any path that
 * uses the two service clients or the local targets. start also schedules two periodic refresh
 * tasks, which can drive resolveBatch. Concurrent registry resolves of one target are coalesced
 * through the ResolveStore, and updateTargets writes results into the shared cache before it
 * notifies every waiter.
 */
package com.peldavik.rpc.resolver;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RESOLVER;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LabeledCounter;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.SimpleCounter;
import com.peldavik.net.Resolver;
import com.peldavik.proto.LOCALONLYRESOLVERServiceClient;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.RESOLVER.ConnectionType;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.proto.RESOLVER.QosSettings;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchRequest;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchRequest.Builder;
import com.peldavik.proto.RESOLVER.ResolveTargetBatchResponse;
import com.peldavik.proto.RESOLVER.ResolveTargetRequest;
import com.peldavik.proto.RESOLVER.ResolveTargetResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.NetworkQos;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetResolver;
import com.peldavik.rpc.TargetType;
import com.peldavik.rpc.Endpoint;
import com.peldavik.rpc.TransportType;

import lombok.SneakyThrows;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Resolves RPC client targets to endpoints, using a cache, the registry
 * config and the registry.
 */
public class RegistryResolver implements TargetResolver {
    /**
     * Counts each endpoint dropped by removeUnresolved, labeled with the host string it failed to
     * resolve.
     */
    private static final LabeledCounter unresolvableCounter = new LabeledCounter(
            "/rpc/registry/unresolvable_addresses", Metrics.MetricDescription.Unit.NO_UNIT,
            "Unsuccessful attempts to resolve a hostname");
    /**
     * Package-visible so LocalDbCallback can count each lookup it makes in the local registry
     * database after a broadcast returns nothing or fails.
     */
    static final SimpleCounter localDbResolveCounter = new SimpleCounter(
            "/rpc/resolver/resolve_registry_device_via_local_registry_db", Metrics.MetricDescription.Unit.NO_UNIT,
            "Resolves of Registry device via local Registry database replica");

    /**
     * Incremented once for each registry-device resolve that goes out as a local-only broadcast.
     */
    private static final SimpleCounter broadcastResolveCounter = new SimpleCounter(
            "/rpc/resolver/resolve_registry_device_via_broadcast", Metrics.MetricDescription.Unit.NO_UNIT,
            "Resolves of Registry device via local Registry database replica");

    /**
     * Timer started in resolveViaRegistry for single-target registry requests.
     */
    private static final LatencyHistogramMetric resolveRegistryLatency = new LatencyHistogramMetric(
            "/rpc/resolve_latency/registry",
            "latency of resolve operations via the registry in milliseconds",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    /**
     * Timer started in resolveBatch, just before a batch request is sent.
     */
    private static final LatencyHistogramMetric resolveBatchLatency = new LatencyHistogramMetric(
            "/rpc/resolve_latency/registry_batch",
            "latency of batch resolve operations via the registry in milliseconds",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    /**
     * Period of the full cache refresh task scheduled in start; the same value also bounds that
     * task's random initial delay.
     */
    private static final TimeConstant cacheRefreshInterval =
            new TimeConstant("resolver.cacheRefreshIntervalMs",
                    1, TimeUnit.MINUTES);

    // Do an aggressive refresh of registry targets that were not yet resolved.
    private static final TimeConstant emptyTargetsRefreshInterval =
            new TimeConstant("resolver.cacheRefreshIntervalForEmptyTargetsMs",
                    7, TimeUnit.SECONDS);

    /**
     * Applies only to direct targets and is ANDed with the constructor's encryptTraffic flag, so
     * either one set to false turns encryption off.
     */
    private static final BooleanConstant directEncryptTraffic = new BooleanConstant(
            "rpc.directTargetEncryptTraffic", true);

    /**
     * Package-visible because LocalDbCallback and TargetCallback write resolved endpoints, or
     * invalidations, straight into it.
     */
    final ResolverCache cache = new ResolverCache();
    /**
     * Shared with the callbacks that handle registry responses; each waiter registered here is
     * notified once when its target resolves or fails.
     */
    final ResolveStore store;
    private final ResolverConfig config;
    private final boolean encryptTraffic;

    /**
     * Both clients are null until start is called, so a registry resolve before start fails on
     * them.
     */
    private REGISTRYRESOLVERServiceClient registryClient;
    private LOCALONLYRESOLVERServiceClient localOnlyClient;

    // May be null.
    ResolverTargets targets;

    // Timestamps at which the cache was last refreshed.
    long lastRefreshTime;
    /**
     * Exposed through the getters below; no shown code assigns either timestamp.
     */
    long lastBatchRefreshTime;

    /**
     * Does no I/O and schedules nothing; start supplies the clients, the local targets and the
     * refresh tasks.
     */
    public RegistryResolver(ResolverConfig config,
                            ResolveStore store, boolean encryptTraffic) {
        this.config = config;
        this.store = store;
        this.encryptTraffic = encryptTraffic;
    }

    public void start(REGISTRYRESOLVERServiceClient registryClient,
                      LOCALONLYRESOLVERServiceClient localOnlyClient,
                      ScheduledExecutorService executorService,
                      ResolverTargets targets) {
        this.registryClient = registryClient;
        this.localOnlyClient = localOnlyClient;
        this.targets = targets;

        // The first run is delayed by a random value in [half the interval, the interval), which
        // staggers refreshes between instances: with 60000 ms the first run falls between 30000
        // and 59999 ms, and each later run starts 60000 ms after the previous one ends.
        executorService.scheduleWithFixedDelay(
                new PoliciesHandle(this),
                ThreadLocalRandom.current().nextLong(
                        cacheRefreshInterval.getInMs() / 2,
                        cacheRefreshInterval.getInMs()),
                cacheRefreshInterval.getInMs(), TimeUnit.MILLISECONDS);


        // Same staggering for the refresher of targets that have no endpoints yet: with 7000 ms
        // the first run falls between 3500 and 6999 ms.
        executorService.scheduleWithFixedDelay(
                new EmptyTargetsRefresher(this),
                ThreadLocalRandom.current().nextLong(
                        emptyTargetsRefreshInterval.getInMs() / 2,
                        emptyTargetsRefreshInterval.getInMs()),
                emptyTargetsRefreshInterval.getInMs(), TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isInvalidated(String target) {
        // getOrCreate adds an entry when none exists, so asking about an unknown target leaves an
        // empty entry in the cache, and an entry that is not populated yields false.
        CacheEntry entry = cache.getOrCreate(target);
        return entry.isPopulated() && entry.isInvalidated();
    }

    /**
     * Resolves a target from the endpoint cache or resolves it via the
     * registry and caches the resolved endpoints.
     * @param target the target to resolve
     * @param callback is called back with null if the target was invalidated
     *                 or with the list of endpoints
     */
    @Override
    public void resolve(String target, Callback callback) {
        // Only REGISTRY targets may have an empty remainder after the prefix (the bare "registry:"
        // target); for any other type an empty name is rejected before the cache is touched.
        if (!RpcTargets.hasTargetType(target, TargetType.REGISTRY) &&
                Strings.isNullOrEmpty(RpcTargets.stripTargetPrefix(target))) {
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Invalid target to resolve: ", target));
            return;
        }

        // resolveDirect returns true both on success and on a malformed direct address, because in
        // both cases the callback has already been called.
        if (resolveDirect(target, callback)) {
            return;
        }

        CacheEntry entry = cache.getOrCreate(target);
        // A populated, invalidated entry answers with null and does not resolve again; a populated
        // entry with a null or empty endpoint list falls through and is resolved again below.
        if (entry.isPopulated()) {
            if (entry.isInvalidated()) {
                callback.onSuccess(null);
                return;
            }

            List<Endpoint> cachedEndpoints = entry.getTargets();
            if (cachedEndpoints != null && !cachedEndpoints.isEmpty()) {
                callback.onSuccess(cachedEndpoints);
                return;
            }
        }

       // Registry targets other than UUIDs are handed to the config resolver, and their results
       // are cached through a TargetCallback.
       if (resolveViaConfig(target, callback)) {
           return;
       }

        // If it is a registry device, do a broadcast.
        if (targets != null &&
                RpcTargets.hasTargetType(target, TargetType.REGISTRY_DEVICE)) {
            // Registry-device resolving needs the local targets for its fallback, so this branch
            // is skipped when targets is null and the target then goes to the registry RPC below.
            assert !Strings.isNullOrEmpty(target) :
                    "Empty target must not be of type REGISTRY";
            broadcastResolveCounter.increment();
            // The wrapper passes a non-empty broadcast result straight on, and on an empty result
            // or an error it asks the local registry database instead.
            LocalDbCallback localCallback = new LocalDbCallback(this, callback,
                    target);
            resolveViaRegistry(target, true, localCallback);
            return;
        }

        // Saves a round trip: check if the target is available locally.
        if (targets != null) {
            // A null result means the service is not known locally; a non-null list, even an empty
            // one, is cached and returned without a round trip.
            List<Endpoint> endpoints = targets.resolveService(target);
            if (endpoints != null) {
                cache.setTargets(target, endpoints);
                callback.onSuccess(endpoints);
                return;
            }
        }

        // Last resort: a remote registry RPC, coalesced with other pending resolves of the same
        // target.
        resolveViaRegistry(target, false, callback);
    }

    /**
     * Resolves a direct target to an {@link InetSocketAddress}.
     */
    private boolean resolveDirect(String target, Callback callback) {
        try {
            // A null result means the target is not a direct address, so resolve goes on to the
            // other sources; a malformed direct address throws instead.
            InetSocketAddress address = RpcTargets.parseDirectAddress(target);
            if (address == null) {
                return false;
            }

            // A direct target becomes a single TCP endpoint that keeps the original target string.
            Endpoint endpoint = new Endpoint(target, address,
                    encryptTraffic && directEncryptTraffic.get(), TransportType.TCP);
            callback.onSuccess(Lists.newArrayList(endpoint));
            return true;
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "could not resolve RPC target: %s", e.getMessage());
            // The parse error is reported as NETWORK_ERROR with the exception's message.
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.NETWORK_ERROR, e.getMessage()));
            return true;
        }
    }

    /**
     * True only for REGISTRY targets whose remainder parses with UUID.fromString; the bare
     * "registry:" target has an empty remainder, which does not parse, so it yields false.
     */
    private static boolean isRegistryUuid(String target) {
        if (!RpcTargets.hasTargetType(target, TargetType.REGISTRY)) {
            return false;
        }
        String uuid = RpcTargets.stripTargetPrefix(target);
        try {
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException e) {
            // nevermind, it's not a valid UUID.
            return false;
        }
    }

    private Callback cachingCallback(String target, Callback callback) {
        // Gives callers of the config resolver the same caching that registry responses get: a
        // null result invalidates the entry and a list is stored.
        return new TargetCallback(this, target, callback);
    }

    /**
     * @return true, if the target was resolved via the default config resolver
     * and callback may be used. false if the caller should try another
     * method of resolving the target.
     */
    private boolean resolveViaConfig(String target, Callback callback) {
        if (!RpcTargets.hasTargetType(target, TargetType.REGISTRY)) {
            return false;
        }
        assert !Strings.isNullOrEmpty(target) : "Empty target must not be of type REGISTRY";
        // UUID registry targets fall through to the registry RPC path in resolve.
        if (isRegistryUuid(target)) {
            // Registry UUIDs are not resolved via the config.
            return false;
        }
        // Returning true tells resolve that the callback now belongs to the config resolver and
        // must not be called again here.
        config.resolve(target, cachingCallback(target, callback));
        return true;
    }

    private void resolveViaRegistry(
            String target, boolean useLocalDatabase, Callback callback) {
        // Only the first waiter for a target sends a request; later callers are queued and receive
        // the same result. The response handler gets the target but not the callback, so the
        // callback is reached only through the store.
        if (store.addWaiter(target, callback)) {
            return;
        }

        BucketedTimer timer = resolveRegistryLatency.startTimer();
        RESOLVER.ResolveTargetRequest request =
                RESOLVER.ResolveTargetRequest.newBuilder()
                        .setTarget(target).build();
        RpcControl control =
                new RpcControl(RESOLVER.ResolveTargetResponse.getDefaultInstance());
        control.setDefaultExecutorListener(
                new SingleResponseCallback(this, timer, target));
        if (useLocalDatabase) {
            // The local-only client serves registry-device broadcasts; every other target goes to
            // the registry client.
            localOnlyClient.resolveTarget(request, control);
        } else {
            registryClient.resolveTarget(request, control);
        }
    }

    public ResolverCache getCache() {
        return cache;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public long getLastBatchRefreshTime() {
        return lastBatchRefreshTime;
    }

    @SneakyThrows
    void resolveBatch(boolean forceAll, boolean sync) {
        RESOLVER.ResolveTargetBatchRequest.Builder requestBuilder =
                RESOLVER.ResolveTargetBatchRequest.newBuilder();
        Collection<String> targets = forceAll ? cache.getTargetsWithServers() :
                cache.getTargetsToResolve();
        for (String target : targets) {
            // The local variable targets shadows the field, so this.targets is the local target
            // source; when that source is present, "registry:" is resolved through the config
            // instead of being put in the batch.
            if (this.targets != null && target.equals("registry:")) {
                // Resolve the registry itself via the config and wait for the result.
                RpcFuture<List<Endpoint>> callback = RpcFuture.create();
                config.resolve(target, callback);
                // Blocks the calling thread until the config resolver, or a resolve of "registry:"
                // already in progress, completes the future.
                List<Endpoint> endpoints = (List<Endpoint>) callback.get();
                cache.setTargets(target, endpoints);
            } else if (RpcTargets.hasTargetType(target, TargetType.REGISTRY) ||
                    !Strings.isNullOrEmpty(RpcTargets.stripTargetPrefix(target))) {
                requestBuilder.addTarget(target);
            } else {
                assert false : "Invalid target in resolver cache " + target;
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Ignoring invalid target %s in resolver cache", target);
            }
        }

        // When no target qualifies, no RPC is sent and a sync call returns at once.
        if (requestBuilder.getTargetCount() > 0) {
            BucketedTimer timer = resolveBatchLatency.startTimer();
            RpcControl control =
                    new RpcControl(RESOLVER.ResolveTargetBatchResponse.getDefaultInstance());
            // The latch is created only in sync mode and handed to the batch callback; in async
            // mode this method returns right after sending.
            CountDownLatch latch = sync ? new CountDownLatch(1) : null;
            control.setDefaultExecutorListener(
                    createBatchCallback(timer, forceAll, latch));
            registryClient.resolveTargetBatch(requestBuilder.build(), control);
            if (sync) {
                try {
                    latch.await();
                    // After the latch is released, an RPC failure surfaces here as PBRPCException
                    // and is rethrown as ErrorResponseException with the same error type.
                    control.getResponse();
                } catch (PBRPCException e) {
                    throw new ErrorResponseException(e.getErrorType(), e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before the wait is reported as IO_ERROR.
                    Thread.currentThread().interrupt();
                    throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
                }
            }
        }
    }

    private ResponseCallback createBatchCallback(
            BucketedTimer timer, boolean forceAll,
            CountDownLatch latch) {
        return new BatchResponseCallback(this, timer, forceAll, latch);
    }

    /**
     * Only TCP and RDMA map to a transport; any other connection type fails the assertion when
     * assertions are enabled and throws UnsupportedOperationException otherwise.
     */
    private static TransportType toTransportType(
            RESOLVER.ConnectionType connectionType) {
        switch (connectionType) {
            case TCP:
                return TransportType.TCP;
            case RDMA:
                return TransportType.RDMA;
            default: assert false;
                throw new UnsupportedOperationException(
                        "Unsupported connection type: " +
                                connectionType.toString());
        }
    }

    /**
     * Builds one Endpoint per NetworkEndpoint in response order, each tagged with the requested
     * target and carrying the response's encryption flag and its three QoS values; an empty input
     * gives an empty list.
     */
    static final List<Endpoint> toEndpoints(
            String target, List<RESOLVER.NetworkEndpoint> endpoints) {
        List<Endpoint> result = Lists.newArrayList();
        for (RESOLVER.NetworkEndpoint endpoint : endpoints) {
            RESOLVER.QosSettings qos = endpoint.getQosSettings();
            result.add(new Endpoint(target,
                    new InetSocketAddress(endpoint.getIp(), endpoint.getPort()),
                    endpoint.getEncryptTraffic(),
                    toTransportType(endpoint.getConnectionType()),
                    new NetworkQos(
                            qos.getIbTrafficClass(), qos.getIbServiceLevel(),
                            qos.getRoceDscp())));
        }
        return result;
    }

    @Override
    public void evict(String target) {
        // Delegates to the cache's removeStale for this target.
        cache.removeStale(target);
    }

    final void updateTargets(String target, List<Endpoint> endpoints) {
        // A null result marks the entry invalidated, so later resolve calls answer with null until
        // the entry changes, while a list replaces the cached endpoints.
        if (endpoints == null) {
            cache.invalidate(target);
        } else {
            cache.setTargets(target, endpoints);
        }
        // The cache is written before the waiters are told, so a waiter that calls resolve again
        // from its callback finds the new endpoints; the store's assertion requires that its lock
        // is not held here.
        store.notifyResolved(target, endpoints);
    }

    public Map<String, Integer> getPendingCounts() {
        return store.getPendingCounts();
    }

    /**
     * Removes entries in place, so the collection must be mutable. Without a resolver the
     * address's own unresolved flag decides; each removal bumps the counter labeled with that
     * host.
     */
    static void removeUnresolved(
            Collection<Endpoint> endpoints, Resolver resolver) {
        Iterator<Endpoint> iter = endpoints.iterator();
        while (iter.hasNext()) {
            Endpoint e = iter.next();
            boolean unresolved = resolver == null ?
                    e.getAddress().isUnresolved() :
                    resolver.isUnresolved(e.getAddress());
            if (unresolved) {
                unresolvableCounter.add(
                        "address=" + e.getAddress().getHostString(), 1);
                iter.remove();
            }
        }
    }

    public String getStatus() {
        // Reports the config resolver's status, which describes the last "registry:" resolve.
        return config.getStatus();
    }
}

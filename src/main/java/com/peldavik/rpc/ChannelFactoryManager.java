/*
 * Creates and caches channel factories that all send through one shared RPC client and one
 * resolver thread. The constructor connects the client through the static provider, starts the
 * resolver thread and builds the default factory from the configured registry addresses. Custom
 * factories are made lazily, one per distinct set of registry targets, each with its own registry
 * resolver scheduled on that same thread. The expected order of calls is construct, then start,
 * then shutdown; start and shutdown forward to the shared client.
 */
package com.peldavik.rpc;

import com.peldavik.proto.Metrics;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcClient;
import com.peldavik.foundation.pbrpc.client.RpcClientSpi;
import com.peldavik.metrics.Counter3;
import com.peldavik.net.Resolver;
import com.peldavik.proto.LOCALONLYRESOLVERServiceClient;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.rpc.resolver.RegistryResolver;
import com.peldavik.rpc.resolver.ResolveStore;
import com.peldavik.rpc.resolver.ResolverConfig;
import com.peldavik.rpc.resolver.ResolverTargets;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Manages {@link ChannelFactory ChannelFactories} that share a single
 * {@link RpcClientSpi RPC client}.
 */
public class ChannelFactoryManager {

    /**
     * Incremented once for each custom factory that getChannelFactoryFor creates and caches;
     * building the default factory does not count.
     */
    private static final Counter3 channelFactoryCreatedMetric =
            new Counter3("/rpc_client/channel_factory_targets", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of times a new channel factory for a specific "
                    + "cluster was created");

    private final RpcClientBuilder options;

    private final RpcClientSpi rpcClient;

    private final ScheduledExecutorService resolverExecutor;

    /** Map of channel factories by registry targets */
    private final Map<RegistryTargets, ChannelFactory> channelFactories;

    private ChannelFactory defaultChannelFactory;

    private final RetryTracker rpcMonitor;

    /**
     * Read by every constructor call to open the shared client; setFactoryProvider affects only
     * managers built after it is called, since existing ones keep the client they already
     * connected.
     */
    private static ClientProvider factoryProvider = new PbrpcClientFactory();


    public static void setFactoryProvider(ClientProvider clientProvider) {
        factoryProvider = clientProvider;
    }

    /**
     * SneakyThrows lets the checked ErrorResponseException thrown below escape without a throws
     * clause.
     */
    @SneakyThrows
    public ChannelFactoryManager(RpcClientBuilder options) {
        this.options = options;
        rpcMonitor = options.rpcMonitor;
        channelFactories = new HashMap<>();
        try {
            // A connect failure is wrapped, so callers see an ErrorResponseException and not an
            // IOException.
            rpcClient = factoryProvider.connect(options);
        } catch (IOException e) {
            throw new ErrorResponseException(e);
        }
        // Every resolver this manager creates runs on this single thread; an uncaught exception
        // there goes to the fatal error handler, and the thread name ends in "-resolver" after the
        // client name.
        resolverExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat(options.clientName + "-resolver").build());

        TargetResolver resolver;
        // A resolver given in the options is used as is; connectionOptions is passed on only when
        // the manager builds the resolver itself.
        if (options.targetResolver != null) {
            resolver = options.targetResolver;
        } else {
            ResolverTargets target = options.connectionOptions;
            resolver = createResolver(options.registryAddresses, target);
        }
        // The default factory is built eagerly and kept outside the cache map, so
        // getChannelFactory with the configured addresses creates a second, separate factory.
        defaultChannelFactory = new ChannelFactory(rpcClient,
                resolver,
                options.registryAddresses,
                options.statsRegistry,
                options.rpcMonitor);
    }

    public void start() {
        rpcClient.start();
    }

    public void shutdown() {
        // The client is stopped before the resolver thread, and the executor's shutdown lets
        // already-queued resolver tasks finish.
        rpcClient.shutdown();
        resolverExecutor.shutdown();
    }

    /**
     * Returns the default channel factory, which uses the configured registry
     * addresses.
     */
    public ChannelFactory getDefaultChannelFactory() {
        return defaultChannelFactory;
    }

    /** Returns a channel factory for a custom set of registry targets */
    public ChannelFactory getChannelFactory(List<String> registryTargets) {
        RegistryTargets targets = RegistryTargets.of(registryTargets);
        return getChannelFactoryFor(targets);
    }

    /** Returns a channel factory for a custom set of registry targets */
    public ChannelFactory getChannelFactory(String... registryTargets) {
        List<String> targetList = Arrays.asList(registryTargets);
        RegistryTargets targets = RegistryTargets.of(targetList);
        return getChannelFactoryFor(targets);
    }

    /**
     * Synchronized so that two callers asking for the same targets at once get one factory.
     * Because the key is sorted, getChannelFactory("b", "a") and getChannelFactory("a", "b") both
     * return the factory cached under [a, b].
     */
    private synchronized ChannelFactory getChannelFactoryFor(RegistryTargets key) {
        ChannelFactory factory = channelFactories.get(key);
        if (factory == null) {
            // Custom factories pass a null resolver target, unlike the default factory, which
            // passes options.connectionOptions.
            TargetResolver resolver = createResolver(key.getTargets(), null);
            factory = new ChannelFactory(rpcClient,
                    resolver,
                    key.getTargets(),
                    options.statsRegistry,
                    options.rpcMonitor);
            channelFactories.put(key, factory);
            channelFactoryCreatedMetric.increment();
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Initialized new channel factory (incl. RPC client) for registry targets: %s", key);
        }
        return factory;
    }

    private TargetResolver createResolver(String[] registryAddresses, ResolverTargets target) {
        // A fresh store per resolver, handed to both the config and the resolver, so resolvers for
        // different target sets keep their results apart.
        ResolveStore resolveStore = new ResolveStore();
        ResolverConfig config =
                new ResolverConfig(registryAddresses, options.registryPath,
                        resolveStore, Resolver.getInstance(), options.statsRegistry != null);
        // The boolean passed to the config and the resolver is only whether options.statsRegistry
        // is set.
        RegistryResolver registryResolver = new RegistryResolver(config, resolveStore, options.statsRegistry != null);
        // Both service clients address ChannelFactory.REGISTRY_RPC_TARGET and resolve it through
        // the very resolver being built; this one retries once per target, while the ping client
        // below goes through a MultiTargetSender.
        REGISTRYRESOLVERServiceClient getTargetHandle = new REGISTRYRESOLVERServiceClient(
                new RetryingChannel(ChannelFactory.REGISTRY_RPC_TARGET, rpcClient, registryResolver,
                        RetryOptions.RetryBehavior.ONCE_PER_TARGET, rpcMonitor));
        LOCALONLYRESOLVERServiceClient ping = new LOCALONLYRESOLVERServiceClient(
                MultiTargetSender.create(ChannelFactory.REGISTRY_RPC_TARGET, rpcClient, registryResolver));
        // The resolver's work is scheduled on the shared resolver thread, and the resolver is
        // returned already started.
        registryResolver.start(getTargetHandle, ping,
                resolverExecutor, target);
        return registryResolver;
    }


    public String[] getRegistryAddresses() {
        return options.registryAddresses;
    }

    /**
     * Returns options.statsRegistry, the same value handed to every factory.
     */
    public SslOptions getAuthConfig() {
        return options.statsRegistry;
    }

    public RpcClient[] getChannels() {
        return rpcClient.getClients();
    }

    /**
     * Returns list of all channel factories managed by this manager.
     */
    public synchronized List<ChannelFactory> getAllChannelFactories() {
        // The default factory always comes first, followed by the cached factories in HashMap
        // order; the list is a new snapshot taken under the lock.
        List<ChannelFactory> factories = new ArrayList<>();
        factories.add(defaultChannelFactory);
        for (Map.Entry<RegistryTargets, ChannelFactory> entry : channelFactories.entrySet()) {
            factories.add(entry.getValue());
        }
        return factories;
    }
}

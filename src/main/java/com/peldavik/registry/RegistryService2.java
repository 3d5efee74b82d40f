/*
 * Builds and runs the registry service process. main loads and checks the configuration, installs
 * constant overrides and buffer settings, builds this class, calls start and then adds shutdown as
 * a JVM hook. The constructor only wires objects together: the HTTP client, outgoing RPC channels,
 * a request server fed by TCP and RDMA servers, the status server, executors, host monitors,
 * subscription managers and the core RegistryService, which receives most of them. start brings
 * these up in a fixed order and marks the health page up last, and shutdown stops them roughly in
 * reverse.
 */
package com.peldavik.registry;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RetryOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.client.ClientInitializer;
import com.peldavik.common.ClusterInfo;
import com.peldavik.common.ServerHelper;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizationPolicy;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.common.config.SubscriptionManagerImpl;
import com.peldavik.common.device.CompositeDeviceScanner;
import com.peldavik.common.device.DeviceInspector;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.device.DeviceRegistryClient;
import com.peldavik.common.device.DeviceScanner;
import com.peldavik.common.device.DirectoryDeviceScanner;
import com.peldavik.common.device.MountsDeviceScanner;
import com.peldavik.common.device.TestDeviceScanner;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.health.GcMetricsThread;
import com.peldavik.health.HostMetricsCollector;
import com.peldavik.health.KernelLogMonitor;
import com.peldavik.health.IfconfigMetricsUpdater;
import com.peldavik.health.ServiceInfoComponent;
import com.peldavik.health.SmartMonitor;
import com.peldavik.alerting.AlertStore;
import com.peldavik.alerts.NotificationSender;
import com.peldavik.metrics.MetricsSource;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION.VirtualIpGroup;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rdma.RdmaSupport;
import com.peldavik.rdma.RdmaServer;
import com.peldavik.rdma.RdmaState;
import com.peldavik.registry.certificate.TargetResolver;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.RuleRepository;
import com.peldavik.registry.dns.DnsService;
import com.peldavik.registry.dns.DnsStatusPage;
import com.peldavik.registry.configuration.NetworkSettings;
import com.peldavik.registry.resolver.LocalRegistryResolver;
import com.peldavik.registry.resolver.NetworkEndpointResolver;
import com.peldavik.registry.resolver.RegistryTargetResolver;
import com.peldavik.registry.service.TableSubscriber;
import com.peldavik.registry.usage.UsageReporter;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.statusserver.StatusPage2;
import com.peldavik.statusserver.MetricsPage;
import com.peldavik.statusserver.PrometheusPage;
import com.peldavik.statusserver.InternalQueuesPage;
import com.peldavik.statusserver.JsonStatusComponent;
import com.peldavik.statusserver.DebugStatusComponent;
import com.peldavik.statusserver.RpcConnectionStatusComponent;
import com.peldavik.statusserver.ConnectionsPage;
import com.peldavik.statusserver.RpcStatusService;
import com.peldavik.statusserver.HealthPage;
import com.peldavik.statusserver.AvailabilityPage;
import com.peldavik.statusserver.ClientSocketsPage;
import com.peldavik.statusserver.StatusServer;
import com.peldavik.statusserver.ThreadStatusPage;
import com.peldavik.statusserver.DeviceStatusComponent;
import com.peldavik.statusserver.EnvironmentPage;
import com.peldavik.statusserver.ConstantsPage;
import com.peldavik.statusserver.LoggingPage;
import com.peldavik.statusserver.AdmissionControlPage;
import com.peldavik.statusserver.RdmaStatusPage;
import com.peldavik.statusserver.ProcessStatusComponent;
import com.peldavik.statusserver.KernelLogPage;
import com.peldavik.statusserver.ConfigStatusDisplay;

import com.peldavik.common.ConfigLoader;
import com.peldavik.common.ServiceTypeSetup;
import com.peldavik.common.cli.CommandLineParser;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.ProcessExit;
import com.peldavik.foundation.heapdump.ServiceLauncher;

import java.io.File;
import java.util.Properties;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.HttpClient;

/**
 * Holds each long-lived component as a field so that shutdown can reach it; the three non-final
 * fields are also assigned only in the constructor.
 */
public class RegistryService2 {

    /**
     * Pool size for the TargetResolver interface registered in register; the default is 1 worker.
     */
    private static final IntegerConstant localResolverWorkers =
            new IntegerConstant("registry.localResolver.workers", 1);
    /**
     * Pool size for the metrics interface registered at the top of start; the default is 1.
     */
    private static final IntegerConstant monitoringWorkers = new IntegerConstant("registry" + ".monitoring.workers", 1);

    /**
     * Period handed to DeviceManager in milliseconds: the default 11 seconds becomes 11000 through
     * getInMs and is then narrowed to int, which holds values up to about 24 days.
     */
    private static final TimeConstant deviceCheckInterval =
            new TimeConstant("registry.deviceCheckInterval", 11, TimeUnit.SECONDS);

    /**
     * Both values are read once, when the request server is built in the constructor, and are
     * passed as its thread count and per-priority queue limit; the defaults are 16 and 2000.
     */
    private static final IntegerConstant serverThreads = new IntegerConstant("registry.server.threads", 16);
    private static final IntegerConstant rpcQueueLimit =
            new IntegerConstant("registry.server.rpcQueueLimitPerPriority", 2000);

    /**
     * Directory scanned for devices by createDeviceMonitor; it is read only when the config names
     * no test device directory.
     */
    public static final StringConstant deviceDirectory =
            new StringConstant("registry.service.device_directory", "/var/lib/peldavik/devices/");

    private final RegistryConfig config;
    private final DatabaseConfig bootHandler;

    private final NetworkSettings store;
    /**
     * TCP server that passes requests to the request server; start starts it and then pauses it,
     * and it shares admission control and request history with rdmaServer.
     */
    private final RpcServer rpcServer;
    private final RdmaServer rdmaServer;
    /**
     * Request-handling server built from RequestHandlerFactory, the authorization policy and the
     * thread and queue constants; both rpcServer and rdmaServer are built on it, and interfaces
     * are registered on it in start and register.
     */
    private final com.peldavik.rpc.server.RpcServer rpcClient;
    /**
     * Its availability monitor is the client factory for rpcServerFactory and is also shown on the
     * AvailabilityPage.
     */
    private final RpcDispatcher rpcEndpoint;
    private final StatusServer statusServerConfig;
    /**
     * Owns the outgoing channels; its default channel factory is kept in channelFactory and shared
     * by the client factory, the automation monitor and the core service.
     */
    private final ChannelFactoryManager rpcServerFactory;
    private final ChannelFactory channelFactory;

    private final NamedThreadPool metricsPusher;
    /**
     * Each of these single-thread executors runs its tasks one at a time, so components that share
     * one never run their tasks on it at the same time. devMgrExecutor is shared by device
     * registration and DeviceManager, and subsExecutor by both subscribers.
     */
    private final ScheduledExecutorService serviceMetricsExecutor;
    private final NamedThreadPool replicaSetManagerExecutor;
    private final ScheduledExecutorService devMgrExecutor;
    private final ScheduledExecutorService subsExecutor;
    private final ExecutorService primaryChangeExecutor;

    private final HttpClient httpClient;
    private final UsageReporter dirRegistry;
    private final StatusPage2 statusServerInfo;
    private final JsonStatusComponent statusServerHandler;
    private final MetricsSource serviceIdentity;

    private final RegistryService registryCore;
    private final AutomationMonitor automationMonitor;
    private final DeviceManager deviceRegistrar;
    private final DeviceInspector tableRegistrar;
    private final ScheduledExecutorService deviceCheckExecutor;

    private final HostMetricsCollector statsReporter;
    private final SmartMonitor smartMonitor;
    private final IfconfigMetricsUpdater loadReporter;
    private final KernelLogMonitor kernelLogMonitor;

    private final QnsRegistration qnsEndpoints;
    private final NotificationSender notificationSender;
    private final ReplicaStatus databaseChanges;
    private final RuleRepository tableDatabase;
    private final AlertStore alertStore;
    private final WatchdogRegistry ipTracker;
    private final GcMetricsThread lifecycleMonitor;
    private final DebugStatusComponent requestTracer;
    private final RequestHistory rpcStats;

    /**
     * Registry addresses resolved for this host; used by the client builder and again by register.
     */
    private final String[] registryServices;

    /**
     * Subscribers are registered in the constructor but started only at the end of start, after
     * the core has been initialized.
     */
    private SubscriptionManagerImpl configSubscriber;
    private TableSubscriber tableSubscriber;
    private DnsService dnsService;

    public RegistryService2(RegistryConfig config, DatabaseConfig bootHandler) {
        this(config, bootHandler, new LicenseManager());
    }

    /** The licence source is handed in by tests only; the registry's start uses LicenseManager. */
    @SneakyThrows
    RegistryService2(RegistryConfig config, DatabaseConfig bootHandler, LicenseManager licenseSource) {
        // config is assigned first because getConfig is called further down, when the metrics
        // source is built.
        this.config = config;

        // ServiceRegistry is set up from config before resolveRegistryAddresses uses it further
        // down.
        ServiceRegistry.initialize(config);
        String hostName = ClusterInfo.getLocalHostname(config);
        // The host name is written back into config, so later getHostName calls (client builder,
        // metrics source, device inspector) see the same value.
        config.setHostName(hostName);
        // An empty host name stops construction with IllegalArgumentException, which main passes
        // to FatalErrorHandler.
        Preconditions.checkArgument(!hostName.equals(""),
                "Cannot start Peldavik Registry Service because no host name was set. Please make sure that the local machine has a valid host name!");

        this.bootHandler = bootHandler;
        // Clock and CPU pinning are initialized before any executor or server below is created.
        Clock.initialize();
        Logging.logMessage(Logging.LEVEL_INFO, this, "Registry service version: %s %s%s", "4.6 (b5586d07fc)", "20251127", "");
        CpuPinningManager.initialize();
        CpuPinningManager.getInstance().registerPool("lowlatency", 1, 1, 0.1);

        httpClient = ServerHelper.createHttpClient();
        // The HTTP client is started here because QnsRegistration may use it during bootstrap just
        // below, and UsageReporter uses it later; it is the last component stopped in shutdown's
        // try block.
        httpClient.start();

        // The same scanner is shared by the bootstrap check, DeviceManager, SmartMonitor and the
        // core service.
        DeviceScanner deviceScanner = createDeviceMonitor(config);
        qnsEndpoints = new QnsRegistration(httpClient);

        // A QNS record is created only when a QNS id is configured and findBootstrapDevice returns
        // a device; otherwise this step is skipped.
        if (!Strings.isNullOrEmpty(config.getQnsId()) && RegistryService.findBootstrapDevice(deviceScanner) != null) {
            try {
                qnsEndpoints.createQnsRecord(config);
            } catch (AccessDeniedException ex) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Failed to initialize QNS endpoints (%s) during bootstrap." + " This may render your " +
                                "installation" + " unusable. Likely your " + "/etc/peldavik/registry.cfg contains a " +
                                "QNS id from a previous installation or there is an identifier collision." +
                                " Either change the" + " qns.id to a different random identifer (keep format) or " +
                                "remove it entirely and switch to a DNS-based setup (see documentation). Processing " +
                                "exiting.", ex.getMessage());
                // An AccessDeniedException ends the process right after the log line with status
                // 15, so it never reaches main's error handler.
                System.exit(15);
            }
        }
        // The resolved addresses are kept in a field because both the client builder and register
        // need them.
        this.registryServices = ServiceRegistry.resolveRegistryAddresses(hostName, config.getRegistryServices());

        var localResolver = new LocalRegistryResolver();
        rpcEndpoint =
                new RpcDispatcher(config.getRpcPort(), config.getRpcAddresses(), "R");
        requestTracer = new DebugStatusComponent(Logging.isDebug());
        // The buffer pool bridge is set up from the RDMA config before RDMA support and the
        // servers are created, whether or not RDMA is enabled.
        BufferPool.initializeBridge(config.getRdmaConfig());

        // RDMA support is initialized only when it is enabled. Its status message is logged at one
        // level when the state is INITIALIZED and at another level otherwise, and startup
        // continues in both cases.
        if (config.getRdmaEnabled()) {
            RdmaSupport.initialize();
            Logging.logMessage(RdmaSupport.getState() == RdmaState.INITIALIZED ? 6 : 4, this, "%s",
                    RdmaSupport.getStatusMessage());
        }

        // Outgoing channels use the dispatcher's availability monitor, the resolved registry
        // addresses, SSL options from config, the local resolver and the request tracer for
        // monitoring.
        rpcServerFactory = new RpcClientBuilder().setClientFactory(rpcEndpoint.getAvailabilityMonitor())
                .setRegistryAddresses(registryServices, config.getHostName())
                .setConnectionOptions(config.createSslOptions()).setConnectionOptions(localResolver)
                .setRpcMonitor(requestTracer).setClientName("R-Rcl").build();
        channelFactory = rpcServerFactory.getDefaultChannelFactory();

        // The policy is built from the configured service networks and the SSL flag; it is also
        // added to configSubscriber below, so configuration updates reach it.
        AuthorizationPolicy authorizationPolicy =
                new AuthorizationPolicy(config.getServiceNetworks(), config.isUsingSSL());
        rpcClient =
                new com.peldavik.rpc.server.RpcServer("R", null, new RequestHandlerFactory(),
                        authorizationPolicy, serverThreads.get(), rpcQueueLimit.get());
        // Tags metrics as service-uuid=<uuid> and hostname=<host>; it is registered as an RPC
        // interface in start and shown on the service info and Prometheus pages.
        serviceIdentity = new MetricsSource("service-uuid=" + getConfig().getUUID().toString(),
                "hostname=" + getConfig().getHostName());
        statusServerConfig = new StatusServer("registry", config.getHttpPort(), config.getHttpAddress(),
                config.isStatusServerAuthenticationDisabled(), config.getHttpAuthenticationToken());
        statusServerInfo = new StatusPage2("Registry Service", config.getUUID(), statusServerConfig);
        // On this executor and the others created the same way, the uncaught exception handler
        // sends task failures to FatalErrorHandler.
        serviceMetricsExecutor =
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setUncaughtExceptionHandler(
                                        FatalErrorHandler.getHandler()).setNameFormat("serviceMetricsPushExecutor")
                        .build());
        metricsPusher = NamedThreadPool.createDefault("registryServiceMetricsPusher");
        replicaSetManagerExecutor = NamedThreadPool.createDefault("registryReplicaSetManagerExecutor");
        rpcStats = new RequestHistory();
        // One AdmissionControl and one RequestHistory are given to both the TCP and the RDMA
        // server, so both transports are admitted and recorded through the same objects.
        AdmissionControl admissionControl = new AdmissionControl(new DefaultPolicyFactory());
        rpcServer = new RpcServer(config.getRpcPort(), config.getRpcAddresses(), rpcClient,config.createSslOptions(),
                admissionControl,rpcStats, "R");
        rdmaServer = new RdmaServer(rpcClient, admissionControl, rpcStats, true);

        devMgrExecutor =
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setUncaughtExceptionHandler(
                        FatalErrorHandler.getHandler()).setNameFormat("R-devmgr-%d").build());
        com.peldavik.registry.service.RegistryClientFactory clientFactory =
                new com.peldavik.registry.service.RegistryClientFactory(channelFactory);
        // A single registry client is shared by device registration, DeviceManager and
        // DeviceInspector.
        DIRREGISTRYServiceClient registryServiceClient = clientFactory.createClient();

        DeviceRegistryClient deviceRegistryClient =
                new DeviceRegistryClient(config.getUUID().toString(), registryServiceClient, devMgrExecutor);
        deviceRegistrar = new DeviceManager(deviceRegistryClient, deviceScanner,
                DIRTYPES.ServiceOrDeviceType.DIR_DEVICE, registryServiceClient,
                (int) deviceCheckInterval.getInMs(), devMgrExecutor);

        // DeviceInspector runs on its own executor, separate from devMgrExecutor; its health
        // manager client uses INTERACTIVE retries.
        deviceCheckExecutor = DeviceInspector.createExecutor("R");
        tableRegistrar = new DeviceInspector(deviceRegistryClient, config.getHostName(), registryServiceClient,
                clientFactory.createHealthManagerClient(RetryOptions.RetryBehavior.INTERACTIVE), deviceCheckExecutor);

        primaryChangeExecutor =
                Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setUncaughtExceptionHandler(
                        FatalErrorHandler.getHandler()).setNameFormat("R-prmychg-%d").build());
        // Replica status changes are delivered on a dedicated single thread; the usage reporter is
        // added as a listener below, once it exists.
        databaseChanges = new ReplicaStatus(primaryChangeExecutor);
        store = new NetworkSettings();
        notificationSender = new NotificationSender();
        tableDatabase = new RuleRepository();
        alertStore = new AlertStore();
        statusServerHandler = new JsonStatusComponent(rpcServerFactory);

        AccessControl accessControl = new AccessControl();
        automationMonitor = new AutomationMonitor();
        // The automation monitor is initialized here because its metrics store is passed to
        // UsageReporter and to the core service before start runs.
        automationMonitor.initialize(channelFactory, config, accessControl);
        dirRegistry = new UsageReporter(config.getUUID().toString(), httpClient, serviceMetricsExecutor,
                automationMonitor.getMetricsStore(), "4.6 (b5586d07fc)", "20251127");

        databaseChanges.addListener(dirRegistry);
        ipTracker = new WatchdogRegistry();
        lifecycleMonitor = new GcMetricsThread(ipTracker);

        // The core receives most of the components built above; its initialize runs later in
        // start, after the servers and status pages are up.
        registryCore = new RegistryService(config, this.bootHandler, deviceScanner, channelFactory, rpcEndpoint,
                rpcClient, statusServerConfig, authorizationPolicy, accessControl, deviceRegistrar, tableRegistrar,
                notificationSender, qnsEndpoints, databaseChanges, tableDatabase, alertStore, statusServerInfo,
                dirRegistry, localResolver, automationMonitor.getMetricsStore(), ipTracker, store,
                licenseSource);

        // All four host monitors push through the one metricsPusher pool and are started and shut
        // down together.
        statsReporter = new HostMetricsCollector(hostName, config.getUUID().toString(), metricsPusher);
        smartMonitor = new SmartMonitor(config.getUUID().toString(), deviceScanner, metricsPusher);
        loadReporter = new IfconfigMetricsUpdater(metricsPusher);
        kernelLogMonitor = new KernelLogMonitor(metricsPusher);

        subsExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setUncaughtExceptionHandler(
                FatalErrorHandler.getHandler()).setNameFormat("R-subs-%d").build());
        // Both subscribers share subsExecutor and use configuration clients with INFINITELY retry
        // behavior.
        configSubscriber = new SubscriptionManagerImpl(config.getUUID().toString(), subsExecutor,
                clientFactory.createConfigurationClient(RetryOptions.RetryBehavior.INFINITELY));
        tableSubscriber = new TableSubscriber(config.getUUID().toString(), subsExecutor,
                clientFactory.createConfigurationClient(RetryOptions.RetryBehavior.INFINITELY));

        DnsStatusPage dnsStatusPage = new DnsStatusPage();
        // The DNS status page is registered here in the constructor, before the status modules
        // that start adds.
        statusServerConfig.registerModule(dnsStatusPage);

        dnsService = new DnsService(metricsPusher, config.getDnsPort(), config.getRpcAddresses(),
                clientFactory.createRegistryClient(RetryOptions.RetryBehavior.INTERACTIVE), config, dnsStatusPage);
        configSubscriber.addSubscriber(dnsService);
        configSubscriber.addSubscriber(authorizationPolicy);
        // The default VirtualIpGroup instance is passed with the virtual IP table handle so that
        // dnsService receives that table's updates.
        tableSubscriber.subscribe(DIRDATAMODEL.TableHandle.VIRTUAL_IP_CONFIGURATION,
                GLOBALCONFIGURATION.VirtualIpGroup.getDefaultInstance(), dnsService);
    }

    /**
     * Throws ErrorResponseException when register fails. If any step throws, healthPage.markUp is
     * never reached, so the health page is not marked up.
     */
    public void start() throws ErrorResponseException {
        lifecycleMonitor.start();

        // The metrics interface is registered on the request server before rpcClient.start below,
        // so it is already in place when requests begin.
        rpcClient.registerInterfaceWithPoolSize(serviceIdentity, monitoringWorkers.get());
        automationMonitor.start(rpcClient, statusServerConfig, config, channelFactory, databaseChanges, tableDatabase,
                alertStore, notificationSender);

        // register adds the TargetResolver interface, also before the servers start; a
        // SocketException while resolving addresses stops start here.
        register(new com.peldavik.registry.resolver.NetworkEndpointResolver(store));
        rpcServerFactory.start();
        rpcEndpoint.start();
        rpcClient.start();
        rpcServer.start();
        // Nothing in start resumes the TCP server after this pause; the only resume call comes
        // after rpcServer.shutdown in shutdown.
        rpcServer.pause();
        rdmaServer.start();
        ClientInitializer.initialize();

        // The health page is created first, registered last and marked up only at the very end of
        // start.
        var healthPage = new HealthPage();
        statusServerConfig.registerModule(requestTracer);
        statusServerConfig.registerModule(statusServerInfo);
        statusServerConfig.registerModule(statusServerHandler);
        statusServerConfig.registerModule(new DeviceStatusComponent(tableRegistrar, deviceRegistrar));
        statusServerConfig.registerModule(new MetricsPage());
        statusServerConfig.registerModule(new ServiceInfoComponent(serviceIdentity));
        statusServerConfig.registerModule(new PrometheusPage(serviceIdentity));
        statusServerConfig.registerModule(new EnvironmentPage());
        statusServerConfig.registerModule(new ConstantsPage());
        statusServerConfig.registerModule(new ThreadStatusPage());
        statusServerConfig.registerModule(new RpcStatusService(rpcStats, null));
        statusServerConfig.registerModule(new ConnectionsPage(rpcServer));
        statusServerConfig.registerModule(new RpcConnectionStatusComponent(rpcServer));
        // The log page gets 10 * 1024 * 1024 = 10485760 as its size argument.
        statusServerConfig.registerModule(new LoggingPage("/log", config, 10 * 1024 * 1024, false));
        statusServerConfig.registerModule(new AdmissionControlPage(rpcServer));
        statusServerConfig.registerModule(new AvailabilityPage(rpcEndpoint.getAvailabilityMonitor()));
        statusServerConfig.registerModule(new ClientSocketsPage(rpcServerFactory.getChannels()));
        statusServerConfig.registerModule(new RdmaStatusPage(rdmaServer));
        statusServerConfig.registerModule(new ProcessStatusComponent());
        statusServerConfig.registerModule(new InternalQueuesPage());
        statusServerConfig.registerModule(new KernelLogPage(kernelLogMonitor));
        statusServerConfig.registerModule(new ConfigStatusDisplay(config));
        statusServerConfig.registerModule(healthPage);

        // The status server starts only after all modules are registered; the DNS page was already
        // added in the constructor.
        statusServerConfig.start();
        statusServerInfo.start();

        statsReporter.start();
        smartMonitor.start();
        loadReporter.start();
        kernelLogMonitor.start();

        // Core initialization runs in an execution context entered with priority -3;
        // try-with-resources closes that scope even if initialize throws.
        try (ContextScope scope = ExecutionContext.enterWithPriority(-3)) {
            registryCore.initialize(store);
        }

        // The subscriptions registered in the constructor start only now, after the core has been
        // initialized.
        configSubscriber.start();
        tableSubscriber.start();
        Logging.logMessage(Logging.LEVEL_INFO, this, "Service startup complete, REGISTRY service is now ready.");

        healthPage.markUp();
    }

    /**
     * Stops components roughly in the reverse of start. A step that throws skips the rest of the
     * try block, and SneakyThrows lets checked exceptions pass without a throws clause. The
     * finally block still shuts down global resources and flushes logging.
     */
    @SneakyThrows
    public void shutdown() {
        try {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Shutting down Registry service");
            statusServerInfo.shutdown();
            lifecycleMonitor.interrupt();

            statsReporter.shutdown();
            smartMonitor.shutdown();
            loadReporter.shutdown();
            kernelLogMonitor.shutdown();

            // The two device executors use shutdownNow, which interrupts running tasks and drops
            // queued ones. The other executors use shutdown, which lets already queued tasks run.
            devMgrExecutor.shutdownNow();
            deviceCheckExecutor.shutdownNow();
            tableRegistrar.shutdown();
            primaryChangeExecutor.shutdown();
            registryCore.shutdown();
            automationMonitor.shutdown();
            subsExecutor.shutdown();
            // Outgoing channels and the status server are stopped only after the core and the
            // automation monitor have shut down.
            rpcServerFactory.shutdown();
            statusServerConfig.shutdown();

            rdmaServer.shutdown();
            rpcServer.shutdown();
            // resume is called after shutdown, matching the pause applied in start.
            rpcServer.resume();
            replicaSetManagerExecutor.shutdown();
            serviceMetricsExecutor.shutdown();
            metricsPusher.shutdown();
            rpcClient.shutdown();
            // destroy follows both rdmaServer.shutdown and the shutdown of the RPC server it was
            // built on.
            rdmaServer.destroy();

            // The dispatcher, the DNS service and the HTTP client are stopped last; the HTTP
            // client was also used by UsageReporter and the QNS registration.
            rpcEndpoint.shutdown();
            dnsService.shutdown();
            httpClient.stop();
        } finally {
            com.peldavik.runtime.global.GlobalResources.shutdown();
            Logging.flush();
        }
    }

    /**
     * When a test device directory is configured, only that directory is scanned. Otherwise a
     * composite scanner is used, with the mount-table scanner listed before the device directory
     * scanner, and both sources are logged. Both branches create a new scanner, so the result is
     * never null.
     */
    private static DeviceScanner createDeviceMonitor(RegistryConfig config) {
        DeviceScanner result = null;

        if (config.getTestDeviceDir() != null) {
            result = new TestDeviceScanner(new File(config.getTestDeviceDir()));
        } else {
            DirectoryDeviceScanner directoryScanner = new DirectoryDeviceScanner(new File(deviceDirectory.get()));
            MountsDeviceScanner mountsScanner = new MountsDeviceScanner(new File("/proc/mounts"));
            result = new CompositeDeviceScanner(Lists.newArrayList(mountsScanner, directoryScanner));
            Logging.logMessage(Logging.LEVEL_INFO, null, "Monitoring devices via %s", "/proc/mounts");
            Logging.logMessage(Logging.LEVEL_INFO, null, "Monitoring devices in %s", deviceDirectory.get());
        }
        return result;
    }

    public RegistryConfig getConfig() {
        return config;
    }


    /**
     * Builds a RegistryTargetResolver from the device manager, the service UUID, the given network
     * resolver, the RPC port, the public or bind addresses and the targets resolved from
     * registryServices. It then registers the resolver, wrapped in TargetResolver, with
     * localResolverWorkers threads.
     */
    private void register(NetworkEndpointResolver resolver) throws ErrorResponseException {
        RegistryTargetResolver targetResolver;
        try {
            targetResolver =
                    new RegistryTargetResolver(deviceRegistrar, config.getUUID().toString(), resolver, config.getRpcPort(),
                            config.getPublicIpOrBindAddresses(),
                            RegistryTargetResolver.resolveTargetAddresses(registryServices,
                                    config.getHostName()));
        } catch (SocketException ex) {
            // A SocketException raised while building the resolver becomes an IO_ERROR
            // ErrorResponseException, which start passes on.
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, ex);
        }

        rpcClient.registerInterfaceWithPoolSize(new TargetResolver(targetResolver), localResolverWorkers.get());


    }

    /**
     * Calls stopAndAwait on the automation monitor first and only then refresh on the core; the
     * servers and other components keep running.
     */
    public void drain() throws InterruptedException {
        automationMonitor.stopAndAwait();
        registryCore.refresh();
    }

    /**
     * Starts the registry: reads registry.cfg, sets up logging, the constants and the buffer pool,
     * then builds and starts the service. Shutdown is registered only once start has succeeded.
     */
    public static void main(String[] args) {
        // Naming the main thread registry makes its log and thread-page entries identifiable.
        Thread.currentThread().setName("registry");
        try {
            CommandLineParser parser = new CommandLineParser();
            ConfigLoader configLoader = new ConfigLoader("registry");
            parser.parse(args);
            ConfigSource src = configLoader.loadConfig();
            configLoader.setupLogging(src, "registry");
            // The service type is set before RegistryConfig is built from the loaded source.
            ServiceTypeSetup.initialize(DIRTYPES.ServiceOrDeviceType.DIRECTORY_SERVICE);
            RegistryConfig cfg = new RegistryConfig(src);
            // An invalid config logs an error and exits with status 1 before any service component
            // is created.
            if (!cfg.checkConfig()) {
                Logging.logMessage(Logging.LEVEL_ERROR, RegistryService2.class, "Invalid or incomplete configuration");
                ProcessExit.exit(1);
            }
            // DatabaseConfig receives a Properties object filled from the same config source.
            Properties props = new Properties();
            props.putAll(src.getProperties());
            DatabaseConfig dbConfig = new DatabaseConfig(props);
            // Constant overrides and buffer pool settings are installed before the service is
            // built, and the constructor and start read the constants after that.
            GlobalConstants.getInstance().setOverrideValues(cfg.getConstantOverrides());
            BufferPool.configureForBasicRpc();
            ServiceLauncher.launch("registry");
            RegistryService2 service = new RegistryService2(cfg, dbConfig);
            service.start();
            Runtime.getRuntime().addShutdownHook(new Thread(service::shutdown));
        } catch (Throwable t) {
            // Any Throwable raised here, including failures in construction or start, goes to
            // FatalErrorHandler.
            FatalErrorHandler.handle(t);
        }
    }
}

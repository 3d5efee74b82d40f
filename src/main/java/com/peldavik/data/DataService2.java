/*
 * Assembles, starts and stops one data service process and keeps the set of running storage
 * devices. The constructor builds the components in dependency order: CPU pinning, registry
 * addresses and remote configuration, the RPC transport, client and endpoint, the registry-driven
 * clock, device scanning and inspection, the maintenance request path, the scheduler that sends
 * storage, replication and management requests to per-device executors, the flease senders, the
 * object loader and the status pages. start() starts these components, registers the service with
 * the registry and only then attaches the device listener. shutdown() tears down the devices in
 * parallel, deregisters the service and then stops the components. The devices map, keyed by
 * device id with StorageDevice values, is the state shared by startDevice, removeDevice, the RPC
 * service implementations, the maintenance task factory and the per-device helper methods at the
 * end.
 */
package com.peldavik.data;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.rpc.RetryOptions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.ByteString;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.client.ClientConnection;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.client.ClientInitializer;
import com.peldavik.common.ClusterInfo;
import com.peldavik.common.ServerHelper;
import com.peldavik.common.authorization.AuthorizationPolicy;
import com.peldavik.common.device.DeviceInspector;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.device.DeviceRegistryClient;
import com.peldavik.common.device.DeviceScanner;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.device.MountsDeviceScanner;
import com.peldavik.common.device.TestDeviceScanner;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.common.config.SubscriptionManagerImpl;
import com.peldavik.common.filecapability.CapabilityProviderImpl;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.common.filecapability.CapabilitySigner;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.common.nettest.ConnectionTester;
import com.peldavik.common.nettest.NetworkTestService;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.capability.LeaseRegistry;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.copy.CopyWorker;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.data.metadata.DeviceProfile;
import com.peldavik.data.metadata.DeviceProfiles;
import com.peldavik.data.metadata.DeviceStateTracker;
import com.peldavik.data.metadata.ScrubCrc;
import com.peldavik.data.replication2.DeviceFleaseManager;
import com.peldavik.data.replication2.FleaseSenderFactory;
import com.peldavik.data.replication2.FleaseUdpSender;
import com.peldavik.data.replication2.ReplicaStateTable;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.data.dispatch.ObjectLoaderImpl;
import com.peldavik.data.dispatch.ObjectLoaderStatusPage;
import com.peldavik.data.replication4.DataPolicy;
import com.peldavik.flease.FleaseRequestFactory;
import com.peldavik.flease.FleaseStage;
import com.peldavik.flease.FleaseThread2;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextExecutorService;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.PartitionedExecutor;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.concurrent.PriorityConfig;
import com.peldavik.foundation.concurrent.ScheduledDispatcher;
import com.peldavik.foundation.concurrent.SchedulerRegistry;
import com.peldavik.foundation.scheduler.SchedulerStats;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.foundation.pbrpc.server.RequestTraceWriter;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.health.GcMetricsThread;
import com.peldavik.health.IfconfigMetricsUpdater;
import com.peldavik.health.HostMetricsCollector;
import com.peldavik.health.KernelLogMonitor;
import com.peldavik.health.ServiceInfoComponent;
import com.peldavik.health.SmartMonitor;
import com.peldavik.metrics.MetricsSource;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.MaintenanceTaskFactory;
import com.peldavik.maintenance.RemoteMaintenanceService;
import com.peldavik.maintenance.RpcHandlerWrapper;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.maintenance.rpc.ConcurrencyLimiter;
import com.peldavik.maintenance.rpc.ConcurrentRequestLimiter;
import com.peldavik.maintenance.rpc.DeviceRequestLimiter;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RegistryRequestLimiter;
import com.peldavik.maintenance.rpc.VolumeRequestLimiter;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.DIRREGISTRY.DeviceHardwareType;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL.OnDiskFormat;
import com.peldavik.proto.REMOTECONFIGURATION.RemoteServiceConfiguration;
import com.peldavik.rdma.RdmaClientFactory;
import com.peldavik.rdma.RdmaServer;
import com.peldavik.rdma.RdmaState;
import com.peldavik.rdma.RdmaSupport;
import com.peldavik.registry.service.GlobalTimeSource;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.registry.service.ServiceRegistrar;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.statusserver.AdmissionControlPage;
import com.peldavik.statusserver.AvailabilityPage;
import com.peldavik.statusserver.ClientSocketsPage;
import com.peldavik.statusserver.ConstantsPage;
import com.peldavik.statusserver.ConfigStatusDisplay;
import com.peldavik.statusserver.ConnectionsPage;
import com.peldavik.statusserver.CopyStatusComponent;
import com.peldavik.statusserver.DebugStatusComponent;
import com.peldavik.statusserver.DeviceStatusComponent;
import com.peldavik.statusserver.DeviceStatusRegistry;
import com.peldavik.statusserver.HealthPage;
import com.peldavik.statusserver.InternalQueuesPage;
import com.peldavik.statusserver.JsonStatusComponent;
import com.peldavik.statusserver.KernelLogPage;
import com.peldavik.statusserver.LogLevelPage;
import com.peldavik.statusserver.LoggingPage;
import com.peldavik.statusserver.MetricsPage;
import com.peldavik.statusserver.MetricsStatusComponent;
import com.peldavik.statusserver.PrometheusPage;
import com.peldavik.statusserver.ProcessStatusComponent;
import com.peldavik.statusserver.RdmaStatusPage;
import com.peldavik.statusserver.RpcConnectionStatusComponent;
import com.peldavik.statusserver.RpcStatusService;
import com.peldavik.statusserver.SchedulerStatusComponent;
import com.peldavik.statusserver.StatusPage2;
import com.peldavik.statusserver.StatusServer;
import com.peldavik.statusserver.TaskStatusPage;
import com.peldavik.statusserver.ThreadStatusPage;
import com.peldavik.util.FileUtils;
import com.peldavik.util.UnitFormatter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DataService2 {
    /**
     * Read once in the constructor: true creates, starts and watchdog-registers one flease thread
     * that every StorageDevice shares; false leaves fleaseThread null for every device.
     */
    private static final BooleanConstant multiStageEnabled =
            new BooleanConstant("data.flease.enableMultiStage", true);
    /**
     * Read once in the constructor to pick the flease request sender: true builds a
     * FleaseUdpSender with its own thread, false builds a FleaseSenderFactory with no extra
     * thread.
     */
    private static final BooleanConstant udpBatchSenderEnabled =
            new BooleanConstant("data.flease.enableUDPBatchSender", false);
    /**
     * Fraction of the 8 MiB segments the buffer pool can back that becomes the object loader's
     * cache size; the constructor multiplies it with the segment count and truncates to int.
     */
    private static final DoubleConstant memoryShareRatio =
            new DoubleConstant("data.objectloader.memoryShareRatio", 0.1);
    /**
     * Lifetime handed in milliseconds to FileAccessCapabilityFactory for the maintenance path, 10
     * minutes = 600000 ms by default.
     */
    private static final TimeConstant capabilityTimeout =
            new TimeConstant("task.capabilityTimout",
                    10,
                    TimeUnit.MINUTES);

    /**
     * Name of the subdirectory that startDevice creates under each hardware device's directory and
     * uses as that StorageDevice's root directory.
     */
    private static final String dataDirName = "peldavik-data";
    /**
     * Pool size used when metricsSource is registered on the RPC transport.
     */
    private static final IntegerConstant metricsWorkerCount =
            new IntegerConstant("data.metrics.numWorker", 1);
    /**
     * Period handed to DeviceManager; getInMs() is narrowed to int, so the default 11 s becomes
     * 11000.
     */
    private static final TimeConstant deviceCheckInterval =
            new TimeConstant("data.deviceCheckInterval", 11, TimeUnit.SECONDS);
    /**
     * Pause between deregistering from the registry and tearing down the communication layers in
     * shutdown().
     */
    private static final TimeConstant shutdownWaitInterval =
            new TimeConstant("data.waitBeforeCommShutdown",
                    1,
                    TimeUnit.SECONDS);
    /**
     * Evaluated once at class load: the default is the number of available cores capped at 8, e.g.
     * 4 cores give 4 and 32 cores give 8.
     */
    private static final IntegerConstant rpcClientThreadCount =
            new IntegerConstant("data.rpcClientThreadCount",
                    Math.min(8, CpuPinning.getAvailableCores().length));
    /**
     * Passed as the per-priority queue limit of the RPC transport.
     */
    private static final IntegerConstant rpcQueueLimit =
            new IntegerConstant(
                    "metadata.server.rpcQueueLimitPerPriority", 1000);
    /**
     * Worker thread count of the RPC transport built in the constructor.
     */
    private static final IntegerConstant serverThreadCount =
            new IntegerConstant("data.server.threads", 64);
    /**
     * Per-connection queue limit of the RPC client that the service uses for outgoing calls.
     */
    private static final IntegerConstant replicationQueueLimit =
            new IntegerConstant(
                    "data.replication.clientConnectionQueueLimit", 512);
    /**
     * Initial delay and fixed delay of the StalledWorkerChecker scheduled in start().
     */
    private static final TimeConstant watchdogCheckInterval =
            new TimeConstant("watchdog.checkInterval", 5, TimeUnit.SECONDS);
    final static BooleanConstant shutdownOnStall =
            new BooleanConstant("watchdog.shutdownOnAllThreadsStalled", false);

    /**
     * Initial limit of the ConcurrentRequestLimiter behind the local maintenance request limiter;
     * it can grow up to localMaxRequestLimit.
     */
    private static final IntegerConstant localInitialRequestLimit =
            new IntegerConstant("task.local.initialRequestLimit", 1);
    private static final IntegerConstant localMaxRequestLimit =
            new IntegerConstant("task.local.maxRequestLimit", 16);
    /**
     * Fixed bound of the ConcurrencyLimiter behind the JNI maintenance request limiter.
     */
    private static final IntegerConstant jniLocalMaxRequestLimit =
            new IntegerConstant("task.jniLocal.maxRequestLimit", 10);


    /**
     * Package-visible endpoint whose reportStall override also reports the stalled device to the
     * registry; start() starts and pauses it, shutdown() stops it before the transport.
     */
    final RpcServer rpcEndpoint;
    /**
     * RDMA server sharing rpcTransport, admission control and request history with rpcEndpoint.
     */
    private final com.peldavik.rdma.RdmaServer rdmaTransport;
    /**
     * Transport on which the maintenance, copy, network test, metrics and remote maintenance
     * interfaces are registered directly and the storage, replication and management interfaces
     * through the scheduler dispatcher.
     */
    private final com.peldavik.rpc.server.RpcServer rpcTransport;
    private final DataServiceConfig config;
    private final ChannelFactoryManager rpcClient;
    private final ChannelFactory channelFactory;
    private final SchedulerRegistry schedulerRegistry;
    /**
     * Shared by the kernel log monitor, host metrics collector, SMART monitor and ifconfig updater
     * to push metrics.
     */
    private final NamedThreadPool metricsPusher;
    private final NamedThreadPool repairMetricsPusher;
    private final ScheduledExecutorService sharedSecretExecutor;
    private final ScheduledDispatcher maintenanceExecutor;
    private final ScheduledExecutorService deviceManagerExecutor;
    private final ScheduledExecutorService stallDetectorExecutor;
    private final ScheduledExecutorService subscriptionExecutor;
    private final StatusServer statusServer;
    private final RegistryClientFactory registryClient;
    private final RpcDispatcher pingDispatcher;
    private final ClientConnection clientConnection;
    private final MaintenanceJniClient jniClient;
    private final CopyWorker dataBridge;
    private final ConnectionTester connectionTester;
    private final PriorityConfig priorityConfig;
    private final SchedulerStats schedulerStats;
    /**
     * Maps device id to StorageDevice; the same map instance is handed to the maintenance task
     * factory, the device status and segment layout handlers and the storage, replication and
     * management services, so they see devices as startDevice adds them and removeDevice takes
     * them out.
     */
    final ConcurrentMap devices;
    private final ServiceClientFactory serviceClientFactory;
    private final DataPolicy dataPolicy;
    private final DeviceManager deviceRegistrar;
    private final ScheduledExecutorService registryExecutor;
    private final DeviceInspector deviceInspector;
    private final MetricsSource metricsSource;
    private final CapabilitySigner capabilityProvider;
    private final HostMetricsCollector hostMetricsCollector;
    private final SmartMonitor smartMonitor;
    private final IfconfigMetricsUpdater ifconfigMetricsUpdater;
    private final KernelLogMonitor kernelLogMonitor;
    private final WatchdogRegistry watchdogRegistry;
    private final FleaseThread2 fleaseThread;
    private final FleaseRequestFactory fleaseSender;
    /**
     * Non-null only when the UDP batch sender is enabled; shutdown() interrupts and joins it.
     */
    private final Thread fleaseUdpThread;
    private final GcMetricsThread gcMetricsThread;
    private final ExecutorService objectLoaderExecutor;
    private final ObjectLoader objectLoader;
    private final ScrubCrc scrubCrc;
    /**
     * Device id to hardware type, filled by startDevice and read by the AdmissionControl built on
     * it.
     */
    private final DeviceTypeRegistry deviceTypeRegistry;
    private final ReplicaStateTable replicaStateTable;
    private final DeviceProfiles deviceProfiles;
    private final SubscriptionManagerImpl subscriptionManager;
    /**
     * Not final because dataStatusPage is built in the constructor body and the three fields below
     * are assigned in registerStatusPages.
     */
    private StatusPage2 dataStatusPage;
    private InternalQueuesPage threadStatusPage;
    private LeaseRegistry leaseRegistry;
    private DeviceStatusRegistry deviceStatusPage;
    private final DeviceStateTracker deviceStateTracker;
    private final HealthPage healthPage;
    private final HttpClient2 httpClient;
    private final RequestHistory rpcMetrics;

    /**
     * Steps run in the order their dependencies require, so moving one above what it uses breaks
     * construction.
     */
    public DataService2(DataServiceConfig configuration) throws ErrorResponseException, IOException {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Data service version: %s %s%s",
                "4.6 (b5586d07fc)", "20251127", "");

        // The pinning manager must be initialized before getInstance() is used to register the
        // low-latency pool.
        CpuPinningManager.initialize();
        // The low-latency pool has to exist before any component asks the pinning manager for it,
        // so it is registered ahead of every thread pool built below.
        CpuPinningManager.getInstance().registerPool("lowlatency", 1, 2, 0.1);
        config = configuration;
        scrubCrc = new ScrubCrc();

        replicaStateTable = new ReplicaStateTable();
        devices = new ConcurrentHashMap<>();
        deviceProfiles = new DeviceProfiles();
        // The registry must be initialized with the configuration before it resolves the registry
        // addresses from the host name and configured registry services.
        ServiceRegistry.initialize(configuration);
        String[] registryAddresses = ServiceRegistry.resolveRegistryAddresses(
                configuration.getHostName(), configuration.getRegistryServices());
        // May be null, which the code below treats as "use local settings": only local trusted
        // networks and the default client configuration.
        REMOTECONFIGURATION.RemoteServiceConfiguration remoteConfiguration =
                ClusterInfo.registerService(configuration,
                        DIRTYPES.ServiceOrDeviceType.STORAGE_SERVICE);
        RequestTraceWriter.init();
        AuthorizationPolicy authorizationPolicy =
                new AuthorizationPolicy(configuration.getServiceNetworks(),
                                        configuration.isUsingSSL());
        // Networks from the remote configuration extend the locally configured ones; with no
        // remote configuration only the local networks apply.
        if (remoteConfiguration != null) {
            authorizationPolicy.updateTrustedNetworks(
                    remoteConfiguration.getServiceNetworkList());
        }
        // The transport gets serverThreadCount workers (64 by default) and a queue limit of
        // rpcQueueLimit per priority (1000 by default).
        rpcTransport = new com.peldavik.rpc.server.RpcServer(
                "D", authorizationPolicy, serverThreadCount.get(),
                rpcQueueLimit.get());
        // Listens on the configured RPC port and addresses; its availability monitor is the client
        // factory of the RPC client below and is shown on the availability page.
        pingDispatcher = new RpcDispatcher(configuration.getRpcPort(),
                configuration.getRpcAddresses(), "D");
        // The RDMA client transport is registered only when RDMA came up as INITIALIZED, so the
        // client builder below sees it only in that case.
        if(RdmaSupport.getState() == RdmaState.INITIALIZED) {
        	ChannelFactoryManager.setFactoryProvider(new RdmaClientFactory());
        }
        final DebugStatusComponent debugComponent =
                new DebugStatusComponent(Logging.isDebug());
        // The RPC client reaches the registry via the resolved addresses, uses the service's SSL
        // options and reports to the debug component, which is also registered as a status module
        // further down.
        this.rpcClient = new RpcClientBuilder()
            .setClientFactory(pingDispatcher.getAvailabilityMonitor())
            .setRegistryAddresses(registryAddresses, configuration.getHostName())
            .setConnectionOptions(configuration.createSslOptions())
            .setThreadCount(rpcClientThreadCount.get())
            .setQueueLimitPerConnection(replicationQueueLimit.get())
            .setClientName("D-Rcl")
            .setRpcMonitor(debugComponent)
            .build();
        // This one channel factory serves the registry clients, service clients, maintenance task
        // factory, connection tester, flease senders and the deregistration in shutdown().
        this.channelFactory = rpcClient.getDefaultChannelFactory();

        this.registryClient = new RegistryClientFactory(channelFactory);
        // The global clock follows the registry's time from here on, so anything built after this
        // line that reads Clock uses registry time.
        Clock.initialize(new GlobalTimeSource(registryClient.getTimeClient()),
                configuration.getRemoteTimeSync());
        this.serviceClientFactory = new ServiceClientFactory(channelFactory);
        this.dataPolicy = new DataPolicy(serviceClientFactory);
        deviceTypeRegistry = new DeviceTypeRegistry();
        AdmissionControl admissionControl = new AdmissionControl(deviceTypeRegistry);
        rpcMetrics = new RequestHistory();
        // The endpoint shares the transport, admission control and request history with the RDMA
        // server below.
        this.rpcEndpoint = new RpcServer(configuration.getRpcPort(),
                configuration.getRpcAddresses(), rpcTransport,
                configuration.createSslOptions(), admissionControl, rpcMetrics, "D") {
            @Override
            public void reportStall(String deviceTarget) {
                super.reportStall(deviceTarget);
                reportStalledDevice(deviceTarget);
            }
        };
        this.rdmaTransport = new RdmaServer(
        		rpcTransport, admissionControl,
        		rpcMetrics, FeatureConstants.FEATURE_RDMA.isEnabled() );
        this.metricsPusher = NamedThreadPool.createDefault(
                "storageServiceMetricsPusher");

        // One scanner instance drives both the device manager and the SMART monitor; a test device
        // directory replaces the /proc/mounts scan.
        DeviceScanner scanner = null;
        if (configuration.getTestDeviceDir() != null) {
            scanner = new TestDeviceScanner(new File(configuration.getTestDeviceDir()));
            Logging.logMessage(Logging.LEVEL_INFO, this, "Looking for test devices in %s", configuration.getTestDeviceDir());
        } else {
            scanner = new MountsDeviceScanner(new File("/proc/mounts"));
            Logging.logMessage(Logging.LEVEL_INFO, this, "Monitoring devices via %s", "/proc/mounts");
        }
        // Single scheduling thread shared by the device registry client and the device manager;
        // uncaught exceptions go to the fatal error handler.
        deviceManagerExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat("D-devmgr-%d")
                        .build());

        // Runs the periodic StalledWorkerChecker that start() schedules.
        stallDetectorExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat("D-stalldev-%d")
                        .build());

        // This one registry client is shared by the device registry client, the device manager and
        // the device inspector; the capability provider and ServiceRegistrar get their own
        // clients.
        DIRREGISTRYServiceClient registry =
                this.registryClient.createClient();
        DeviceRegistryClient deviceRegistry =
                new DeviceRegistryClient(configuration.getUUID().toString(), registry, deviceManagerExecutor);

        this.deviceRegistrar =
                new DeviceManager(
                    deviceRegistry, scanner,
                    DIRTYPES.ServiceOrDeviceType.DATA_DEVICE,
                    registry, (int) deviceCheckInterval.getInMs(),
                        deviceManagerExecutor);
        registryExecutor = DeviceInspector.createExecutor("D");
        // The inspector's health manager client retries interactively and runs on its own registry
        // executor, which shutdown() stops together with the inspector.
        deviceInspector = new DeviceInspector(deviceRegistry,
            configuration.getHostName(), registry,
                this.registryClient.createHealthManagerClient(
                        RetryOptions.RetryBehavior.INTERACTIVE),
                        registryExecutor);
        sharedSecretExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                .setNameFormat("D-shrsec-%d").build());
        // Capabilities are signed with shared secrets fetched over a separate registry client on
        // the dedicated shared-secret executor.
        this.capabilityProvider = new CapabilityProviderImpl(
                registryClient.createClient(), sharedSecretExecutor);

        // The status server serves every module registered in the constructor and in
        // registerStatusPages; start() passes its token to the registry.
        statusServer = new StatusServer("data",
            configuration.getHttpPort(), configuration.getHttpAddress(),
            configuration.isStatusServerAuthenticationDisabled(),
            configuration.getHttpAuthenticationToken());

        // Maintenance operations
        maintenanceExecutor = new ScheduledDispatcher(
                Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder()
                            .setNameFormat("D-mtnce-exec-%d")
                            .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                            .build()),
                -3);
        // Every maintenance limiter and the JNI client queue their tasks on this single-threaded
        // scheduled dispatcher.
        MaintenanceTaskExecutor taskExecutor = new MaintenanceTaskExecutor(maintenanceExecutor);

        // JNI maintenance requests run with a fixed concurrency bound of 10 by default.
        LocalRequestLimiter jniRequestLimiter = new LocalRequestLimiter(
                "JNI", new ConcurrencyLimiter(jniLocalMaxRequestLimit.get()), taskExecutor);
        // Local maintenance requests start with a limit of 1 and may rise to 16 by default.
        LocalRequestLimiter dataRequestLimiter = new LocalRequestLimiter(
                "D", new ConcurrentRequestLimiter(
                        localInitialRequestLimit.get(), localMaxRequestLimit.get()), taskExecutor);
        RegistryRequestLimiter registryRequestLimiter =
                new RegistryRequestLimiter();
        VolumeRequestLimiter volumeRequestLimiter =
                new VolumeRequestLimiter();
        // Capabilities for maintenance tasks are made by the capability provider above and last
        // capabilityTimeout, converted to milliseconds.
        FileAccessCapabilityFactory capabilityFactory =
                new FileAccessCapabilityFactory(capabilityProvider, capabilityTimeout.getInMs());
        DeviceRequestLimiter deviceRequestLimiter =
                new DeviceRequestLimiter();

        // With no remote configuration the client gets the default client configuration.
        this.clientConnection = new ClientConnection(
        		getConfig().getUUID().toString(), 
        		DIRTYPES.ServiceOrDeviceType.STORAGE_SERVICE,
        		registryAddresses,
                rpcClient.getAuthConfig(),
                com.peldavik.common.ServiceTypeSetup.getEmbeddedClientCacheSize(),
                (remoteConfiguration != null ? remoteConfiguration
                        : RemoteServiceConfiguration.getDefaultInstance()).getClientConfig());
        // initialize() must run before getMemoryBudget() and createClient() are used below.
        clientConnection.initialize();
        // The number of embedded maintenance workers comes from the client memory budget, which is
        // only known after initialize() has run.
        int nbrParallelMaintenanceRequests = MaintenanceJniClient.maxParallelism(
                clientConnection.getMemoryBudget(),
                DIRTYPES.ServiceOrDeviceType.STORAGE_SERVICE);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Configured %d embedded maintenance client workers with a total of %s dedicated memory.",
                nbrParallelMaintenanceRequests, UnitFormatter.formatBinaryBytes(clientConnection.getMemoryBudget()));
        // The pool size and the concurrency bound passed to ContextExecutorService are the same
        // number, so each worker handles one maintenance request at a time.
        ContextExecutorService maintenanceExecutorService = new ContextExecutorService(
                Executors.newFixedThreadPool(nbrParallelMaintenanceRequests),
                -3, nbrParallelMaintenanceRequests);
        // The retry behavior is looked up by enum name from a string constant; a name that is not
        // an enum constant makes valueOf throw IllegalArgumentException and the constructor fails.
        this.jniClient = new MaintenanceJniClient(
                "JNI Client",
                clientConnection.createClient(RetryOptions.RetryBehavior.valueOf(
                        MaintenanceJniClient.retryBehavior.get())),
                taskExecutor, jniRequestLimiter, maintenanceExecutorService);

        // The page shows the JNI client and all five limiters; the registry, volume and device
        // limiters are passed as describe method references.
        TaskStatusPage taskStatusPage = new TaskStatusPage(
                jniClient, dataRequestLimiter, jniRequestLimiter, registryRequestLimiter::describe, volumeRequestLimiter::describe,
                deviceRequestLimiter::describe);
        statusServer.registerModule(taskStatusPage);
        // The wrapper links the task page with the factory that builds maintenance tasks from the
        // device manager, the shared devices map, the limiters and the capability factory; it
        // reaches RPC only through the RpcHandlerWrapper registered next.
        StatusComponentWrapper statusWrapper = new StatusComponentWrapper(taskStatusPage,
                new MaintenanceTaskFactory(deviceRegistrar, this.devices,
                        taskExecutor, dataRequestLimiter, registryClient,
                        channelFactory.getRpcTargetResolver(),
                        registryRequestLimiter, new ProgressReporter(
                        new ConnectionFactory(channelFactory)), volumeRequestLimiter,
                        new ServiceClientFactory(channelFactory), capabilityFactory, deviceRequestLimiter, configuration.getHostName()));
        rpcTransport.registerInterface(new RpcHandlerWrapper(statusWrapper));

        // Both handlers read the shared devices map and are registered on the ping dispatcher, not
        // on rpcTransport, keyed by interface id and procedure id.
        DeviceStatusService deviceStatusService = new DeviceStatusService(this.devices);
        this.pingDispatcher.register(deviceStatusService.getInterfaceId(), deviceStatusService.getProcId(), deviceStatusService);
        SegmentLayout segmentLayout = new SegmentLayout(this.devices);
        this.pingDispatcher.register(segmentLayout.getInterfaceId(), segmentLayout.getProcId(), segmentLayout);

        this.httpClient = new HttpClient2(ServerHelper.createHttpClient());
        // The copy worker uses the embedded client connection and the HTTP client, is an RPC
        // interface itself and is shown on the copy status page.
        this.dataBridge = new CopyWorker(clientConnection, httpClient);
        rpcTransport.registerInterface(dataBridge);
        NetworkTestService networkTestService = new NetworkTestService(getConfig().getUUID().toString());
        rpcTransport.registerInterface(networkTestService);
        this.connectionTester = new ConnectionTester(channelFactory, getConfig().getUUID().toString());

        kernelLogMonitor = new KernelLogMonitor(metricsPusher);

        // The two strings label every metric this source exposes, and the source backs the service
        // info and Prometheus pages.
        metricsSource = new MetricsSource("service-uuid=" + configuration.getUUID().toString(),
                "hostname=" + configuration.getHostName());
        rpcTransport.registerInterfaceWithPoolSize(metricsSource, metricsWorkerCount.get());
        statusServer.registerModule(debugComponent);

        statusServer.registerModule(new DeviceStatusComponent(deviceInspector, deviceRegistrar));

        repairMetricsPusher = NamedThreadPool.createDefault("D-mrepair");
        deviceStateTracker = new DeviceStateTracker();
        statusServer.registerModule(deviceStateTracker);
        // These three services share the devices map and are dispatched through the scheduler
        // registry rather than the transport's default handler.
        StorageServiceImpl storageService = new StorageServiceImpl(this.devices);
        ReplicationServiceImpl replicationService = new ReplicationServiceImpl(this.devices);

        StorageServiceManagementImpl managementService =
                new StorageServiceManagementImpl(
                    this.devices, this.serviceClientFactory, repairMetricsPusher);

        // Maps each storage, replication and management interface id to the lookup that picks the
        // target device's profile from deviceProfiles.
        Map interfaceMap = Map.of(
                (int) storageService.getDeclaration().getInterfaceId(), StorageServiceImpl.createHandler(deviceProfiles),
                (int) replicationService.getDeclaration().getInterfaceId(), ReplicationServiceImpl.createHandler(deviceProfiles),
                (int) managementService.getDeclaration().getInterfaceId(), StorageServiceManagementImpl.createHandler(deviceProfiles));
        // Built from the policy, the transport's interface map and the profile lookups above; it
        // supplies the dispatcher registered next and starts and stops the per-device executors.
        schedulerRegistry =
                new SchedulerRegistry(
                        authorizationPolicy, rpcTransport.getInterfaceMap(), interfaceMap);

        // These three interfaces go through the scheduler dispatcher rather than the default
        // handler, so their requests run on the per-device executors started in startDevice.
        rpcTransport.registerInterfaceWithAlternateHandler(
                storageService, schedulerRegistry.getDispatcher());
        rpcTransport.registerInterfaceWithAlternateHandler(
                replicationService, schedulerRegistry.getDispatcher());
        rpcTransport.registerInterfaceWithAlternateHandler(
                managementService, schedulerRegistry.getDispatcher());
        rpcTransport.registerInterface(new RemoteMaintenanceService(jniClient));
        // The priority configuration and scheduler statistics are handed to every per-device
        // executor that startDevice starts.
        priorityConfig = new PriorityConfig();
        schedulerStats = new SchedulerStats(priorityConfig);
        SchedulerStatusComponent schedulerStatusComponent =
            new SchedulerStatusComponent(schedulerStats);

        // Needs the status server reference, and startDevice and removeDevice register and
        // unregister device directories on it.
        dataStatusPage = new StatusPage2("Data Service", configuration.getUUID(), statusServer);
        dataStatusPage.addSection(schedulerStatusComponent);
        statusServer.registerModule(dataStatusPage);
        statusServer.registerModule(schedulerStatusComponent);

        healthPage = new HealthPage();
        statusServer.registerModule(healthPage);
        
        // Single thread that runs the subscription manager, which fetches configuration with
        // infinite retries.
        subscriptionExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat("D-subs-%d")
                        .build());
        this.subscriptionManager = new SubscriptionManagerImpl(
        		configuration.getUUID().toString(),
        		subscriptionExecutor,
        		registryClient.createConfigurationClient(RetryOptions.RetryBehavior.INFINITELY));
        // The policy given to the transport and scheduler registry is the same instance registered
        // here, so updates delivered to it apply to both.
        subscriptionManager.addSubscriber(authorizationPolicy);
        
        // host+smart monitor
        hostMetricsCollector = new HostMetricsCollector(getConfig().getHostName(),
                getConfig().getUUID().toString(), metricsPusher);
        smartMonitor = new SmartMonitor(configuration.getUUID().toString(), scanner, metricsPusher);

        ifconfigMetricsUpdater = new IfconfigMetricsUpdater(metricsPusher);

        // Shared by the GC metrics thread, the flease thread and each StorageDevice.
        watchdogRegistry = new WatchdogRegistry();
        gcMetricsThread = new GcMetricsThread(watchdogRegistry);

        // When multi-stage is off, fleaseThread stays null; StorageDevice is handed that null and
        // shutdown skips it.
        if (multiStageEnabled.get()) {
            fleaseThread = DeviceFleaseManager.createDefaultConfig();
            fleaseThread.start();
            watchdogRegistry.register(fleaseThread);
        } else {
            fleaseThread = null;
        }

        // Exactly one of the two senders is built; fleaseUdpThread is non-null only for the batch
        // sender and is the only thread joined for it in shutdown.
        if (udpBatchSenderEnabled.get()) {
            FleaseUdpSender udpSender = new FleaseUdpSender(
                    channelFactory.getRpcTargetResolver(),
                    pingDispatcher.getTransport(),
                    DeviceFleaseManager.messageTimeout.getInMs());
            fleaseUdpThread = udpSender.startThread("D-");
            fleaseSender = udpSender;
        } else {
            fleaseSender = new FleaseSenderFactory(channelFactory.getRpcTargetResolver(),
                    pingDispatcher.getTransport());
            fleaseUdpThread = null;
        }

        // Single worker thread for the object loader; shutdown() stops it with shutdownNow.
        this.objectLoaderExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat("D-objectloader")
                        .build());
        // number of 8 MiB buffers the pool can hold
        long availableMemory = BufferPool.getPoolSizeForBufferSize(8388608L);
        // Whole 8 MiB segments the buffer pool can back, e.g. a 4 GiB pool gives 4294967296 /
        // 8388608 = 512 segments.
        long maxNumOfSegments = availableMemory / 8388608L;
        // The object loader gets memoryShareRatio of those segments but never fewer than one per
        // ExecutionPriority value; with 512 segments and the 0.1 default, (int) 51.2 gives 51.
        int cacheSize = Math.max(ExecutionPriority.values().length, (int) (maxNumOfSegments * memoryShareRatio.get()));
        // One object loader with this cache size is shared by all StorageDevices.
        objectLoader = new ObjectLoaderImpl(dataPolicy, objectLoaderExecutor, cacheSize);
        statusServer.registerModule(new ObjectLoaderStatusPage(objectLoader));
        statusServer.registerModule(new ProcessStatusComponent());
        ClientInitializer.initialize();
        // This must stay last because it sets leaseRegistry and deviceStatusPage, which
        // startDevice reads; a device started before this point would get nulls.
        registerStatusPages();
    }

    /**
     * Callers get no exception: an unknown device id is logged, and any failure from setMode is
     * logged and swallowed.
     */
    protected void setDeviceStatus(long deviceId, DIRDATAMODEL.StorageDevice.Status status) {
        try {
            StorageDevice device = (StorageDevice) this.devices.get(deviceId);
            if (device != null) {
                device.setMode(status);
            } else {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Device mode change for unknown devices received: %d", deviceId);
            }
        } catch (Throwable t) {
            Logging.logError(this, "Starting device failed", t);
        }
    }

    /**
     * Errors are logged, not rethrown, so a device that fails to start is just missing from
     * devices and the caller cannot see the failure.
     */
    /**
     * Reports a device whose worker threads all stalled to the registry's health manager, as the
     * device inspector reports a device that fails to mount: the registry unmounts it and marks it
     * defective. The registry knows the device by its file system uuid.
     */
    private void reportStalledDevice(String deviceTarget) {
        // The target string is parsed back into a device id and the hardware device is looked up
        // in the device manager, which also supplies the file system uuid.
        HardwareDevice device = deviceRegistrar.getDevice(DeviceTarget.parse(deviceTarget).getDeviceId());
        if (device == null || device.getFsUuid().isEmpty()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Stalled device %s has no file system uuid to report", deviceTarget);
            return;
        }
        try {
            // The report is tried once per target; a PBRPCException is only logged, and
            // reportStall itself never throws from this path.
            deviceInspector.reportMountFailure(device.getFsUuid(), "All worker threads of " + deviceTarget
                    + " stalled", RetryBehavior.ONCE_PER_TARGET);
        } catch (PBRPCException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Could not report stalled device %s to the registry: %s",
                    deviceTarget, e.getMessage());
        }
    }

    /**
     * Builds a StorageDevice from shared components plus a per-device profile, executor and flease
     * request sender, starts it, publishes it in devices, registers it with the registry and adds
     * it to the status pages and state tracker.
     */
    protected void startDevice(HardwareDevice hwDevice, DIRDATAMODEL.StorageDevice.Status status) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Initializing device %d ...",
                hwDevice.getDeviceId());

        try {
            // The root directory is the peldavik-data subdirectory of the hardware device's
            // mounted directory.
            File rootDir = new File(hwDevice.getDirectory(), dataDirName);
            DeviceTarget deviceTarget = new DeviceTarget(hwDevice.getDeviceId(),
                    DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);

            // A directory that cannot be created is only logged, and startup still goes on with
            // that path; its mode is set only when the directory exists.
            if (!rootDir.exists() && !rootDir.mkdirs()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Storage device root directory '%s' could not be created.",
                        rootDir);
            } else {
                // 700 permissions
                FileUtils.setPermissions(rootDir.toPath(), 0700);
            }
            
            // Apply deviceinfo config
            DIRREGISTRY.DeviceHardwareType deviceType = hwDevice.getHardwareType();
            // The profile chosen for this device id and hardware type sizes the executor (cores
            // and DEFAULT-priority tokens) and adds its metric qualifier to the labels.
            DeviceProfile profile =
                    this.deviceProfiles.assignProfile(hwDevice.getDeviceId(), deviceType);

            DeviceTarget target = new DeviceTarget(hwDevice.getDeviceId(),
                    DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);
            // The labels are joined with a comma into one qualifier string, e.g. a target label
            // "T" and profile qualifier "P" give "T,P".
            String[] metricsQualifiers = {target.getLabel(),
                    profile.getMetricQualifier()};
            com.peldavik.data.localstore.ops.SegmentLayout storageMetrics = new com.peldavik.data.localstore.ops.SegmentLayout(target.toString(),
                    String.join(",", metricsQualifiers));
            // Starts the per-device worker pool sized by the profile; removeDevice stops it again
            // by device id.
            PartitionedExecutor executorHandle =
                    schedulerRegistry.startExecutor(hwDevice.getDeviceId(),
                            profile.getExecutorCores(), profile.getNumTokens(ExecutionPriority.DEFAULT),
                            this.priorityConfig, schedulerStats,
                            storageMetrics);

            // leaseRegistry comes from registerStatusPages; fleaseThread may be null when
            // multi-stage flease is off, and each device gets its own flease request from the
            // shared sender.
            StorageDevice device = new StorageDevice(target, rootDir.toString(),
                this.objectLoader,
                this.capabilityProvider,
                this.dataPolicy,
                this.leaseRegistry,
                this.registryClient, profile, storageMetrics, this.scrubCrc,
                    status, executorHandle, fleaseThread,
                    fleaseSender.createRequest(target), replicaStateTable, watchdogRegistry);
            // Recorded before the device starts, so admission control can resolve this device's
            // type.
            deviceTypeRegistry.setDeviceType(hwDevice.getDeviceId(), deviceType);
            // The device is started and added to the data policy before it goes into devices, so
            // lookups by id only find devices that have already started.
            device.start();
            dataPolicy.addDevice(device);
            devices.put(hwDevice.getDeviceId(), device);
            // The registry hears about the device only after it is in devices, so requests routed
            // after registration can find it.
            deviceRegistrar.registerDevice(hwDevice,
                    config.getUUID(),
                    ClusterInfo.getLocalHostname(config), false);
            // Status registration comes last; an exception before here leaves the status pages
            // untouched.
            dataStatusPage.registerDevice(deviceTarget, rootDir);
            deviceStatusPage.registerDevice(deviceTarget.toString(), device.getReplicaHandler());
            deviceStateTracker.addDevice(hwDevice.getDeviceId(), device.getDeviceDirectory());
            Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d successfully started", hwDevice.getDeviceId());
        } catch (ErrorResponseException ex) {
            Logging.logMessage(Logging.LEVEL_ERROR,
                    "Starting device failed: %s", ex.getMessage());
        } catch (Throwable t) {
            Logging.logError(this, "Starting device failed", t);
        }
    }

    /**
     * Deregistration runs first and its failure does not stop the local teardown, so the registry
     * stops routing to the device before it is shut down.
     */
    protected void removeDevice(long deviceId) {
        // Built once and used for data policy removal and status page cleanup below.
        final DeviceTarget deviceTarget = new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);

        try {
            deviceRegistrar.deregisterDevice(deviceId, config.getUUID());
        } catch (Throwable t) {
            Logging.logError(this, "Deregistering device failed", t);
        }

        try {
            // remove() means only one concurrent caller gets the device and shuts it down; any
            // other caller takes the unknown-device branch.
            StorageDevice device = (StorageDevice) devices.remove(deviceId);
            if (device == null) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Unknown device was removed: %d", deviceId);
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Shutting down device %d ...", deviceId);

                // Mirrors startDevice, which added the device to the data policy after starting
                // it.
                dataPolicy.removeDevice(deviceTarget);

                // remove resources
                deviceStateTracker.removeDevice(deviceId);
                dataStatusPage.unregisterDevice(deviceTarget);

                // The device shuts down before its executor stops, so work it still queues during
                // shutdown has somewhere to run.
                device.shutdown();
                // Stops the per-device executor started in startDevice, looked up by device id.
                schedulerRegistry.stopExecutor(deviceId);

                Logging.logMessage(Logging.LEVEL_INFO, this, "Device %d shutdown complete", deviceId);
            }
        } catch (Throwable t) {
            Logging.logError(this, "Remove device failed", t);
        }
    }

    /**
     * Registers the remaining status modules: thread, logging, metrics, configuration, RPC client
     * and endpoint pages, the lease and device status registries, and the copy, RDMA and kernel
     * log pages.
     */
    private void registerStatusPages() {
        statusServer.registerModule(new ThreadStatusPage());
        statusServer.registerModule(new LogLevelPage());

        statusServer.registerModule(new MetricsStatusComponent());
        statusServer.registerModule(new MetricsPage());
        statusServer.registerModule(new ServiceInfoComponent(metricsSource));
        statusServer.registerModule(new PrometheusPage(metricsSource));
        statusServer.registerModule(new ConfigStatusDisplay(config));
        // The log page is given 10 * 2^20 = 10485760 bytes.
        statusServer.registerModule(new LoggingPage("/log", config, 10 * (1 << 20), false));
        this.threadStatusPage = new InternalQueuesPage();
        statusServer.registerModule(threadStatusPage);

        statusServer.registerModule(new ClientSocketsPage(rpcClient.getChannels()));

        statusServer.registerModule(new ConstantsPage());

        // RPC
        statusServer.registerModule(new RpcStatusService(rpcMetrics, rpcTransport));
        // The connections, RPC connection status and admission control pages all read the same
        // rpcEndpoint.
        statusServer.registerModule(new ConnectionsPage(rpcEndpoint));
        statusServer.registerModule(new RpcConnectionStatusComponent(rpcEndpoint));
        AdmissionControlPage admissionPage = new AdmissionControlPage(rpcEndpoint);
        statusServer.registerModule(admissionPage);

        statusServer.registerModule(new JsonStatusComponent(rpcClient));
        // Assigned here rather than in the field list; startDevice passes this instance to every
        // StorageDevice.
        this.leaseRegistry = new LeaseRegistry();
        statusServer.registerModule(leaseRegistry);
        statusServer.registerModule(new AvailabilityPage(pingDispatcher.getAvailabilityMonitor()));
        // Each started device adds its replica handler here under its target string.
        deviceStatusPage = new DeviceStatusRegistry();
        statusServer.registerModule(deviceStatusPage);

        statusServer.registerModule(new CopyStatusComponent(dataBridge));
        statusServer.registerModule(new RdmaStatusPage(rdmaTransport));
        statusServer.registerModule(new KernelLogPage(kernelLogMonitor));
    }

    /**
     * On any failure the partial startup is torn down with shutdown() and the exception is
     * rethrown, so httpClient.start() runs only after a full startup.
     */
    public void start() throws Exception {
        try {
            // Transports and the RPC client start before the endpoint that feeds them and before
            // the status server.
            gcMetricsThread.start();
            pingDispatcher.start();
            rpcClient.start();
            rpcTransport.start();
            rdmaTransport.start();
            rpcEndpoint.start();
            statusServer.start();
            connectionTester.start();

            // The scheduler registry starts before the service registers with the registry and
            // before any device can start an executor on it.
            schedulerRegistry.start();
            // The status server token is sent with the registration, so the status server must
            // already be started.
            ServiceRegistrar.register(registryClient.createClient(), config, true,
                    statusServer.getToken());
            // The inspection runs once synchronously before the periodic inspector and device
            // manager start, so devices are checked before they are scanned and started.
            deviceInspector.checkAndInspect(config.getRegistryFsUuid());
            // Periodic inspection begins only after the synchronous check above has returned.
            deviceInspector.start();
            // The device manager tells a new listener of the devices it already found, so the
            // listener is added only now that everything startDevice uses is built and started.
            deviceRegistrar.addListener(new DeviceEventBridge(this));
            deviceRegistrar.start();

            hostMetricsCollector.start();
            smartMonitor.start();
            ifconfigMetricsUpdater.start();
            kernelLogMonitor.start();
            dataStatusPage.start();
            subscriptionManager.start();
            // The first check runs one interval after start and then one interval after each run
            // ends, 5 s by default.
            stallDetectorExecutor.scheduleWithFixedDelay(new StalledWorkerChecker(this),
                    watchdogCheckInterval.getInMs(),
                    watchdogCheckInterval.getInMs(),
                    TimeUnit.MILLISECONDS);
            // Requests are accepted only after every dependency above is running, and the health
            // page reports up only after that.
            rpcEndpoint.pause();
            Logging.logMessage(Logging.LEVEL_INFO, this, "Service startup complete, DATA service is now ready.");
            healthPage.markUp();
        }  catch (Exception e) {
            // Any exception from the steps above lands here; shutdown() then also stops components
            // that never started.
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            shutdown();
            throw e;
        }
        // Outside the try, so an exception here does not trigger shutdown().
        httpClient.start();
    }

    /**
     * Tears down devices first, then flease, then deregisters and pauses, and only then stops
     * endpoints, executors and clients; most steps swallow their own errors so later steps still
     * run.
     */
    public void shutdown() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Shutting down Data service");

        // The keys are copied first so devices can be removed while the loop runs; one thread per
        // device lets devices shut down in parallel.
        List<Long> deviceList = Lists.newArrayList(devices.keySet());
        Thread[] threads = new Thread[deviceList.size()];
        for (int i = 0; i < threads.length; i++) {
            Long deviceId = deviceList.get(i);
            // Each thread gets the service and one device id and is named after that id.
            threads[i] = new RestartThread(this, "D-shutdown-" + deviceId, deviceId);
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++) {
            try {
                threads[i].join();
            } catch (InterruptedException ex) {
                // The flag is restored; with it set, each later join() throws at once, so the
                // remaining threads are no longer waited for.
                Thread.currentThread().interrupt();
            }
        }

        // Devices still in the map after all joins did not shut down cleanly; shutdown goes on
        // anyway.
        if (!devices.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Graceful shutdown of devices %s failed.", devices.keySet());
        }
        if (fleaseThread != null) {
            // Only created when multi-stage flease is enabled.
            fleaseThread.shutdown();
        }
        if (fleaseUdpThread != null) {
            // Interrupting wakes the sender thread so join() can return.
            fleaseUdpThread.interrupt();
            try {
                fleaseUdpThread.join();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // A new registry client factory is used so deregistration does not depend on the state of
        // the one built at startup.
        ServiceRegistrar.deregister(new RegistryClientFactory(channelFactory).createClient(), config);

        try {
            // A short pause after deregistration, 1 s by default, before the communication layers
            // are torn down.
            Thread.sleep(shutdownWaitInterval.getInMs());
        } catch (InterruptedException ign) {
            // If the interrupt flag was already set, sleep() throws at once and the pause is
            // skipped.
            Thread.currentThread().interrupt();
        }

        scrubCrc.shutdown();

        try {
            // shutdownNow interrupts a running load and drops queued ones.
            objectLoaderExecutor.shutdownNow();
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }

        // Plain shutdown lets a running subscription task finish instead of interrupting it.
        subscriptionExecutor.shutdown();
        dataStatusPage.shutdown();
        gcMetricsThread.interrupt();
        hostMetricsCollector.shutdown();
        smartMonitor.shutdown();
        ifconfigMetricsUpdater.shutdown();
        kernelLogMonitor.shutdown();
        connectionTester.shutdown();
        // RDMA is shut down before the RPC endpoint and transport and destroyed only after them.
        rdmaTransport.shutdown();
        try {
            // The endpoint is stopped and awaited before the transport it feeds is shut down.
            rpcEndpoint.shutdown();
            rpcEndpoint.resume();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        try {
            rpcTransport.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        rdmaTransport.destroy();
        try {
            // Stops the scheduler dispatcher and the per-device executors still held by the
            // registry.
            schedulerRegistry.shutdown();
        } catch (InterruptedException e) {
            // Ignore error on shutdown
        }

        // destroy executors
        try {
            // shutdownNow cancels the periodic device checks and interrupts a running one.
            deviceManagerExecutor.shutdownNow();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        try {
            // Cancels the periodic stall checks scheduled in start().
            stallDetectorExecutor.shutdownNow();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }

        try {
            // The executor and inspector share one try, so a throw from the first skips the
            // second.
            registryExecutor.shutdown();
            deviceInspector.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }

        try {
            rpcClient.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }

        try {
            sharedSecretExecutor.shutdownNow();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }

        try {
            metricsPusher.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }

        try {
            // Stops the dispatcher that the maintenance limiters and JNI client queue tasks on,
            // before the JNI client is closed.
            maintenanceExecutor.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        try {
            jniClient.close();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        try {
            statusServer.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        try {
            repairMetricsPusher.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        try {
            dataBridge.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        try {
            pingDispatcher.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        try {
            httpClient.shutdown();
        } catch (Throwable t) {
            // Ignore error on shutdown
        }
        // The embedded client connection closes after every component that used it.
        clientConnection.shutdown();
        // Logging stops last so every earlier shutdown step can still log.
        Logging.stop();
    }

    public DataServiceConfig getConfig() {
        return config;
    }

    public void clearDeviceData(String resourceId) {
        // A device id that is not a number throws NumberFormatException, and an unknown id fails
        // with a NullPointerException; the other id-based helpers below behave the same way.
        StorageDevice d = (StorageDevice) this.devices.get(Long.parseLong(resourceId));
        // Replaces the device directory's data with an empty ByteString.
        d.getDeviceDirectory().setData(ByteString.EMPTY);
    }

    public void flushObjectLoader(String resourceId) {
        StorageDevice d = (StorageDevice) this.devices.get(Long.parseLong(resourceId));
        // Flushes the replica handler's state on the device with this id.
        d.getReplicaHandler().flushState();
    }

    public void setDeviceData(String resourceId, String value) {
        StorageDevice d = (StorageDevice) this.devices.get(Long.parseLong(resourceId));
        // Stores the value's UTF-8 bytes as the device directory data.
        d.getDeviceDirectory().setData(ByteString.copyFromUtf8(value));
    }

    /**
     * Takes the device id as a long, so no parsing happens; an unknown id still throws
     * NullPointerException.
     */
    public void createFile(long resourceId, String target,
            FILEDATAMODEL.OnDiskFormat storageFormat) throws IOException {
        StorageDevice d = (StorageDevice) this.devices.get(resourceId);
        // Writes block metadata holding only the on-disk format for the target.
        d.getChunkStore().writeBlockMetadata(target,
                new BlockMetadataRecord(storageFormat));
    }

    public void createFileWithTtl(String resourceId, String target,
            FILEDATAMODEL.OnDiskFormat storageFormat, long ttl) {
        StorageDevice device = (StorageDevice) this.devices.get(Long.parseLong(resourceId));
        // Stores the metadata record with the given ttl passed through to the chunk store.
        device.getChunkStore().storeBlockWithVersion(target,
                new BlockMetadataRecord(storageFormat), ttl);
    }

    public void createFileWithRange(String resourceId, String target,
            FILEDATAMODEL.OnDiskFormat storageFormat, long checkpointRecord,
            int maxValueSize, long fileSize) {
        StorageDevice device = (StorageDevice) this.devices.get(Long.parseLong(resourceId));
        // Passes the checkpoint record, maximum value size and file size through with the
        // format-only metadata record.
        device.getChunkStore().storeBlock(target,
                new BlockMetadataRecord(storageFormat), checkpointRecord, maxValueSize, fileSize);
    }

    public void createFileWithSize(String resourceId, String target,
            FILEDATAMODEL.OnDiskFormat storageFormat, long checkpointRecord, int maxValueSize) {
        StorageDevice device = (StorageDevice) this.devices.get(Long.parseLong(resourceId));
        // Like createFileWithRange but without a file size.
        device.getChunkStore().storeBlockEntry(target,
                new BlockMetadataRecord(storageFormat), checkpointRecord, maxValueSize);
    }

    public void truncateFile(String resourceId, String target, long ttl) throws IOException {
        StorageDevice device = (StorageDevice) this.devices.get(Long.parseLong(resourceId));
        // Passes the ttl to the chunk store's delete of the target block.
        device.getChunkStore().deleteBlock(target, ttl);
    }

    /**
     * The mode is set whatever it was before, so false always yields ONLINE, also for a device
     * that was not in DRAIN.
     */
    public void setDeviceReadOnly(String deviceId, boolean readOnly) {
        StorageDevice device = (StorageDevice) this.devices.get(Long.parseLong(deviceId));
        // A draining device serves reads and refuses writes (StorageDevice.checkAccess).
        device.setMode(readOnly ? DIRDATAMODEL.StorageDevice.Status.DRAIN : DIRDATAMODEL.StorageDevice.Status.ONLINE);
    }

    /**
     * Throws NullPointerException for an unknown device id.
     */
    public DIRDATAMODEL.StorageDevice.Status getDeviceStatus(long deviceId) {
        StorageDevice device = (StorageDevice) this.devices.get(deviceId);
        // Reads the device's mode field directly.
        return device.mode;
    }

    /**
     * Returns a snapshot copy of the ids, so later additions or removals do not show in it.
     */
    public List listDeviceIds() {
        return Lists.newArrayList(devices.keySet());
    }

    /**
     * The request is submitted with immediate execution policy and its result goes to the
     * callback.
     */
    public void submitRequest(String deviceId, ReplicatedFile request, Callback callback) {
        StorageDevice device = (StorageDevice) this.devices.get(Long.parseLong(deviceId));
        // Goes through the chunk store's EC handler; the callback is adapted into a response sink.
        device.getChunkStore().getEcHandler().requestReplicaStatus(request, false, ResponseSink.ofCallback(callback),
                ExecutionPolicy.immediate());
    }


    public CopyWorker getDataBridge() {
        return dataBridge;
    }

    public void refreshServices() {
        // Refreshes the scheduler dispatcher that serves the storage, replication and management
        // interfaces.
        this.schedulerRegistry.getDispatcher().refresh();
    }
}

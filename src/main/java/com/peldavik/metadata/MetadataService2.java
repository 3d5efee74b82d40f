/*
 * Builds and wires one metadata service process. The constructor creates the RPC client and
 * servers, the registry subscriptions, the executors, the copy and maintenance machinery, the
 * request services and the status pages, and its last step starts the status server. Call
 * startServices once after that. It starts the subscribing components and waits until they are
 * ready, then starts the RPC servers, registers the service and begins device discovery.
 * startDevice, onDeviceModeChanged, stopDevice, listActiveDeviceIds and shutdown all share
 * devicesById, a concurrent map from Long device id to PlacementCalculator. Several components
 * share single-thread executors, so work queued on the same one runs one task at a time.
 */
package com.peldavik.metadata;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.logError;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE;
import static com.peldavik.proto.DIRTYPES.ServiceOrDeviceType.METADATA_SERVICE;
import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;
import static com.peldavik.rpc.RetryOptions.RetryBehavior.INFINITELY;
import static com.peldavik.rpc.RetryOptions.RetryBehavior.INTERACTIVE;
import static com.peldavik.rpc.RetryOptions.RetryBehavior.ONCE_PER_TARGET;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.client.ClientConnection;
import com.peldavik.client.ClientInitializer;
import com.peldavik.client.JniClientAdapter;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.common.ClusterInfo;
import com.peldavik.common.ServerHelper;
import com.peldavik.common.ServiceTypeSetup;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.RegistryAuthenticator;
import com.peldavik.common.authorization.AuthorizationPolicy;
import com.peldavik.common.authorization.CertificateCache;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceInspector;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.device.DeviceRegistryClient;
import com.peldavik.common.device.DeviceScanner;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.common.device.MountsDeviceScanner;
import com.peldavik.common.device.PlacementCalculator;
import com.peldavik.common.device.TestDeviceScanner;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.common.filecapability.CapabilityProviderImpl;
import com.peldavik.common.filecapability.CapabilitySigner;
import com.peldavik.common.nettest.NetworkTestService;
import com.peldavik.common.nettest.ConnectionTester;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.RemoteMaintenanceClientProvider;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.common.placement.DiskTypeEstimator;
import com.peldavik.common.placement.rules.ConstraintBuilder;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.common.config.SubscriptionManagerImpl;
import com.peldavik.common.registry.SubscriptionStatusPage;
import com.peldavik.common.report.ReportSource;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.DatabaseRegistry;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.database.replication.DeviceReplicaRegistry;
import com.peldavik.db.replication.DbReplicationRouter;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.ContextExecutorService;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.concurrent.ScheduledDispatcher;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.health.GcMetricsThread;
import com.peldavik.health.HostMetricsCollector;
import com.peldavik.health.KernelLogMonitor;
import com.peldavik.health.ServiceInfoComponent;
import com.peldavik.health.SmartMonitor;
import com.peldavik.health.IfconfigMetricsUpdater;
import com.peldavik.metrics.Gauge3;
import com.peldavik.metrics.MetricsSource;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.maintenance.TaskFactory2;
import com.peldavik.copy.RetryDispatcher;
import com.peldavik.maintenance.rpc.ConcurrencyLimiter;
import com.peldavik.maintenance.rpc.ConcurrentRequestLimiter;
import com.peldavik.maintenance.rpc.DeviceRequestLimiter;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RequestDispatcher;
import com.peldavik.maintenance.rpc.VolumeRequestLimiter;
import com.peldavik.metadata.access.VolumeAccessController;
import com.peldavik.metadata.accounting2.AccountingService;
import com.peldavik.metadata.accounting2.PublicationIntervalTracker;
import com.peldavik.metadata.accounting2.VolumeUsageCollector;
import com.peldavik.metadata.asyncdelete.AsyncFileDeleter;
import com.peldavik.metadata.copy.CopyDispatcherStatusPage;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.copy.CopyStatusStore;
import com.peldavik.metadata.copy.CopyWorkerClientPool;
import com.peldavik.metadata.copy.CopyworkerSlotPool;
import com.peldavik.metadata.copy.MultipartCopyFactory;
import com.peldavik.metadata.devicestatus.DeviceStatusReport;
import com.peldavik.metadata.devicestatus.DeviceStatusRepository;
import com.peldavik.metadata.events.EventStatusPage;
import com.peldavik.metadata.filestub.FileStubResolverFactory;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.layout.FilePlacementPage;
import com.peldavik.metadata.layout.LayoutValidator;
import com.peldavik.metadata.lucene.LuceneStatusPage;
import com.peldavik.metadata.ops.FileForgetter;
import com.peldavik.metadata.ops.OpenCapabilityHandler;
import com.peldavik.metadata.ops.RemoteFileDeleter;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.metadata.query.QueryRunner;
import com.peldavik.metadata.utils.ExternalStorageAccess;
import com.peldavik.metadata.volume.ExternalStorageLocations;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.metadata.volume.VolumeMapper;
import com.peldavik.metadata.volume.VolumesStatusPage;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.rdma.RdmaClientFactory;
import com.peldavik.rdma.RdmaSupport;
import com.peldavik.rdma.RdmaServer;
import com.peldavik.rdma.RdmaState;
import com.peldavik.registry.service.GlobalTimeSource;
import com.peldavik.registry.service.RegistryCache;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.registry.service.ServiceRegistrar;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.admission.MemoryAndRequestCountPolicy;
import com.peldavik.rpc.server.RpcServer;
import com.peldavik.rpc.server.RpcWorkerPool;
import com.peldavik.statusserver.AccountingPage;
import com.peldavik.statusserver.ClientSocketsPage;
import com.peldavik.statusserver.ConstantsPage;
import com.peldavik.statusserver.CustomStatusPage;
import com.peldavik.statusserver.StatusListener;
import com.peldavik.statusserver.DeviceStatusComponent;
import com.peldavik.statusserver.DeviceReportPage;
import com.peldavik.statusserver.AvailabilityPage;
import com.peldavik.statusserver.HealthPage;
import com.peldavik.statusserver.JvmStatusPage;
import com.peldavik.statusserver.KernelLogPage;
import com.peldavik.statusserver.LoggingPage;
import com.peldavik.statusserver.LogLevelPage;
import com.peldavik.statusserver.TaskStatusPage;
import com.peldavik.statusserver.JvmStatusPage;
import com.peldavik.statusserver.MetricsPage;
import com.peldavik.statusserver.ProcessStatusComponent;
import com.peldavik.statusserver.RdmaStatusPage;
import com.peldavik.statusserver.JsonStatusComponent;
import com.peldavik.statusserver.RpcStatusService;
import com.peldavik.statusserver.DebugStatusComponent;
import com.peldavik.statusserver.ConnectionsPage;
import com.peldavik.statusserver.AdmissionControlPage;
import com.peldavik.statusserver.RpcConnectionStatusComponent;
import com.peldavik.statusserver.ConfigStatusDisplay;
import com.peldavik.statusserver.StatusPage2;
import com.peldavik.statusserver.StatusServer;
import com.peldavik.statusserver.ThreadStatusPage;
import com.peldavik.util.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds every component as a field so that startServices, shutdown and the device callbacks can
 * reach what the constructor built. The calls must come in this order: construct, then
 * startServices, then shutdown. The device methods also depend on fields that createStatusServer
 * assigns during construction.
 */
public class MetadataService2 {

    /**
     * A static gauge, so every instance in the JVM shares it. The constructor adds the frontend
     * worker count to it just before it creates the pool of that size.
     */
    private static final Gauge3 rpcWorkerCountMetric =
            new Gauge3("/rpc/server/main_rpc_worker_count", NO_UNIT, "Total number of worker threads");

    /**
     * Passed to DeviceManager as an int count of milliseconds, so the default of 11 seconds
     * becomes 11000.
     */
    private static final TimeConstant deviceCheckInterval =
            new TimeConstant("metadata.deviceCheckInterval", 11, TimeUnit.SECONDS);

    /**
     * Pool size used when the MetricsSource interface is registered on rpcServer.
     */
    private static final IntegerConstant metricsWorkers =
            new IntegerConstant("metadata.metrics.workers", 1);
    /**
     * Worker count of the "M-dbrep" pool that rpcServer creates for replicationManager. The pool
     * is built with fair queueing off.
     */
    private static final IntegerConstant replicationWorkers =
            new IntegerConstant("metadata.db.replicationWorkers", 3);
    /**
     * Queue length of that same "M-dbrep" pool.
     */
    private static final IntegerConstant replicationQueueLength =
            new IntegerConstant("metadata.db.replicationQueueLength", 30000);
    /**
     * Size of workerPool. The volume manager, kernel log monitor, host metrics, SMART and ifconfig
     * collectors all share that pool.
     */
    private static final IntegerConstant volumeManagerThreads =
            new IntegerConstant("metadata.volumeManagerThreads", 20);
    /**
     * Queue length of the "fe" pool that serves the low-level and high-level metadata services.
     */
    private static final IntegerConstant frontendQueueLength =
            new IntegerConstant("metadata.db.frontendQueueLength", 35000);
    /**
     * The request-count limit given to MemoryAndRequestCountPolicy. pbrpcServer and rdmaServer
     * share one AdmissionControl, so this limit covers both transports together.
     */
    private static final IntegerConstant frontendAdmissionControlLimit =
            new IntegerConstant("metadata.db.frontendAdmissionControlLimit", 30000);
    /**
     * Thread count of the "fe" pool. The same value is also added to rpcWorkerCountMetric.
     */
    private static final IntegerConstant workerThreads =
            new IntegerConstant("metadata.server.workerThreads", 128);
    /**
     * The thread count passed to the RpcServer constructor, separate from the "fe" and "M-dbrep"
     * pools.
     */
    private static final IntegerConstant otherThreads =
            new IntegerConstant("metadata.server.otherThreads", 10);
    /**
     * Passed to the RpcServer constructor next to otherThreads.
     */
    private static final IntegerConstant rpcQueueLimitPerPriority =
            new IntegerConstant("metadata.server.rpcQueueLimitPerPriority", 15000);
    /**
     * Per-connection queue limit given to the outgoing RPC client builder.
     */
    private static final IntegerConstant rpcClientQueueLimitPerConnection =
            new IntegerConstant("metadata.rpcClient.queueLimitPerConnection", 2000);
    /**
     * Capped at four by the CPU count: a 2-CPU host gets 2 client threads and a 16-CPU host gets
     * 4.
     */
    private static final IntegerConstant rpcClientThreadCount =
            new IntegerConstant("metadata.rpcClientThreadCount", Math.min(4, CpuPinning.getCpuCount()));
    /**
     * Thread limit for the QueryRunner interface, which is registered with its own limits and not
     * on the "fe" pool.
     */
    private static final IntegerConstant queryRunnerThreads =
            new IntegerConstant("metadata.server.queryRunnerThreads", 1);
    /**
     * With the defaults, at most one query runs and two more wait in the queue.
     */
    private static final IntegerConstant queryRunnerQueueLength =
            new IntegerConstant("metadata.server.queryRunnerQueueLength", 2);
    /**
     * Passed as the fairness flag when the "fe" pool is created.
     */
    private static final BooleanConstant enableFairQueue =
            new BooleanConstant("metadata.enableFairQueue", true);

    /**
     * One long-running maintenance thread per four CPUs, kept between 1 and 5. 2 CPUs give 2/4 =
     * 0, which is raised to 1. 8 CPUs give 2. 32 CPUs give 8, which is capped at 5.
     */
    private static final IntegerConstant maintenanceLongRunningThreads =
            new IntegerConstant(
                    "metadata.maintenance.numThreadsForLongRunningRunnables",
                    Math.min(5, Math.max(1, CpuPinning.getCpuCount() / 4)));
    /**
     * Starting limit of the ConcurrentRequestLimiter behind the "M" local limiter.
     */
    private static final IntegerConstant localInitialRequestLimit =
            new IntegerConstant("task.local.initialRequestLimit", 1);
    /**
     * Upper bound of that same limiter. With the defaults it starts at 1 and can grow to 16.
     */
    private static final IntegerConstant localMaxRequestLimit =
            new IntegerConstant("task.local.maxRequestLimit", 16);
    /**
     * Fixed limit of the ConcurrencyLimiter behind the "JNI" limiter that the maintenance JNI
     * client uses.
     */
    private static final IntegerConstant jniLocalMaxRequestLimit =
            new IntegerConstant("task.jniLocal.maxRequestLimit", 1000);

    /**
     * Name of the subdirectory that startDevice creates under each device's directory and
     * restricts to its owner.
     */
    private static final String metadataDirName = "peldavik-metadata";

    /**
     * Fully qualified because the imported RpcServer from the rpc.server package has the same
     * simple name.
     */
    private final com.peldavik.foundation.pbrpc.server.RpcServer pbrpcServer;
    private final RdmaServer rdmaServer;
    /**
     * Holds every registered service interface. pbrpcServer and rdmaServer are both built with
     * this object, so requests from either transport reach the same interfaces.
     */
    private final RpcServer rpcServer;
    /**
     * Its availability monitor feeds the RPC client builder and the availability status page.
     * deviceLayout is also registered on it.
     */
    private final RpcDispatcher rpcEndpoint;

    private final MetricsSource serviceInfo;

    private final StatusServer statusServer;
    private final RegistryClientFactory clientFactory;
    private final NamedThreadPool workerPool;
    private final ChannelFactoryManager rpcClient;
    private final ChannelFactory channelFactory;
    private final MetadataConfig config;
    private final DatabaseConfig deviceSettings;
    private final DeviceManager deviceManager;
    private final DeviceInspector registrationClient;
    private final ScheduledExecutorService registryExecutor;
    private final DeviceStatusRepository metadataStore;
    /**
     * Raw map with Long keys and PlacementCalculator values; callers cast on every read. It is
     * package-private and concurrent, so listActiveDeviceIds and shutdownDevices can iterate while
     * startDevice and stopDevice change it.
     */
    final Map devicesById;
    private final AsyncFileDeleter sessionManager;
    private final FileStubResolverFactory serviceCore;
    private final DeviceReplicaRegistry deviceLayout;
    private final DbReplicationRouter replicationManager;
    private final TenantStream tenantManager;
    private final VolumeStream volumeManager;
    private final StreamPolicyRules certManager;
    private final PolicyProcessor metadataLocator;
    private final LabelStore keyStoreManager;
    private final SubscriptionManagerImpl kafkaBridge;
    private final VolumeManager fileSystem;
    private final OutOfQuotaEnforcer quotaManager;
    private final QuotaUsageClient quotaClient;
    private final FilePlacementPage statsCollector;
    private final FileLayoutFactory indexStore;
    private final LayoutValidator indexService;
    private final TaskStatusPage jniStatusHandler;
    private final CapabilitySigner securityCache;
    private final HostMetricsCollector serviceStatus;
    private final SmartMonitor healthMonitor;
    private final IfconfigMetricsUpdater sessionStatus;
    private final KernelLogMonitor logStatus;
    private final TaskFactory2 requestDispatcher;
    private final ScheduledDispatcher maintenanceExecutor;
    private final ExecutorService longRunningExecutor;
    private final ScheduledExecutorService deviceMgrExecutor;
    private final ScheduledExecutorService copyDispatcher;
    private final ScheduledExecutorService subscriptionExecutor;
    private final ScheduledExecutorService timerExecutor;
    private final AccountingService accountingService;
    private final ClientConnection registryClient;
    private final MaintenanceJniClient jniClient;
    private final WatchdogRegistry storageFactory;
    private final GcMetricsThread storageInterrupter;
    private final KafkaChangeStream kafkaService;
    private final ConnectionTester dataIntegrity;
    private final CertificateCache authorizationCache;
    private final MetadataRequestHandler requestHandler;
    private final RegistryCache registryCache;
    private final DebugStatusComponent statusReporter;
    private final CopyDispatcherStatusPage metadataOps;
    private final EventStatusPage eventListener;
    private final HealthPage shutdownHook;
    private final HttpClient2 mediaDispatcher;
    private final CopyScheduler copyCoordinator;
    private final RetryDispatcher copyTaskDispatcher;
    private final RegistryAuthenticator authorizationService;
    /**
     * Not final. createStatusServer assigns it during construction. startServices, shutdown,
     * startDevice and stopDevice read it, so it must not be used before createStatusServer has
     * run.
     */
    private StatusPage2 deviceStatus;
    /**
     * Package-private and assigned in createStatusServer. It is an empty CustomStatusPage
     * registered on the status server.
     */
    CustomStatusPage statusPage;
    /**
     * Created in createStatusServer. Every MetadataDeviceHandler receives it, and stopDevice
     * unregisters device ids from it.
     */
    private DatabaseRegistry deviceRegistry;
    private StatusListener deviceStatusPage;
    /**
     * One RequestHistory shared by pbrpcServer, rdmaServer and the RpcStatusService status page.
     */
    private RequestHistory pbrpcTransport;

    /**
     * A single thread used only by the capability provider stored in securityCache.
     */
    private final ScheduledExecutorService sharedSecretExecutor;

    /**
     * Builds the components in dependency order; any ErrorResponseException from a step escapes
     * the constructor. Apart from construction, only a few things start here: the registry lookup,
     * rpcEndpoint, rpcClient, the registry client connection, the clock, the query reporting timer
     * and the status server. Everything else waits for startServices.
     */
    public MetadataService2(
            MetadataConfig config,
            DatabaseConfig databaseConfig) throws ErrorResponseException {

        logMessage(
                LEVEL_INFO,
                this,
                "Metadata service version: %s %s%s",
                "4.6 (b5586d07fc)",
                "20251127",
                "");

        // Initialized before any thread pool of this constructor is created.
        CpuPinningManager.initialize();
        CpuPinningManager.getInstance().registerPool("lowlatency", 1, 1, .10);

        this.config = config;
        this.deviceSettings = databaseConfig;
        // The service UUID as text. It identifies the service to each registry subscription built
        // below.
        String uuidStr = config.getUUID().toString();

        // Stays empty until startDevice adds an adapter. Every device method reads it.
        this.devicesById = Maps.newConcurrentMap();

        // The registry must be initialized before it can resolve the registry addresses on the
        // next statement.
        ServiceRegistry.initialize(config);
        String[] registryAddresses =
                ServiceRegistry.resolveRegistryAddresses(config.getHostName(), config.getRegistryServices());
        // May be null. Both later uses check for that: the trusted networks update, and the client
        // config, which then uses the default instance.
        REMOTECONFIGURATION.RemoteServiceConfiguration remoteConfig =
                ClusterInfo.registerService(config, METADATA_SERVICE);

        // Built first because the client builder below needs its availability monitor.
        rpcEndpoint =
                new RpcDispatcher(
                        config.getRpcPort(),
                        config.getRpcAddresses(),
                        "M");
        // Reads the debug flag once at construction. The same object is the RPC monitor of the
        // client and a status server module.
        statusReporter = new DebugStatusComponent(Logging.isDebug());

        // The provider is set before the client manager below is built, and only when RDMA support
        // reports INITIALIZED.
        if (RdmaSupport.getState() == RdmaState.INITIALIZED) {
            ChannelFactoryManager.setFactoryProvider(new RdmaClientFactory());
        }

        // All outgoing RPC goes through this manager. It is built with the registry addresses, the
        // SSL options and the thread and queue limits defined above, and started later in this
        // constructor.
        rpcClient =
                new RpcClientBuilder()
                        .setClientFactory(rpcEndpoint.getAvailabilityMonitor())
                        .setRegistryAddresses(registryAddresses, config.getHostName())
                        .setConnectionOptions(config.createSslOptions())
                        .setRpcMonitor(statusReporter)
                        .setThreadCount(rpcClientThreadCount.get())
                        .setQueueLimitPerConnection(rpcClientQueueLimitPerConnection.get())
                        .setClientName("M-Rcl")
                        .build();
        // The default channel is shared by the registry client factory, the copy worker pool, the
        // connection and service client factories, every device handler and deregistration in
        // shutdown.
        channelFactory = rpcClient.getDefaultChannelFactory();

        // One thread serves nine subscribing components: the certificate cache, tenant, volume,
        // policy and label streams, the authenticator, the registry cache, the quota enforcer and
        // the configuration subscription manager. Their callbacks on this executor therefore never
        // run at the same time.
        subscriptionExecutor =
                Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder()
                                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                .setNameFormat("M-subs-%d")
                                .build());
        clientFactory = new RegistryClientFactory(channelFactory);

        // Used only for the ReplicaSetUpdater. VolumeStream gets its own volumes client below.
        DIRVOLUMESServiceClient volumesClient = clientFactory.createVolumesClient(INFINITELY);

        CERTIFICATEServiceClient certificateServiceClient =
                clientFactory.createCertificateClient(INFINITELY);

        authorizationCache = new CertificateCache(uuidStr, subscriptionExecutor, certificateServiceClient);

        // The tenant client is created with ONCE_PER_TARGET, while most subscription clients here
        // use INFINITELY.
        TENANTServiceClient tenantServiceClient =
                clientFactory.createTenantClient(ONCE_PER_TARGET);

        KEYSTOREServiceClient keyStoreServiceClient =
                clientFactory.createKeystoreClient(INFINITELY);
        // The same EncryptionService goes to the low-level, high-level and RPC handler services.
        EncryptionService encryption = new EncryptionService(keyStoreServiceClient);

        tenantManager = new TenantStream(uuidStr, subscriptionExecutor, tenantServiceClient);

        volumeManager = new VolumeStream(uuidStr, subscriptionExecutor, clientFactory.createVolumesClient(INFINITELY));

        certManager =
                new StreamPolicyRules(uuidStr, subscriptionExecutor, clientFactory.createPoliciesClient(INFINITELY));

        keyStoreManager =
                new LabelStore(uuidStr, subscriptionExecutor, clientFactory.createLabelClient(INFINITELY));

        // The authenticator backs both AccessControl and VolumeAccessController.
        authorizationService = new RegistryAuthenticator(config.getUUID().toString(), subscriptionExecutor,
                clientFactory.createUserMgmtClient(INFINITELY));

        // Starts from the configured service networks and the SSL flag. Remote configuration can
        // widen the trusted networks right away, and the policy is later subscribed to
        // configuration updates through kafkaBridge.
        AuthorizationPolicy authorizationPolicy = new AuthorizationPolicy(config.getServiceNetworks(), config.isUsingSSL());
        if (remoteConfig != null) {
            authorizationPolicy.updateTrustedNetworks(remoteConfig.getServiceNetworkList());
        }

        // Shared by the management, replica and query services.
        AccessControl accessControl = new AccessControl();
        accessControl.setAuthorizationManager(authorizationService);

        // Both are started before device scanning and before the registry client connection is
        // initialized.
        rpcEndpoint.start();
        rpcClient.start();

        // The same scanner later feeds SmartMonitor, so test mode changes both device discovery
        // and SMART monitoring.
        DeviceScanner scanner = null;
        if (config.getTestDeviceDir() != null) {
            scanner = new TestDeviceScanner(new File(config.getTestDeviceDir()));
            logMessage(
                    LEVEL_INFO,
                    this,
                    "Looking for test devices in %s",
                    config.getTestDeviceDir());
        } else {
            // Without a test directory, devices are found by reading the kernel mount table.
            scanner = new MountsDeviceScanner(new File("/proc/mounts"));
            logMessage(LEVEL_INFO, this, "Monitoring devices via %s", "/proc/mounts");
        }

        // Only QueryRunner's periodic reporting uses this executor. shutdown stops it with
        // shutdownNow.
        timerExecutor =
                Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder()
                                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                .setNameFormat("M-timer-%d")
                                .build());
        // DeviceRegistryClient and DeviceManager share this single thread.
        deviceMgrExecutor =
                Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder()
                                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                .setNameFormat("M-devmgr-%d")
                                .build());
        // One registry client shared by DeviceRegistryClient, DeviceManager and DeviceInspector.
        DIRREGISTRYServiceClient registryServiceClient = clientFactory.createClient();

        DeviceRegistryClient deviceRegistryClient =
                new DeviceRegistryClient(
                        config.getUUID().toString(),
                        registryServiceClient,
                        deviceMgrExecutor);
        // The int cast of the millisecond interval holds for the default value of 11000.
        this.deviceManager =
                new DeviceManager(
                        deviceRegistryClient,
                        scanner,
                        METADATA_DEVICE,
                        registryServiceClient,
                        (int) deviceCheckInterval.getInMs(),
                        deviceMgrExecutor);

        // DeviceInspector builds its own executor. shutdown stops it with shutdownNow before it
        // shuts the inspector down.
        registryExecutor = DeviceInspector.createExecutor("M");
        registrationClient =
                new DeviceInspector(
                        deviceRegistryClient,
                        config.getHostName(),
                        registryServiceClient,
                        clientFactory.createHealthManagerClient(INTERACTIVE),
                        registryExecutor);

        // The whole logging block is skipped unless info logging is on. The bound-addresses line
        // appears only when RPC addresses are configured.
        if (Logging.isInfo()) {
            logMessage(
                    LEVEL_INFO,
                    this,
                    "Registry service targets: %s",
                    Arrays.toString(registryAddresses));
            logMessage(LEVEL_INFO, this, "SSL enabled: %b", config.isUsingSSL());
            if (config.getRpcAddresses() != null) {
                logMessage(
                        LEVEL_INFO,
                        this,
                        "Outgoing server connections will be bound to '%s'.",
                        Joiner.on(",").join(config.getRpcAddresses()));
            }
        }

        // The third argument is null and the authorization policy decides admission per
        // connection. otherThreads and rpcQueueLimitPerPriority size the server's default
        // handling.
        rpcServer =
                new RpcServer(
                        "M",
                        new RetryingRpcHandler(),
                        null,
                        authorizationPolicy,
                        otherThreads.get(),
                        rpcQueueLimitPerPriority.get());
        // Combines the AdmissionPolicy with a limit on memory and request count. The limit on
        // request count uses frontendAdmissionControlLimit, and the limit on memory uses the
        // default global limit.
        AdmissionControl pbrpcAdmissionControl =
                new AdmissionControl(
                        new AdmissionPolicy(),
                        new MemoryAndRequestCountPolicy(
                                frontendAdmissionControlLimit.get(),
                                AdmissionControl.getDefaultGlobalLimit()));

        pbrpcTransport = new RequestHistory();
        // Listens on the configured RPC port and addresses, hands requests to rpcServer and shares
        // admission control and request history with rdmaServer.
        pbrpcServer =
                new com.peldavik.foundation.pbrpc.server.RpcServer(
                        config.getRpcPort(),
                        config.getRpcAddresses(),
                        rpcServer,
                        config.createSslOptions(),
                        pbrpcAdmissionControl,
                        pbrpcTransport,
                        "M");
        // The RDMA feature flag is read once here. The server itself is still built when the flag
        // is off.
        rdmaServer =
                new RdmaServer(
                        rpcServer,
                        pbrpcAdmissionControl,
                        pbrpcTransport,
                        FeatureConstants.FEATURE_RDMA.isEnabled());

        // The global clock takes its time from the registry time service, with remote sync as
        // configured.
        Clock.initialize(new GlobalTimeSource(clientFactory.getTimeClient()), config.getRemoteTimeSync());
        workerPool = NamedThreadPool.create("M", volumeManagerThreads.get());
        deviceLayout = new DeviceReplicaRegistry(config.getUUID().toString());
        // Replication traffic runs on its own "M-dbrep" pool of rpcServer, apart from the "fe"
        // frontend pool.
        replicationManager =
                new DbReplicationRouter(
                        authorizationPolicy,
                        rpcServer.createPool(
                                "M-dbrep",
                                replicationWorkers.get(),
                                replicationQueueLength.get(),
                                false));
        // Default placement constraints with per-disk-type limits taken from DiskTypeEstimator's
        // HDD, SSD and NVMe constants.
        ConstraintBuilder featureConstraints =
                new ConstraintBuilder()
                        .withDefaults()
                        .withDiskTypeLimits(
                                DiskTypeEstimator.hddLimit.get(),
                                DiskTypeEstimator.ssdLimit.get(),
                                DiskTypeEstimator.nvmeLimit.get());
        // Returned as a ClusterContext by getMetadataStore. It is also used by device status
        // reports, placement, copy slots and several services.
        this.metadataStore =
                new DeviceStatusRepository(
                        config.getUUID().toString(),
                        clientFactory.createRegistryClient(ONCE_PER_TARGET),
                        featureConstraints);

        sharedSecretExecutor =
                Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder()
                                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                .setNameFormat("M-shrsec-%d")
                                .build());
        securityCache =
                new CapabilityProviderImpl(clientFactory.createClient(), sharedSecretExecutor);
        // The timeout is converted to milliseconds as a long so the multiply cannot overflow int:
        // 600 seconds becomes 600000.
        FileAccessCapabilityFactory capabilityFactory =
                new FileAccessCapabilityFactory(securityCache, config.getCapabilityTimeoutSeconds() * 1000L);
        // Subscribes to configuration through the shared subscription thread. External storage
        // locations are read from it.
        registryCache =
                new RegistryCache(uuidStr, subscriptionExecutor, clientFactory.createConfigurationClient(INFINITELY));
        ExternalStorageLocations externalStorageLocations =
                new ExternalStorageLocations(registryCache);
        // Without remote configuration, the default RemoteServiceConfiguration supplies the client
        // config.
        registryClient = new ClientConnection(
                config.getUUID().toString(),
                METADATA_SERVICE,
                registryAddresses,
                rpcClient.getAuthConfig(),
                ServiceTypeSetup.getEmbeddedClientCacheSize(),
                (remoteConfig != null ? remoteConfig
                        : REMOTECONFIGURATION.RemoteServiceConfiguration.getDefaultInstance()).getClientConfig());
        // Initialized before the createClient calls that follow for the file deleter and the JNI
        // adapter.
        registryClient.initialize();

        eventListener = new EventStatusPage();
        // Uses the INTERACTIVE retry behavior, unlike the subscription clients.
        sessionManager = new AsyncFileDeleter(registryClient.createClient(INTERACTIVE));

        // Short maintenance tasks run on one scheduling thread; its tasks run one at a time.
        maintenanceExecutor =
                new ScheduledDispatcher(
                        Executors.newSingleThreadScheduledExecutor(
                                new ThreadFactoryBuilder()
                                        .setNameFormat("M-mtnce-exec-%d")
                                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                        .build()),
                        -3);

        // The long-running maintenance pool gets the same thread count as both its size and the
        // ContextExecutorService's third argument.
        longRunningExecutor =
                new ContextExecutorService(
                        Executors.newFixedThreadPool(
                                maintenanceLongRunningThreads.get(),
                                new ThreadFactoryBuilder()
                                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                        .build()),
                        -3,
                        maintenanceLongRunningThreads.get());

        // Combines the scheduled and long-running executors. The copy dispatcher, both local
        // limiters, the JNI client and TaskFactory2 all share it.
        MaintenanceTaskExecutor maintenanceTaskExecutor =
                new MaintenanceTaskExecutor(maintenanceExecutor, longRunningExecutor);

        // One HTTP client is used for multipart copies, remote file deletion and maintenance
        // tasks. startServices starts it and shutdown stops it last.
        mediaDispatcher =
                new HttpClient2(ServerHelper.createHttpClient());
        // One scheduling thread shared by the retry dispatcher and the copy scheduler.
        copyDispatcher =
                Executors.newScheduledThreadPool(
                        1,
                        new ThreadFactoryBuilder()
                                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                .setNameFormat("M-copyDispatcher-%d")
                                .build());
        CopyWorkerClientPool copyClientPool =
                new CopyWorkerClientPool(channelFactory);

        copyTaskDispatcher = new RetryDispatcher(copyDispatcher, maintenanceTaskExecutor);
        // Copy slots come from metadataStore and workers are reached through copyClientPool on the
        // default channel. Progress is kept in a CopyStatusStore keyed by the service UUID.
        copyCoordinator =
                new CopyScheduler(
                        new CopyworkerSlotPool(metadataStore),
                        copyClientPool,
                        copyDispatcher,
                        new MultipartCopyFactory(mediaDispatcher, copyTaskDispatcher),
                        maintenanceTaskExecutor,
                        new CopyStatusStore(uuidStr));

        // The scheduler's tracker is exposed as a status page module.
        this.metadataOps = copyCoordinator.getTracker();
        this.serviceCore =
                new FileStubResolverFactory(clientFactory, volumeManager, externalStorageLocations, copyCoordinator);
        PublicationIntervalTracker publicationIntervalManager = new PublicationIntervalTracker();
        RemoteFileDeleter remoteFileDeleter = new RemoteFileDeleter(mediaDispatcher);
        FileForgetter fileForgetter = new FileForgetter(capabilityFactory, metadataStore);
        // Combines the policy rules, tenants, volumes and labels streams. Its listener is set only
        // after VolumeMapper exists, since the mapper takes this processor as an argument.
        metadataLocator = new PolicyProcessor(certManager, tenantManager, volumeManager, keyStoreManager);
        VolumeMapper serviceRegistry =
                new VolumeMapper(
                        volumeManager,
                        metadataLocator,
                        rpcClient,
                        sessionManager,
                        serviceCore,
                        publicationIntervalManager,
                        fileForgetter,
                        new ReplicaSetUpdater(volumesClient),
                        externalStorageLocations,
                        copyCoordinator);
        // Closes the cycle between the policy processor and the mapper by setting the listener
        // after both exist.
        this.metadataLocator.setListener(serviceRegistry);

        // The central volume manager. Several setters below hand it to objects that were built
        // before it existed.
        fileSystem =
                new VolumeManager(
                        serviceRegistry,
                        workerPool,
                        volumeManager,
                        new ConnectionFactory(channelFactory),
                        config.getUUID().toString());
        // The interval tracker had to exist before VolumeMapper and is pointed at the volume
        // manager only now.
        publicationIntervalManager.setListener(fileSystem);
        eventListener.setVolumeManager(fileSystem);
        this.serviceCore.initStores(fileSystem);
        statsCollector = new FilePlacementPage();
        shutdownHook = new HealthPage();
        indexStore = new FileLayoutFactory();
        indexService = new LayoutValidator(indexStore);
        // One placement engine shared by every request service registered below.
        FilePlacementEngine requestAnalyser = new FilePlacementEngine(metadataStore, statsCollector);

        VolumeAccessController volumeAccess =
                new VolumeAccessController(tenantManager, authorizationCache, authorizationService);

        // One quota client backs both the enforcement subscription and the usage client.
        QUOTAServiceClient quotaServiceClient = clientFactory.createQuotaClient(ONCE_PER_TARGET);
        quotaManager = new OutOfQuotaEnforcer(config.getUUID().toString(), subscriptionExecutor, quotaServiceClient);
        quotaClient = new QuotaUsageClient(quotaServiceClient);
        // Configuration subscription whose two subscribers, the change stream and the
        // authorization policy, are added right below.
        kafkaBridge =
                new SubscriptionManagerImpl(uuidStr, subscriptionExecutor, clientFactory.createConfigurationClient(INFINITELY));

        // Named from the service UUID and tagged with the cluster UUID.
        kafkaService =
                new KafkaChangeStream(
                        fileSystem,
                        "peldavik-kafka-" + config.getUUID(),
                        ClusterInfo.getClusterUuid());
        kafkaBridge.addSubscriber(kafkaService);
        kafkaBridge.addSubscriber(authorizationPolicy);

        rpcWorkerCountMetric.add(workerThreads.get());
        // The "fe" pool. Only the low-level and high-level metadata services are registered on it.
        RpcWorkerPool pbrpcWorkerPool =
                rpcServer.createPool(
                        "fe",
                        workerThreads.get(),
                        frontendQueueLength.get(),
                        enableFairQueue.get());

        // Shared by the management interface and TaskFactory2.
        requestHandler =
                new MetadataRequestHandler(
                        volumeAccess,
                        fileSystem,
                        capabilityFactory,
                        quotaManager,
                        metadataStore,
                        indexStore,
                        requestAnalyser);

        VolumeUsageCollector usageCollector =
                new VolumeUsageCollector(fileSystem);
        // Accounting gets its own single "M-Acc" scheduling thread. That executor has no field, so
        // shutdown reaches it only through accountingService.shutdown.
        this.accountingService =
                new AccountingService(
                        usageCollector,
                        publicationIntervalManager,
                        Executors.newSingleThreadScheduledExecutor(
                                new ThreadFactoryBuilder()
                                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                        .setNameFormat("M-Acc-%d")
                                        .build()));
        // Set after construction because VolumeMapper was built before the accounting service.
        serviceRegistry.setListener(accountingService);

        // Registered without a named pool, so it uses rpcServer's default handling.
        rpcServer.registerInterface(
                new MetadataManagementServiceImpl(
                        requestHandler,
                        fileSystem,
                        indexStore,
                        requestAnalyser,
                        volumeManager,
                        usageCollector,
                        accountingService,
                        accessControl,
                        remoteFileDeleter,
                        kafkaService));

        // Labels metrics with the service UUID and hostname. It must exist before
        // createStatusServer, which wraps it in a ServiceInfoComponent.
        serviceInfo =
                new MetricsSource(
                        "service-uuid=" + config.getUUID().toString(), "hostname=" + config.getHostName());
        rpcServer.registerInterfaceWithPoolSize(serviceInfo, metricsWorkers.get());

        // JNI parallelism is derived from the embedded client cache size. The direct executor
        // below is sized to match it.
        int maxParallelismClient = MaintenanceJniClient.maxParallelism(
                ServiceTypeSetup.getEmbeddedClientCacheSize(),
                METADATA_SERVICE);
        ContextExecutorService directExecutor = new ContextExecutorService(
                Executors.newFixedThreadPool(maxParallelismClient),
                -3,
                maxParallelismClient);
        // Enum.valueOf throws IllegalArgumentException, and aborts construction, if the configured
        // retry behavior text does not name a RetryBehavior constant.
        JniClientAdapter adapter =
                registryClient.createClient(
                        RetryBehavior.valueOf(MaintenanceJniClient.retryBehavior.get()));
        // Caps concurrent JNI requests at jniLocalMaxRequestLimit.
        LocalRequestLimiter directLimiter =
                new LocalRequestLimiter(
                        "JNI",
                        new ConcurrencyLimiter(jniLocalMaxRequestLimit.get()),
                        maintenanceTaskExecutor);
        jniClient =
                new MaintenanceJniClient(
                        "JNI Client",
                        adapter,
                        maintenanceTaskExecutor,
                        directLimiter,
                        directExecutor,
                        new OpenCapabilityHandler(
                                metadataStore, capabilityFactory, fileSystem, quotaManager));
        // The local limiter is adaptive: with the defaults it begins at 1 concurrent request and
        // may rise to 16.
        LocalRequestLimiter localLimiter =
                new LocalRequestLimiter(
                        "M",
                        new ConcurrentRequestLimiter(
                                localInitialRequestLimit.get(), localMaxRequestLimit.get()),
                        maintenanceTaskExecutor);
        DeviceRequestLimiter deviceLimiter = new DeviceRequestLimiter();
        RequestDispatcher registryRequestLimiter = new RequestDispatcher();
        VolumeRequestLimiter volumeLimiter = new VolumeRequestLimiter();
        // The status page reads the device and registry limiters through method references, not
        // through direct object references.
        jniStatusHandler =
                new TaskStatusPage(
                        jniClient, localLimiter, directLimiter, deviceLimiter::describe, registryRequestLimiter::describe);
        RemoteMaintenanceClientProvider messageFactory =
                new RemoteMaintenanceClientProvider(channelFactory);
        // Builds maintenance tasks from nearly every component above. Its single task runner is
        // shared by the low-level, high-level and RPC handler services.
        requestDispatcher =
                new TaskFactory2(
                        fileSystem,
                        this.deviceManager,
                        requestHandler,
                        metadataStore,
                        metadataLocator,
                        maintenanceTaskExecutor,
                        directExecutor,
                        jniClient,
                        localLimiter,
                        channelFactory,
                        rpcClient,
                        registryClient,
                        indexService,
                        new ServiceClientFactory(channelFactory),
                        capabilityFactory,
                        deviceLimiter,
                        messageFactory,
                        registryRequestLimiter,
                        config.getHostName(),
                        accountingService,
                        mediaDispatcher,
                        copyCoordinator,
                        quotaManager,
                        volumeLimiter,
                        remoteFileDeleter,
                        copyTaskDispatcher);

        // One instance is shared by the low-level and high-level services.
        ExternalStorageAccess externalStorageAccess = new ExternalStorageAccess();
        // The low-level and high-level services are the two interfaces served by the "fe" pool.
        rpcServer.registerInterfaceWithHandler(
                new MetadataLowLevelService(
                        volumeAccess,
                        fileSystem,
                        metadataStore,
                        capabilityFactory,
                        remoteFileDeleter,
                        indexStore,
                        requestAnalyser,
                        config.isNoatime(),
                        quotaManager,
                        quotaClient,
                        kafkaService,
                        encryption,
                        requestDispatcher.getTaskRunner(),
                        externalStorageAccess),
                pbrpcWorkerPool);

        rpcServer.registerInterfaceWithHandler(
                new HighLevelMetadataService(
                        config,
                        fileSystem,
                        volumeAccess,
                        capabilityFactory,
                        metadataStore,
                        indexStore,
                        requestAnalyser,
                        securityCache,
                        quotaManager,
                        kafkaService,
                        encryption,
                        requestDispatcher.getTaskRunner(),
                        externalStorageAccess),
                pbrpcWorkerPool);

        rpcServer.registerInterface(
                new MetadataRpcHandler(
                        volumeAccess,
                        fileSystem,
                        metadataStore,
                        capabilityFactory,
                        indexStore,
                        requestAnalyser,
                        quotaManager,
                        kafkaService,
                        encryption,
                        requestDispatcher.getTaskRunner()));

        StatusComponentWrapper statusComponentWrapper =
                new StatusComponentWrapper(jniStatusHandler, requestDispatcher);
        rpcServer.registerInterface(
                new VolumeTargetMaintenanceService(statusComponentWrapper, fileSystem));

        rpcServer.registerInterface(new VolumeReplicaServiceImpl(fileSystem, accessControl));
        // Requests to deviceLayout go through replicationManager as the alternate handler. The
        // same object is also registered on rpcEndpoint with fixed numeric arguments.
        rpcServer.registerInterfaceWithAlternateHandler(deviceLayout, replicationManager);
        rpcEndpoint.register(
                101000, 1, deviceLayout);

        rpcServer.registerInterface(new NetworkTestService(config.getUUID().toString()));
        dataIntegrity = new ConnectionTester(channelFactory, config.getUUID().toString());

        // Registered with its own thread and queue limits. Its periodic reporting runs on
        // timerExecutor.
        QueryRunner queryRunner = new QueryRunner(fileSystem, accessControl, config.getUUID());
        this.rpcServer.registerInterfaceWithLimits(
                queryRunner, queryRunnerThreads.get(), queryRunnerQueueLength.get());
        queryRunner.startPeriodicReporting(timerExecutor);

        // Assigned just before createStatusServer, which reads it for the kernel log page.
        logStatus = new KernelLogMonitor(workerPool);

        // Must stay after every field createStatusServer reads, such as serviceInfo,
        // accountingService, jniStatusHandler, metadataOps, logStatus and the streams. A final
        // field read before its assignment is still null.
        statusServer = createStatusServer();
        statusServer.registerModule(new DeviceStatusComponent(registrationClient, this.deviceManager));
        statusServer.registerModule(new JvmStatusPage());

        ClientInitializer.initialize();
        // The host metrics, SMART and ifconfig collectors all run on workerPool.
        serviceStatus =
                new HostMetricsCollector(config.getHostName(), config.getUUID().toString(), workerPool);
        healthMonitor = new SmartMonitor(config.getUUID().toString(), scanner, workerPool);
        sessionStatus = new IfconfigMetricsUpdater(workerPool);

        // Every device handler receives this registry. The GC metrics thread observes it and
        // shutdown interrupts that thread.
        storageFactory = new WatchdogRegistry();
        storageInterrupter =
                new GcMetricsThread(
                        storageFactory);

        // Status pages are served from here on, before startServices runs.
        statusServer.start();
    }

    /**
     * Runs once after construction. Any exception stops startup partway and leaves already started
     * components running.
     */
    public void startServices() throws Exception {
        storageInterrupter.start();
        // Replication routing is started before any device can be added to it through
        // onDeviceModeChanged.
        replicationManager.start();

        // Eleven components are started here. Only nine are awaited below: dataIntegrity and
        // registryCache are started but never awaited.
        metadataStore.start();
        tenantManager.start();
        volumeManager.start();
        certManager.start();
        keyStoreManager.start();
        quotaManager.start();
        kafkaBridge.start();
        authorizationService.start();
        dataIntegrity.start();
        authorizationCache.start();
        registryCache.start();

        // Every start above is issued before the first awaitReady, so the awaits run in turn only
        // after all loading has begun.
        metadataStore.awaitReady();
        tenantManager.awaitReady();
        volumeManager.awaitReady();
        certManager.awaitReady();
        keyStoreManager.awaitReady();
        quotaManager.awaitReady();
        kafkaBridge.awaitReady();
        authorizationService.awaitReady();
        authorizationCache.awaitReady();

        // The RPC server starts only after all nine awaits have returned.
        rpcServer.start();

        // Registers with the registry using the status server's token, after the RPC interfaces
        // are live.
        ServiceRegistrar.register(
                clientFactory.createClient(),
                config,
                true,
                statusServer.getToken());

        // Started and then paused in that order. shutdown later calls shutdown and then resume on
        // it.
        pbrpcServer.start();
        pbrpcServer.pause();
        rdmaServer.start();

        // Inspection against the registry file system UUID runs before the device manager gets its
        // listener and starts.
        registrationClient.checkAndInspect(
                config.getRegistryFsUuid());
        // The device manager tells a new listener of the devices it already found (those of a
        // restart), so the listener is added only now that everything startDevice uses is built.
        this.deviceManager.addListener(
                new DeviceChangeListener(this));
        deviceManager.start();

        // The inspector starts only after the device manager has started.
        registrationClient.start();

        serviceStatus.start();
        healthMonitor.start();
        sessionStatus.start();
        logStatus.start();

        fileSystem.startPeriodicTasks();
        // Starts the status page object created in createStatusServer.
        deviceStatus.start();

        kafkaService.start();
        mediaDispatcher.start();
        copyTaskDispatcher.start();
        // Copy work starts after the HTTP client and retry dispatcher it depends on.
        copyCoordinator.start();

        logMessage(LEVEL_INFO, this, "Service startup complete, METADATA service is now ready.");
        // Marks the health page up only as the very last step, after every start above has
        // succeeded.
        shutdownHook.markUp();
    }

    /**
     * Runs the teardown steps in one try block. The first exception skips every remaining step, is
     * logged, and Logging.stop still runs in finally.
     */
    public void shutdown() {
        try {
            logMessage(LEVEL_INFO, this, "Shutting down Metadata service");

            // Devices are shut down before deregistration, while the RPC client and channels still
            // work.
            shutdownDevices();

            // Deregisters through a new registry client factory on the same channel factory.
            ServiceRegistrar.deregister(
                    new RegistryClientFactory(channelFactory).createClient(), config);

            replicationManager.shutdown();

            deviceStatus.shutdown();
            storageInterrupter.interrupt();
            jniClient.close();
            maintenanceExecutor.shutdown();
            longRunningExecutor.shutdown();
            sessionManager.shutdown();
            serviceStatus.shutdown();
            healthMonitor.shutdown();
            sessionStatus.shutdown();
            logStatus.shutdown();
            fileSystem.stopPeriodicTasks();

            copyTaskDispatcher.shutdown();
            copyCoordinator.shutdown();
            copyDispatcher.shutdown();
            sharedSecretExecutor.shutdown();
            workerPool.shutdown();

            accountingService.shutdown();
            dataIntegrity.shutdown();
            rdmaServer.shutdown();
            pbrpcServer.shutdown();
            // resume is called after shutdown on the same server object.
            pbrpcServer.resume();
            metadataStore.stop();
            subscriptionExecutor.shutdown();
            // These three executors are stopped with shutdownNow, which interrupts running tasks.
            // The others get shutdown, which lets queued work finish.
            registryExecutor.shutdownNow();
            registrationClient.shutdown();
            deviceMgrExecutor.shutdownNow();
            timerExecutor.shutdownNow();
            // The registry client, status server and RPC server are stopped after most components
            // that use them.
            registryClient.shutdown();
            statusServer.shutdown();
            rpcServer.shutdown();

            rdmaServer.destroy();
            // The outgoing client and rpcEndpoint stop only after the servers, so the shutdown
            // calls above can still reach remote services.
            rpcClient.shutdown();
            rpcEndpoint.shutdown();
            kafkaService.shutdown();
            mediaDispatcher.shutdown();
        } catch (Exception ixcp) {
            logMessage(LEVEL_ERROR, this, "shutdown failed");
            logError(LEVEL_ERROR, this, ixcp);
        } finally {
            // Logging stops in every case, so nothing may log after shutdown returns.
            Logging.stop();
        }
    }

    /**
     * Each device's failure is caught and logged at info level so the remaining devices are still
     * shut down. The map is not changed.
     */
    public void shutdownDevices() {
        for (PlacementCalculator device : (Collection<PlacementCalculator>) devicesById.values()) {
            try {
                device.shutdown();
            } catch (Throwable th) {
                logError(LEVEL_INFO, this, th);
            }
        }
    }

    /**
     * Returns the device status repository typed as its ClusterContext view.
     */
    public ClusterContext getMetadataStore() {
        return metadataStore;
    }

    public StreamPolicyRules getCertManager() {
        return certManager;
    }

    public MetadataConfig getConfig() {
        return config;
    }

    /**
     * Called once from the constructor. Besides building the server, it assigns deviceStatus,
     * statusPage, deviceRegistry and deviceStatusPage, which later methods depend on.
     */
    private StatusServer createStatusServer() {
        StatusServer server =
                new StatusServer(
                        "metadata",
                        config.getHttpPort(),
                        config.getHttpAddress(),
                        config.isStatusServerAuthenticationDisabled(),
                        config.getHttpAuthenticationToken());

        // The summary page. The device report, accounting and database registry pages below are
        // added to it as sections and also registered as their own modules.
        this.deviceStatus =
                new StatusPage2(
                        "Metadata Service", config.getUUID(), server);
        server.registerModule(this.statusReporter);
        server.registerModule(this.deviceStatus);
        server.registerModule(new HealthPage());
        server.registerModule(new ThreadStatusPage());
        server.registerModule(new ServiceInfoComponent(serviceInfo));
        server.registerModule(new MetricsPage());
        server.registerModule(new JvmStatusPage());
        server.registerModule(new RpcStatusService(pbrpcTransport, rpcServer));
        server.registerModule(new ConnectionsPage(pbrpcServer));
        server.registerModule(new AdmissionControlPage(pbrpcServer));
        server.registerModule(
                new ConfigStatusDisplay(config));
        server.registerModule(new LogLevelPage());
        server.registerModule(new ProcessStatusComponent());
        server.registerModule(new ConstantsPage());

        // This local deviceStatus shadows the field. this.deviceStatus is the StatusPage2; the
        // bare name is the DeviceReportPage.
        DeviceReportPage deviceStatus = new DeviceReportPage(new DeviceStatusReport(metadataStore));
        this.deviceStatus.addSection(deviceStatus);
        server.registerModule(deviceStatus);

        // Reads usage data through the accountingService field, so accounting must already be
        // built when this method runs.
        AccountingPage accountingStatusHandler = new AccountingPage(
                new ReportSource(this.accountingService.getUsageData()));
        this.deviceStatus.addSection(accountingStatusHandler);
        server.registerModule(accountingStatusHandler);
        server.registerModule(new LoggingPage("/log", config, 10485760, false));
        server.registerModule(
                new RpcConnectionStatusComponent(pbrpcServer));
        server.registerModule(new JsonStatusComponent(this.rpcClient));
        server.registerModule(new AvailabilityPage(this.rpcEndpoint.getAvailabilityMonitor()));

        server.registerModule(statsCollector);
        server.registerModule(
                new VolumesStatusPage(this.fileSystem));

        server.registerModule(jniStatusHandler);
        server.registerModule(new ClientSocketsPage(this.rpcClient.getChannels()));
        server.registerModule(new FileMetadataDumpPage(this.fileSystem));

        server.registerModule(metadataOps);
        server.registerModule(eventListener);

        server.registerModule(
                new TenantsStatusPage(this.tenantManager));
        // Also asks the volume manager for its device manager, which is a different object from
        // this.deviceManager.
        server.registerModule(
                new PolicyRulesStatusPage(certManager, metadataLocator, fileSystem.getDeviceManager()));
        server.registerModule(
                new RetryTaskVisitor(this.keyStoreManager));
        server.registerModule(new SubscriptionStatusPage(this.kafkaBridge));
        statusPage = new CustomStatusPage();
        server.registerModule(statusPage);

        server.registerModule(new RdmaStatusPage(this.rdmaServer));
        server.registerModule(new KernelLogPage(this.logStatus));
        server.registerModule(new LuceneStatusPage(fileSystem, volumeManager));

        server.registerModule(shutdownHook);

        // The only place deviceRegistry is created. startDevice and stopDevice fail with a caught
        // null error if this has not run.
        this.deviceRegistry = new DatabaseRegistry();
        this.deviceStatusPage = new StatusListener(deviceRegistry);
        this.deviceStatus.addSection(deviceStatusPage);
        server.registerModule(deviceStatusPage);

        return server;
    }

    /**
     * Returns the first key in the concurrent map's iteration order, which is not insertion order.
     * With no device in the map, the iterator's next throws NoSuchElementException.
     */
    public long getFirstDeviceId() {
        return (Long) devicesById.keySet().iterator().next();
    }

    public MetadataRequestHandler getRequestHandler() {
        return requestHandler;
    }

    public VolumeManager getCoordinator() {
        return fileSystem;
    }

    public CapabilitySigner getSecurityCache() {
        return securityCache;
    }

    /**
     * Applies a new status to a known device. It adds the device's database to replication, layout
     * and the volume manager on activation, and removes it from replication and layout on
     * deactivation. An unknown id is logged and ignored. Any Throwable is caught and logged.
     */
    protected void onDeviceModeChanged(long deviceId, DIRDATAMODEL.StorageDevice.Status newMode) {
        try {
            PlacementCalculator device = (PlacementCalculator) devicesById.get(Long.valueOf(deviceId));
            if (device == null) {
                logMessage(
                        LEVEL_ERROR, this, "Device mode change for unknown devices received: %d", deviceId);
                return;
            }

            // Both checks run before updateStatus changes the device's status. The names get and
            // create are only local flags for activating and deactivating.
            boolean get = device.isActivating(newMode);
            boolean create = device.isDeactivating(newMode);
            device.updateStatus(newMode);
            // The cast holds for adapters built in startDevice, which always wrap a
            // MetadataDeviceHandler.
            MetadataDeviceHandler handler = (MetadataDeviceHandler) device.getService();
            // Activation registers the database with replication first, then layout, then volume
            // manager initialization.
            if (get) {
                replicationManager.addDevice(deviceId, handler.getDatabase());
                deviceLayout.addDevice(deviceId, handler.getDatabase());
                fileSystem.initializeDevice(handler.getDatabase(), deviceId);
            } else if (create) {
                replicationManager.removeDevice(deviceId);
                deviceLayout.removeDevice(deviceId);
            }
        } catch (Throwable t) {
            logError(this, "Starting device failed", t);
        }
    }

    /**
     * Sets up one device. It prepares the metadata directory, builds and starts a handler wrapped
     * in a PlacementCalculator, records it in devicesById, then registers it with the device
     * manager and the status page. Failures are logged and not thrown.
     */
    final void startDevice(HardwareDevice device) {
        try {
            long deviceId = device.getDeviceId();
            DeviceTarget deviceTarget =
                    new DeviceTarget(deviceId, METADATA_DEVICE);

            File metadataRootDir =
                    new File(device.getDirectory(), metadataDirName);
            // An existing directory is reused. If mkdirs fails, the error is only logged and the
            // handler below is still built with that path.
            if (!metadataRootDir.exists() && !metadataRootDir.mkdirs()) {
                logMessage(
                        LEVEL_ERROR,
                        this,
                        "Metadata device root directory '%s' could not be created.",
                        metadataRootDir);
            } else {
                // Octal 0700 gives the owner read, write and execute access and nobody else any
                // access.
                FileUtils.setPermissions(metadataRootDir.toPath(), 0700);
            }

            // Each handler shares the volume manager, database registry, database settings, RPC
            // server, endpoint, channel factory and watchdog registry with every other device.
            MetadataDeviceHandler handler =
                    new MetadataDeviceHandler(
                            new DeviceTarget(
                                    device.getDeviceId(), METADATA_DEVICE),
                            fileSystem,
                            this.deviceRegistry,
                            deviceSettings,
                            metadataRootDir,
                            rpcServer,
                            rpcEndpoint,
                            channelFactory,
                            storageFactory);

            // The adapter is started before it enters the map, so if start throws the device is
            // never recorded. If a later step throws, the device stays in the map without a
            // registration.
            PlacementCalculator deviceAdapter = new PlacementCalculator(handler);
            deviceAdapter.start();
            devicesById.put(Long.valueOf(deviceId), deviceAdapter);
            // Registration with the device manager happens only after the adapter is in the map.
            deviceManager.registerDevice(device, config.getUUID(), ClusterInfo.getLocalHostname(config), false);
            deviceStatus.registerDevice(deviceTarget, device.getDirectory());
        } catch (Throwable t) {
            logError(this, "Starting device failed", t);
        }
    }

    /**
     * Deregistration and removal sit in separate try blocks, so the map entry is removed and the
     * device shut down even when deregistration throws.
     */
    protected void stopDevice(long deviceId) {
        try {
            this.deviceManager.deregisterDevice(deviceId, config.getUUID());
            this.deviceRegistry.unregister(deviceId);
        } catch (Throwable t) {
            logError(this, "Deregistering device failed", t);
        }

        try {
            // Removing before shutdown means the list and shutdown paths no longer see the device
            // while it stops. An unknown id is only logged.
            PlacementCalculator device = (PlacementCalculator) devicesById.remove(Long.valueOf(deviceId));
            if (device == null) {
                logMessage(LEVEL_ERROR, this, "Unknown device was removed: %d", deviceId);
            } else {
                DeviceTarget deviceTarget =
                        new DeviceTarget(deviceId, METADATA_DEVICE);
                deviceStatus.unregisterDevice(deviceTarget);
                device.shutdown();
            }
        } catch (Throwable t) {
            logError(this, "Remove device failed", t);
        }
    }

    /**
     * Returns Long ids of adapters that are not stopped, in the map's iteration order. The list is
     * empty when no device is registered.
     */
    List listActiveDeviceIds() {
        List resNames = Lists.newArrayList();
        for (PlacementCalculator device : (Collection<PlacementCalculator>) devicesById.values()) {
            if (!device.isStopped()) {
                resNames.add(Long.valueOf(device.getDeviceId()));
            }
        }
        return resNames;
    }
}

/*
 * Builds and runs the S3 gateway process. main sizes the buffer pool, reads the command line and
 * local configuration, builds the service, starts it and installs a shutdown hook. The constructor
 * blocks until the registry supplies a valid configuration. It then wires a Jetty server that
 * sends every path to one S3 servlet, plus RPC client and server objects, a user database picked
 * by authentication type, several executors, an upload dispatcher and a status server, and keeps
 * each of these in a field. start() brings them up in a fixed order, registers the public endpoint
 * and marks the health page up; shutdown() deregisters first and then stops everything, so the
 * constructor must finish before either is called.
 */
package com.peldavik.s3;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.authorization.LdapClient;
import com.peldavik.client.ClientConfig;
import com.peldavik.client.ClientConnection;
import com.peldavik.client.ClientContext;
import com.peldavik.client.ClientInitializer;
import com.peldavik.client.JniClientAdapter;
import com.peldavik.client.bucket.S3BucketManager;
import com.peldavik.common.ClusterInfo;
import com.peldavik.common.ConfigLoader;
import com.peldavik.common.HttpConnector;
import com.peldavik.common.ServerHelper;
import com.peldavik.common.ServiceTypeSetup;
import com.peldavik.common.authorization.AuthorizationPolicy;
import com.peldavik.common.authorization.RegistryAuthenticator;
import com.peldavik.common.cli.CommandLineParser;
import com.peldavik.common.remote.ConfigLookup;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.common.config.SubscriptionManagerImpl;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.RpcHandlerWrapper;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.concurrent.ScheduledDispatcher;
import com.peldavik.foundation.buffer.BucketedBufferPool;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.SslOptions;
import com.peldavik.health.GcMetricsThread;
import com.peldavik.metrics.MetricsSource;
import com.peldavik.health.JettyMetricsUpdater;
import com.peldavik.health.ServiceInfoComponent;
import com.peldavik.health.HostMetricsCollector;
import com.peldavik.keystone.KeystoneClient;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint.Protocol;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig.AuthenticationType;
import com.peldavik.proto.REMOTECONFIGURATION.RemoteServiceConfiguration;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.registry.service.ServiceRegistrar;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.s3.handler.RequestDispatcher;
import com.peldavik.s3.multipart.StateFactory;
import com.peldavik.s3.multipart.UploadDispatcher;
import com.peldavik.s3.multipart.ObjectUploader;
import com.peldavik.s3.multipart.DigestFactory;
import com.peldavik.s3.auth.AuthProvider;
import com.peldavik.s3.auth.UserStatusPage;
import com.peldavik.s3.auth.DelegatingAuthenticator;
import com.peldavik.s3.auth.RegistryUserDatabase;
import com.peldavik.s3.auth.LdapCredentialSource;
import com.peldavik.s3.auth.FileUserSource;
import com.peldavik.s3.auth.KeystoneUserSource;
import com.peldavik.s3.auth.CachingUserStore;
import com.peldavik.api.requests.ApiRequestHandler;
import com.peldavik.s3.request.ChunkPrefixHolder;
import com.peldavik.s3.request.RequestLog;
import com.peldavik.s3.request.RequestLogComponent;
import com.peldavik.s3.request.S3Servlet;
import com.peldavik.s3.request.ServletAccessPolicy;
import com.peldavik.s3.request.WildcardDomains;
import com.peldavik.statusserver.AdmissionControlPage;
import com.peldavik.statusserver.ConstantsPage;
import com.peldavik.statusserver.ConfigStatusDisplay;
import com.peldavik.statusserver.LogLevelPage;
import com.peldavik.statusserver.LoggingPage;
import com.peldavik.statusserver.ProcessStatusComponent;
import com.peldavik.statusserver.StatusPage2;
import com.peldavik.statusserver.TaskStatusPage;
import com.peldavik.statusserver.MetricsPage;
import com.peldavik.statusserver.PrometheusPage;
import com.peldavik.statusserver.JsonStatusComponent;
import com.peldavik.statusserver.DebugStatusComponent;
import com.peldavik.statusserver.RpcConnectionStatusComponent;
import com.peldavik.statusserver.ConnectionsPage;
import com.peldavik.statusserver.RpcStatusService;
import com.peldavik.statusserver.HealthPage;
import com.peldavik.statusserver.AvailabilityPage;
import com.peldavik.statusserver.ClientSocketsPage;
import com.peldavik.statusserver.StatusServer;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.ThreadStatusPage;
import com.peldavik.statusserver.MetricsStatusComponent;
import com.peldavik.statusserver.JettyStatisticsPage;

import java.net.BindException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.AsyncRequestLogWriter;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Every component is held in a field because the constructor builds it while start() and
 * shutdown() later drive it. Several objects are shared between components: the authorization
 * policy, the connection statistics, the request log, the worker pool and the bucket manager.
 */
public class S3ProxyService {

    /**
     * Per-bucket buffer counts, index-aligned with BucketedBufferPool.defaultBucketSizes; the last
     * bucket gets a single buffer while the others get 193 each.
     */
    private static final int[] bufferPoolCounts = new int[] { 193, 193, 193, 193, 193, 193, 193, 193, 1};

    /**
     * Used in main both as the name the configuration loader reads and as the name logging is set
     * up under.
     */
    public static final String SERVICE_NAME = "s3";
    /**
     * Jetty's rollover writer replaces the yyyy_mm_dd token with the current date, so the default
     * path yields one access log file per day.
     */
    private static final StringConstant accessLogFilename = new StringConstant("s3.accessLog.filename", "/var/log/peldavik/s3-access-yyyy_mm_dd.log");
    /**
     * In Jetty's custom log syntax %r is the request line, %s the response status and %{us}T the
     * request time in microseconds.
     */
    private static final StringConstant accessLogFormat = new StringConstant("s3.accessLog.format", "%{remote}a:%{remote}p %{server}a %u %t \"%r\" %s %S %{us}T");
    /**
     * Handed to the access log writer, which deletes rolled files older than this many days.
     */
    private static final IntegerConstant accessLogRetainDays = new IntegerConstant("s3.accessLog.retainDays", 7);
    /**
     * Default is 1024 * 72 = 73728 bytes per connection, applied to whichever connector is built.
     */
    private static final IntegerConstant jettyInputBufferSize = new IntegerConstant("s3.jetty.inputBufferSize", 1024 * 72);
    /**
     * Applies to the tenant, buckets and volumes clients handed to the bucket manager; the
     * user-management and configuration clients use INFINITELY instead.
     */
    private static final RetryBehavior retryBehavior = RetryBehavior.ONCE_PER_TARGET;
    /**
     * Thread count for the inner RPC server held in rpcTransport, one by default.
     */
    private static final IntegerConstant serverThreads = new IntegerConstant("s3.server.threads", 1);
    /**
     * getInMs turns the default into 10000 ms, which is cast to int for the RPC client builder.
     */
    private static final TimeConstant rpcClientRequestTimeout = new TimeConstant("s3.rpcClientRequestTimeout", 10, TimeUnit.SECONDS);
    /**
     * A negative value is passed through to the connector's idle timeout; with -1 ms the cast
     * below keeps it at -1.
     */
    private static final TimeConstant httpRequestIdleTimeout = new TimeConstant("s3.httpRequestIdleTimeout", -1, TimeUnit.MILLISECONDS);

    /**
     * Gets exactly one connector, HTTP or HTTPS, and a statistics, session and servlet handler
     * chain in the constructor.
     */
    private final Server jettyServer;
    /**
     * Built from the resolved registry addresses; its default channel factory backs every registry
     * client this class creates.
     */
    private final com.peldavik.rpc.ChannelFactoryManager rpcClient;
    private final ChannelFactory channelFactory;
    /**
     * Bound to the same RPC port and addresses as rpcEndpoint; its availability monitor feeds both
     * rpcClient and the availability status page.
     */
    private final RpcDispatcher rpcServer;
    /**
     * Wraps registryConnection, which serviceRegistrar creates, and is passed to the bucket
     * manager.
     */
    private final ClientContext registryClient;
    private final JniClientAdapter registryConnection;
    /**
     * Identified by the service UUID; it is initialized before it creates registryConnection and
     * shut down near the end of shutdown().
     */
    private final ClientConnection serviceRegistrar;
    private final S3ProxyConfiguration config;
    private final NamedThreadPool defaultExecutor;
    private final NamedThreadPool metricsExecutor;
    /**
     * Single-thread executor used only by the chunk prefix holder inside the servlet.
     */
    private final ScheduledExecutorService bucketExecutor;
    /**
     * Single-thread executor for the upload dispatcher; shutdown() stops the dispatcher before
     * shutting this down.
     */
    private final ScheduledExecutorService requestExecutor;
    /**
     * Fixed-size pool shared by the upload state factory and the digest factory.
     */
    private final ExecutorService workerPool;
    private final ScheduledDispatcher maintenanceService;
    /**
     * Shared by the registry authenticator and the subscription manager, so both run their
     * scheduled work on one thread.
     */
    private final ScheduledExecutorService subscriptionExecutor;

    private final UploadDispatcher dispatcher;
    private final MetricsSource serviceInfo;
    /**
     * Network listener on the RPC port that hands calls to rpcTransport, which holds the
     * registered interfaces and the authorization policy.
     */
    private final RpcServer rpcEndpoint;
    private final com.peldavik.rpc.server.RpcServer rpcTransport;
    private final StatusServer statusServer;
    private final RegistryClientFactory registryClientFactory;
    private final GcMetricsThread monitor;
    private final HostMetricsCollector metricsExporter;
    private final JettyMetricsUpdater statisticsReporter;
    /**
     * Delivers registry configuration updates to the authorization policy, the wildcard domains
     * and the bucket manager once started.
     */
    private final SubscriptionManagerImpl serviceRegistrator;

    /**
     * Null unless the authentication type is REGISTRY_USER_DATABASE.
     */
    private final RegistryAuthenticator registryAuthenticator;
    private final AuthProvider userDatabase;
    private final RequestHistory rpcStats;
    /**
     * Not final because createStatusServer assigns it rather than the constructor.
     */
    private StatusPage2 serviceDescriptor;
    /**
     * Reports not ready until start() calls markUp as its last step.
     */
    private HealthPage startupListener;

    /**
     * Construction order is constrained: serviceInfo, rpcStats, rpcTransport, rpcEndpoint and
     * userDatabase must all be assigned before createStatusServer runs, and defaultExecutor must
     * exist before createUserDatabase. The call can block indefinitely inside loadConfiguration.
     */
    public S3ProxyService(S3ProxyConfiguration s3ProxyConfig) throws Exception {
        Logging.logMessage(Logging.LEVEL_INFO, this, "S3 service version: %s %s%s", "4.6 (b5586d07fc)", "20251127", "");
        this.config = s3ProxyConfig;
        
        // Runs before the registry addresses are resolved, and the addresses resolved next are the
        // ones rpcClient connects to.
        ServiceRegistry.initialize(s3ProxyConfig);
        String[] registryAddresses = ServiceRegistry.resolveRegistryAddresses(s3ProxyConfig.getHostName(),
                s3ProxyConfig.getRegistryServices());

        // The "S" name is also given to rpcTransport and rpcEndpoint.
        rpcServer = new RpcDispatcher(s3ProxyConfig.getRpcPort(), s3ProxyConfig.getRpcAddresses(), "S");

        // The same monitor is handed to the RPC client to record into and to createStatusServer as
        // an extra page, so the page shows what the client records.
        DebugStatusComponent rpcMonitor = new DebugStatusComponent(Logging.isDebug());
        rpcClient = new com.peldavik.rpc.RpcClientBuilder()
                .setClientFactory(rpcServer.getAvailabilityMonitor())
                .setRegistryAddresses(registryAddresses, s3ProxyConfig.getHostName())
                .setConnectionOptions(s3ProxyConfig.createSslOptions())
                .setRpcTimeoutMs((int) rpcClientRequestTimeout.getInMs())
                .setRpcMonitor(rpcMonitor)
                .build();
        // This channel factory also backs the second configuration client, the volumes connection
        // factory and the deregistration client in shutdown().
        channelFactory = rpcClient.getDefaultChannelFactory();
        registryClientFactory = new RegistryClientFactory(channelFactory);

        // Started in start() and interrupted in shutdown().
        monitor = new GcMetricsThread();

        // This remote configuration, not the local one, supplies the client config and service
        // network list below; it is fetched before loadConfiguration so the service can start
        // registering with it.
        RemoteServiceConfiguration config = ClusterInfo.registerService(s3ProxyConfig,
                DIRTYPES.ServiceOrDeviceType.S3_PROXY);

        // Must finish before the Jetty server and connectors are built, because ports, TLS and
        // access log settings are read from the configuration loaded here.
        loadConfiguration(s3ProxyConfig);

        // Created without connectors; exactly one is added by the branch below.
        jettyServer = new Server();
        // Caps the size of form content Jetty will parse for a single request.
        jettyServer.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", S3Config.maxFormContentSize.get());
        // One statistics object is shared by the connector, the metrics updater and the Jetty
        // statistics page, so all three report the same counters.
        ConnectionStatistics connectionStats = new ConnectionStatistics();

        // With TLS the connector gets both the plain and the secure port; without it only the
        // plain port.
        if (s3ProxyConfig.hasServerTlsConfig()) {
            HttpConnector connector = new HttpConnector(s3ProxyConfig.getS3Port(), s3ProxyConfig.getS3SecurePort(),
                    s3ProxyConfig.getS3ServerSecurity(),
                    s3ProxyConfig.getS3Addresses());
            // The cast keeps the default of -1 ms as -1.
            connector.setIdleTimeout((int) httpRequestIdleTimeout.getInMs());
            connector.setConnectionStatistics(connectionStats);
            connector.setInputBufferSize(jettyInputBufferSize.get());
            // Both branches configure the connector identically before adding it; only the helper
            // used to attach it differs.
            ServerHelper.addSecureConnector(jettyServer, connector);
        } else {
            HttpConnector connector = new HttpConnector(s3ProxyConfig.getS3Port(), s3ProxyConfig.getS3Addresses());
            connector.setIdleTimeout((int) httpRequestIdleTimeout.getInMs());
            connector.setConnectionStatistics(connectionStats);
            connector.setInputBufferSize(jettyInputBufferSize.get());
            ServerHelper.addConnector(jettyServer, connector);
        }

        // When disabled, Jetty runs with no request log and no file is written.
        if (s3ProxyConfig.isAccessLogEnabled()) {
            AsyncRequestLogWriter requestLogWriter = new AsyncRequestLogWriter();
            // Appending keeps lines already written to the current day's file when the process
            // restarts.
            requestLogWriter.setAppend(true);
            requestLogWriter.setFilename(accessLogFilename.get());
            requestLogWriter.setRetainDays(accessLogRetainDays.get());

            CustomRequestLog accessLog = new CustomRequestLog(requestLogWriter, accessLogFormat.get());
            jettyServer.setRequestLog(accessLog);
            Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class,
                    "S3 access log active and writing to %s with %d days retention",
                    requestLogWriter.getFileName(), requestLogWriter.getRetainDays());
        }

        // Within the constructor, config is the RemoteServiceConfiguration local variable, which
        // hides the field; when the remote lookup returned null, the default instance's client
        // config is used.
        serviceRegistrar = new ClientConnection(s3ProxyConfig.getUUID().toString(),
                DIRTYPES.ServiceOrDeviceType.S3_PROXY, rpcClient.getRegistryAddresses(), rpcClient.getAuthConfig(),
                ServiceTypeSetup.getEmbeddedClientCacheSize(),
                (config != null ? config : RemoteServiceConfiguration.getDefaultInstance()).getClientConfig());
        // Must complete before createClient is called on the next line.
        serviceRegistrar.initialize();
        // INTERACTIVE retry behavior applies to every call made through registryClient by the
        // bucket manager.
        registryConnection = serviceRegistrar.createClient(RetryBehavior.INTERACTIVE);
        registryClient = new ClientContext(registryConnection);

        // This single policy object is used by rpcTransport and also subscribed to registry
        // updates below, so later network changes take effect on RPC access without a restart.
        AuthorizationPolicy aPolicy = new AuthorizationPolicy(s3ProxyConfig.getServiceNetworks(),
                s3ProxyConfig.isUsingSSL());
        // The remote service network list replaces the locally configured one when a remote
        // configuration was returned.
        if (config != null) {
            aPolicy.updateTrustedNetworks(config.getServiceNetworkList());
        }

        // serverThreads defaults to 1.
        rpcTransport = new com.peldavik.rpc.server.RpcServer("S", aPolicy,
                serverThreads.get());
        // Recorded into by rpcEndpoint and read by the RPC status page.
        rpcStats = new RequestHistory();
        // Passes the same port, addresses and SSL options as rpcServer.
        rpcEndpoint = new RpcServer(s3ProxyConfig.getRpcPort(), s3ProxyConfig.getRpcAddresses(),
                rpcTransport, s3ProxyConfig.createSslOptions(),
                new com.peldavik.rpc.admission.AdmissionControl(null), rpcStats, "S");

        // Metrics carry the labels "service-uuid=<uuid>" and "hostname=<host>"; the same source is
        // exposed over RPC and on the service info and Prometheus pages.
        serviceInfo = new MetricsSource(
                "service-uuid=" + s3ProxyConfig.getUUID().toString(),
                "hostname=" + s3ProxyConfig.getHostName());

        rpcTransport.registerInterface(serviceInfo);

        // Handler chain, outermost first: statistics, then session, then servlet, so the
        // statistics handler sees every request that reaches the servlet.
        SessionHandler session = new SessionHandler();
        ServletHandler servletHandler = new ServletHandler();
        // The servlet handler sits inside the session handler.
        session.insertHandler(servletHandler);
        StatisticsHandler jettyStatisticsHandler = new StatisticsHandler();
        // The statistics handler wraps the session handler, making it the outermost of the three.
        jettyStatisticsHandler.insertHandler(session);

        // HTTPS-only wrapping applies only when HTTPS is also enabled; with HTTPS off the handler
        // is inserted directly even if https-only is set.
        if (s3ProxyConfig.hasServerTlsConfig() && s3ProxyConfig.isRedirectToHttps()) {
            // The redirect helper installs the statistics handler itself, so the else branch is
            // the only place it is inserted directly.
            ServerHelper.setHandlerWithHttpsRedirect(jettyServer, jettyStatisticsHandler);
        } else {
            jettyServer.insertHandler(jettyStatisticsHandler);
        }

        // Hostnames are subscribed to registry updates below, so the logged list reflects only the
        // configuration at startup.
        WildcardDomains wildcardDomains = new WildcardDomains(s3ProxyConfig.getHostnames());
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "The S3 Gateway accepts the following hostnames in the specified order: %s. Please make sure that your clients are using one of these hostnames, otherwise authentication will fail.",
                Joiner.on(",").join(wildcardDomains.getDomains()));
        // One bucket manager is shared by the servlet's request dispatcher, the upload dispatcher
        // and the subscription manager.
        S3BucketManager bucketManager = new S3BucketManager(registryClient,
                registryClientFactory.createTenantClient(retryBehavior),
                registryClientFactory.createBucketsClient(retryBehavior),
                new EventDispatcher(registryClientFactory.createVolumesClient(retryBehavior),
                        new ConnectionFactory(this.channelFactory), retryBehavior),
                s3ProxyConfig.isExclusiveVolumeBucketsOnly());

        // Threads are named S3-subs-0, S3-subs-1 and so on; an uncaught exception goes to the
        // fatal error handler, as with every executor built here.
        subscriptionExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                .setNameFormat("S3-subs-%d")
                .build());

        // Create component to fetch user data from Registry
        if (s3ProxyConfig.getAuthenticationType() == AuthenticationType.REGISTRY_USER_DATABASE) {
            // INFINITELY makes user-management calls retry instead of failing.
            registryAuthenticator = new RegistryAuthenticator(s3ProxyConfig.getUUID().toString(),
                    subscriptionExecutor, registryClientFactory.createUserMgmtClient(RetryBehavior.INFINITELY));
        } else {
            registryAuthenticator = null;
        }

        // Runs the caching user stores; shutdown() shuts it down together with the other
        // executors.
        defaultExecutor = NamedThreadPool.createDefault("DefaultS3Executor");
        // Must run after defaultExecutor is created, because every caching user store built in
        // createUserDatabase runs on it.
        userDatabase = createUserDatabase(s3ProxyConfig, registryClientFactory, registryAuthenticator);

        // One pool is shared by the host metrics collector and the Jetty metrics updater.
        metricsExecutor = NamedThreadPool.createDefault("MetricsExportExecutor");
        metricsExporter = new HostMetricsCollector(s3ProxyConfig.getHostName(),
                s3ProxyConfig.getUUID().toString(), metricsExecutor);
        statisticsReporter = new JettyMetricsUpdater(metricsExecutor, jettyStatisticsHandler,
                connectionStats);

        // Subscribes the authorization policy, the domains and the bucket manager to registry updates
        serviceRegistrator = new SubscriptionManagerImpl(s3ProxyConfig.getUUID().toString(),
                subscriptionExecutor,
                new RegistryClientFactory(this.channelFactory).createConfigurationClient(RetryBehavior.INFINITELY));
        // These subscribers receive registry updates only after serviceRegistrator.start() is
        // called at the end of start().
        serviceRegistrator.addSubscriber(aPolicy);
        // Domain updates from the registry change which hostnames the servlet accepts.
        serviceRegistrator.addSubscriber(wildcardDomains);
        serviceRegistrator.addSubscriber(bucketManager);

        // The servlet writes to this log and the status component reads from it.
        final RequestLog requestLog = new RequestLog();
        RequestLogComponent requestLogComponent = new RequestLogComponent(requestLog);

        // Without a name format, Guava's builder keeps the default thread factory's names.
        bucketExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .build());

        // Pool size is read once here, so changing S3Config.workerThreads later does not resize
        // it.
        workerPool = Executors.newFixedThreadPool(
                S3Config.workerThreads.get(),
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .build());
        // Upload I/O and metadata work share one fixed-size worker pool sized by
        // S3Config.workerThreads.
        ObjectUploader pool = new ObjectUploader(new StateFactory(workerPool),
                new DigestFactory(workerPool));
        requestExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .build());
        // Shares the bucket manager and uploader with the servlet's request dispatcher.
        dispatcher = new UploadDispatcher(bucketManager, pool, requestExecutor);

        // Its single thread is named S3-mtnce-exec-%d; shutdown() stops it through
        // maintenanceService.
        maintenanceService = new ScheduledDispatcher(
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                        .setNameFormat("S3-mtnce-exec-%d")
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .build()), -3);
        MaintenanceTaskExecutor maintenance = new MaintenanceTaskExecutor(maintenanceService);

        ApiRequestHandler maintenanceStatus = new ApiRequestHandler(maintenance);

        TaskStatusPage taskStatusPage = new TaskStatusPage();
        StatusComponentWrapper statusComponentWrapper = new StatusComponentWrapper(taskStatusPage,
                maintenanceStatus);

        // Maintenance task status is reachable over RPC through this wrapper and on the status
        // server through taskStatusPage.
        rpcTransport.registerInterface(new RpcHandlerWrapper(statusComponentWrapper));

        // Servlet, status server init
        ServletAccessPolicy servletAccessPolicy = null;
        // An unset or empty browser bucket name leaves the access policy null, which disables the
        // S3 browser.
        if (!Strings.isNullOrEmpty(s3ProxyConfig.getBrowserBucketName())) {
            // The browser bucket name becomes a subdomain prefix of every accepted domain.
            servletAccessPolicy = new ServletAccessPolicy(s3ProxyConfig.getBrowserBucketName());
            // For a bucket "files" and domains a.test and b.test, the prefix "files." plus the
            // join with separator ",files." gives "files.a.test,files.b.test".
            Logging.logMessage(Logging.LEVEL_INFO, this, "S3 browser with browser bucket name is accessible on %s.", s3ProxyConfig.getBrowserBucketName() + "."
                    + Joiner.on("," + s3ProxyConfig.getBrowserBucketName() + ".").join(wildcardDomains.getDomains()));
        }

        // Authentication goes through DelegatingAuthenticator around the chosen user database; a
        // null access policy is passed through as is.
        S3Servlet servlet = new S3Servlet(new DelegatingAuthenticator(userDatabase),
                new RequestDispatcher(bucketManager, pool),
                wildcardDomains, new ChunkPrefixHolder(bucketExecutor), servletAccessPolicy, requestLog);
        ServletHolder servletHolder = new ServletHolder(servlet);
        // Async support is enabled because the servlet may complete requests outside the container
        // thread.
        servletHolder.setAsyncSupported(true);
        // Mapping "/" routes every path to this single servlet.
        servletHandler.addServletWithMapping(servletHolder, "/");

        // Requires every field createStatusServer reads; rpcMonitor is registered after all
        // standard pages.
        statusServer = createStatusServer(rpcMonitor);
        if (requestLogComponent != null) {
            statusServer.registerModule(requestLogComponent);
        }
        // Reads the same handler and connection statistics that the metrics updater exports.
        statusServer.registerModule(new JettyStatisticsPage(jettyStatisticsHandler, connectionStats));
        statusServer.registerModule(taskStatusPage);
        statusServer.registerModule(new ProcessStatusComponent());
        // Registered last, so its markUp call in start() is the final signal of readiness.
        startupListener = new HealthPage();
        statusServer.registerModule(startupListener);

        // Called after every component is built.
        ClientInitializer.initialize();
    }

    // Retries every 10 seconds until the registry delivers a complete configuration.
    @SneakyThrows
    private static void loadConfiguration(S3ProxyConfiguration podConfig) {
        // Declared outside the loop so the finally block can shut down the channel opened by the
        // current attempt.
        com.peldavik.rpc.ChannelFactoryManager registryConnection = null;
        // The loop exits only through the break after a successful validation; every Throwable
        // from one attempt is caught and leads to another attempt.
        while (true) {
            try {
                Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class,
                        "Loading configuration from the Peldavik Registry %s ...",
                        Arrays.toString(podConfig.getRegistryServices()));
                // A fresh channel is opened on each attempt and closed in finally, even on
                // success, so this channel is separate from the one rpcClient later uses.
                registryConnection = ClusterInfo.startRegistryChannel(podConfig);
                // The fetched configuration is loaded into podConfig before validation, so an
                // invalid fetch still overwrites earlier values.
                podConfig.loadConfig(new ConfigLookup(new RegistryClientFactory(registryConnection.getDefaultChannelFactory())
                        .createConfigurationClient(RetryBehavior.INFINITELY)).fetch());
                // validate() returning false is not an error; it triggers the warning and the
                // 10-second retry below.
                if (podConfig.validate()) {
                    break;
                }
                Logging.logMessage(Logging.LEVEL_WARN, S3ProxyService.class,
                        "Configuration is missing mandatory parameters. Please configure the S3 Gateway via the configuration tab of the Webconsole. Will reload the configuration from Peldavik Registry in 10 seconds.");
                // 10 * 1000L = 10000 ms; an interrupt here is caught by the catch below, which
                // then sleeps again.
                Thread.sleep(10 * 1000L);
            } catch (Throwable e) {
                Logging.logMessage(Logging.LEVEL_WARN, S3ProxyService.class,
                        "Configuration has an error (%s), reloading from the Peldavik Registry in 10 seconds",
                        e);
                // An InterruptedException from this sleep leaves the method after the finally
                // block, rethrown through @SneakyThrows without a throws clause.
                Thread.sleep(10 * 1000L);
            } finally {
                if (registryConnection != null) {
                    registryConnection.shutdown();
                }
            }
        }
    }

    /**
     * Builds the status server with the standard pages and then adds any extra pages passed in;
     * the extra pages are registered last. It reads serviceInfo, rpcStats, rpcTransport,
     * rpcEndpoint, rpcClient and userDatabase, so it may only be called after all of those are
     * assigned.
     */
    private StatusServer createStatusServer(StatusPage... statusPages) {
        // The token set here is read back in start() and sent along with the registration.
        StatusServer statusServer = new StatusServer("OSS", config.getHttpPort(), config.getHttpAddress(), config.isStatusServerAuthenticationDisabled(), config.getHttpAuthenticationToken());
        // Stored in a field because start() and shutdown() drive its lifecycle.
        this.serviceDescriptor = new StatusPage2("S3 Gateway", config.getUUID(), statusServer);
        // Standard pages are registered in this fixed order before any extra pages.
        statusServer.registerModule(serviceDescriptor);
        statusServer.registerModule(new ThreadStatusPage());
        statusServer.registerModule(new MetricsPage());
        statusServer.registerModule(new ServiceInfoComponent(serviceInfo));
        statusServer.registerModule(new PrometheusPage(serviceInfo));
        statusServer.registerModule(new RpcStatusService(rpcStats, rpcTransport));
        statusServer.registerModule(new ConnectionsPage(rpcEndpoint));
        statusServer.registerModule(new RpcConnectionStatusComponent(rpcEndpoint));
        statusServer.registerModule(new ConfigStatusDisplay(this.config));
        statusServer.registerModule(new LogLevelPage());
        statusServer.registerModule(new MetricsStatusComponent());
        statusServer.registerModule(new UserStatusPage(this.userDatabase));
        statusServer.registerModule(new ConstantsPage());
        // Serves the log under the /log path.
        statusServer.registerModule(new LoggingPage("/log", this.config, 10 * 1024 * 1024, false));
        statusServer.registerModule(new AdmissionControlPage(rpcEndpoint));
        statusServer.registerModule(new JsonStatusComponent(rpcClient));
        // Same availability monitor that was handed to the RPC client builder.
        statusServer.registerModule(new AvailabilityPage(rpcServer.getAvailabilityMonitor()));
        statusServer.registerModule(new ClientSocketsPage(rpcClient.getChannels()));

        // With no extra pages the varargs array is empty and nothing more is registered.
        for (StatusPage sp : statusPages) {
            statusServer.registerModule(sp);
        }
        return statusServer;
    }

    /**
     * The registry authenticator starts first so user lookups can work once the HTTP server
     * accepts requests. The service registers with the registry only after every listener is
     * running, and the health page reports ready only after that registration.
     */
    public void start() throws Exception {

        if (registryAuthenticator != null) {
            // Runs only for the registry user database, before anything can accept requests.
            registryAuthenticator.start();
        }

        // RPC dispatcher, client and inner server start before the status server and HTTP server.
        rpcServer.start();
        rpcClient.start();
        rpcTransport.start();
        statusServer.start();
        // The user store is started before Jetty, so it is running when the first S3 request
        // arrives.
        userDatabase.start();
        // From here S3 requests are accepted, though the service is not yet registered or marked
        // up.
        jettyServer.start();

        // The RPC listener opens only after the HTTP server is up.
        rpcEndpoint.start();
        monitor.start();
        metricsExporter.start();
        statisticsReporter.start();
        serviceDescriptor.start();

        // Registers the public S3 endpoint; the endpoint is null when no port is configured.
        ServiceRegistrar.registerWithEndpoint(registryClientFactory.createClient(), config,
                createNetworkEndpoint(config),
                false,
                statusServer.getToken());

        // Subscribers receive registry updates only from this point on.
        serviceRegistrator.start();

        Logging.logMessage(Logging.LEVEL_INFO, this, "Service startup complete, S3 gateway service is now ready.");
        // Reached only if every earlier step succeeded; any exception propagates to the caller and
        // the health page stays down.
        startupListener.markUp();
    }

    /**
     * Deregisters first, so the registry stops routing clients here before the executors and
     * servers go down. Any error is logged and the remaining steps are skipped, but logging is
     * always stopped.
     */
    public void shutdown() {
        try {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Shutting down S3 gateway service");

            // Uses channelFactory, whose rpcClient is shut down only later, so the deregistration
            // call still has a working channel.
            ServiceRegistrar.deregister(new RegistryClientFactory(this.channelFactory).createClient(), config);

            subscriptionExecutor.shutdown();
            // The dispatcher is stopped before the request executor it uses is shut down.
            dispatcher.stop();
            requestExecutor.shutdown();
            bucketExecutor.shutdown();
            defaultExecutor.shutdown();
            workerPool.shutdown();
            maintenanceService.shutdown();
            serviceDescriptor.shutdown();
            statisticsReporter.shutdown();
            // The HTTP server stops after the upload and worker executors are shut down.
            jettyServer.stop();
            metricsExporter.shutdown();
            // The GC monitor is interrupted rather than shut down.
            monitor.interrupt();
            metricsExecutor.shutdown();
            statusServer.shutdown();
            rpcTransport.shutdown();
            // Registry connections close before rpcClient and the RPC listeners go down.
            serviceRegistrar.shutdown();
            rpcClient.shutdown();
            rpcServer.shutdown();
            // rpcEndpoint.shutdown() is followed by resume(), which waits for it to stop.
            rpcEndpoint.shutdown();
            // Blocks until the RPC endpoint has fully stopped before logging is stopped in the
            // finally block.
            rpcEndpoint.resume();
        } catch (Throwable t) {
            // An error in any step skips every later shutdown step.
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        } finally {
            // Runs even after an error, so logging stops last.
            Logging.stop();
        }
    }

    public static void main(String[] args) {
        // The pool is configured with one count per bucket size, so both arrays must have the same
        // length; the assert only fires when assertions are enabled, otherwise a mismatch reaches
        // BufferPool.configure unchecked.
        assert BucketedBufferPool.defaultBucketSizes.length == bufferPoolCounts.length;
        // The buffer pool is configured before configuration or logging exist.
        BufferPool.configure(BucketedBufferPool.defaultBucketSizes, bufferPoolCounts);
        // Kept outside the try so the catch block can read the ports from it.
        S3ProxyConfiguration s3ProxyConfig = null;
        try {
            CommandLineParser parser = new CommandLineParser();
            ConfigLoader configLoader = new ConfigLoader(SERVICE_NAME);
            // Arguments are parsed before the configuration loader reads its sources.
            parser.parse(args);
            ConfigSource source = configLoader.loadConfig();
            // Logging is set up from the loaded source before the service type or configuration
            // objects are created.
            configLoader.setupLogging(source, SERVICE_NAME);

            ServiceTypeSetup.initialize(DIRTYPES.ServiceOrDeviceType.S3_PROXY);
            s3ProxyConfig = new S3ProxyConfiguration(source);

            // Overrides are applied before the constructor reads any constant, so values such as
            // the idle timeout and input buffer size pick them up.
            GlobalConstants.getInstance().setOverrideValues(s3ProxyConfig.getConstantOverrides());

            com.peldavik.foundation.Clock.initialize();

            // The buffer pool bridge receives the RDMA settings before the service is constructed.
            BufferPool.initializeBridge(s3ProxyConfig.getRdmaConfig());
            // Blocks until the registry provides a valid configuration.
            S3ProxyService s3ProxyService = new S3ProxyService(s3ProxyConfig);
            // Returns after startup; the process keeps running on the non-daemon threads started
            // here.
            s3ProxyService.start();

            // Clean shutdown if the user terminates the app from the command line
            Runtime.getRuntime().addShutdownHook(new ShutdownHook(s3ProxyService));

        } catch (Throwable t) {
            // Logging is started explicitly here so the failure can still be reported.
            Logging.start();
            // s3ProxyConfig is already set for a BindException, since binding happens only after
            // the configuration is built; the message lists every port that could have been taken.
            if (t instanceof BindException) {
                // Lists all four ports because the exception does not say which socket failed.
                Logging.logMessage(Logging.LEVEL_ERROR, S3ProxyService.class, "could not bind socket to local port %d (s3.port) or port %d (rpc.port) or port %d (http.port) or port %d (s3.secure.port): %s",
                        s3ProxyConfig.getS3Port(), s3ProxyConfig.getRpcPort(), s3ProxyConfig.getHttpPort(),
                        s3ProxyConfig.getS3SecurePort(), t);
            } else {
                // Every failure other than a bind error goes to the fatal error handler.
                FatalErrorHandler.handle(t);
            }
        }
    }

    /**
     * Picks the user database from the configured authentication type. Keystone, LDAP and
     * password-file sources are wrapped in a caching store running on defaultExecutor; any other
     * type falls through to the registry database, which requires a non-null
     * registryAuthenticator.
     */
    private AuthProvider createUserDatabase(S3ProxyConfiguration s3ProxyConfig,
                                            RegistryClientFactory registry, RegistryAuthenticator registryAuthenticator) throws Exception {
        AuthProvider userDatabase;
        // Each of the three external sources is wrapped in a CachingUserStore on defaultExecutor;
        // the registry database is used directly.
        if (s3ProxyConfig.getAuthenticationType() == AuthenticationType.KEYSTONE) {
            SSLContext ctx = null;
            // An SSL context is built only when Keystone TLS settings exist; otherwise ctx stays
            // null.
            if (s3ProxyConfig.hasKeystoneTls()) {
                ctx = s3ProxyConfig.getKeystoneServerSecurity().createSslContext();
            }
            assert !s3ProxyConfig.isKeystoneSecure() && ctx == null || !s3ProxyConfig.getKeystoneHost()
                    .toLowerCase().startsWith("http://") :
                    "Invalid protocol (HTTP) specified for a secure connection.";

            // TLS is used if it is configured as secure, if an SSL context exists, or if the URL
            // scheme is https.
            boolean useSSL = s3ProxyConfig.isKeystoneSecure() || ctx != null;
            useSSL = useSSL || s3ProxyConfig.getKeystoneHost().toLowerCase().startsWith(
                    "https://");
            // Created per call here and not stopped by shutdown().
            HttpClient httpClient = ServerHelper.createHttpClient();
            // The HTTP client must be started before the Keystone client can send requests through
            // it.
            httpClient.start();
            // The alternative-mapping flag is passed to the user source, not to the Keystone
            // client.
            KeystoneUserSource base = new KeystoneUserSource(
                    new KeystoneClient(
                            httpClient,
                            s3ProxyConfig.getKeystoneHost(),
                            s3ProxyConfig.getKeystoneUser(),
                            s3ProxyConfig.getKeystonePassword(),
                            s3ProxyConfig.getKeystoneProject(),
                            useSSL), s3ProxyConfig.isKeystoneAlternativeMapping());
            userDatabase = new CachingUserStore(defaultExecutor, base);
            Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class, "Service is using Keystone-based user database located at %s", s3ProxyConfig.getKeystoneHost());

        } else if (s3ProxyConfig.getAuthenticationType() == AuthenticationType.LDAP) {
            // A non-null result is reported to the encryption choice as the presence of client TLS
            // settings.
            SslOptions sslOptions = s3ProxyConfig.getLdapClientSecurity();
            // Encryption is derived from the connection security setting, the URL, the use-SSL
            // flag and whether sslOptions exists.
            LdapClient.Encryption encryption = S3ProxyConfiguration.toLdapEncryption(s3ProxyConfig.getConnectionSecurity(),
                    s3ProxyConfig.getLdapUrl(), s3ProxyConfig.isLdapUseSsl(), sslOptions != null);

            LdapClient client = new LdapClient(
                    s3ProxyConfig.getLdapUrl(),
                    s3ProxyConfig.getLdapBaseDn(),
                    s3ProxyConfig.getLdapBindUserDn(),
                    s3ProxyConfig.getLdapBindUserSecret(),
                    s3ProxyConfig.getLdapUserRdnAttributeName(),
                    s3ProxyConfig.isLdapReferralFollow(),
                    encryption,
                    sslOptions);
            // Every group, object class and attribute setting comes from the configuration
            // unchanged.
            LdapCredentialSource userSource = new LdapCredentialSource(
                    client,
                    s3ProxyConfig.getGroupSearch(),
                    s3ProxyConfig.getGroupRdnList(),
                    s3ProxyConfig.getUserObjectClass(),
                    s3ProxyConfig.getUidAttribute(),
                    s3ProxyConfig.getEmailAttribute(),
                    s3ProxyConfig.getAccessKeyObjectClass(),
                    s3ProxyConfig.getAccessKeyIdAttribute(),
                    s3ProxyConfig.getAccessKeySecretAttribute(),
                    s3ProxyConfig.getAccessKeyMemberUidAttribute(),
                    s3ProxyConfig.getAccessKeyExpirationAttribute(),
                    s3ProxyConfig.getAccessKeyTenantAttribute());
            userDatabase = new CachingUserStore(defaultExecutor, userSource);
            Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class, "Service is using LDAP user database located at %s", s3ProxyConfig.getLdapUrl());

        } else if (s3ProxyConfig.getAuthenticationType() == AuthenticationType.PASSWORD_FILE) {
            // getS3Password supplies the location of the password file, which the log line below
            // reports.
            FileUserSource base = new FileUserSource(s3ProxyConfig.getS3Password());
            userDatabase = new CachingUserStore(defaultExecutor, base);
            Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class, "Service is using file-based user database located at %s", s3ProxyConfig.getS3Password());

        } else {
            // Any other authentication type reaches this branch; with assertions off, a null
            // registryAuthenticator is passed straight to RegistryUserDatabase.
            assert s3ProxyConfig.getAuthenticationType() == AuthenticationType.REGISTRY_USER_DATABASE;
            assert registryAuthenticator != null;
            Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class, "Service is using Peldavik's built-in user database");
            userDatabase = new RegistryUserDatabase(registryAuthenticator);
        }

        // start() starts the returned store and createStatusServer shows it on the user status
        // page.
        return userDatabase;
    }

    /**
     * Returns the advertised endpoint for the active protocol, or null when that protocol's port
     * is 0 or unset. Only the first bind address is advertised, and only when it has a non-empty
     * host address.
     */
    private NetworkEndpoint createNetworkEndpoint(S3ProxyConfiguration config) {
        NetworkEndpoint.Builder builder = NetworkEndpoint.newBuilder();
        // With TLS only the secure port is advertised; the plain port is never registered in that
        // case.
        if (config.hasServerTlsConfig()) {
            builder.setProtocol(Protocol.HTTPS);
            // A port of 0 is left unset, which later makes the method return null.
            if (config.getS3SecurePort() != 0) {
                builder.setPort(config.getS3SecurePort());
            }
        } else {
            builder.setProtocol(Protocol.HTTP);
            if (config.getS3Port() != 0) {
                builder.setPort(config.getS3Port());
            }
        }
        // Each check guards the next: a null array, an empty array, a null first element and an
        // empty host address all leave the IP unset.
        if (config.getS3Addresses() != null &&
                config.getS3Addresses().length > 0 &&
                config.getS3Addresses()[0] != null &&
                !Strings.isNullOrEmpty(config.getS3Addresses()[0].getHostAddress())) {
            builder.setIpAddress(config.getS3Addresses()[0].getHostAddress());
        }

        // An unset port reads as 0 from the builder, so this catches the case where neither branch
        // above set a port.
        if (builder.getPort() <= 0) {
            // service does not have an endpoint
            return null;
        }
        // For example, no TLS, plain port 9000 and no addresses gives an HTTP endpoint on port
        // 9000 with no IP address.
        return builder.build();
    }
}

/*
 * Builds and runs the API process. The constructor wires together an RPC dispatcher and client, a
 * Jetty HTTP server that serves JSON requests through a session handler and a statistics handler,
 * an internal RPC server and its network-facing server, metrics pushers, a configuration
 * subscription manager, a maintenance executor and a status server with diagnostic pages. start()
 * brings these components up in a fixed order, registers the HTTP endpoint with the registry and
 * then marks the health page up. shutdown() deregisters first and then stops the components. main
 * loads and checks the configuration, sets up global state, then constructs the service, starts it
 * and installs a shutdown hook, in that order.
 */
package com.peldavik.api;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.rpc.RetryOptions;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.api.requests.ApiRequestHandler;
import com.peldavik.common.ClusterInfo;
import com.peldavik.common.ConfigLoader;
import com.peldavik.common.HttpConnector;
import com.peldavik.common.ServerHelper;
import com.peldavik.common.ServiceTypeSetup;
import com.peldavik.common.authorization.AuthorizationPolicy;
import com.peldavik.common.cli.CommandLineParser;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.common.config.SubscriptionManagerImpl;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.ProcessExit;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.concurrent.ScheduledDispatcher;
import com.peldavik.foundation.heapdump.ServiceLauncher;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.json.rpc.JsonRpcRegistry;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.health.HostMetricsCollector;
import com.peldavik.health.JettyMetricsUpdater;
import com.peldavik.health.ServiceInfoComponent;
import com.peldavik.metrics.MetricsSource;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.RpcHandlerWrapper;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint.Builder;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint.Protocol;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.REMOTECONFIGURATION.RemoteServiceConfiguration;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.registry.service.ServiceRegistrar;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.rpc.RpcClientBuilder;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcServer;
import com.peldavik.statusserver.AdmissionControlPage;
import com.peldavik.statusserver.AvailabilityPage;
import com.peldavik.statusserver.ClientSocketsPage;
import com.peldavik.statusserver.ConstantsPage;
import com.peldavik.statusserver.ConfigStatusDisplay;
import com.peldavik.statusserver.ConnectionsPage;
import com.peldavik.statusserver.DebugStatusComponent;
import com.peldavik.statusserver.HealthPage;
import com.peldavik.statusserver.JettyStatisticsPage;
import com.peldavik.statusserver.JsonStatusComponent;
import com.peldavik.statusserver.LogLevelPage;
import com.peldavik.statusserver.LoggingPage;
import com.peldavik.statusserver.MetricsPage;
import com.peldavik.statusserver.MetricsStatusComponent;
import com.peldavik.statusserver.PrometheusPage;
import com.peldavik.statusserver.RpcConnectionStatusComponent;
import com.peldavik.statusserver.RpcStatusService;
import com.peldavik.statusserver.StatusPage2;
import com.peldavik.statusserver.StatusServer;
import com.peldavik.statusserver.TaskStatusPage;
import com.peldavik.statusserver.ThreadStatusPage;

import java.net.BindException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Implements the API service. */
public class ApiService {

    /**
     * Server-side timeout for user sessions. After a user has performed no actions for this
     * duration, the session is invalidated on the server side.
     */
    public static final TimeConstant USER_SESSION_IDLE_TIMEOUT =
            new TimeConstant("api.userSessionIdleTimeout", 10L, TimeUnit.MINUTES);

    /**
     * Worker thread count passed to the internal RpcServer. The default is 8, and it can be
     * replaced through the constant overrides that main applies before construction.
     */
    private static final IntegerConstant serverThreads =
            new IntegerConstant("api.server.threads", 8);

    /**
     * Per-call RPC client timeout, passed in milliseconds. The 10 minute default is 600000 ms,
     * which fits the int cast.
     */
    private static final TimeConstant rpcClientRequestTimeout =
            new TimeConstant("api.rpcClientRequestTimeout", 10L, TimeUnit.MINUTES);

    /**
     * Idle timeout given to whichever HTTP connector is built, in milliseconds; the default is 0.
     */
    private static final TimeConstant httpRequestIdleTimeout =
            new TimeConstant("api.httpRequestIdleTimeout", 0L, TimeUnit.MILLISECONDS);

    /** Default level of Jetty logging */
    public static final StringConstant JETTY_LOG_LEVEL =
            new StringConstant("api.jettyLoglevel", "OFF");

    /**
     * Used as the main thread name, the config loader and logging name, the launcher name and the
     * status server name.
     */
    public static final String SERVICE_NAME = "api";
    static final String jsonContentType = "application/json";
    static final String jsonRpcHandlerName = "jsonRpcHandler";
    static final String mgmtInterfaceName = "mgmtInterface";

    private final Server jettyServer;
    private final ChannelFactoryManager rpcClient;
    private final ChannelFactory channelFactory;
    private final RpcDispatcher rpcServer;
    private final ApiConfig config;
    private final MetricsSource serviceInfo;
    private final RpcServer rpcService;
    private final com.peldavik.foundation.pbrpc.server.RpcServer rpcServerFactory;
    private final StatusServer statusServer;
    /**
     * Not final because createStatusServer assigns it, not the constructor body directly.
     */
    private StatusPage2 statusServerComponent;
    private final NamedThreadPool metricsRegistry;
    private final ScheduledDispatcher maintenanceExecutor;
    /**
     * Single-thread scheduler that runs subscription work; shutdown() stops it separately from the
     * subscription manager.
     */
    private final ScheduledExecutorService subscriptionExecutor;
    private final SubscriptionManagerImpl subscriptionManager;
    private final HostMetricsCollector metricsPusher;
    private final JettyMetricsUpdater httpMetricsHandler;
    private final DebugStatusComponent debugStatusComponent;
    /**
     * One RequestHistory shared by the network RPC server, which records into it, and the
     * RpcStatusService page, which displays it.
     */
    private final RequestHistory rpcSerializer;
    private final HealthPage healthComponent;
    private final HttpClient2 httpClientWrapper;
    private final RegistryClientFactory clientFactory;

    /**
     * Wires all components together; their start methods are called later by start(), and the
     * statements below follow that dependency order.
     */
    public ApiService(ApiConfig config) throws ErrorResponseException {
        Logging.logMessage(
                Logging.LEVEL_INFO,
                this,
                "API service version: %s %s%s",
                "4.6 (b5586d07fc)",
                "20251127",
                "");
        this.config = config;
        // Set before the Jetty Server is constructed below, so Jetty logging uses the configured
        // level (default OFF).
        System.setProperty("org.eclipse.jetty.LEVEL", JETTY_LOG_LEVEL.get());
        // Registry addresses are resolved from the local host name and the configured registry
        // services, and are then handed to the RPC client builder.
        String[] contactAddresses =
                ServiceRegistry.resolveRegistryAddresses(config.getHostName(), config.getRegistryServices());
        // Instantiate main components
        // RPC client & server
        rpcServer =
                new RpcDispatcher(
                        config.getRpcPort(),
                        config.getRpcAddresses(),
                        "A");
        // Created before the RPC client because the client builder installs it as its RPC monitor;
        // it is also added to the status server later.
        debugStatusComponent = new DebugStatusComponent(Logging.isDebug());
        // The client takes the dispatcher's availability monitor as its client factory, so the
        // dispatcher must be built first.
        rpcClient =
                new RpcClientBuilder()
                        .setClientFactory(rpcServer.getAvailabilityMonitor())
                        .setRegistryAddresses(contactAddresses, config.getHostName())
                        .setConnectionOptions(config.createSslOptions())
                        .setRpcTimeoutMs((int) rpcClientRequestTimeout.getInMs())
                        .setRpcMonitor(debugStatusComponent)
                        .build();
        // This default channel factory is shared by the registry client factory, the management
        // interface and the deregistration in shutdown().
        channelFactory = rpcClient.getDefaultChannelFactory();
        jettyServer = new Server();
        // A single statistics object, shared by the connector built in either branch, by
        // JettyMetricsUpdater and by JettyStatisticsPage.
        ConnectionStatistics connectionStatistics = new ConnectionStatistics();
        // The SSL connector receives both the plain API port and the secure port, together with
        // the API SSL options.
        if (config.isApiUsingSSL()) {
            HttpConnector connector =
                    new HttpConnector(
                            config.getApiPort(),
                            config.getApiSecurePort(),
                            config.createApiSslOptions(),
                            config.getApiAddresses());
            connector.setConnectionStatistics(connectionStatistics);
            connector.setIdleTimeout((int) httpRequestIdleTimeout.getInMs());
            ServerHelper.addSecureConnector(jettyServer, connector);
        } else {
            HttpConnector connector =
                    new HttpConnector(config.getApiPort(), config.getApiAddresses());
            connector.setIdleTimeout((int) httpRequestIdleTimeout.getInMs());
            connector.setConnectionStatistics(connectionStatistics);
            ServerHelper.addConnector(jettyServer, connector);
        }
        HttpClient httpClient = ServerHelper.createHttpClient();
        this.httpClientWrapper = new HttpClient2(httpClient);
        this.clientFactory = new RegistryClientFactory(channelFactory);
        // Registers as API_PROXY. A null result leaves the authorization policy with only the
        // networks from the local config.
        REMOTECONFIGURATION.RemoteServiceConfiguration remoteConfig =
                ClusterInfo.registerService(config, DIRTYPES.ServiceOrDeviceType.API_PROXY);
        AuthorizationPolicy authorizationPolicy =
                new AuthorizationPolicy(config.getServiceNetworks(), config.isUsingSSL());
        if (remoteConfig != null) {
            authorizationPolicy.updateTrustedNetworks(remoteConfig.getServiceNetworkList());
        }
        // The internal RPC server enforces the authorization policy. The metrics source and the
        // maintenance handler are registered on it below.
        rpcService =
                new RpcServer(
                        "A",
                        authorizationPolicy,
                        serverThreads.get());
        rpcSerializer = new RequestHistory();
        // Network-facing RPC server. It dispatches into rpcService, applies admission control and
        // records requests into rpcSerializer.
        rpcServerFactory =
                new com.peldavik.foundation.pbrpc.server.RpcServer(
                        config.getRpcPort(),
                        config.getRpcAddresses(),
                        rpcService,
                        config.createSslOptions(),
                        new AdmissionControl(null),
                        rpcSerializer,
                        "A");

        // Metrics population
        serviceInfo =
                new MetricsSource(
                        "service-uuid=" + config.getUUID().toString(),
                        "hostname=" + config.getHostName());
        // Exposes the metrics source, tagged with service UUID and host name, as an RPC interface.
        rpcService.registerInterface(serviceInfo);
        // One named pool feeds both HostMetricsCollector and JettyMetricsUpdater; shutdown() stops
        // it after both.
        metricsRegistry = NamedThreadPool.createDefault("apiServiceMetricsPusher");
        metricsPusher =
                new HostMetricsCollector(
                        config.getHostName(), config.getUUID().toString(), metricsRegistry);
        // Uncaught exceptions in subscription tasks are routed to the fatal error handler.
        subscriptionExecutor =
                Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder()
                                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                .setNameFormat("A-subs-%d")
                                .build());
        // The configuration client retries infinitely, so subscription calls keep retrying rather
        // than failing.
        subscriptionManager =
                new SubscriptionManagerImpl(
                        config.getUUID().toString(),
                        subscriptionExecutor,
                        clientFactory.createConfigurationClient(RetryOptions.RetryBehavior.INFINITELY));
        // Subscribing the authorization policy lets the trusted networks follow configuration
        // updates after startup.
        subscriptionManager.addSubscriber(authorizationPolicy);
        maintenanceExecutor =
                new ScheduledDispatcher(
                        Executors.newSingleThreadScheduledExecutor(
                                new ThreadFactoryBuilder()
                                        .setNameFormat("A-mtnce-exec-%d")
                                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                                        .build()),
                        -3);
        // Maintenance requests flow through this chain: scheduled dispatcher, task executor,
        // ApiRequestHandler, then StatusComponentWrapper and RpcHandlerWrapper on rpcService. The
        // same TaskStatusPage is also registered on the status server below.
        MaintenanceTaskExecutor maintenanceTaskExecutor =
                new MaintenanceTaskExecutor(maintenanceExecutor);
        ApiRequestHandler reqHandler = new ApiRequestHandler(maintenanceTaskExecutor);
        TaskStatusPage taskStatusPage = new TaskStatusPage();
        StatusComponentWrapper statusComponentWrapper =
                new StatusComponentWrapper(taskStatusPage, reqHandler);
        rpcService.registerInterface(new RpcHandlerWrapper(statusComponentWrapper));
        ServletContextHandler apiHandler = new ServletContextHandler();
        // A single JsonServlet handles every path of the API context.
        apiHandler.addServlet(JsonServlet.class, "/");
        SessionHandler sessionManager = new SessionHandler();
        // The timeout is converted to seconds, so the 10 minute default becomes 600. Zero leaves
        // the session handler's own default and logs "never".
        int userSessionTimeout = (int) USER_SESSION_IDLE_TIMEOUT.getInS();
        if (userSessionTimeout != 0) {
            Logging.logMessage(
                    Logging.LEVEL_INFO,
                    this,
                    "Default user session idle timeout: %d seconds",
                    userSessionTimeout);
            sessionManager.setMaxInactiveInterval(userSessionTimeout);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "User session timeout: never");
        }
        // Inserted into the API context so that sessions wrap the servlet.
        apiHandler.insertHandler(sessionManager);

        // Registry services are joined with commas; for example, services "a" and "b" become
        // "a,b".
        ManagementInterface managementInterface =
                new ManagementInterfaceImpl(
                        rpcClient,
                        channelFactory,
                        Joiner.on(",").join(config.getRegistryServices()),
                        httpClientWrapper);
        JsonRpcRegistry jsonRpcRegistry = new JsonRpcRegistry();
        jsonRpcRegistry.register(managementInterface.getRpcImplementation());
        // The Settings listener receives this service, the management interface and the JSON-RPC
        // registry holding that interface's implementation.
        Settings settings = new Settings(this, managementInterface, jsonRpcRegistry);
        apiHandler.addEventListener(settings);
        // Wraps the whole API context, so every HTTP request is counted for the metrics updater
        // and the statistics page.
        StatisticsHandler statisticsHandler = new StatisticsHandler();
        statisticsHandler.insertHandler(apiHandler);
        // An HTTPS redirect is installed only when SSL and the redirect flag are both set;
        // otherwise the statistics handler is inserted directly.
        if (config.isApiUsingSSL() && config.isApiRedirectToHttps()) {
            ServerHelper.setHandlerWithHttpsRedirect(jettyServer, statisticsHandler);
        } else {
            jettyServer.insertHandler(statisticsHandler);
        }
        httpMetricsHandler = new JettyMetricsUpdater(metricsRegistry, statisticsHandler, connectionStatistics);

        // Must run after serviceInfo, rpcSerializer, rpcService, rpcServerFactory, rpcClient,
        // rpcServer and debugStatusComponent are assigned, because it reads all of them.
        statusServer = createStatusServer();

        statusServer.registerModule(new JettyStatisticsPage(statisticsHandler, connectionStatistics));
        statusServer.registerModule(taskStatusPage);
        healthComponent = new HealthPage();
        statusServer.registerModule(healthComponent);
        Logging.logMessage(
                Logging.LEVEL_DEBUG,
                this,
                "Configured HTTP endpoint at %s:%s",
                config.getHostName(),
                config.getApiPort());
    }

    /**
     * Describes the advertised HTTP(S) endpoint and returns null when no positive port is set. For
     * example, with SSL on and a secure port of 0, no port is set, getPort() returns 0 and the
     * result is null. The IP is taken from the first API address, but only when that address has a
     * non-empty host address.
     */
    private DIRDATAMODEL.NetworkEndpoint createNetworkEndpoint(ApiConfig config) {
        DIRDATAMODEL.NetworkEndpoint.Builder builder = DIRDATAMODEL.NetworkEndpoint.newBuilder();
        if (config.isApiUsingSSL()) {
            builder.setProtocol(DIRDATAMODEL.NetworkEndpoint.Protocol.HTTPS);
            if (config.getApiSecurePort() != 0) {
                builder.setPort(config.getApiSecurePort());
            }
        } else {
            builder.setProtocol(DIRDATAMODEL.NetworkEndpoint.Protocol.HTTP);
            if (config.getApiPort() != 0) {
                builder.setPort(config.getApiPort());
            }
        }
        if (config.getApiAddresses() != null
                && config.getApiAddresses().length > 0
                && config.getApiAddresses()[0] != null
                && !Strings.isNullOrEmpty(config.getApiAddresses()[0].getHostAddress())) {
            builder.setIpAddress(config.getApiAddresses()[0].getHostAddress());
        }
        if (builder.getPort() <= 0) {
            // Don't register if it's not a valid port
            return null;
        }
        return builder.build();
    }

    /**
     * Creates the status server with its port, address and authentication settings, and registers
     * the shared diagnostic pages. It also assigns statusServerComponent, which start() and
     * shutdown() use.
     */
    private StatusServer createStatusServer() {
        StatusServer server =
                new StatusServer(
                        SERVICE_NAME,
                        config.getHttpPort(),
                        config.getHttpAddress(),
                        config.isStatusServerAuthenticationDisabled(),
                        config.getHttpAuthenticationToken());

        statusServerComponent = new StatusPage2("API Service", config.getUUID(), server);
        server.registerModule(debugStatusComponent);
        server.registerModule(statusServerComponent);
        server.registerModule(new ThreadStatusPage());
        server.registerModule(new MetricsPage());
        server.registerModule(new ServiceInfoComponent(serviceInfo));
        server.registerModule(new PrometheusPage(serviceInfo));
        server.registerModule(new RpcStatusService(rpcSerializer, rpcService));
        server.registerModule(new ConnectionsPage(rpcServerFactory));
        server.registerModule(new RpcConnectionStatusComponent(rpcServerFactory));
        server.registerModule(new ConfigStatusDisplay(config));
        server.registerModule(new LogLevelPage());
        server.registerModule(new MetricsStatusComponent());
        server.registerModule(new ConstantsPage());
        server.registerModule(new LoggingPage("/log", config, 10 * 1024 * 1024, false));
        server.registerModule(new AdmissionControlPage(rpcServerFactory));
        server.registerModule(new JsonStatusComponent(rpcClient));
        server.registerModule(new AvailabilityPage(rpcServer.getAvailabilityMonitor()));
        server.registerModule(new ClientSocketsPage(rpcClient.getChannels()));
        return server;
    }

    /**
     * Start order follows dependencies: the HTTP client first, the dispatcher before the RPC
     * client, and the status server before Jetty. Registry registration comes after every
     * component is running, and markUp is last, so the health page reports up only after
     * registration. The endpoint passed to registration may be null.
     */
    public void start() throws Exception {
        httpClientWrapper.start();
        rpcServer.start();
        rpcClient.start();
        rpcService.start();
        statusServer.start();
        jettyServer.start();
        rpcServerFactory.start();
        metricsPusher.start();
        httpMetricsHandler.start();
        statusServerComponent.start();
        subscriptionManager.start();
        ServiceRegistrar.registerWithEndpoint(
                clientFactory.createClient(),
                config,
                createNetworkEndpoint(config),
                false,
                statusServer.getToken());
        Logging.logMessage(
                Logging.LEVEL_INFO, this, "Service startup complete, API service is now ready.");
        healthComponent.markUp();
    }

    /**
     * Deregistration comes first. The catch covers every Throwable and logs it at info level.
     * Logging.stop runs in finally, so it happens even after a failure.
     */
    public void shutdown() {
        try {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Shutting down API service");
            ServiceRegistrar.deregister(new RegistryClientFactory(channelFactory).createClient(), config);
            subscriptionExecutor.shutdown();
            statusServerComponent.shutdown();
            httpMetricsHandler.shutdown();
            try {
                // A Jetty stop timeout is swallowed so the remaining components are still stopped.
                jettyServer.stop();
            } catch (TimeoutException e) {
                // Ignored, shutdown continues with the remaining components.
            }
            metricsPusher.shutdown();
            statusServer.shutdown();
            rpcService.shutdown();
            rpcClient.shutdown();
            rpcServer.shutdown();
            rpcServerFactory.shutdown();
            rpcServerFactory.resume();
            metricsRegistry.shutdown();
            maintenanceExecutor.shutdown();
            httpClientWrapper.shutdown();
        } catch (Throwable th) {
            Logging.logError(Logging.LEVEL_INFO, this, th);
        } finally {
            Logging.stop();
        }
    }

    /**
     * config stays null until it is built, so failures before that point reach the catch block
     * with no config.
     */
    public static void main(String[] args) {
        ApiConfig config = null;
        Thread.currentThread().setName(SERVICE_NAME);
        // The buffer pool is configured before any configuration or networking work.
        BufferPool.configureForBasicRpc();
        try {
            CommandLineParser clp = new CommandLineParser();
            ConfigLoader cl = new ConfigLoader(SERVICE_NAME);
            clp.parse(args);
            ConfigSource configSource = cl.loadConfig();
            cl.setupLogging(configSource, SERVICE_NAME);
            ServiceTypeSetup.initialize(DIRTYPES.ServiceOrDeviceType.API_PROXY);
            config = new ApiConfig(configSource);
            // An invalid configuration exits with status 1 before any component is built.
            if (!config.checkConfig()) {
                Logging.logMessage(
                        Logging.LEVEL_ERROR, ApiService.class, "Invalid or incomplete configuration");
                ProcessExit.exit(1);
            }
            // Overrides are applied before the service is constructed, so the constants the
            // constructor reads see the overridden values.
            GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
            Clock.initialize();
            BufferPool.initializeBridge(config.getRdmaConfig());
            ServiceLauncher.launch(SERVICE_NAME);
            ApiService service = new ApiService(config);
            service.start();
            // The hook is added only after start() returns, so it calls shutdown() on a started
            // service.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook(service));
        } catch (Throwable th) {
            // A bind failure logs the API, RPC and HTTP ports and exits with status 1; every other
            // Throwable goes to the fatal error handler.
            if (th instanceof BindException) {
                Logging.logMessage(
                        Logging.LEVEL_ERROR,
                        ApiService.class,
                        "Could not bind socket to local port %d (api.port) or port %d (rpc.port) "
                                + "or port %d (http.port): %s",
                        config.getApiPort(),
                        config.getRpcPort(),
                        config.getHttpPort(),
                        th);
                ProcessExit.exit(1);
            } else {
                FatalErrorHandler.handle(th);
            }
        }
    }
}

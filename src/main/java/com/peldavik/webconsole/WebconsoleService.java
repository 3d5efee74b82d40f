/*
 * Boots and runs the webconsole process. main loads and validates the configuration, builds the
 * service, deploys the web application into an embedded Jetty server, starts everything and adds a
 * shutdown hook. The constructor wires the shared parts: an RPC dispatcher and servers, a channel
 * factory manager for registry and management calls, a status server with its pages, metrics
 * collectors, and a registry subscription with the authorization policy as subscriber.
 * launchWebConsole must run before start, because start launches Jetty with the handler chain
 * installed there and later reads its web application context to patch ui.html. start announces
 * the endpoint to the registry after its components are up, and shutdown deregisters before
 * stopping them.
 */
package com.peldavik.webconsole;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.rpc.RetryOptions;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.api.ManagementInterfaceImpl;
import com.peldavik.common.ClusterInfo;
import com.peldavik.common.ConfigLoader;
import com.peldavik.common.HttpConnector;
import com.peldavik.common.ServerHelper;
import com.peldavik.common.ServiceTypeSetup;
import com.peldavik.common.authorization.AuthorizationPolicy;
import com.peldavik.common.cli.CommandLineOption;
import com.peldavik.common.cli.CommandLineParser;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.common.config.SubscriptionManagerImpl;
import com.peldavik.constants.BooleanConstant;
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
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.foundation.pbrpc.server.RequestHistory;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.health.HostMetricsCollector;
import com.peldavik.health.JettyMetricsUpdater;
import com.peldavik.health.ServiceInfoComponent;
import com.peldavik.metrics.MetricsSource;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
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
import com.peldavik.api.requests.ApiRequestHandler;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebconsoleService {

    public static final BooleanConstant ENABLE_SETUP_WIZARD = new BooleanConstant("webconsole.setup_wizard.enable",
            true);

    /**
     * Servlet-context attribute names. launchWebConsole stores the management interface and a
     * registry client under them for the web application to read.
     */
    public static final String MANAGEMENT_INTERFACE_ATTR = "PeldavikManagentInterface";
    /** The registry client the status page proxy asks for a service's status server token. */
    public static final String REGISTRY_CLIENT_ATTR = "PeldavikRegistryClient";

    public static final String SERVICE_NAME = "webconsole";
    public static final String FACTORY_ATTR = "factory";
    private static final String DEFAULT_JETTY_TEMP_DIR = "/var/lib/peldavik/jetty";
    /**
     * Read once in the constructor and copied into the org.eclipse.jetty.LEVEL system property;
     * the default is OFF.
     */
    public static final StringConstant JETTY_LOG_LEVEL = new StringConstant("webconsole.jettyLoglevel", "OFF");
    private static final IntegerConstant SERVER_THREADS = new IntegerConstant("webconsole.server.threads", 1);
    /**
     * Empty by default, in which case injectVendorName leaves ui.html untouched.
     */
    public static final StringConstant VENDOR_NAME = new StringConstant("webconsole.vendor.name", "");
    private static final TimeConstant RPC_CLIENT_TIMEOUT = new TimeConstant("webconsole.rpcClientRequestTimeout", 10,
            TimeUnit.SECONDS);

    /**
     * The webconsole port is appended, so port 8080 gives JSESSIONID_8080. Browsers share cookies
     * across ports of one host, so this keeps consoles on different ports from sharing a session
     * cookie.
     */
    private static final String SESSION_COOKIE_PREFIX = "JSESSIONID_";
    private final static String UI_HTML_PATH = "/ui.html";

    private final ManagementInterfaceImpl managementInterface;
    private final ChannelFactoryManager channelFactoryManager;
    private final Server jettyServer;
    private final RpcDispatcher rpcDispatcher;
    private final Settings settings;
    private final MetricsSource serviceInfoSource;
    private final com.peldavik.rpc.server.RpcServer rpcServer;
    private final RpcServer pbRpcServer;
    private final StatusServer statusServer;
    private final NamedThreadPool metricsPusherPool;
    private final ScheduledDispatcher scheduledDispatcher;
    private final ScheduledExecutorService subscriptionExecutor;
    private final HostMetricsCollector hostMetricsCollector;
    private final JettyMetricsUpdater metricsHandler;
    private final SubscriptionManagerImpl subscriptionManager;
    /**
     * Assigned inside createStatusServer rather than in the constructor body, which is why it is
     * not final.
     */
    private StatusPage2 statusPage;
    private final ConnectionStatistics connectionStatistics;
    private final StatisticsHandler statisticsHandler;
    /**
     * Null until launchWebConsole runs; injectVendorName reads it during start.
     */
    private WebAppContext webAppContext;

    private final HealthPage healthPage;

    private final HttpClient2 httpClient;

    private final ChannelFactory channelFactory;

    private final RequestHistory requestHistory;

    /**
     * Builds every component but starts none; start does that. The assignment order matters:
     * createStatusServer reads serviceInfoSource, requestHistory, rpcServer, pbRpcServer,
     * channelFactoryManager and rpcDispatcher, so all of them are assigned before it is called.
     */
    public WebconsoleService(Settings settings) throws ErrorResponseException {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Webconsole service version: %s %s%s", "4.6 (b5586d07fc)", "20251127", "");
        this.settings = settings;

        // log level of embedded jetty
        System.setProperty("org.eclipse.jetty.LEVEL", JETTY_LOG_LEVEL.get());

        // The registry addresses are resolved once here and handed to the RPC client builder
        // below.
        final String[] addresses = ServiceRegistry.resolveRegistryAddresses(settings.getHostName(),
                settings.getRegistryServices());
        // Its availability monitor later backs the client channel factory and the availability
        // page.
        rpcDispatcher = new RpcDispatcher(settings.getRpcPort(), settings.getRpcAddresses(), "W");
        httpClient = new HttpClient2(ServerHelper.createHttpClient());

        jettyServer = new Server();
        connectionStatistics = new ConnectionStatistics();
        statisticsHandler = new StatisticsHandler();
        // With HTTPS, the connector gets both the plain and the secure port plus the SSL options;
        // otherwise it gets only the plain port. Both connectors share connectionStatistics with
        // the Jetty statistics page and the metrics updater.
        if (settings.isHttpsEnabled()) {
            HttpConnector httpsConnector = new HttpConnector(settings.getWebconsolePort(),
                    settings.getWebconsoleSecurePort(), settings.createWebconsoleSslOptions(),
                    settings.getWebconsoleAddresses());
            httpsConnector.setConnectionStatistics(connectionStatistics);
            ServerHelper.addSecureConnector(jettyServer, httpsConnector);
        } else {
            HttpConnector httpConnector = new HttpConnector(settings.getWebconsolePort(),
                    settings.getWebconsoleAddresses());
            httpConnector.setConnectionStatistics(connectionStatistics);
            ServerHelper.addConnector(jettyServer, httpConnector);
        }

        // A null result leaves the policy with only the locally configured service networks.
        // Otherwise the registry-supplied list is passed to updateTrustedNetworks.
        REMOTECONFIGURATION.RemoteServiceConfiguration conf = ClusterInfo.registerService(
                settings, DIRTYPES.ServiceOrDeviceType.WEBCONSOLE);
        AuthorizationPolicy authPolicy = new AuthorizationPolicy(settings.getServiceNetworks(), settings.isUsingSSL());
        if (conf != null) {
            authPolicy.updateTrustedNetworks(conf.getServiceNetworkList());
        }

        rpcServer = new com.peldavik.rpc.server.RpcServer("W", authPolicy, SERVER_THREADS.get());
        requestHistory = new RequestHistory();
        // Listens on the RPC port and hands requests to rpcServer. requestHistory is shared with
        // the RPC status page.
        pbRpcServer = new RpcServer(settings.getRpcPort(), settings.getRpcAddresses(),
                rpcServer, settings.createSslOptions(), new AdmissionControl(null), requestHistory, "W");

        // Tagged with this service's UUID and host name. It is exposed over RPC here and on the
        // service-info and Prometheus pages through createStatusServer.
        serviceInfoSource = new MetricsSource("service-uuid=" + settings.getUUID().toString(),
                "hostname=" + settings.getHostName());
        rpcServer.registerInterface(serviceInfoSource);

        // Single-thread scheduler for maintenance tasks. Uncaught exceptions on it go to
        // FatalErrorHandler.
        scheduledDispatcher = new ScheduledDispatcher(Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat("W-mtnce-exec-%d")
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler()).build()),
                -3);

        final MaintenanceTaskExecutor taskExecutor = new MaintenanceTaskExecutor(scheduledDispatcher);
        final ApiRequestHandler maintenanceTaskService = new ApiRequestHandler(taskExecutor);

        final TaskStatusPage taskStatusPage = new TaskStatusPage();
        // The same TaskStatusPage instance is wrapped for RPC here and registered as a status page
        // further down.
        StatusComponentWrapper statusComponent = new StatusComponentWrapper(taskStatusPage, maintenanceTaskService);
        rpcServer.registerInterface(new RpcHandlerWrapper(statusComponent));

        // Channel factory
        DebugStatusComponent debugStatusComponent = new DebugStatusComponent(Logging.isDebug());
        // A single manager serves registry registration and subscription, the management interface
        // and the status pages. Its default factory is kept in channelFactory.
        channelFactoryManager = new RpcClientBuilder()
                .setClientFactory(rpcDispatcher.getAvailabilityMonitor())
                .setRegistryAddresses(addresses, settings.getHostName())
                .setConnectionOptions(settings.createSslOptions())
                .setRpcTimeoutMs((int) RPC_CLIENT_TIMEOUT.getInMs())
                .setRpcMonitor(debugStatusComponent)
                .build();
        channelFactory = channelFactoryManager.getDefaultChannelFactory();

        // Registry-interaction
        subscriptionExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                .setNameFormat("W-subs-%d").build());
        // The configuration client is built with RetryBehavior.INFINITELY.
        subscriptionManager = new SubscriptionManagerImpl(
                settings.getUUID().toString(),
                subscriptionExecutor,
                new RegistryClientFactory(channelFactory)
                        .createConfigurationClient(RetryOptions.RetryBehavior.INFINITELY));
        // authPolicy is added as a subscriber now, but the manager itself only starts in start.
        subscriptionManager.addSubscriber(authPolicy);

        // The registry services are joined with commas into one string; for example, two entries
        // give "a:1,b:2".
        managementInterface = new ManagementInterfaceImpl(channelFactoryManager,
                channelFactoryManager.getDefaultChannelFactory(), Joiner.on(",").join(settings.getRegistryServices()),
                this.httpClient);

        // status server
        this.statusServer = createStatusServer();
        this.statusServer.registerModule(debugStatusComponent);
        this.statusServer.registerModule(new JettyStatisticsPage(statisticsHandler, connectionStatistics));
        this.statusServer.registerModule(taskStatusPage);
        this.healthPage = new HealthPage();
        this.statusServer.registerModule(healthPage);

        // health server, metrics pusher
        metricsPusherPool = NamedThreadPool.createDefault("webconsoleServiceMetricsPusher");
        hostMetricsCollector = new HostMetricsCollector(settings.getHostName(),
                settings.getUUID().toString(), metricsPusherPool);
        metricsHandler = new JettyMetricsUpdater(metricsPusherPool, statisticsHandler, connectionStatistics);
    }

    /**
     * Registers the general pages. The constructor adds the debug, Jetty statistics, task and
     * health pages after this returns.
     */
    private StatusServer createStatusServer() {
        StatusServer statusServer = new StatusServer("webconsole", settings.getHttpPort(),
                settings.getHttpAddress(), settings.isStatusServerAuthenticationDisabled(),
                settings.getHttpAuthenticationToken());

        statusPage = new StatusPage2("Webconsole",
                settings.getUUID(), statusServer);
        statusServer.registerModule(statusPage);
        statusServer.registerModule(new ThreadStatusPage());
        statusServer.registerModule(new MetricsPage());
        statusServer.registerModule(new ServiceInfoComponent(serviceInfoSource));
        statusServer.registerModule(new PrometheusPage(serviceInfoSource));
        statusServer.registerModule(new RpcStatusService(requestHistory, rpcServer));
        statusServer.registerModule(new ConnectionsPage(pbRpcServer));
        statusServer.registerModule(new RpcConnectionStatusComponent(pbRpcServer));
        statusServer.registerModule(new ConfigStatusDisplay(settings));
        statusServer.registerModule(new LogLevelPage());

        statusServer.registerModule(new MetricsStatusComponent());
        statusServer.registerModule(new ConstantsPage());
        statusServer.registerModule(new LoggingPage("/log", settings, 10485760, false));
        statusServer.registerModule(new AdmissionControlPage(pbRpcServer));
        statusServer.registerModule(new JsonStatusComponent(channelFactoryManager));

        statusServer.registerModule(new AvailabilityPage(rpcDispatcher.getAvailabilityMonitor()));
        statusServer.registerModule(new ClientSocketsPage(channelFactoryManager.getChannels()));
        return statusServer;
    }

    /**
     * The HTTP client, RPC dispatcher and channels come up before the servers that use them. Jetty
     * starts with the handler that launchWebConsole installed. Registration with the registry
     * follows only after every listener has started, and it publishes the status server token.
     * markUp comes last, so the health page reports up only after registration and vendor
     * injection. Any exception propagates to main, which then never adds the shutdown hook.
     */
    public void start() throws Exception {
        httpClient.start();
        rpcDispatcher.start();
        channelFactoryManager.start();
        rpcServer.start();
        statusServer.start();
        jettyServer.start();
        pbRpcServer.start();
        hostMetricsCollector.start();
        metricsHandler.start();
        statusPage.start();
        subscriptionManager.start();

        // createNetworkEndpoint may return null when no usable port is configured; that result is
        // passed on as is.
        ServiceRegistrar.registerWithEndpoint(
                new RegistryClientFactory(channelFactory).createClient(),
                settings,
                createNetworkEndpoint(settings),
                false,
                statusServer.getToken());

        // Needs webAppContext from launchWebConsole and runs after jettyServer.start.
        injectVendorName();

        Logging.logMessage(Logging.LEVEL_INFO, this, "Service startup complete, Webconsole service is now ready.");
        healthPage.markUp();
    }

    /**
     * Deregistration comes before any listener closes. A Throwable from any step is logged and the
     * remaining steps are skipped, while Logging.stop runs in every case.
     */
    public void shutdown() {
        try {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Shutting down Webconsole service");
            ServiceRegistrar.deregister(
                    new RegistryClientFactory(channelFactory).createClient(), settings);
            subscriptionExecutor.shutdown();
            statusPage.shutdown();
            metricsHandler.shutdown();
            // A Jetty stop timeout is only logged here, so the components after it are still shut
            // down.
            try {
                jettyServer.stop();
            } catch (TimeoutException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Failed to shutdown jetty server due timeout: %s", e.getMessage());
            }

            hostMetricsCollector.shutdown();
            statusServer.shutdown();

            rpcServer.shutdown();
            channelFactoryManager.shutdown();
            rpcDispatcher.shutdown();
            pbRpcServer.shutdown();
            pbRpcServer.resume();
            metricsPusherPool.shutdown();
            scheduledDispatcher.shutdown();
            httpClient.shutdown();
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
        } finally {
            Logging.stop();
        }
    }

    /**
     * Must be called before start, because it sets webAppContext and installs the handler chain
     * into jettyServer. The war path from the command line is mounted at the root path.
     */
    public void launchWebConsole(String warFilePath) {
        webAppContext = new WebAppContext(warFilePath, "/");
        webAppContext.setPersistTempDirectory(false);
        // Turns off directory listings from Jetty's default servlet.
        webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        webAppContext.setAttribute(MANAGEMENT_INTERFACE_ATTR, managementInterface);
        // Creates a registry client of its own for the web application, separate from the ones
        // created in start and shutdown.
        webAppContext.setAttribute(REGISTRY_CLIENT_ATTR, new RegistryClientFactory(channelFactory).createClient());
        configureTempDirectory(webAppContext);
        webAppContext.getSessionHandler().setSessionCookie(SESSION_COOKIE_PREFIX + settings.getWebconsolePort());
        final ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
        // Error pages are rendered without stack traces.
        errorHandler.setShowStacks(false);
        webAppContext.setErrorHandler(errorHandler);
        // The statistics handler wraps the web app, so its request counts reach
        // JettyStatisticsPage and JettyMetricsUpdater.
        final HandlerWrapper handler;
        if (statisticsHandler == null) {
            handler = webAppContext;
        } else {
            statisticsHandler.insertHandler(webAppContext);
            handler = statisticsHandler;
        }

        // Redirects only when HTTPS is actually enabled. Settings.checkConfig just logs when a
        // redirect is requested without HTTPS.
        if (settings.isHttpsEnabled() && settings.isRedirectToHttps()) {
            ServerHelper.setHandlerWithHttpsRedirect(jettyServer, handler);
        } else {
            jettyServer.insertHandler(handler);
        }
    }

    /**
     * Steps in order: parse arguments, load the configuration and set up logging, validate with
     * checkConfig (exit code 1 on failure), apply constant overrides, then build, deploy and start
     * the service. The shutdown hook is added only after start returns.
     */
    public static void main(final String[] args) {
        Settings settings = null;
        try {
            CommandLineParser clp = new CommandLineParser();
            ConfigLoader config = new ConfigLoader(SERVICE_NAME);
            CommandLineOption<String> webconsoleWarPath = new CommandLineOption<>(clp);
            webconsoleWarPath.shortName("w").longName("war").description("path to war file").required(false);

            // The war option is optional, and its value is passed to launchWebConsole unchanged.
            clp.parse(args);

            // load and apply config settings before
            // service-specific startup
            ConfigSource configSource = config.loadConfig();
            config.setupLogging(configSource, SERVICE_NAME);

            ServiceTypeSetup.initialize(DIRTYPES.ServiceOrDeviceType.WEBCONSOLE);
            settings = new Settings(configSource);

            if (!settings.checkConfig()) {
                Logging.logMessage(Logging.LEVEL_ERROR, WebconsoleService.class, "Invalid or incomplete configuration");
                ProcessExit.exit(1);
            }
            // Applied before the service is constructed, ahead of the constant reads in its
            // constructor.
            GlobalConstants.getInstance().setOverrideValues(
                    settings.getConstantOverrides());

            Clock.initialize();
            BufferPool.initializeBridge(settings.getRdmaConfig());

            ServiceLauncher.launch(SERVICE_NAME);
            WebconsoleService service = new WebconsoleService(settings);
            service.launchWebConsole(webconsoleWarPath.get());
            service.start();
            Runtime.getRuntime().addShutdownHook(
                    new ShutdownHook(service));
        } catch (Throwable ex) {
            // A bind failure logs the three configured ports and exits with code 1; any other
            // Throwable goes to FatalErrorHandler.
            if (ex instanceof BindException) {
                Logging.logMessage(Logging.LEVEL_ERROR, WebconsoleService.class,
                        "Could not bind socket to local port %d (webconsole.port) or port %d (rpc.port)"
                                + " or port %d (http.port): %s",
                        settings.getWebconsolePort(), settings.getRpcPort(),
                        settings.getHttpPort(), ex);
                ProcessExit.exit(1);
            } else {
                FatalErrorHandler.handle(ex);
            }
        }
    }

    /**
     * Uses the configured directory, or DEFAULT_JETTY_TEMP_DIR when the setting is null or empty.
     * The directory is applied only if it exists and is writable. If creating it fails, or it
     * exists but cannot be written, a warning is logged and Jetty's own temp directory stays in
     * effect.
     */
    private void configureTempDirectory(WebAppContext webAppContext) {
        String tempDir = settings.getJettyTempDir();
        if (Strings.isNullOrEmpty(tempDir)) {
            tempDir = DEFAULT_JETTY_TEMP_DIR;
        }

        File tempDirectory = new File(tempDir);
        // mkdir creates only the last path element, so a missing parent makes creation fail. The
        // exists check below then skips setTempDirectory.
        if ((!tempDirectory.exists()) && !tempDirectory.mkdir()) {
            Logging.logError(Logging.LEVEL_WARN, WebconsoleService.class, "Creation of temporary jetty directory '" +
                    tempDir +
                    "' failed. Possibly no write permissions. " +
                    "Jetty will use its default temporary directory " +
                    "in '/tmp'", null);
        }

        // Checked again because creation may have failed. An existing but unwritable directory is
        // reported and left unused.
        if (tempDirectory.exists()) {
            if (tempDirectory.canWrite()) {
                webAppContext.setTempDirectory(tempDirectory);
            } else {
                Logging.logError(Logging.LEVEL_WARN, WebconsoleService.class, "No write permission to directory '" + tempDir +
                        "'. Jetty will use its default temporary directory " +
                        "in '/tmp'", null);
            }
        }
    }

    /**
     * Writes the configured vendor name into ui.html.
     */
    private void injectVendorName() {
        // Without a configured vendor name, ui.html is neither read nor rewritten.
        if (Strings.isNullOrEmpty(VENDOR_NAME.get())){
            return;
        }
        // get absolute path to ui.html
        String pathToHtml = webAppContext.getServletContext().getRealPath(UI_HTML_PATH);
        if (Strings.isNullOrEmpty(pathToHtml) || !(new File(pathToHtml)).exists()){
            Logging.logError(Logging.LEVEL_WARN, WebconsoleService.class,
                    "Could not find 'ui.html' to setup parameters.", null);
            return;
        }

        final Path path = Paths.get(pathToHtml);
        try {
            // Reads the whole file as UTF-8 lines. Only the first line containing the hidden
            // vendor paragraph is replaced, and the entire line is rewritten, so indentation and
            // any other markup on it are dropped. For example, an indented empty vendor paragraph
            // becomes the unindented paragraph holding the vendor name.
            final List<String> oldContent = Files.readAllLines(path, StandardCharsets.UTF_8);
            final List<String> newContent = new ArrayList<String>(oldContent);
            for (int i = 0; i < newContent.size(); ++i) {
                String line = newContent.get(i);
                if (line.contains("<p id=\"vendor\" style=\"display: none\">")) {
                    line = "<p id=\"vendor\" style=\"display: none\">" + VENDOR_NAME.get() + "</p>";
                    newContent.set(i, line);
                    break;
                }
            }
            // The file is rewritten even when no line matched. Files.write ends every line with
            // the platform line separator.
            Files.write(path, newContent, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logging.logError(Logging.LEVEL_WARN, WebconsoleService.class, "Failed to inject config for UI client.", e);
        }
    }

    /**
     * Builds the endpoint published to the registry: HTTPS with the secure port when
     * isHttpsEnabled is true, otherwise HTTP with the plain port, plus the first webconsole
     * address if it has a non-empty host address. A port of 0 is never set, and an unset port
     * reads back as 0, so the method then returns null. For example, HTTPS enabled with secure
     * port 0 yields null even if the plain port is 8080.
     */
    private DIRDATAMODEL.NetworkEndpoint createNetworkEndpoint(Settings settings) {
        final DIRDATAMODEL.NetworkEndpoint.Builder networkEndpointBuilder
                = DIRDATAMODEL.NetworkEndpoint.newBuilder();
        if (settings.isHttpsEnabled()) {
            networkEndpointBuilder.setProtocol(DIRDATAMODEL.NetworkEndpoint.Protocol.HTTPS);

            if (settings.getWebconsoleSecurePort() != 0) {
                networkEndpointBuilder.setPort(settings.getWebconsoleSecurePort());
            }
        } else {
            networkEndpointBuilder.setProtocol(DIRDATAMODEL.NetworkEndpoint.Protocol.HTTP);

            if (settings.getWebconsolePort() != 0) {
                networkEndpointBuilder.setPort(settings.getWebconsolePort());
            }
        }

        // Only the first configured address is published, even though the connector is given the
        // whole array.
        if (settings.getWebconsoleAddresses() != null
                && settings.getWebconsoleAddresses().length > 0
                && settings.getWebconsoleAddresses()[0] != null
                && !Strings.isNullOrEmpty(settings.getWebconsoleAddresses()[0].getHostAddress())) {
            networkEndpointBuilder.setIpAddress(settings.getWebconsoleAddresses()[0].getHostAddress());
        }

        // Catches both an unset port and a negative one.
        if (networkEndpointBuilder.getPort() <= 0) {
            return null;
        }

        return networkEndpointBuilder.build();
    }
}

package com.peldavik.registry;

import com.peldavik.alerting.AlertManager;
import com.peldavik.alerting.AlertNotifier;
import com.peldavik.alerting.AlertStore;
import com.peldavik.alerting.rules.AlertReporter;
import com.peldavik.alerting.rules.AutomationService;
import com.peldavik.alerts.NotificationSender;
import com.peldavik.alerts2.SensorRegistry;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.monitoring.metrics.MetricsBuffer;
import com.peldavik.monitoring.metrics.MetricsPushSink;
import com.peldavik.monitoring.metrics.MetricsScraper;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.RuleRepository;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.server.RpcServer;
import com.peldavik.statusserver.StatusServer;

import java.util.concurrent.TimeUnit;

/**
 * The registry's monitoring and alerting: the metrics the services push and the scraper fetches
 * are kept in a buffer, the evaluation engine feeds the alert rules' sensors from it, and the alert
 * manager turns rule results into alerts and notifications. Rules and alerts are loaded while the
 * local registry database is primary.
 */
public class AutomationMonitor implements DatabaseListener {

    /**
     * Both times are read in milliseconds and narrowed to int for the scraper: 10 s gives 10000, 5
     * s gives 5000.
     */
    private static final TimeConstant scrapeInitialDelay =
            new TimeConstant("monitoring.scrapeInitialDelay", 10, TimeUnit.SECONDS);
    private static final TimeConstant minScrapeInterval =
            new TimeConstant("monitoring.minScrapeInterval", 5, TimeUnit.SECONDS);

    /**
     * initialize() must run before start(). start() uses evalEngine, metricsBuffer, scraper and
     * accessControl, which only initialize() sets.
     */
    private MetricsBuffer metricsBuffer;
    private EvalEngine evalEngine;
    private MetricsScraper scraper;
    private AlertManager alertManager;
    private AlertReporter alertReporter;
    private AccessControl accessControl;
    private boolean defaultRulesRegistered;

    public void initialize(ChannelFactory channelFactory, RegistryConfig config, AccessControl accessControl) {
        this.accessControl = accessControl;
        metricsBuffer = new MetricsBuffer();
        evalEngine = new EvalEngine(metricsBuffer);
        scraper = new MetricsScraper(evalEngine, metricsBuffer,
                new RegistryClientFactory(channelFactory).createRegistryClient(RetryOptions.RetryBehavior.INTERACTIVE),
                channelFactory, (int) scrapeInitialDelay.getInMs(), (int) minScrapeInterval.getInMs());
    }

    /** The evaluation engine over the collected metrics. */
    public EvalEngine getMetricsStore() {
        return evalEngine;
    }

    public void start(RpcServer rpcServer, StatusServer statusServer, RegistryConfig config,
                      ChannelFactory channelFactory, ReplicaStatus replicaStatus, RuleRepository ruleRepository,
                      AlertStore alertStore, NotificationSender notificationSender) {
        AlertNotifier notifier = new AlertNotifier(notificationSender);
        alertManager = new AlertManager(ruleRepository, alertStore, notifier);
        SensorRegistry sensors = new SensorRegistry(evalEngine);
        sensors.initialize();
        alertReporter = new AlertReporter(sensors, ruleRepository, alertManager);
        // The notifier is built before the reporter that it needs as its rule registry, so the
        // link is set afterwards.
        notifier.setRuleRegistry(alertReporter);

        rpcServer.registerInterface(new MetricsPushSink(evalEngine, metricsBuffer, null));
        rpcServer.registerInterface(new AutomationService(alertReporter, alertManager, replicaStatus, accessControl));
        statusServer.registerModule(scraper);
        // Added only after alertManager and alertReporter exist, because onPrimaryChanged() uses
        // both.
        replicaStatus.addListener(this);

        metricsBuffer.start();
        evalEngine.start();
        scraper.start();
        alertManager.start();
    }

    /** Rules and alerts live in the registry database: they are loaded when it becomes primary here. */
    @Override
    public synchronized void onPrimaryChanged(boolean isPrimary, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        // Losing primary drops the alerts held here; becoming primary again restores them from the
        // store.
        if (!isPrimary) {
            alertManager.clearAlerts();
            return;
        }
        try {
            // The default rules are registered once (a second registration of a rule throws),
            // even when a rule's sensor type is missing and the registration stops there.
            if (!defaultRulesRegistered) {
                defaultRulesRegistered = true;
                alertReporter.registerDefaultRules();
            }
            // Runs on every change to primary, even when the default rules were registered
            // earlier.
            alertManager.restoreAlerts();
        } catch (ErrorResponseException | RuntimeException e) {
            Logging.logError(Logging.LEVEL_WARN, this, "Loading the alert rules and alerts failed", e);
        }
    }

    /** Stops collecting and evaluating metrics and waits until the last evaluation has ended. */
    public synchronized void stopAndAwait() {
        scraper.shutdown();
        evalEngine.shutdown();
        // alertManager is null when start() never ran; scraper and evalEngine need only
        // initialize().
        if (alertManager != null) {
            alertManager.shutdown();
        }
    }

    /**
     * Order matters: evaluation stops and finishes first, then the reporter, and the metrics
     * buffer that evaluation reads goes last.
     */
    public void shutdown() {
        stopAndAwait();
        if (alertReporter != null) {
            alertReporter.shutdown();
        }
        metricsBuffer.shutdown();
    }
}

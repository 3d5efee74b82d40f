/*
 * Pulls metrics from registered services on a single-thread scheduler. refreshServiceList fetches
 * the UUIDs of scraped service types from the directory registry. scrapeDueServices polls every
 * due service with the registry's current metric names. Poll replies reach PollCallback, which
 * clears the service's pending mark, stamps its last poll time and passes descriptions and streams
 * to the shared MetricsBuffer. pendingServices and lastPollTimes are concurrent because callbacks
 * and the status page read them outside a round; the class also renders a hidden status page of
 * poll ages and pending services.
 */
package com.peldavik.monitoring.metrics;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Gauge3;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRREGISTRY.GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY.GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY.ServiceDescription;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.MetricsDataSource.PollRequest;
import com.peldavik.proto.MetricsDataSource.PollResponse;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.statusserver.HtmlTable;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Collects metrics from all known services.
 * <p>
 * Each service is polled once its last successful poll is older than the
 * minimum scrape interval plus a random jitter. Services that still have a
 * poll pending are skipped.
 */
public class MetricsScraper extends StatusPage {

    // Global counters for metrics scraping.

    private static final Counter3 scrapeRoundsCounter = new Counter3("/monitoring/scraper/rounds", Unit.NO_UNIT,
            "Number of metrics scrape rounds executed");
    /**
     * Incremented by PollCallback when reading a poll response throws IOException.
     */
    static final Counter3 pollErrorsCounter = new Counter3("/monitoring/scraper/errors", Unit.NO_UNIT, "Number of failed polls");
    /**
     * Raised for each poll sent and lowered in PollCallback; scrapeAndWait waits for it to reach
     * zero.
     */
    static final Gauge3 scrapesInFlight = new Gauge3("/monitoring/scraper/scrapes_in_flight", Unit.NO_UNIT, "Scrapes in-flight");
    /**
     * Counts service-list fetches in flight; refreshServiceList skips while it is nonzero and the
     * blocking path expects it back at zero.
     */
    static final Gauge3 pollsInFlight = new Gauge3("/monitoring/scraper/polls_in_flight", Unit.NO_UNIT, "Service polls in-flight");

    /**
     * Recorded per service under "service=<uuid>" when a poll is due but the previous poll has not
     * been answered.
     */
    static final Metric scrapesSkipped = new Metric("/monitoring/scraper/scrapes_skipped", Unit.NO_UNIT,
            "Number of skipped scrape attempts per service");


    // Durations and percentiles of metric scraping.

    private static final Metric pollRoundDuration = new Metric("/monitoring/scraper/aggregator_poll_round", Unit.MILLISECONDS,
            "Duration of last polling round");

    private static final LatencyHistogramMetric getServicesDuration = new LatencyHistogramMetric(
            "/monitoring/scraper/metrics_get_services_duration",
            "Histogram for updating the list of services to poll from the primary registry", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    private static final LatencyHistogramMetric pollDuration = new LatencyHistogramMetric(
            "/monitoring/scraper/metrics_poll_duration", "Service metric poll round-trip duration histogram metric",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);


    // Configurable parameters:

    private static final TimeConstant scrapeInterval = new TimeConstant("monitoring.scrapeIterationInterval", 5, TimeUnit.SECONDS);
    private static final TimeConstant scrapeRandomDelayMax = new TimeConstant("monitoring.scrapeRandomDelayMax", 5, TimeUnit.SECONDS);
    /**
     * Period of the service-list refresh task, which start schedules.
     */
    private static final TimeConstant serviceListPollInterval = new TimeConstant("monitoring.serviceListPollInterval", 29, TimeUnit.SECONDS);

    // The priority of the metrics scraping RPCs.
    private static final IntegerConstant scrapeRpcPriority = new IntegerConstant("monitoring.scrapeRpcPriority", 2);

    /**
     * Static and mutable: each round clears and refills its metric list before building a request.
     */
    private static final PollRequest.Builder pollRequestBuilder = PollRequest.newBuilder()
            .setSendDerivedMetrics(false).setSendDescriptions(true);

    /**
     * Service types requested from the registry; updateServiceList asserts that every returned
     * service has one of them.
     */
    private static final Set<NetworkServiceRegistration.ServiceType> scrapedServiceTypes = Collections.unmodifiableSet(EnumSet.of(
            NetworkServiceRegistration.ServiceType.DIRECTORY_SERVICE, NetworkServiceRegistration.ServiceType.METADATA_SERVICE,
            NetworkServiceRegistration.ServiceType.STORAGE_SERVICE, NetworkServiceRegistration.ServiceType.API_PROXY,
            NetworkServiceRegistration.ServiceType.S3_PROXY, NetworkServiceRegistration.ServiceType.WEBCONSOLE));

    private static final GetServicesRequest getServicesRequest = GetServicesRequest.newBuilder()
            .addAllServiceType(scrapedServiceTypes).build();

    /**
     * Builds a service's poll client on its first use through clients.computeIfAbsent.
     */
    private final Function<String, MetricsDataSourceServiceClient> clientFactory;

    private final EvalEngine registry;
    private final MetricsBuffer buffer;

    private final DIRREGISTRYServiceClient registryClient;
    // Services with a scrape request still awaiting a response; these are not polled again until it arrives.
    final Set<String> pendingServices;

    /**
     * Replaced whole by updateServiceList, never edited in place; the TreeSet makes rounds poll
     * services in UUID order.
     */
    private TreeSet<String> serviceUuids;
    /**
     * Plain HashMap; entries for services no longer listed are dropped at the start of each round.
     */
    private final Map<String, MetricsDataSourceServiceClient> clients;
    private final int initialDelayMs;
    private final int minScrapeIntervalMs;

    private final Random random;
    /**
     * Time of the last successful poll per service; a missing entry reads as 0, so a new service
     * is due at once.
     */
    final ConcurrentMap<String, Long> lastPollTimes;

    /**
     * The one thread runs both periodic tasks, the ScrapeTask from scrapeAndWait, and the
     * callbacks registered with it.
     */
    private final ScheduledExecutorService executor;

    public MetricsScraper(EvalEngine registry, MetricsBuffer buffer, DIRREGISTRYServiceClient registryClient,
            ChannelFactory clientFactory, int initialDelayMs, int minScrapeIntervalMs) {
        this.registry = registry;
        this.buffer = buffer;
        this.minScrapeIntervalMs = minScrapeIntervalMs;
        this.initialDelayMs = initialDelayMs;
        this.registryClient = registryClient;
        this.serviceUuids = new TreeSet<>();
        this.lastPollTimes = new ConcurrentHashMap<>();
        this.clients = new HashMap<>();
        this.pendingServices = ConcurrentHashMap.newKeySet();
        this.random = new Random();
        this.executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(FatalErrorHandler.getHandler()).setNameFormat("MetricScraper-%d").build());
        this.clientFactory = new ServiceClientFactory(this, clientFactory);
    }

    /**
     * Both tasks share the single thread, and the scrape task starts 1,000 ms after the
     * service-list task, so the first list refresh has run before the first round.
     */
    public void start() {
        executor.scheduleWithFixedDelay(new ScrapeRoundTask(this), initialDelayMs + 1000,
                scrapeInterval.getInMs(), TimeUnit.MILLISECONDS);
        executor.scheduleWithFixedDelay(new ServiceListRefreshTask(this), initialDelayMs, serviceListPollInterval.getInMs(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; any exception from it is
     * swallowed.
     */
    public void shutdown() {
        try {
            executor.shutdownNow();
        } catch (Throwable t) {
            // quietly...
        }
    }

    /** Refreshes the service list, runs one scrape round and waits until no scrape is in flight. */
    public void scrapeAndWait() throws InterruptedException {
        // Runs on the caller's thread; while the list is empty this blocks on the registry.
        refreshServiceList();

        // The latch only signals that the round has sent its polls; waiting for the replies is
        // done by checking scrapesInFlight every 100 ms.
        CountDownLatch latch = new CountDownLatch(1);
        executor.execute(new ScrapeTask(this, latch));
        latch.await();
        while (scrapesInFlight.get() > 0) {
            Thread.sleep(100);
        }
    }

    /**
     * With no metric names it returns before any pruning or polling. Otherwise it drops
     * lastPollTimes and clients entries for services missing from the current list, builds one
     * request for all names, and polls each service whose last success is older than
     * minScrapeIntervalMs plus fresh jitter. Example: with a minimum of 10,000 ms and jitter
     * 3,200, a service is polled only if more than 13,200 ms have passed since its last success.
     */
    final void scrapeDueServices() {
        scrapeRoundsCounter.increment();

        final Collection<String> metricNames = registry.getMetricNames();
        if (metricNames.isEmpty()) {
            // no metrics to subscribe to
            return;
        }

        // evict dead services from lookup table
        Iterator<Map.Entry<String, Long>> entries = lastPollTimes.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Long> entry = entries.next();
            if (!serviceUuids.contains(entry.getKey())) {
                entries.remove();
            }
        }

        Iterator<Map.Entry<String, MetricsDataSourceServiceClient>> clientEntries = clients.entrySet().iterator();
        while (clientEntries.hasNext()) {
            Map.Entry<String, MetricsDataSourceServiceClient> clientEntry = clientEntries.next();
            if (!serviceUuids.contains(clientEntry.getKey())) {
                clientEntries.remove();
            }
        }

        final Stopwatch sw = Stopwatch.createStarted();
        final PollRequest request = pollRequestBuilder.clearMetric().addAllMetric(metricNames).build();
        for (String serviceUuid : serviceUuids) {
            long currentTime = Clock.currentTimeMillis();
            long lastPollTime = lastPollTimes.getOrDefault(serviceUuid, 0L);
            // A new jitter in [0, scrapeRandomDelayMax) is drawn per service; nextInt needs the
            // maximum to be at least 1 ms.
            int scrapeJitter = random.nextInt((int)scrapeRandomDelayMax.getInMs());
            if (currentTime - lastPollTime > minScrapeIntervalMs + scrapeJitter) {
                pollService(request, serviceUuid);
            }
        }
        sw.stop();
        // Measures only the time spent sending polls, not the wait for replies.
        pollRoundDuration.set(sw.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * The add on pendingServices is the gate: it fails while an earlier poll of this service is
     * unanswered, and then the attempt is only counted as skipped. After a successful add the
     * service stays pending until PollCallback removes it.
     */
    void pollService(PollRequest request, String serviceUuid) {
        if (!pendingServices.add(serviceUuid)) {
            scrapesSkipped.add("service=" + serviceUuid, 1);
            return;
        }

        scrapesInFlight.increment();
        BucketedTimer duration = pollDuration.startTimer();
        // Created once and cached until the service leaves the list.
        MetricsDataSourceServiceClient client = clients.computeIfAbsent(serviceUuid, clientFactory);
        RpcControl control = RpcControl.create(PollResponse.getDefaultInstance());
        // The scope is open only while the poll is issued; closing it doesn't wait for the reply.
        try(final ContextScope scope = ExecutionContext.enterWithPriority(scrapeRpcPriority.get())) {
            control.setExecutorListener(executor, new PollCallback(this, serviceUuid, duration));
            client.poll(request, control);
        }
    }

    /**
     * With a known list the fetch is sent asynchronously, and the timer and the raised
     * pollsInFlight are left to ServiceListCallback. With an empty list it blocks, applies the
     * result and resets both itself.
     */
    final void refreshServiceList() {
        // The refresh is skipped while another is in flight.
        if (pollsInFlight.get() != 0) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Service list update already in progress, skipping");
            return;
        }
        MetricTimer duration = getServicesDuration.startTimer();
        pollsInFlight.increment();
        // The current list stays in use until the asynchronous reply replaces it.
        if (!serviceUuids.isEmpty()) {
            RpcControl control = RpcControl.create(GetServicesResponse.getDefaultInstance());
            control.setExecutorListener(executor, new ServiceListCallback(this, duration));
            registryClient.getServices(getServicesRequest, control);
        } else {
            // Missing service list, so fetch immediately in a blocking fashion.
            try {
                RpcControl control = RpcControl.create(GetServicesResponse.getDefaultInstance());
                registryClient.getServices(getServicesRequest, control);
                // A PBRPCException from the call or from reading the reply leaves the list empty,
                // so the next refresh fetches in blocking mode again.
                updateServiceList((GetServicesResponse) control.getResponse());
            } catch (PBRPCException t) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Error during initial service list fetch for metrics scraping: %s", TextFormat.shortDebugString(t.getErrorResponse()));
            } finally {
                duration.stop();
                pollsInFlight.decrement();
                assert pollsInFlight.get() == 0;
            }
        }
    }

    /**
     * A reply listing no services is logged and leaves the previous list in place, so such a reply
     * never clears the scrape targets.
     */
    void updateServiceList(GetServicesResponse registryResponse) {
        TreeSet<String> newUuids = new TreeSet<>();
        for (ServiceDescription service : registryResponse.getServiceList()) {
            assert isScrapedService(service.getServiceType()) : service;
            newUuids.add(service.getServiceUuid());
        }
        if (newUuids.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not retrieve any locally registered services to scrape. "
                    + "List of locally registered services: %s", registryResponse.getServiceList());
            return;
        }
        serviceUuids = newUuids;
    }

    /**
     * Descriptions go in first so the buffer knows value types when the streams arrive; the first
     * qualifier keys the entries, and a response without qualifiers throws from getQualifier(0).
     */
    void processPollResponse(PollResponse response) {
        buffer.registerDescriptions(response.getDescriptionList());
        buffer.addStreams(response.getQualifier(0), response.getQualifierList(), response.getStreamList());
    }

    /**
     * Ages are whole seconds since a service's last successful poll, and a stored 0 shows "never".
     * pendingServices is copied once so the empty check and the printed set agree.
     */
    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());

        Map<String, String> lastPollTimeStrings = Maps.newHashMap();
        long currentTime = Clock.currentTimeMillis();
        for (Map.Entry<String, Long> entry : lastPollTimes.entrySet()) {
            String lastPollTimeString = (entry.getValue() == 0) ? "never" : ((currentTime - entry.getValue()) / 1000)
                + " seconds ago.";
            lastPollTimeStrings.put(entry.getKey(), lastPollTimeString);
        }

        builder.append(HtmlTable.formatMap(lastPollTimeStrings, false));
        Set<String> pending = new HashSet<>(pendingServices);
        if (!pending.isEmpty()) {
            builder.append("<br/>Waiting for scrape responses from the following services: " + pending);
        } else {
            builder.append("<br/>No scrape responses are currently pending.");
        }
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Metrics Scraper";
    }

    @Override
    public String getPath() {
        return "/scraper";
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    /**
     * Used only by the assertion in updateServiceList.
     */
    private static boolean isScrapedService(ServiceType service) {
        return scrapedServiceTypes.contains(service);
    }
}

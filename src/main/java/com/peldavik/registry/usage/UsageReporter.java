/*
 * Runs a daily job, only while this registry is primary, that applies the licence, enforces
 * release age limits and posts a JSON usage report. onPrimaryChanged starts or cancels the
 * fixed-delay task, and configure must supply the licence source, release checker and statistics
 * before run does any work. Each run fetches licence details and may stop the process when the
 * release is too old. Otherwise it sends metrics read from gauges registered in the constructor,
 * together with file totals from the statistics source. The send is asynchronous, and
 * UsageCompleteListener counts failed responses back into this object.
 */
package com.peldavik.registry.usage;

import com.google.common.collect.ImmutableMap;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.ProcessExit;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.json.JSONException;
import com.peldavik.foundation.json.JSONParser;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.Metric;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.metrics.Gauge3;
import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.Metrics;
import com.peldavik.registry.LicenseFeatureConstants;
import com.peldavik.registry.certificate.QuotaManager;
import com.peldavik.registry.database.DatabaseListener;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;

/**
 * Checks the release expiry and sends a daily usage report while this registry is master.
 */
public class UsageReporter implements DatabaseListener, Runnable {
    private final static String CONTENT_TYPE_JSON = "application/json";
    /**
     * A version string equal to this marks a non-release build, for which startScheduling never
     * schedules the task.
     */
    final static String RELEASE_BRANCH_MASTER = "master";

    /**
     * Set to 1 while the release is more than 140 days old, and to 0 when it is younger or when
     * the licence turns off release expiry.
     */
    private static final Gauge3 oldReleaseWarning = new Gauge3(
            "/licensing/old_release", Metrics.MetricDescription.Unit.NO_UNIT, "Old release warning active");

    private static final DateTimeFormatter dateFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Parses the compact release date given to the constructor; dateFormat is used only to print
     * the expiry day in the shutdown message.
     */
    private static final DateTimeFormatter compactDateFormat =
            DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String USAGE_URL = "https://support.vendor.example/usage";
    /**
     * The first run comes 15 minutes after scheduling and each later one a day after the previous
     * run ends, because scheduleWithFixedDelay measures from the end of a run.
     */
    private static final long collectIntervalMillis = 15 * 60 * 1000;
    private static final long dayMillis = 24 * 60 * 60 * 1000;
    /**
     * Per-request timeout handed to Jetty; a request that times out completes as failed and is
     * counted by the listener.
     */
    private static final long requestTimeoutMillis = 30000;
    public static final String SERVICE_UUID_KEY = "service-uuid";
    public static final String DEVICE_ID_KEY = "device-id";

    private final String version;
    /**
     * Start of the release day in the system time zone, or null if the constructor's date string
     * did not parse.
     */
    final Date releaseDate;
    private final String serviceUuid;
    private final ScheduledExecutorService scheduler;
    private final HttpClient httpClient;
    private final MetricGauge deviceCountMetric;
    private final MetricGauge deviceCapacityMetric;
    private final MetricGauge deviceUsageMetric;
    private final MetricGauge dataWrittenMetric;
    private final MetricGauge dataReadMetric;
    private final MetricGauge clusterUuidMetric;
    private final MetricGauge repoHashMetric;
    /**
     * These three stay null until configure runs, and run returns at once while releaseChecker is
     * null.
     */
    private UsageSource stats;
    private LicenseFeatureConstants releaseChecker;
    private QuotaManager licenseRequest;
    /**
     * Non-null exactly while a task is scheduled; read and written only under this object's
     * monitor in startScheduling and stopScheduling.
     */
    ScheduledFuture scheduledTask;
    /**
     * The counters grow over this object's whole lifetime and are sent with every report;
     * UsageCompleteListener increments failures.
     */
    private long attempts;
    long failures;
    /**
     * Latest result of applyLicense; buildUsageJson dereferences it, so it must be set before a
     * report is built.
     */
    LICENSE.LicenseDetails licenseDetails;

    /**
     * Constructor.
     *
     * @param serviceUuid service UUID
     * @param httpClient HTTP client
     * @param scheduler scheduler
     * @param registry metric registry
     * @param version product version
     * @param yyyymmdd product release date like 20210131
     */
    public UsageReporter(String serviceUuid,
                         HttpClient httpClient,
                         ScheduledExecutorService scheduler,
                         MetricRegistry registry,
                         String version,
                         String yyyymmdd) {
        this.serviceUuid = serviceUuid;
        this.scheduler = scheduler;
        this.httpClient = httpClient;
        this.version = version;
        this.releaseDate = parseReleaseDate(yyyymmdd);

        // Device filter over the content-type metric allowing the single value "D", shared by the
        // capacity and usage gauges.
        MetricFilter typeFilter =
                MetricFilter.anyOf(registry.select("/registry/device/content_type",
                        DEVICE_ID_KEY),
                        new String[]{"D"});

        // Per-device usage without typeFilter; the report's device_count is the number of values
        // this gauge holds, so the type filter does not limit it.
        this.deviceCountMetric = new MetricGauge(registry.select("/device/usage", DEVICE_ID_KEY));
        registry.addConsumer(this.deviceCountMetric);

        // Capacity and usage combine the per-device metric with typeFilter, joined with AND on the
        // device id, and each gauge is added to the registry as a consumer right after it is
        // built.
        this.deviceCapacityMetric =
                new MetricGauge(new Metric(new CompositeCondition(
                        registry.select("/device/capacity", DEVICE_ID_KEY),
                        typeFilter,
                        DEVICE_ID_KEY,
                        ConditionOperator.AND)));
        registry.addConsumer(this.deviceCapacityMetric);

        this.deviceUsageMetric =
                new MetricGauge(new Metric(new CompositeCondition(
                        registry.select("/device/usage", DEVICE_ID_KEY),
                        typeFilter,
                        DEVICE_ID_KEY,
                        ConditionOperator.AND)));
        registry.addConsumer(this.deviceUsageMetric);

        this.dataWrittenMetric =
                new MetricGauge(new Metric(registry.select("/osd/storage/data_written", DEVICE_ID_KEY)));
        registry.addConsumer(this.dataWrittenMetric);

        this.dataReadMetric =
                new MetricGauge(new Metric(registry.select("/osd/storage/data_read", DEVICE_ID_KEY)));
        registry.addConsumer(this.dataReadMetric);

        // Cluster UUID and repo hash are selected per service UUID and later read with the key
        // "service-uuid=" followed by this service's UUID.
        this.clusterUuidMetric = new MetricGauge(registry.select("/registry/cluster_uuid", SERVICE_UUID_KEY));
        registry.addConsumer(this.clusterUuidMetric);

        this.repoHashMetric = new MetricGauge(registry.select("/server/repo_hash", SERVICE_UUID_KEY));
        registry.addConsumer(this.repoHashMetric);
    }

    /**
     * Until this runs, scheduled runs return without doing anything; the asserts check for null
     * only when assertions are enabled.
     */
    public void configure(QuotaManager licenseRequest,
                          LicenseFeatureConstants releaseChecker,
                          UsageSource stats) {
        assert releaseChecker != null;
        assert licenseRequest != null;
        assert stats != null;
        this.licenseRequest = licenseRequest;
        this.releaseChecker = releaseChecker;
        this.stats = stats;
    }

    @Override
    public void onPrimaryChanged(boolean isMaster, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        // Becoming primary schedules the task if none is scheduled, and losing that role cancels
        // it, so a repeated notice of the same state has no further effect.
        if (isMaster) {
            startScheduling();
        } else {
            stopScheduling();
        }
    }

    /**
     * Does nothing if a task is already scheduled. A rejected submission, for example on a
     * shut-down executor, is swallowed and leaves scheduledTask null, so a later primary change
     * can try again.
     */
    private synchronized void startScheduling() {
        if (scheduledTask != null) {
            return;
        }
        if (version.equals(RELEASE_BRANCH_MASTER)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Not a release version, not collecting usage data");
        } else {
            try {
                scheduledTask = scheduler.scheduleWithFixedDelay(this,
                        collectIntervalMillis,
                        dayMillis,
                        TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    private synchronized void stopScheduling() {
        if (scheduledTask == null) {
            return;
        }
        // cancel(true) also interrupts a run in progress; clearing the field lets the next start
        // schedule afresh.
        scheduledTask.cancel(true);
        scheduledTask = null;
    }

    /** Collector entry point. */
    @Override
    public void run() {
        // Nothing happens until configure has set the collaborators. After that the steps run in a
        // fixed order: licence, then age checks that may end the process, then the report.
        if (releaseChecker == null) {
            return;
        }
        assert licenseRequest != null;
        try {
            licenseDetails = releaseChecker.applyLicense(licenseRequest);
        } catch (Exception e) {
            // ErrorResponseException comes from the licence source undeclared (SneakyThrows).
            if (!(e instanceof ErrorResponseException)) {
                // Any other exception escapes run, and the ScheduledExecutorService then
                // suppresses every later run of this task.
                throw e;
            }
            // An error response from the licence source skips this run's checks and report; the
            // next day's run tries again.
            return;
        }
        // Without licence details there is no expiry check and no report.
        if (licenseDetails == null) {
            return;
        }

        if (licenseDetails.getDoNotExpireReleases()) {
            // A licence whose releases never expire clears the warning and skips both age limits.
            oldReleaseWarning.set(0L);
        } else {
            // An unparseable release date counts as expired: the process logs the error, stops
            // logging and exits with status 1.
            if (releaseDate == null) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Release %s has expired, please update your systems.",
                        version);
                Logging.stop();
                ProcessExit.exit(1);
                return;
            }
            // The 140-day warning comes before the 168-day cutoff, so the gauge and log reflect
            // the release's age even if the process exits next.
            warnIfReleaseExpiring();
            // 24 * 7 days is 168 days, or 24 weeks. A release from 170 days ago lies before this
            // cutoff and shuts the process down, and the message names release day plus 168 days
            // as the expiry day.
            Instant minusQuarter =
                    Instant.ofEpochMilli(Clock.currentTimeMillis()).minus(24 * 7, ChronoUnit.DAYS);
            Date twentyFourWeeksAgo = Date.from(minusQuarter);
            if (releaseDate.before(twentyFourWeeksAgo)) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Release %s has expired on %s. Please update to the latest version. Shutting down.",
                        version,
                        releaseDate.toInstant().plus(24 * 7, ChronoUnit.DAYS)
                                .atZone(ZoneId.systemDefault()).format(dateFormat));
                Logging.stop();
                ProcessExit.exit(1);
                return;
            }
        }
        // Opting out of statistics still enforces the release limits above but sends nothing.
        if (licenseDetails.getDoNotSendStatistics()) {
            return;
        }

        try {
            // attempts is counted before the request is built, so a throw while building or
            // sending still counts as an attempt, while failures counts only failed completions.
            attempts += 1;
            Request req = httpClient.POST(USAGE_URL);
            req.timeout(requestTimeoutMillis, TimeUnit.MILLISECONDS);
            req.content(new StringContentProvider(buildUsageJson()), CONTENT_TYPE_JSON);
            // send returns at once; the listener runs later, when the exchange completes.
            req.send(new UsageCompleteListener(this));
        } catch (Throwable ignored) {
        }
    }

    /**
     * 140 days is 20 weeks: a release 150 days old sets the gauge to 1 and logs a warning without
     * exiting, while one 100 days old resets it to 0. releaseDate must be non-null here.
     */
    private void warnIfReleaseExpiring() {
        Instant minusQuarter = Instant.ofEpochMilli(Clock.currentTimeMillis()).minus(140, ChronoUnit.DAYS);
        Date twentyWeeksAgo = Date.from(minusQuarter);
        if (releaseDate.before(twentyWeeksAgo)) {
            oldReleaseWarning.set(1L);
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "The installed release %s will expire in a few weeks. Please update to the latest version.",
                    version);
        } else {
            oldReleaseWarning.set(0L);
        }
    }

    /**
     * Reads yyyyMMdd as the start of that day in the system zone. A malformed string logs a
     * warning and yields null, which run treats as expired unless the licence turns off expiry.
     */
    private static Date parseReleaseDate(String startedAt) {
        try {
            return Date.from(LocalDate.parse(startedAt, compactDateFormat).
                    atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, null, "Invalid product release date %s.", startedAt);
            return null;
        }
    }

    /**
     * Build the JSON representation of the usage data to be sent.
     * @return the JSON payload to be sent to the usage URL
     */
    final String buildUsageJson() {
        // When stats is not configured or has no totals, every file and byte count is reported as
        // 0.
        final FileCountStats fcStats = stats == null ? null : stats.getTotals();
        final long fileCount = fcStats == null ? 0 : fcStats.getFileCount();
        final long volumeCount = fcStats == null ? 0 : fcStats.getVolumeCount();
        final long dataLogical = fcStats == null ? 0 : fcStats.getLogicalBytes();
        final long dataAllocatedHdd = fcStats == null ? 0 : fcStats.getHddAllocatedBytes();
        final long dataAllocatedSsd = fcStats == null ? 0 : fcStats.getSsdAllocatedBytes();
        final long dataAllocatedNvme = fcStats == null ? 0 : fcStats.getNvmeAllocatedBytes();
        final long dataPhysicalHdd = fcStats == null ? 0 : fcStats.getHddPhysicalBytes();
        final long dataPhysicalSsd = fcStats == null ? 0 : fcStats.getSsdPhysicalBytes();
        final long dataPhysicalNvme = fcStats == null ? 0 : fcStats.getNvmePhysicalBytes();

        // ImmutableMap rejects null values and duplicate keys, so every value here must be
        // non-null. Gauges read under the empty key default to 0.0, the cast expects a Double, and
        // longValue drops the fraction, e.g. 1536.9 becomes 1536.
        ImmutableMap<String, Object> payload = new ImmutableMap.Builder<String, Object>()
                .put("attempts",           attempts)
                .put("failures",           failures)
                .put("license_type",       licenseDetails.getLicenseType().getNumber())
                .put("license_id",         licenseDetails.getKeyId())
                .put("cluster_uuid",
                        clusterUuidMetric.getOrDefault(SERVICE_UUID_KEY + "=" + serviceUuid, ""))
                .put("repo_hash",
                        repoHashMetric.getOrDefault(SERVICE_UUID_KEY + "=" + serviceUuid, ""))
                .put("version",            version)
                .put("device_count",       deviceCountMetric.getValues().size())
                .put("device_capacity",
                        ((Double) deviceCapacityMetric.getOrDefault("", Double.valueOf(0.0))).longValue())
                .put("device_usage",
                        ((Double) deviceUsageMetric.getOrDefault("", Double.valueOf(0.0))).longValue())
                .put("file_count",         fileCount)
                .put("volume_count",       volumeCount)
                .put("data_logical",       dataLogical)
                .put("data_allocated_hdd", dataAllocatedHdd)
                .put("data_allocated_ssd", dataAllocatedSsd)
                .put("data_allocated_nvme", dataAllocatedNvme)
                .put("data_physical_hdd",  dataPhysicalHdd)
                .put("data_physical_ssd",  dataPhysicalSsd)
                .put("data_physical_nvme", dataPhysicalNvme)
                .put("data_written",
                        ((Double) dataWrittenMetric.getOrDefault("", Double.valueOf(0.0))).longValue())
                .put("data_read",
                        ((Double) dataReadMetric.getOrDefault("", Double.valueOf(0.0))).longValue())
                .build();

        try {
            // If serialisation fails, an empty string is returned, and run still posts it as the
            // request body.
            return JSONParser.writeJSON(payload);
        } catch (JSONException e) {
            return "";
        }
    }
}

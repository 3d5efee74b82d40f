package com.peldavik.systemstate;

import com.peldavik.common.HighLoadChecker;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.metrics.ByteBufferChannel;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Histogram;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.Metrics;
import com.peldavik.registry.LicenseFeatureConstants;
import com.peldavik.registry.database.RecordIterable;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.database.accounting.QuotaManager;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.database.stores.VolumeLoad;
import com.peldavik.registry.database.maintenance.TaskRecordStore;
import com.peldavik.registry.database.usage.QuotaSource;
import com.peldavik.registry.database.usage.SystemStats;
import com.peldavik.registry.publisher.DynamicDevicePublisher;
import com.peldavik.registry.certificate.DynamicInfoProvider;
import com.peldavik.registry.services.QuotaUsageCollector;

import java.util.Spliterators;
import java.util.TreeMap;
import java.util.stream.StreamSupport;

/**
 * This factory builds a full snapshot of the registry database that is stored in a
 * {@link SystemStateCache}.
 *
 * <p>The scrape runs in phases, each with its own latency metric:
 * <ol>
 *   <li><b>Service records</b> — also fill the {@link ServiceIndex}.</li>
 *   <li><b>Device records</b> — create the {@link DeviceStore}s.</li>
 *   <li><b>Quota</b> — collected by a {@link QuotaUsageCollector}.</li>
 *   <li><b>Volume records</b> — create the {@link LiveVolume}s.</li>
 *   <li><b>Task records</b> — visited in parallel.</li>
 * </ol>
 *
 * @see SystemStateCache
 */
public class SystemStateFactory {
    private static final Histogram scrapeLatency = new Histogram(
            "/maintenance/scrape_system_state_latency",
            "Latencies for scraping the registry database for a system state in memory snapshot.",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS,
            Metrics.MetricDescription.Unit.MICROSECONDS);

    private final ServiceDirectory serviceDirectory;
    private final FailureDomainProvider failureDomainProvider;
    private final DeviceIdCodec deviceIdCodec;
    private final DynamicDevicePublisher dynamicDevicePublisher;
    private final SystemStats systemStats;
    private final FileStatsRegistry fileStatsRegistry;
    private final PolicyLoader policyLoader;
    private final ReplicaLocator replicaLocator;
    private final DynamicInfoProvider dynamicInfoProvider;
    private final MaintenanceSettings maintenanceSettings;
    private final ReplicaStateMonitor replicaStateMonitor;
    private final ServiceIndex serviceIndex;
    private final LicenseFeatureConstants licenseFeatures;
    private final ByteBufferChannel serviceTimer;
    private final ByteBufferChannel deviceTimer;
    private final ByteBufferChannel quotaTimer;
    private final ByteBufferChannel volumeTimer;
    private final ByteBufferChannel taskTimer;

    public SystemStateFactory(ServiceDirectory serviceDirectory,
            FailureDomainProvider failureDomainProvider,
            DeviceIdCodec deviceIdCodec, DynamicDevicePublisher dynamicDevicePublisher,
            SystemStats systemStats,
            FileStatsRegistry fileStatsRegistry, PolicyLoader policyLoader,
            ReplicaLocator replicaLocator, DynamicInfoProvider dynamicInfoProvider,
            MaintenanceSettings maintenanceSettings, EvalEngine evalEngine, ServiceIndex serviceIndex,
            LicenseFeatureConstants licenseFeatureConstants) {
        this.serviceDirectory = serviceDirectory;
        this.failureDomainProvider = failureDomainProvider;
        this.dynamicDevicePublisher = dynamicDevicePublisher;
        this.systemStats = systemStats;
        this.fileStatsRegistry = fileStatsRegistry;
        this.policyLoader = policyLoader;
        this.replicaLocator = replicaLocator;
        this.dynamicInfoProvider = dynamicInfoProvider;
        this.maintenanceSettings = maintenanceSettings;
        this.deviceIdCodec = deviceIdCodec;
        this.serviceIndex = serviceIndex;
        this.licenseFeatures = licenseFeatureConstants;

        replicaStateMonitor = new ReplicaStateMonitor(evalEngine);

        this.serviceTimer = scrapeLatency.forLabels("phase=service");
        this.deviceTimer = scrapeLatency.forLabels("phase=device");
        this.quotaTimer = scrapeLatency.forLabels("phase=quota");
        this.volumeTimer = scrapeLatency.forLabels("phase=volume");
        this.taskTimer = scrapeLatency.forLabels("phase=task");
    }

    public ServiceIndex getStateStore() {
        return serviceIndex;
    }

    /**
     * Scans the registry database to build a {@link SystemStateCache} that contains all the
     * services, devices, volumes and tasks.
     *
     * @param replicaStatus            the replica status handed to the cache
     * @param serviceRegistrationQuery the source of the service registrations
     * @param deviceRegistry           the source of the device records
     * @param volumeDatabase           the source of the volume records
     * @param quotaStore               the source of the quota records
     * @param taskRecordStore          the source of the task records
     * @param highLoadChecker          handed to the volumes of the cache
     *
     * @return a fully populated {@link SystemStateCache} snapshot of the current state
     * @throws ErrorResponseException if the scan cannot complete
     */
    SystemStateCache buildCache(ReplicaStatus replicaStatus,
            ServiceRegistrationQuery serviceRegistrationQuery,
            DeviceRegistry deviceRegistry,
            VolumeDatabase volumeDatabase,
            QuotaManager quotaStore,
            TaskRecordStore taskRecordStore,
            HighLoadChecker highLoadChecker) throws ErrorResponseException {
        long start = Clock.currentTimeMicros();

        SystemStateCache systemState =
                new SystemStateCache(serviceDirectory, replicaStatus, replicaStateMonitor, deviceIdCodec,
                        dynamicDevicePublisher, maintenanceSettings, fileStatsRegistry, replicaLocator,
                        highLoadChecker, policyLoader, dynamicInfoProvider, failureDomainProvider,
                        quotaStore.getConfig());
        // Filled by the service loader and then handed to the index, so the index reflects only
        // the finished service scan.
        TreeMap<String, NetworkServiceRegistration.ServiceType> serviceUUIDs = new TreeMap<>();

        // Services are scanned first because devices link to their service entries.
        serviceRegistrationQuery.scanRegistrations(
                new ServiceRecordLoader(this, systemState, serviceUUIDs));

        serviceIndex.setServices(serviceUUIDs);

        long serviceDone = Clock.currentTimeMicros();
        // Phase durations are taken in microseconds and recorded in milliseconds, e.g. 2500000
        // micros is recorded as 2500.
        serviceTimer.record((serviceDone - start) / 1000);

        deviceRegistry.scanRecords(
                new DeviceRecordLoader(this, systemState));

        long deviceDone = Clock.currentTimeMicros();
        deviceTimer.record((deviceDone - serviceDone) / 1000);

        QuotaUsageCollector collector =
                new QuotaUsageCollector(quotaStore.getConfig(), volumeDatabase.getSystemStats(),
                        systemStats);
        // The quota phase registers an observer with the collector; its time is measured up to
        // this point.
        quotaStore.addObserver(new QuotaObserver(this, collector));

        long quotaDone = Clock.currentTimeMicros();
        quotaTimer.record((quotaDone - deviceDone) / 1000L);

        QuotaSource quotaSource = collector.getQuotaSource();
        // The license is applied to the quota config after quota collection and before volumes are
        // loaded.
        licenseFeatures.applyLicense(quotaStore.getConfig());

        VolumeLoad reader = volumeDatabase.startLoad(quotaSource);
        // Volumes come after devices so each volume can be linked to the devices that hold its
        // replicas.
        volumeDatabase.visitVolumes(new VolumeVisitor(this, systemState, reader));

        // The reader is completed only after every volume was visited.
        reader.complete();

        long volumeDone = Clock.currentTimeMicros();
        volumeTimer.record((volumeDone - quotaDone) / 1000);

        // Task records
        try (RecordIterable records = taskRecordStore.scanAllRecords()) {
            TaskRecordLoader visitor = new TaskRecordLoader(this, systemState);
            // Tasks are visited on a parallel stream, so the visitor may run on several threads at
            // once.
            StreamSupport.stream(Spliterators.spliteratorUnknownSize(records, 0), true).forEach(visitor);
        } catch (RuntimeException exc) {
            // pass-on ErrorResponseException
            if (exc.getCause() instanceof ErrorResponseException) {
                throw (ErrorResponseException) exc.getCause();
            }

            throw exc;
        }

        long taskDone = Clock.currentTimeMicros();
        taskTimer.record((taskDone - volumeDone) / 1000);
        return systemState;
    }
}

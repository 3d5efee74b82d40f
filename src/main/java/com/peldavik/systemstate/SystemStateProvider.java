package com.peldavik.systemstate;

import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.ListenerPriority;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.database.accounting.LabelManager;
import com.peldavik.registry.database.accounting.QuotaManager;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.database.maintenance.TaskRecordStore;
import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.util.UnitFormatter;

import lombok.SneakyThrows;

/**
 * Top-level facade for the maintenance subsystem to obtain a view of the registry's state.
 *
 * <ul>
 *   <li><b>{@link #getCurrentSystemState()}</b> — the system state cache</li>
 *   <li><b>{@link #getSystemStateView()}</b> — a view on top of the system state cache</li>
 * </ul>
 *
 * <p>The cache ({@link SystemStateCache}) is built from the database on first access and
 * discarded when this database is no longer the primary
 * (see {@link #onPrimaryChanged(boolean, DatabaseSequenceNumber)}).
 *
 * <p>If the primary state is lost while the cache is built, the computed state is discarded
 * and the request fails with a retryable error.
 *
 * @see SystemStateFactory
 * @see SystemStateCache
 * @see SegmentLayout
 */
public class SystemStateProvider implements DatabaseListener {
    private static final LatencyHistogramMetric getStateLatency = new LatencyHistogramMetric(
            "/maintenance/get_system_state_latency",
            "Latencies for obtaining a system state snapshot for health manager and task scheduler.",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    private static final CounterMetric getStateInterruptions = new CounterMetric(
            "/maintenance/get_system_state_interruptions", Metrics.MetricDescription.Unit.NO_UNIT,
            "Counter metric for expensive system state computation interruptions");
    private static final Metric primaryEpoch = new Metric(
            "/maintenance/system_state_primary_epoch", Metrics.MetricDescription.Unit.NO_UNIT,
            "Primary epoch of the current system state");

    private static SystemStateProvider instance;

    private final ReplicaStatus replicaStatus;
    private final ServiceRegistrationQuery serviceRegistrationQuery;
    private final DeviceRegistry deviceRegistry;
    private final VolumeDatabase volumeDatabase;
    private final QuotaManager quotaStore;
    private final TaskRecordStore taskRecordStore;
    private final AuditLogService auditLogService;
    private final LabelManager labelManager;
    private final SystemStateFactory systemStateFactory;
    private final Object lock;
    private volatile SystemStateCache systemStateCache;
    private boolean primary;

    public SystemStateProvider(ReplicaStatus replicaStatus, ServiceRegistrationQuery serviceRegistrationQuery,
            DeviceRegistry deviceRegistry, VolumeDatabase volumeDatabase, QuotaManager quotaStore,
            TaskRecordStore taskRecordStore, LabelManager labelManager, AuditLogService auditLogService,
            SystemStateFactory systemStateFactory) {
        this.replicaStatus = replicaStatus;
        this.serviceRegistrationQuery = serviceRegistrationQuery;
        this.deviceRegistry = deviceRegistry;
        this.volumeDatabase = volumeDatabase;
        this.quotaStore = quotaStore;
        this.taskRecordStore = taskRecordStore;
        this.labelManager = labelManager;
        this.auditLogService = auditLogService;
        this.systemStateFactory = systemStateFactory;

        this.lock = new Object();
    }

    @Override
    public void onPrimaryChanged(boolean primary, DatabaseSequenceNumber epoch) {
        // Becoming primary always comes with an epoch; losing it may come without one, which
        // clears the epoch metric.
        assert (!primary || epoch != null);
        if (epoch != null) {
            primaryEpoch.set(epoch.getEpochNo());
        } else {
            primaryEpoch.clear();
        }

        // Shares lock with the build in getSystemState, so a cache is never installed after the
        // primary flag was cleared.
        synchronized (lock) {
            this.primary = primary;

            // a cache is only kept while this database is the primary
            if (!primary) {
                // Dropping the cache forces a full rebuild from the database on the next access
                // after becoming primary again.
                systemStateCache = null;
            }
        }
    }

    void setSystemStateCache(SystemStateCache stateCache) {
        this.systemStateCache = stateCache;
    }

    /**
     * Returns a view on top of the current system state.
     */
    protected CacheTransaction createSystemStateView() {
        return new CacheTransaction(getSystemState(), serviceRegistrationQuery, deviceRegistry,
                volumeDatabase, quotaStore, taskRecordStore, labelManager, systemStateFactory.getStateStore(),
                auditLogService);
    }

    /**
     * Returns the system state, building it from the database if there is no cache.
     */
    @SneakyThrows
    protected SystemStateCache getSystemState() {
        // Fast path reads the volatile field once without locking; a non-null value is returned as
        // it is.
        SystemStateCache stateCache = systemStateCache;
        if (stateCache != null) {
            return stateCache;
        }

        /*
         * Build the cache from the database. It is only installed if this database is still
         * the primary once the build has finished.
         */
        synchronized (this) {
            stateCache = systemStateCache;
            if (stateCache != null) {
                return stateCache;
            }

            try {
                MetricTimer timer = getStateLatency.startTimer();
                SystemStateCache newCache = systemStateFactory.buildCache(replicaStatus, serviceRegistrationQuery,
                        deviceRegistry, volumeDatabase, quotaStore, taskRecordStore, labelManager);

                synchronized (lock) {
                    // Checked only after the slow build; if primacy was lost meanwhile,
                    // onPrimaryChanged already ran and the result would be stale, so the caller
                    // must retry elsewhere.
                    if (!primary) {
                        // the primary state was lost, the computed state is not reliable
                        getStateInterruptions.increment();

                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "Discarding computed system state because the primary state was lost");

                        throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                                "The local database is not the primary anymore");
                    }

                    // The cache is published under lock while primary still holds, so it cannot
                    // survive a later loss of primacy unnoticed.
                    systemStateCache = newCache;
                }

                stateCache = newCache;

                long duration = timer.stop();
                Logging.logMessage(Logging.LEVEL_INFO, this, "System state cache was built in %s",
                        UnitFormatter.formatMicrosDuration(duration));

                return stateCache;
            } catch (ErrorResponseException exc) {
                // Expected errors, including the retry error above, are rethrown without counting
                // or logging, so the interruption counter is not bumped twice for lost primacy.
                if (!ErrorClassifier.isRetryableException(exc)) {
                    getStateInterruptions.increment();

                    Logging.logError(Logging.LEVEL_ERROR, this, "Building the system state cache was interrupted unexpectedly", exc);
                }

                throw exc;
            }
        }
    }

    public synchronized static void install(ReplicaStatus replicaStatus, ServiceRegistrationQuery serviceRegistrationQuery,
            DeviceRegistry deviceRegistry, VolumeDatabase volumeDatabase, QuotaManager quotaStore,
            TaskRecordStore taskRecordStore, LabelManager labelManager, AuditLogService auditLogService,
            SystemStateFactory systemStateFactory) {
        // Meant to be called once per process; the instance is registered as a listener so it
        // learns every change of primacy.
        assert instance == null;

        instance = new SystemStateProvider(replicaStatus, serviceRegistrationQuery, deviceRegistry,
                volumeDatabase, quotaStore, taskRecordStore, labelManager, auditLogService, systemStateFactory);
        replicaStatus.addPrioritizedListener(ListenerPriority.SYSTEM_STATE_PROVIDER, instance);
    }

    public synchronized static void shutdown() {
        instance = null;
    }

    /** Installs a provider with a pre-built system state and view. */
    synchronized static void installFixed(SystemStateCache cache, CacheTransaction stateProvider) {
        instance = new FixedStateProvider(null, null, null, null, null, null, null, null, null, cache, stateProvider);
    }

    /** Installs a provider with a pre-built system state and the given factory. */
    public synchronized static void installFromFactory(SystemStateCache cache, SystemStateFactory factory) {
        instance = new FactoryStateProvider(null, null, null, null, null, null, null, null, factory, cache);
    }

    /** Installs a provider with a pre-built system state and the given stores. */
    public synchronized static void installOverride(SystemStateCache systemState, ServiceRegistrationQuery serviceRegistrationQuery,
            DeviceRegistry deviceRegistry, VolumeDatabase volumeDatabase, QuotaManager quotaStore,
            TaskRecordStore taskRecordStore, LabelManager labelManager, AuditLogService auditLogService, SystemStateFactory systemStateFactory) {
        instance = new FactoryStateProvider(null, serviceRegistrationQuery, deviceRegistry, volumeDatabase, quotaStore,
                taskRecordStore, labelManager, auditLogService, systemStateFactory, systemState);
    }

    /**
     * Returns the system state of the installed provider.
     */
    public static SystemStateCache getCurrentSystemState() {
        // Fails with a null pointer if no provider was installed or after shutdown.
        return instance.getSystemState();
    }

    public static CacheTransaction getSystemStateView() {
        return instance.createSystemStateView();
    }
}

/*
 * Publishes registry state as metrics while this node is primary. onPrimaryChanged starts or stops
 * a fixed-delay task on the supplied executor. Each run reads all storage devices, the directory,
 * metadata and storage service registrations, and the current replica set, then builds one
 * label-to-value map per metric and hands each map to its static metric. The schedule handle is
 * the only mutable instance state and is guarded by the instance lock. Stopping cancels the task
 * and clears all eight metrics.
 */
package com.peldavik.alerts2;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.Metrics;
import com.google.common.collect.Maps;
import com.peldavik.constants.TimeConstant;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.HardwareType;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.ReplicaSetSource;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Registers and updates metrics
 */
public class RegistryMetricsRefresher implements DatabaseListener {
    /**
     * Built from the name dir.dbUpdateInterval and one minute; its millisecond value is the fixed
     * delay between runs.
     */
    static final TimeConstant DB_UPDATE_INTERVAL =
            new TimeConstant("dir.dbUpdateInterval", 1, TimeUnit.MINUTES);

    /**
     * The ErrorEvent metrics receive string maps and the Metric ones receive double maps, matching
     * the maps built in refreshMetrics. All of them are static, so every refresher instance writes
     * to the same objects.
     */
    static final ErrorEvent deviceStatusMetric = new ErrorEvent(
            "/registry/device/status", "Current device status");
    static final ErrorEvent deviceTagsMetric = new ErrorEvent(
            "/registry/device/tags", "Current device tags");
    static final Metric lastCleanupMetric = new Metric(
            "/registry/device/last_cleanup", Metrics.MetricDescription.Unit.MILLISECONDS,
            "Last cleanup of device");
    /**
     * The value is a letter string built from the device's content list.
     */
    static final ErrorEvent contentTypeMetric = new ErrorEvent(
            "/registry/device/content_type", "Device type");
    /**
     * Each replica device gets the value 1.0; devices outside the replica set get no entry.
     */
    static final Metric replicaCountMetric = new Metric(
            "/registry/device/replica_count", Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of registry replicas");
    static final ErrorEvent hardwareTypeMetric = new ErrorEvent(
            "/registry/device/hardware_type", "Device hardware type");
    /**
     * Holds each service's last registration timestamp in milliseconds.
     */
    static final Metric lastSeenMetric = new Metric(
            "/registry/service/last_seen_ms", Metrics.MetricDescription.Unit.MILLISECONDS,
            "Timestamp of the last sign of life of the service");
    static final ErrorEvent serviceTypeMetric = new ErrorEvent(
            "/registry/service/type", "Service type");


    /**
     * Only these three service types are queried for the last-seen and service-type metrics.
     */
    private static final Set<DIRDATAMODEL.NetworkServiceRegistration.ServiceType> SERVICE_TYPES = Collections.unmodifiableSet(
            EnumSet.of(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.DIRECTORY_SERVICE,
                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType.METADATA_SERVICE,
                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType.STORAGE_SERVICE));

    private final Table2 database;
    private final ServiceRegistrationQuery serviceRegistry;
    private final ReplicaSetSource storage;
    private final ScheduledExecutorService executor;

    /**
     * Non-null while a refresh is scheduled; it is read and written only inside the synchronized
     * start and stop methods.
     */
    private ScheduledFuture refreshTask;

    public RegistryMetricsRefresher(Table2 database,
            ServiceRegistrationQuery serviceRegistry,
            ReplicaSetSource storage, ScheduledExecutorService executor) {
        this.database = database;
        this.serviceRegistry = serviceRegistry;
        this.storage = storage;
        this.executor = executor;
    }

    @Override
    public void onPrimaryChanged(boolean master,
            DIRTYPES.DatabaseSequenceNumber registryVersion) {
        // Being primary starts the refresh; anything else stops it and clears the metrics.
        if (master) {
            startRefresh();
        } else {
            stopRefresh();
        }
    }

    private synchronized void startRefresh() {
        // A second start while a task is scheduled does nothing, so repeated primary notifications
        // do not stack tasks.
        if (refreshTask != null) {
            return;
        }
        // If the executor rejects the task, refreshTask stays null and a later primary
        // notification can try again.
        try {
            // An initial delay of 0 runs the first refresh at once; with a fixed delay, each run
            // starts one interval after the previous one ends.
            refreshTask = executor.scheduleWithFixedDelay(new TaskId(this), 0,
                    DB_UPDATE_INTERVAL.getInMs(), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ex) {
            // executor no longer accepts tasks
        }
    }

    /**
     * Public so owners can stop publishing directly; does nothing when no task is scheduled.
     */
    public synchronized void stopRefresh() {
        if (refreshTask == null) {
            return;
        }
        refreshTask.cancel(true); // we are going to wipe metrics!
        // Reset before clearing, so a following startRefresh schedules a fresh task.
        refreshTask = null;
        clearMetrics();
    }

    /**
     * Not synchronized and runs on the executor thread. Device metrics are published before
     * services are queried, so a failure in the service or replica step leaves this run's device
     * values in place.
     */
    void refreshMetrics() {
        try {
            List<DIRDATAMODEL.StorageDevice> devices = database.listAll();
            // Keys are label arrays such as {"device-id=7"}. Arrays hash by identity, so one array
            // is built per device and shared by all of that device's maps.
            Map<String[], String> deviceStatuses = Maps.newHashMap();
            Map<String[], String> deviceTags = Maps.newHashMap();
            Map<String[], String> contentTypes = Maps.newHashMap();
            Map<String[], String> hardwareTypes = Maps.newHashMap();
            Map<String[], Double> lastCleanups = Maps.newHashMap();
            for (DIRDATAMODEL.StorageDevice device : devices) {
                final String[] id = new String[] {
                        "device-id=" + device.getDeviceId()
                };
                deviceStatuses.put(id,
                        device.getDeviceStatus().toString());
                // Tags are joined with commas: tags a and b give "a,b", and no tags give an empty
                // string.
                deviceTags.put(id, String.join(",", device.getTagsList()));
                // Cast to double because the Metric maps hold Double values.
                lastCleanups.put(id, (double) device.getLastCleanupMs());
                StringBuilder contentTypeBuilder = new StringBuilder();
                // Each content entry adds one letter in list order, so data plus metadata gives
                // "DM". Other content types add nothing, and an empty list gives an empty string.
                for (DIRDATAMODEL.DeviceContent content : device.getContentList()) {
                    switch (content.getContentType()) {
                    case DATA_DEVICE:
                        contentTypeBuilder.append("D");
                        break;
                    case DIR_DEVICE:
                        contentTypeBuilder.append("R");
                        break;
                    case METADATA_DEVICE:
                        contentTypeBuilder.append("M");
                        break;
                    }
                }
                contentTypes.put(id, contentTypeBuilder.toString());
                hardwareTypes.put(id, hardwareTypeName(device.getDetectedDiskType()));
            }
            // Each metric receives its complete map for this run.
            deviceTagsMetric.setValues(deviceTags);
            deviceStatusMetric.setValues(deviceStatuses);
            contentTypeMetric.setValues(contentTypes);
            hardwareTypeMetric.setValues(hardwareTypes);
            lastCleanupMetric.setValues(lastCleanups);
            List<DIRDATAMODEL.NetworkServiceRegistration> registrations = serviceRegistry
                    .findServices(SERVICE_TYPES);
            Map<String[], Double> lastSeen = Maps.newHashMap();
            Map<String[], String> serviceTypes = Maps.newHashMap();
            for (DIRDATAMODEL.NetworkServiceRegistration registration : registrations) {
                if (registration.getNetworkAddressesCount() == 0) {
                    // ignore services that do not announce an endpoint
                    continue;
                }
                final String[] id = new String[] {
                        "service-uuid=" + registration.getUuid()
                };
                // The service's last registration timestamp, stored as double milliseconds.
                lastSeen.put(id, (double) registration.getLastRegisteredTimestampMs());
                serviceTypes.put(id, registration.getServiceType().toString());
            }
            lastSeenMetric.setValues(lastSeen);
            serviceTypeMetric.setValues(serviceTypes);
            Map<String[], Double> replicaCounts = Maps.newHashMap();
            // A null replica set leaves the map empty, and the empty map is still published.
            ReplicaSet replicaSet = storage.getReplicaSet();
            if (replicaSet != null) {
                for (DeviceId replica : replicaSet.getReplicas()) {
                    // Device ids are labeled with DeviceId.toString in the same device-id form the
                    // device metrics use.
                    replicaCounts.put(new String[] {"device-id=" + replica.toString()}, 1D);
                }
            }
            replicaCountMetric.setValues(replicaCounts);
        } catch (ErrorResponseException ex) {
            // Only retryable errors clear the metrics; for other errors, values already published
            // in this run or earlier stay as they are.
            if (ErrorClassifier.isRetryableException(ex)) {
                clearMetrics();
            }
            // ErrorResponseException is logged at debug level and swallowed, so it does not end
            // the fixed-delay schedule; other exceptions are not caught here.
            Logging.logError(Logging.LEVEL_DEBUG, this, ex);
        }
    }

    /**
     * Maps the detected disk type to a short label; any type not listed in the switch yields
     * "UNKNOWN".
     */
    private String hardwareTypeName(DIRDATAMODEL.StorageDevice.HardwareType type) {
        switch (type) {
        case ROTATING_DISK:
            return "HDD";
        case SHINGLED_DISK:
            return "HDD_SMR";
        case SOLID_STATE_DISK:
            return "SSD";
        case SOLID_STATE_DISK_NVME:
            return "NVME";
        default:
            break;
        }
        return "UNKNOWN";
    }

    /**
     * Static because the metrics are static; called from stopRefresh and on retryable refresh
     * errors.
     */
    private static void clearMetrics() {
        deviceStatusMetric.clear();
        deviceTagsMetric.clear();
        lastCleanupMetric.clear();
        contentTypeMetric.clear();
        hardwareTypeMetric.clear();
        lastSeenMetric.clear();
        replicaCountMetric.clear();
        serviceTypeMetric.clear();
    }
}

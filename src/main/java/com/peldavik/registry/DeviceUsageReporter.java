/*
 * Publishes a gauge that tells, for each device that deviceQuery lists, whether that device is in
 * the registry's current replica set, with 1.0 for yes and 0.0 for no. start schedules run on the
 * periodic scheduler once per check interval. Each run reads the replica set, lists the devices
 * and then rewrites the whole metric.
 */
package com.peldavik.registry;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.constants.TimeConstant;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.ReplicaSetSource;
import com.peldavik.registry.database.Table2;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceUsageReporter implements Runnable {
    private static final Metric usedDevicesMetric = new Metric(
            "/registry/used_devices", Metrics.MetricDescription.Unit.NO_UNIT,
            "registry devices contained in the registry's current replica set");

    /**
     * Defaults to 60 seconds; start uses it as both the initial delay and the period.
     */
    private static final TimeConstant unusedDeviceCheckInterval = new TimeConstant(
            "registry.unused_device_check_interval", 60, TimeUnit.SECONDS);

    private final ReplicaSetSource replicaSetSource;
    private final ReplicaFactory devicePlacement;
    private final Table2 deviceQuery;
    private final PeriodicScheduler scheduler;

    private ScheduledFuture scheduledTask;

    public DeviceUsageReporter(ReplicaSetSource replicaSetSource, ReplicaFactory devicePlacement,
                               Table2 deviceQuery, PeriodicScheduler scheduler) {
        this.replicaSetSource = replicaSetSource;
        this.devicePlacement = devicePlacement;
        this.deviceQuery = deviceQuery;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        try {
            final ReplicaSet replicaSet = replicaSetSource.getReplicaSet();
            // The replica set and the device list are both read before the metric is cleared, so a
            // failing read leaves the previous values in place.
            List<DIRDATAMODEL.StorageDevice> devices = deviceQuery.listMatching(
                    new RegisteredDevicesAreReplicas());

            // Clearing first drops entries for devices that are no longer listed. Each remaining
            // device is keyed "device-id=<id>" and gets 1.0 when the replica that devicePlacement
            // builds from its id is in the set.
            usedDevicesMetric.clear();
            for (DIRDATAMODEL.StorageDevice device : devices) {
                final String id = Long.toString(device.getDeviceId());
                usedDevicesMetric.set("device-id=" + id,
                        replicaSet.contains(devicePlacement.createReplica(id)) ? 1.0 : 0.0);
            }
        } catch (ErrorResponseException e) {
            // Only internal server errors are logged; other error types end the run silently until
            // the next period.
            if (e.getErrorType() == RPC.ErrorType.INTERNAL_SERVER_ERROR) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
        }
    }

    public void start() {
        scheduledTask = scheduler.schedulePeriodic(this, unusedDeviceCheckInterval.getInMs(),
                unusedDeviceCheckInterval.getInMs());
    }

    public void shutdown() {
        // Does nothing if start was never called; cancel(true) interrupts a run that is in
        // progress.
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
    }
}

package com.peldavik.healthmanager.tasks;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.health.capacity.DeviceGroupHealth;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.StorageDeviceState;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.VolumeUpdate;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A policy of the health manager: each run it evaluates the system state and may decide on
 * actions. What it logs during a run is its status until the end of the next run.
 */
public abstract class HealthCheck {
    /** The devices still in use: all but the decommissioned ones. */
    protected static final Predicate<DeviceView> deviceFilter =
            device -> device.getDeviceStatus() != StorageDevice.Status.DECOMMISSIONED;

    /** Log of the run in progress. */
    private StringBuilder currentLog = new StringBuilder();
    /** Log of the last finished run. */
    private volatile String status = "Not run yet";

    /**
     * Used to name the policy in each debug log line.
     */
    public abstract String getName();

    /**
     * @return the decision of this run, or null if there is nothing to do.
     */
    public abstract HealthDecision evaluate(long now, SystemState state, DeviceGroupHealth deviceGroups,
            HealthManagerConfig config);

    /** Adds the figures of this policy to the health manager status (devices first, as CatchUpCheck reads them). */
    public void fillStatus(Collection unhealthyDevices, Collection unhealthyVolumes,
            HealthManagerStatus.Builder status) {
    }

    /** Takes the policy's own bookkeeping (e.g. the last run of its task) into the volume. */
    public void updateVolume(VolumeUpdate volume) {
    }

    /** Takes the results of finished tasks into the device. */
    public void updateFromTasks(StorageDeviceState device) {
    }

    /** Forgets the state of former runs, e.g. when this registry is no longer the primary. */
    public void reset() {
    }

    /**
     * Adds a line to the log of the current run; with arguments the message is a format string.
     */
    protected void log(String message, Object... args) {
        // Without arguments the message is used literally, so a '%' in it needs no escaping.
        String line = args.length == 0 ? message : String.format(message, args);
        // Only the append holds the lock, so finishRun never splits a line, and formatting and
        // logging happen outside it.
        synchronized (this) {
            currentLog.append(line).append('\n');
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "%s: %s", getName(), line);
    }

    /** Ends the current run: its log becomes the status. */
    public synchronized void finishRun(long now) {
        // Example: a run at now=1000 gives a status that starts with "Last run at 1000 ms:".
        currentLog.insert(0, "Last run at " + now + " ms:\n");
        // status is volatile, so getStatus() sees the finished log without taking the lock.
        status = currentLog.toString();
        // Lines logged after this point go to the next run.
        currentLog = new StringBuilder();
    }

    public String getStatus() {
        return status;
    }
}

/*
 * Scans one storage device and runs a ReplicaCleanup for each file entry that a FileRebalanceRun
 * yields, resuming from the task's key string. start registers for device events, refreshes and
 * checks the target device, collects its size and file count once, then builds the rebalance run
 * and a FileProcessingPool that delivers entries through onCorrection. Each ReplicaCleanup reports
 * to handle, which updates progress counters and moves the key string to the oldest pending entry.
 * Removal of the device, or a status outside ONLINE and DRAIN, abandons the task; close
 * unregisters the listener and closes the log and the run.
 */
package com.peldavik.f.cleanup;

import com.peldavik.bridge.DeviceStat;
import com.peldavik.common.device.DeviceEventListener;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.metadata.DeviceDirectory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.FileRebalanceRun;
import com.peldavik.maintenance.KeyedTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.mrc.placement.ReplicaOperations;
import com.peldavik.f.volumeprogress.PoliciesHandle;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The {@link CleanupTask} scans a single storage device and removes files and replicas with
 * placement anomalies.
 */
public class CleanupTask extends Callback<CleanupResult, RPCHeader.ErrorResponse> implements
        DeviceEventListener,
        CopyTask,
        CorrectionListener {

    /**
     * Statuses in which the target device stays usable; any other status reported for it abandons
     * the task.
     */
    private static final Set ACTIVE_DEVICE_STATUSES =
            Collections.unmodifiableSet(
                    EnumSet.of(
                            DIRDATAMODEL.StorageDevice.Status.ONLINE,
                            DIRDATAMODEL.StorageDevice.Status.DRAIN));

    private final KeyedTask task;

    private final LocalRequestLimiter scheduler;

    private final ReplicaOperations storageMonitor;

    private final LocalStorageTarget progressLog;

    private final DeviceManager registry;

    /**
     * Looked up by the target device id after refreshDevices; start casts the value to
     * StorageDevice.
     */
    private final Map devices;

    /**
     * Set in start and used by every completion path, including device events.
     */
    private TaskCallback completion;

    private StorageDevice device;

    /**
     * Null until start reaches the scanning step; close checks for this.
     */
    private FileRebalanceRun deleteOperation;

    private FileProcessingPool executionTask;

    public CleanupTask(
            KeyedTask task,
            LocalRequestLimiter scheduler,
            ReplicaOperations storageMonitor,
            DeviceManager registry,
            Map devices) {
        this.task = task;
        this.scheduler = scheduler;
        this.storageMonitor = storageMonitor;
        this.registry = registry;
        this.devices = devices;

        // Created per task; describe appends its text and close closes it.
        this.progressLog = new LocalStorageTarget();
    }

    @Override
    public String describe(boolean restricted) {
        final StringBuilder writer = new StringBuilder();

        // add status info for current scan batch
        if (executionTask != null) {
            writer.append(executionTask.describe(restricted));
        }

        // add exception log
        writer.append(progressLog);

        return writer.toString();
    }

    @Override
    public void start(TaskCallback callback) {
        assert completion == null : "Task already started.";
        // The task works on exactly one device, read everywhere as index 0.
        assert task.getTaskDescriptor().getRestrictToDevicesCount() == 1 :
                "Invalid target device count.";

        // Assigned before the listener is registered, so device events during start can already
        // abandon.
        completion = callback;

        // handle device availability changes during task execution
        registry.addListener(this);

        // prepare device for access
        try {
            // An IOException finishes the task as failed, while an interrupt abandons it and
            // restores the interrupt flag for the caller.
            registry.refreshDevices(task.getTaskDescriptor().getRestrictToDevicesList());
        } catch (IOException e) {
            completion.finish("Registry Service unreachable: " + e);
            return;
        } catch (InterruptedException e) {
            completion.abandon("Abandoned due to service shutdown.");
            Thread.currentThread().interrupt();
            return;
        }

        // retrieve the target device from the cache
        device = (StorageDevice) devices.get(task.getTaskDescriptor().getRestrictToDevices(0));

        // check that the target device is available
        if (device == null || device.checkAccess() != null) {
            completion.abandon("Abandoned because the target device '" +
                    task.getTaskDescriptor().getRestrictToDevices(0) +
                    "' is not available.");
            return;
        }

        // collect statistics about the device
        PoliciesHandle counters = ((CleanupProgress) task.getProgressTracker()).getCollectedMetrics();
        DeviceDirectory directory = device.getDeviceDirectory();
        // Statistics are gathered only once, so the empty-device check that finishes with success
        // also runs only on a first start.
        if (!counters.hasCollectedMetrics()) {
            try {
                if (device.isEmpty()) {
                    completion.finish(null);
                    return;
                }

                DeviceStat stat = directory.stat();
                counters.setSizeInBytes(directory.usedBytes(stat));
                counters.setFileCount(directory.fileCount(stat));
            } catch (IOException e) {
                Logging.logMessage(
                        Logging.LEVEL_WARN,
                        this,
                        "Cleanup task could not have been initialized because %s",
                        e);

                // The IOException is wrapped as an internal error, so handleError finishes the
                // task as failed.
                handleError(ErrorResponses.fromInternalError(e));
                return;
            }
        }

        // resume scanning from last position
        deleteOperation = new FileRebalanceRun(
                task,
                null,
                scheduler,
                device,
                storageMonitor,
                progressLog,
                task.getKeyString());
        // Batches come from the rebalance run; each entry arrives through onCorrection.
        executionTask = new FileProcessingPool(deleteOperation, this, null);
        // Pulls the first batch; entries arrive through onCorrection and each starts a
        // ReplicaCleanup.
        executionTask.requestMore();
    }

    /**
     * Fixes replica placement problems.
     *
     * @param replica Replica that is in need of correction
     */
    public void runReplicaCleanup(FileEntry replica) {
        // This task is the cleanup's callback, so its result comes back to handle and its errors
        // to onError.
        new ReplicaCleanup(task,
                null,
                replica,
                scheduler,
                device,
                this).execute();
    }

    @Override
    public void finish() {
        completion.finish(null);
    }

    @Override
    public void onError(RPCHeader.ErrorResponse response) {
        handleError(response);
    }

    /**
     * Handles unrecoverable errors during execution.
     *
     * @param response error description
     */
    @Override
    public void handleError(RPCHeader.ErrorResponse response) {
        // Every error here finishes the task as failed; none are abandoned for a retry.
        Logging.logError(
                Logging.LEVEL_WARN,
                this,
                new Exception(String.valueOf(response)),
                "Cleanup task failed because of the unrecoverable error: %s",
                response);

        completion.finish(response.getErrorMessage() + " / " + response.getErrorType());
    }

    /** Handles cleanup result. */
    @Override
    public void handle(CleanupResult result) {
        // Each result adds its freed space, one file and the file size to progress, records either
        // an unknown volume or the status, then advances the scan position. Example: a 4096-byte
        // file whose delete cleared an anomaly adds 4096 freed bytes and 4096 processed bytes.
        applyCleanupResult(result);
    }

    //================================================================
    // Results processing methods
    //================================================================

    private void applyCleanupResult(CleanupResult result) {
        ((CleanupProgress) task.getProgressTracker()).addClearedDiskSpace(result.getClearedDiskSpace());
        ((CleanupProgress) task.getProgressTracker()).incrementFilesProcessed();
        ((CleanupProgress) task.getProgressTracker()).addBytesProcessed(result.getTask().getFileSize());

        // special handling for files without volume information
        if (result.isVolumeUnknown()) {
            ((CleanupProgress) task.getProgressTracker()).recordUnknownVolume(result.getTask());
        } else {
            ((CleanupProgress) task.getProgressTracker()).recordEvent(result.getStatus());
        }

        // update the scan position
        applyReplicaResult(result.getTask());
    }

    /**
     * Marks the entry done and stores the lowest pending key as the resume point; when none are
     * pending, first throws and the stored key is left unchanged.
     */
    private void applyReplicaResult(FileEntry rebalancedFile) {
        executionTask.markFinished(rebalancedFile.getId());

        try {
            task.setKeyString(
                    (String) executionTask.first());

        } catch (NoSuchElementException e) {
            /* the current scan batch was exhausted earlier */
        }
    }

    @Override
    public void onDeviceAdded(HardwareDevice device, DIRDATAMODEL.StorageDevice.Status status) {
        // ignore event
    }

    @Override
    public void onDeviceRemoved(long deviceId) {
        // Events for other devices are ignored.
        if (deviceId == task.getTaskDescriptor().getRestrictToDevices(0)) {
            completion.abandon("Abandoned because the target device '" + deviceId + "' was removed.");
        }
    }

    @Override
    public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL.StorageDevice.Status status) {
        if (deviceId == task.getTaskDescriptor().getRestrictToDevices(0)) {
            // Moving to ONLINE or DRAIN keeps the task running; any other status abandons it.
            if (!ACTIVE_DEVICE_STATUSES.contains(status)) {
                completion.abandon("Abandoned because the target device '" + deviceId +
                        "' mode changed to " + status + ".");
            }
        }
    }

    @Override
    public void close() {
        // Unregistering first stops device events from reaching a closed task; deleteOperation
        // stays null if start ended early.
        registry.removeListener(this);

        progressLog.close();
        if (deleteOperation != null) {
            deleteOperation.close();
        }

    }

    @Override
    public void onCorrection(CorrectionEvent event) {
        // Every event from the pool is cast to FileEntry, so the pool must only deliver file
        // entries.
        runReplicaCleanup((FileEntry) event);
    }
}

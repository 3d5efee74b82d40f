/*
 * Frees space on one data device, the first of the task's restricted devices, by moving files off
 * it. start refreshes the device registry, checks the target device and loads the device list;
 * DeviceListCallback then calls runRebalance, which sets the byte target and starts a file
 * processing pool. Files arrive through onCorrection and submitFile and are skipped, queued in the
 * backlog or handed to a FileRebalancer. A rebalancer's outcome returns through handle to
 * onFileMoveComplete. The state, pendingRebalances, the backlog and the throttle are shared by
 * these paths.
 */
package com.peldavik.rebalance;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.peldavik.common.device.DeviceEventListener;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.device.HardwareDevice;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.DeviceRegistry;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.FileRebalanceRun;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.RebalancePolicy;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.mrc.placement.ReplicaOperations;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Rebalances a data device by moving files off it until it is no longer
 * over-utilized.
 */
public class RebalanceTask extends Callback implements DeviceEventListener, CopyTask,
        CorrectionListener {
    
    /**
     * Task priorities at or above this value run with priority 0 and lower ones with a null
     * priority.
     */
    private static final int MIN_PRIORITY = 50;
    private final MaintenanceTask taskContext;
    private final Integer priority;
    /**
     * Holds files that arrive while reservations already cover the target; onFileMoveComplete
     * resubmits them one at a time, and cancelPendingFiles drains the rest.
     */
    final BlockingQueue backlog;
    private StorageDevice targetDevice;
    private final RebalancePolicy deviceSelector;
    private final LocalRequestLimiter replicaMover;
    private final ReplicaOperations replicaOperations;
    private final ReplicaSetOperations replicaSetOperations;
    private final LocalStorageTarget log;
    private final DeviceManager registry;
    private final Map devicesById;
    private final DeviceRegistry deviceRegistry;

    volatile TaskState state;
    TaskCallback completion;
    RebalanceThrottle throttle;
    FileRebalanceRun fileRebalance;
    FileProcessingPool correctionTask;

    /**
     * Counts FileRebalancers that started work and have not reported yet; onFileMoveComplete
     * finishes the task only when this is zero.
     */
    volatile int pendingRebalances;

    public RebalanceTask(
            MaintenanceTask taskContext,
            RebalancePolicy deviceSelector,
            LocalRequestLimiter replicaMover,
            ReplicaOperations replicaOperations,
            ReplicaSetOperations replicaSetOperations,
            DeviceManager registry,
            Map allDevices,
            DeviceRegistry fileSystemModel) {
        this.taskContext = taskContext;
        this.deviceSelector = deviceSelector;
        this.replicaMover = replicaMover;
        this.replicaOperations = replicaOperations;
        this.replicaSetOperations = replicaSetOperations;
        this.registry = registry;
        this.devicesById = allDevices;
        this.deviceRegistry = fileSystemModel;
        priority = priorityOf(taskContext.getTaskDescriptor());

        this.backlog = new LinkedBlockingQueue();
        this.log = new LocalStorageTarget();

        state = TaskState.RUNNING;
    }

    @Override
    public String describe(boolean showProtocolData) {
        String status = (correctionTask == null) ? "" : correctionTask.describe(showProtocolData);
        return new StringBuilder().append(status).append(log).append("<br>\n")
                .append("mode: ").append(state).append("<br>\n")
                .append("# files in backlog: ").append(backlog.size()).append("<br>\n")
                .append("# pending file rebalances: ").append(pendingRebalances)
                .toString();
    }

    @Override
    public void start(final TaskCallback completion) {
        // start must be called only once; the completion it stores is used by every later path
        // that ends the task.
        assert this.completion == null : "Task already started.";
        this.completion = completion;

        registry.addListener(this);

        try {
            registry.refreshDevices(
                    taskContext.getTaskDescriptor().getRestrictToDevicesList());
        } catch (IOException e) {
            // An unreachable registry finishes the task with a message. An interrupt instead
            // abandons it and sets the thread's interrupt flag again.
            completion.finish("Registry Service unreachable: " + e);
            return;
        } catch (InterruptedException e) {
            completion.abandon("Abandoned due to service shutdown.");
            Thread.currentThread().interrupt();
            return;
        }

        // The target is looked up by the first restricted device id; a missing entry or any
        // non-null access-check result cancels and abandons the task.
        targetDevice = (StorageDevice) devicesById.get(taskContext
                .getTaskDescriptor().getRestrictToDevices(0));
        if (targetDevice == null
                || targetDevice.checkAccess(false) != null) {
            setState(TaskState.CANCELED);
            completion.abandon("Abandoned because the target device '"
                    + taskContext.getTaskDescriptor().getRestrictToDevices(0)
                    + "' is not available.");
            return;
        }

        throttle = new RebalanceThrottle(targetDevice, deviceSelector);
        // Loading is asynchronous; DeviceListCallback calls runRebalance on success, or cancels
        // and abandons the task on failure.
        deviceRegistry.loadDevices(log, new DeviceListCallback(this, completion));
    }

    final void runRebalance() {
        throttle.refreshTarget();

        // refreshTarget sets the target to zero when the device stat fails, so that case also ends
        // here as done.
        if (throttle.getTargetBytes() <= 0) {
            finish();
            return;
        }


        if (state == TaskState.RUNNING) {
            ((RebalanceTaskProgress) taskContext.getProgressTracker()).getCollectedMetrics()
                    .setSizeInBytes(throttle.getTargetBytes());
        }

        // stop if there are no under-utilized storage devices to move files to
        if (deviceSelector.selectUnderutilized(
                    deviceRegistry.devices()).isEmpty()) {
            finish();
            return;
        }


        // These hold because runRebalance runs once per start, before anything has been queued or
        // a pool or file run exists.
        assert backlog.isEmpty();
        assert correctionTask == null;
        assert fileRebalance == null;

        fileRebalance = new FileRebalanceRun(taskContext, priority,
                replicaMover, targetDevice, replicaOperations, log, "");
        // requestMore starts the pool; its isRequested state later tells onFileMoveComplete
        // whether more files may still come.
        correctionTask = new FileProcessingPool(fileRebalance, this, null);

        correctionTask.requestMore();
    }

    /**
     * Admits one file. It is skipped when the task is not running or enough bytes are cleared, and
     * queued when reservations cover the target; otherwise it is reserved and handed to a new
     * FileRebalancer.
     */
    public void submitFile(FileEntry file) {
        if (state != TaskState.RUNNING) {
            skipFile(file);
            return;
        }

        if (throttle.isClearedEnough()) {
            // enough bytes have already been cleared
            skipFile(file);
            return;
        }

        // Example: with a 10 GB target and 8 GB reserved, a 3 GB file is not queued but reserved,
        // which raises reservations to 11 GB, so the next file goes to the backlog.
        if (throttle.isReservedEnough()) {
            // admission control backlog queue, no need to retry right now
            assert pendingRebalances > 0 : "rebalance task is dead";
            backlog.add(file);
            return;
        }

        throttle.addReservedBytes(file.getFileSize());

        // This task is the rebalancer's callback, so a result comes back through handle to
        // onFileMoveComplete and a failure through onError to handleError.
        FileRebalancer rebalancer = new FileRebalancer(taskContext, priority,
                file, deviceSelector.getFreeSpaceUpperBoundaryFraction(),
                replicaMover, replicaOperations, replicaSetOperations, log, targetDevice,
                throttle, this);

        // Counted before attemptMove, so a result reported during the call decrements a count that
        // already includes this file.
        pendingRebalances++;
        if (rebalancer.attemptMove()) {
            return;
        }

        /*
         * the file was not moved because the device is no longer
         * over-utilized, so the target has been reached.
         */
        pendingRebalances--;

        assert throttle.isClearedEnough();

        // The target is met, so the file run is closed and queued files are marked finished before
        // this file is.
        cancelPendingFiles();
        skipFile(file);
    }

    /**
     * Called when the rebalance of a single file has completed.
     */
    public void onFileMoveComplete(MoveOutcome outcome) {
        pendingRebalances--;
        recordOutcome(outcome);
        // The file is recorded and marked finished before the state check, so results arriving
        // after a cancel still reach the progress tracker.
        skipFile(outcome.getFile());

        if (state != TaskState.RUNNING) {
            return;
        }

        if (throttle.isClearedEnough()) {
            cancelPendingFiles();
            return;
        }

        // A backlog file is resubmitted only when the reservation has room, so submitFile reserves
        // it instead of queuing it again.
        if (!backlog.isEmpty() && !throttle.isReservedEnough()) {
            submitFile((FileEntry) backlog.poll());
            return;
        }

        /*
         * no files to schedule and none pending or requested from the
         * correction task: wrap up the task as completed.
         */
        if (pendingRebalances == 0 && !correctionTask.isRequested()) {
            finish();
        }

    }

    /**
     * Example: a 4 GB file that cleared 3 GB adds 3 GB to the cleared total and lowers
     * reservations by 1 GB, because the 4 GB reserved in submitFile is replaced by the 3 GB
     * actually cleared.
     */
    private void recordOutcome(MoveOutcome outcome) {
        throttle.recordClearedBytes(outcome.getFile().getFileSize(),
                outcome.getClearedDiskSpace());
        ((RebalanceTaskProgress) taskContext.getProgressTracker()).addClearedDiskSpace(outcome.getClearedDiskSpace());
        ((RebalanceTaskProgress) taskContext.getProgressTracker()).addBytesProcessed(outcome.getClearedDiskSpace());
        // Unrecoverable outcomes count only as skipped. Others count as processed and are filed as
        // a lost volume when fromBacklog is set, as an unsatisfiable volume when recoverable with
        // no error message, or else by their status.
        if (outcome.getUnrecoverable()) {
            ((RebalanceTaskProgress) taskContext.getProgressTracker()).incrementFilesSkipped();
        } else {
            ((RebalanceTaskProgress) taskContext.getProgressTracker()).incrementFilesProcessed();
            if (outcome.getFromBacklog()) {
                ((RebalanceTaskProgress) taskContext.getProgressTracker()).addLostVolume(outcome.getFile());
            } else if (Strings.isNullOrEmpty(outcome.getErrorMessage())
                       && outcome.getRecoverable()) {
                ((RebalanceTaskProgress) taskContext.getProgressTracker()).addUnsatisfiableVolume(outcome.getFile());
            } else {
                ((RebalanceTaskProgress) taskContext.getProgressTracker()).recordEvent(outcome.getStatus());
            }
        }
    }

    private void skipFile(FileEntry file) {
        // The file must already have left the backlog, which is why cancelPendingFiles drains the
        // queue before skipping.
        assert backlog.contains(file) == false : "File " + file
                + " still in backlog.";
        correctionTask.markFinished(file.getId());
    }

    @Override
    public void finish() {
        // Only a running task finishes here, so after a cancel or an earlier finish this call does
        // nothing.
        if (state == TaskState.RUNNING) {
            setState(TaskState.DONE);
            completion.finish(null);
        }
    }

    public void onErrorResponse(RPC.RPCHeader.ErrorResponse response) {
        handleError(response);
    }
    @Override
    public void handleError(RPC.RPCHeader.ErrorResponse response) {
    	setState(TaskState.CANCELED);
        // A CANCELLED error is taken as a service shutdown and abandons the task so it can be
        // restarted; any other error finishes it with the error text.
        if (response.getErrorType()== RPC.ErrorType.CANCELLED) {
        	Logging.logMessage(Logging.LEVEL_INFO,  this,
                    "Rebalance data device task '%s' abandoned because of a service shutdown: %s / %s",
                    taskContext.getTaskDescriptor().getTaskId(),
                    response.getErrorMessage(),
                    response.getErrorType());
        	completion.abandon("Abandoned to be restarted after Data Service restart");
        } else {
	    	Logging.logError(Logging.LEVEL_WARN, this, new Exception(String.valueOf(response)),
	    	        "Rebalance task failed because of the unrecoverable error: %s", response);
	        completion.finish(response.getErrorMessage() + " / "
	                + response.getErrorType());
        }
    }

    @Override
    public void onDeviceAdded(HardwareDevice device,
                DIRDATAMODEL.StorageDevice.Status mode) {
    }

    @Override
    public void onDeviceRemoved(long deviceId) {
        if (deviceId == taskContext.getTaskDescriptor().getRestrictToDevices(0)) {
            setState(TaskState.CANCELED);
            completion.abandon("Abandoned because the target device '"
                    + deviceId + "' was removed.");
        }
    }

    @Override
    public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL.StorageDevice.Status mode) {
        // Any status other than ONLINE on the target device cancels and abandons the task.
        if (deviceId == taskContext.getTaskDescriptor().getRestrictToDevices(0)
                    && mode != DIRDATAMODEL.StorageDevice.Status.ONLINE) {
            setState(TaskState.CANCELED);
            completion.abandon("Abandoned because the target device '"
                    + deviceId + "' mode changed to " + mode + ".");
        }
    }

    @Override
    public void close() {
        registry.removeListener(this);
        log.close();
        cancelPendingFiles();
    }

    /**
     * Synchronized and guarded by the fileRebalance null check, so each run is closed and its
     * backlog emptied at most once, even when close and a file completion both call it.
     */
    private synchronized void cancelPendingFiles() {
        if (fileRebalance != null) {
            fileRebalance.close();
            fileRebalance = null;
            Collection pending = new ArrayList();
            // The queue is drained into a local list before skipping, because skipFile asserts
            // that the file is no longer in the backlog.
            backlog.drainTo(pending);

            for (FileEntry file : (Collection<FileEntry>) pending) {
                skipFile(file);
            }
        }
    }

    void setState(TaskState state) {
        this.state = state;
    }
    private static Integer priorityOf(MAINTENANCEDATAMODEL.TaskDescriptor descriptor)
    {
        // Example: a task priority of 50 or 70 maps to 0, and 49 maps to null.
        return (descriptor.getTaskPriority() >= MIN_PRIORITY) ? Integer.valueOf(0) : null;
    }

    @Override
    public void handle(Object v)
    {
        onFileMoveComplete((MoveOutcome) v);
    }
    @Override
    public void onError(Object e)
    {
        onErrorResponse((RPC.RPCHeader.ErrorResponse) e);
    }
    @Override
    public void onCorrection(CorrectionEvent ev) {
         // Each correction event is taken as a file entry and goes through the same admission as
         // any other file.
         FileEntry v = (FileEntry) ev;
         submitFile(v);
    }
    
}

/*
 * Drives the move of one file off an over-utilized device. attemptMove chooses its path by the
 * file's condition. An OK file asks the replica operations for a suitable device, and a
 * CorrectionCallback handles the reply. Any other condition runs a ReplicaSetRepair, whose result
 * a MoveCallback records. Both callbacks write into the shared MoveOutcome and report it through
 * the callback given here; CorrectionCallback may first change the file's condition and call
 * attemptMove again.
 */
package com.peldavik.rebalance;

import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.mrc.placement.ReplicaOperations;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.PlacementEvent;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Moves a file off a {@link StorageDevice} to another storage device.
 */
class FileRebalancer {
    /**
     * Results meaning the file or its replica no longer exists; MoveCallback counts the full file
     * size as cleared when one of these arrives with zero cleared bytes and no error message.
     */
    static final Set GONE_STATUSES = Collections.unmodifiableSet(EnumSet.of(
            PlacementEvent.FILE_UNKNOWN_TO_VOLUME,
            PlacementEvent.FILE_VOLUME_DELETED,
            PlacementEvent.ORPHANED_FILE,
            PlacementEvent.REPLICA_UNKNOWN_TO_FILE,
            PlacementEvent.SEGMENT_UNKNOWN_TO_LAYOUT));
    final MaintenanceTask taskContext;
    private final Integer priority;
    final FileEntry file;
    private final float freeSpaceFraction;
    private final LocalRequestLimiter replicaMover;
    private final ReplicaOperations replicaOperations;
    private final ReplicaSetOperations replicaSetOperations;
    private final LocalStorageTarget log;
    final StorageDevice device;
    private final RebalanceThrottle throttle;
    final Callback callback;
    final MoveOutcome outcome;

    FileRebalancer(
            MaintenanceTask taskContext,
            Integer priority,
            FileEntry file,
            float freeSpaceFraction,
            LocalRequestLimiter replicaMover,
            ReplicaOperations replicaOperations,
            ReplicaSetOperations replicaSetOperations,
            LocalStorageTarget log,
            StorageDevice device,
            RebalanceThrottle throttle,
            Callback callback) {
        this.taskContext = taskContext;
        this.priority = priority;
        this.file = file;
        this.freeSpaceFraction = freeSpaceFraction;
        this.replicaMover = replicaMover;
        this.replicaOperations = replicaOperations;
        this.replicaSetOperations = replicaSetOperations;
        this.log = log;
        this.device = device;
        this.throttle = throttle;
        this.callback = callback;

        // One outcome per rebalancer, shared by every attempt and callback for this file, so a
        // retried attempt updates the same object.
        this.outcome = new MoveOutcome(this);
    }

    boolean attemptMove() {
        switch (file.getCondition()) {
        case OK:
            // The throttle returns false only after finding the device no longer over-utilized,
            // and it then also sets the target to zero; the move is declined.
            if (!throttle.shouldSkipEvaluation()) {
                return false;
            }

            CorrectionCallback e = new CorrectionCallback(this);
            replicaOperations.getSuitableDevice(
                    file.getVolumeId(),
                    file.getGlobalFileId(),
                    file.getFile().getSegmentOffset(),
                    file.getFile().getStripeId(),
                    file.getFileSize(),
                    device.getConfig().getDeviceId(),
                    freeSpaceFraction,
                    log,
                    e);
            break;
        default:
            MoveCallback s = new MoveCallback(this);
            new ReplicaSetRepair(taskContext, priority, file, replicaMover,
                    replicaOperations, replicaSetOperations, log, device, s).processState();
            break;
        }

        // True means an asynchronous step was started and will report through the callback, so the
        // caller must not report this file itself.
        return true;
    }

}

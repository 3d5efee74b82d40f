/*
 * Proposes erasing volumes whose erasure request time has arrived, and performs the deletion for a
 * single pending volume update. evaluate collects volumes that have a request timestamp at or
 * before now and that pass the skip checker. It records their count for fillStatus and returns
 * null when there are none. Otherwise buildDecision produces a single ERASE_VOLUMES task
 * restricted to those volume UUIDs, with no per-item actions attached. eraseVolume deletes the
 * volume through the dispatcher first and applies the cache update only afterwards.
 */
package com.peldavik.healthmanager.tasks;

import static com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUME;

import com.google.common.base.Strings;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.proto.RPC;
import com.peldavik.f.repeats.HealthManagerNames;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.healthmanager.decisions.DeviceAction;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.systemstate.VolumeUpdate;
import com.peldavik.health.capacity.DeviceGroupHealth;

import java.util.ArrayList;
import java.util.Collection;

public class EraseVolumePolicy extends HealthCheck {
    private static final String TASK_NAME = "EraseVolume";

    private final TaskSkipChecker skipChecker;
    private final int priority;
    /**
     * Count from the latest evaluate call, reported by fillStatus. The local list of the same name
     * in evaluate shadows this field, so the assignment there uses this.
     */
    private int volumesDue;

    public EraseVolumePolicy() {
        priority = HealthAction.ERASE_TASK_PRIORITY.get();
        skipChecker = new TaskSkipChecker(ERASE_VOLUME, priority);
    }

    @Override
    public String getName() { return TASK_NAME; }

    @Override
    public void fillStatus(Collection deviceActions,
            Collection healthActions, HealthManagerStatus.Builder status) {
        status.setVolumesWithErasureDue(volumesDue);
    }

    @Override
    public HealthDecision evaluate(long nowMs, SystemState systemState,
            DeviceGroupHealth deviceGroupHealth, SystemConfiguration.HealthManagerConfig hmConfig) {
        // Unlike the snapshot policy, this one has no enable flag, so the scan runs on every
        // evaluation.
        skipChecker.setCurrentTime(nowMs);

        Collection<AbstractVolume> volumesDue = new ArrayList<>();
        for (AbstractVolume volume : systemState.getVolumes()) {
            // A volume is due only when the request time has been reached. For example, a request
            // at 1000 is skipped when now is 999 and is due when now is 1000.
            if (!volume.hasErasureRequestTimestamp()
                    || volume.getErasureRequestTimestampMs() > nowMs) {
                continue;
            }

            String note = volume.describeCheck(skipChecker);
            if (!Strings.isNullOrEmpty(note)) {
                log(note);
                continue;
            }

            volumesDue.add(volume);
        }

        this.volumesDue = volumesDue.size();
        if (volumesDue.isEmpty()) {
            log("--> Skipped: No requested erasure due for any volume.");
            return null;
        }

        return buildDecision(volumesDue);
    }

    /**
     * Adds each due volume's UUID to the task restriction. The decision is built with the
     * two-argument constructor, so it carries only the task.
     */
    private HealthDecision buildDecision(Collection<AbstractVolume> volumesDue) {
        TaskDescriptor.Builder task = TaskDescriptor.newBuilder()
                .setTaskType(TaskType.ERASE_VOLUMES)
                .setTaskPriority(priority);
        for (AbstractVolume volume : volumesDue) {
            task.addRestrictToVolumes(volume.getUuid());
        }

        HealthAction action = new HealthAction(task.build(),
                String.format("Deleting %d volumes, previously marked for erasure", volumesDue.size()));
        HealthDecision decision = new HealthDecision(TASK_NAME, action);

        log("--> Decision: " + decision);
        return decision;
    }

    /**
     * The update is applied to the transaction only after the remote delete succeeds, or when the
     * error type is UNKNOWN_RPC_TARGET, which is treated as acceptable here. Any other
     * PBRPCException is logged, and the method returns without applying the update, so the cache
     * stays unchanged.
     */
    public void eraseVolume(VolumeUpdate pendingUpdate, CacheTransaction transaction,
            EventDispatcher client) {
        try {
            client.deleteVolume(pendingUpdate.getUuid());
        } catch (PBRPCException e) {
            if (e.getErrorType() != RPC.ErrorType.UNKNOWN_RPC_TARGET) {
                log("--> Error during volume database deletion: " + e);
                return;
            }
        }

        transaction.applyUpdate(HealthManagerNames.HEALTH_MANAGER_NAME, pendingUpdate);
    }
}

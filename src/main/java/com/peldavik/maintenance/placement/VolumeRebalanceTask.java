/*
 * Rebalances the metadata replicas of a task's volumes in three asynchronous stages. First, the
 * scanner asks each volume's metadata service for its mode. Then the placement service plans the
 * volumes that answered, and each non-empty correction is committed to the volume's replica set in
 * its own system-state transaction. Last, the copier asks the changed volumes to checkpoint. Each
 * stage records per-volume outcomes on the progress recorder, and the final copier callback
 * finishes the task.
 */
package com.peldavik.maintenance.placement;

import com.google.protobuf.ByteString;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.placement.CorrectionList;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.f.volumeprogress.TaskVolumeProgressRecorder;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.registry.certificate.VolumeRegistryService;
import com.peldavik.registry.database.accounting.VolumeConfigFactory;
import com.peldavik.registry.placement.PlacementService;
import com.peldavik.registry.placement.VolumePlacement;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.VolumeUpdate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves metadata replicas of volumes (drain, rebalance or regenerate metadata devices, enforce the
 * volumes' placement rules): the volumes of the task's devices (all, if it names none; only the
 * task's volumes, if it names some) whose metadata service answers are planned by the placement
 * service; each planned change is written to the volume's replica set in the registry, and the
 * volume's metadata service then writes a checkpoint for the new replicas to copy.
 */
public class VolumeRebalanceTask implements CopyTask {

    private final MaintenanceTask task;
    private final VolumeRegistryService registry;
    private final ClusterContext cluster;
    private final VolumeCopier copier;
    private final PlacementService placement;
    private final VolumeConfigFactory policies;
    private final VolumeScanner scanner;
    private final TaskVolumeProgressRecorder progress;
    /**
     * Volatile because describe may read it on a thread other than the one running the stages.
     */
    private volatile String status = "Not started.";

    public VolumeRebalanceTask(MaintenanceTask task, VolumeRegistryService registry,
            ClusterContext cluster, VolumeCopier copier, PlacementService placement,
            VolumeConfigFactory policies, VolumeScanner scanner) {
        this.task = task;
        this.registry = registry;
        this.cluster = cluster;
        this.copier = copier;
        this.placement = placement;
        this.policies = policies;
        this.scanner = scanner;
        // The task's progress tracker must be a TaskVolumeProgressRecorder, or construction throws
        // ClassCastException.
        this.progress = (TaskVolumeProgressRecorder) task.getProgressTracker();
    }

    @Override
    public void start(TaskCallback callback) {
        MAINTENANCEDATAMODEL.TaskDescriptor descriptor = task.getTaskDescriptor();
        try {
            // The device view must not be older than the task's submission asked for.
            if (descriptor.hasMinimumUpdateLogSequenceNumber()) {
                // A failed check abandons the task before any volume is read, so nothing is
                // recorded per volume.
                cluster.checkUpToDate(descriptor.getMinimumUpdateLogSequenceNumber());
            }
        } catch (ErrorResponseException e) {
            callback.abandon("The device view is not up to date: " + e.getMessage());
            return;
        }
        List<ByteString> volumeFilter = new ArrayList<>();
        for (String volumeUuid : descriptor.getRestrictToVolumesList()) {
            volumeFilter.add(ByteString.copyFromUtf8(volumeUuid));
        }
        // Keyed by uuid in the order the registry returns volumes, so scanning and planning follow
        // that order; a repeated uuid keeps its last entry.
        Map<String, DIRDATAMODEL.FilesystemVolume> volumes = new LinkedHashMap<>();
        for (DIRDATAMODEL.FilesystemVolume volume : registry.findVolumes(false, volumeFilter,
                new ArrayList<>(), descriptor.getRestrictToDevicesList())) {
            volumes.put(volume.getUuid(), volume);
        }
        // Uuids the task names that the registry did not return are recorded as unknown and are
        // never scanned or planned.
        for (String volumeUuid : descriptor.getRestrictToVolumesList()) {
            if (!volumes.containsKey(volumeUuid)) {
                progress.recordUnknownVolumeToEnforcePlacementFor(volumeUuid);
            }
        }
        status = "Asking the metadata services of " + volumes.size() + " volumes.";
        // Planning happens only in the scanner's success callback, after every volume has answered
        // or failed.
        scanner.run(task.getTaskRunId(), volumes.keySet(), new Callback<Map<String, String>, Void>() {
            @Override
            public void handle(Map<String, String> failures) {
                plan(volumes, failures, callback);
            }

            @Override
            public void onError(Void error) {
            }
        });
    }

    private void plan(Map<String, DIRDATAMODEL.FilesystemVolume> volumes, Map<String, String> failures,
            TaskCallback callback) {
        List<VolumePlacement> placements = new ArrayList<>();
        for (DIRDATAMODEL.FilesystemVolume volume : volumes.values()) {
            // Volumes whose mode request failed keep their replicas and are recorded as service
            // errors with the scanner's message.
            if (failures.containsKey(volume.getUuid())) {
                progress.recordMetadataServiceRpcError(describe(volume), failures.get(volume.getUuid()));
                continue;
            }
            try {
                // The volume's policy is turned into a placement together with its current replica
                // device ids. A volume without a policy is logged and counted as violating its
                // rules, and the other volumes are still planned.
                placements.add(VolumePlacement.fromMetadataConfiguration(
                        policies.createPolicyView(volume).toMetadataConfiguration(),
                        volume.getUuid(), volume.getName(), replicaDeviceIds(volume)));
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "no placement policy for volume %s: %s",
                        describe(volume), e.getMessage());
                progress.recordPlacementRulesViolated(describe(volume));
            }
        }
        Set<String> changed = new HashSet<>();
        // One entry per planned volume; an empty correction list means its replicas already meet
        // its rules.
        for (Map.Entry<VolumePlacement, CorrectionList> plan
                : placement.planPlacements(placements, true).entrySet()) {
            DIRDATAMODEL.FilesystemVolume volume = volumes.get(plan.getKey().getVolumeUuid());
            if (plan.getValue().isEmpty()) {
                progress.recordVolumeOk();
                continue;
            }
            Collection<Long> current = replicaDeviceIds(volume);
            @SuppressWarnings("unchecked")
            Collection<Long> replicas = new ArrayList<>(plan.getValue().simulateOn(current));
            // Added devices are the new list minus the current one, for example current [1, 2] and
            // new [2, 3] give [3].
            List<Long> added = new ArrayList<>(replicas);
            added.removeAll(current);
            String refused = copier.checkTargets(added);
            // If any added device is unavailable, or the plan leaves no replica, the volume keeps
            // its current replicas and is counted as violating its rules.
            if (refused != null || replicas.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "volume %s keeps its replicas %s: %s",
                        describe(volume), current, refused);
                progress.recordPlacementRulesViolated(describe(volume));
                continue;
            }
            // Each volume gets its own transaction, so a failed commit affects only that volume.
            try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
                VolumeUpdate update = tx.getVolumeUpdate(volume.getUuid());
                if (update == null) {
                    // Deleted in the meantime.
                    progress.recordVolumeOk();
                    continue;
                }
                // The new replica-set version is the one read from the registry plus one, for
                // example 4 becomes 5.
                update.updateReplicas(volume.getReplicaSetVersion() + 1, replicas);
                tx.commit();
                // Only committed volumes are handed to the copier.
                changed.add(volume.getUuid());
            } catch (ErrorResponseException e) {
                // A failed update is recorded like an unanswered metadata service, and the loop
                // continues.
                progress.recordMetadataServiceRpcError(describe(volume), e.getMessage());
            }
        }
        status = "Copying " + changed.size() + " volumes to their new replicas.";
        // Runs even when no volume changed, so with an empty set the callback should finish the
        // task at once.
        copier.run(task.getTaskRunId(), changed, new Callback<Map<String, String>, Void>() {
            @Override
            public void handle(Map<String, String> copyFailures) {
                for (String volumeUuid : changed) {
                    if (copyFailures.containsKey(volumeUuid)) {
                        progress.recordMetadataServiceRpcError(describe(volumes.get(volumeUuid)),
                                copyFailures.get(volumeUuid));
                    } else {
                        // A volume counts as corrected only after its checkpoint request
                        // succeeded.
                        progress.recordVolumeCorrected(describe(volumes.get(volumeUuid)));
                    }
                }
                status = "Done.";
                // Adds the scan failures and the checkpoint failures; for example, 2 and 1 give
                // "The metadata services of 3 volumes did not answer."
                int failed = failures.size() + copyFailures.size();
                callback.finish(failed == 0 ? null
                        : "The metadata services of " + failed + " volumes did not answer.");
            }

            @Override
            public void onError(Void error) {
            }
        });
    }

    /**
     * Device ids in the order of the volume's replica list.
     */
    private static List<Long> replicaDeviceIds(DIRDATAMODEL.FilesystemVolume volume) {
        List<Long> deviceIds = new ArrayList<>();
        for (DIRDATAMODEL.FilesystemVolumeReplica replica : volume.getReplicaList()) {
            deviceIds.add(replica.getDeviceId());
        }
        return deviceIds;
    }

    /**
     * Label used in logs and progress records, for example "home (uuid)".
     */
    private static String describe(DIRDATAMODEL.FilesystemVolume volume) {
        return volume.getName() + " (" + volume.getUuid() + ")";
    }

    @Override
    public String describe(boolean verbose) {
        // The same text is returned whether verbose is set or not.
        return status;
    }
}

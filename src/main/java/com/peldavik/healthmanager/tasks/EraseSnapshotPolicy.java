/*
 * Finds snapshots whose retention has run out and proposes deleting them. evaluate walks every
 * volume and skips volumes that already carry a whole-volume erasure request or that the skip
 * checker flags. For each remaining volume it gathers the names of expired snapshots and turns
 * them into SnapshotDeleteAction entries. When any exist, it returns one decision that pairs those
 * per-snapshot actions with a single ERASE_SNAPSHOTS task limited to the affected volumes. The
 * number of due erasures is kept in snapshotsDue, which fillStatus reports.
 */
package com.peldavik.healthmanager.tasks;

import static com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType.ERASE_SNAPSHOT;

import com.google.common.base.Strings;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.HEALTHMANAGER.HealthManagerStatus;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot;
import com.peldavik.healthmanager.decisions.DeviceAction;
import com.peldavik.healthmanager.decisions.HealthAction;
import com.peldavik.healthmanager.decisions.HealthDecision;
import com.peldavik.healthmanager.decisions.SnapshotDeleteAction;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.TaskSkipChecker;
import com.peldavik.health.capacity.DeviceGroupHealth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** Deletes any snapshots, which expired based on the lifetime. */
public class EraseSnapshotPolicy extends HealthCheck {
    private static final String TASK_NAME = "EraseSnapshot";

    /**
     * Read once per instance at construction. The same value is given to the skip checker and to
     * the task descriptor, so the two always agree.
     */
    private final int DEFAULT_PRIORITY = HealthAction.ERASE_TASK_PRIORITY.get();

    private final TaskSkipChecker skipChecker;
    /**
     * Holds the erasure count from the most recent evaluate run that got past the enable check.
     * fillStatus only reads it.
     */
    private int snapshotsDue;

    public EraseSnapshotPolicy() {
        snapshotsDue = 0;

        skipChecker = new TaskSkipChecker(ERASE_SNAPSHOT, DEFAULT_PRIORITY);
    }

    @Override
    public String getName() { return TASK_NAME; }

    @Override
    public void fillStatus(Collection deviceActions, Collection healthActions,
            HealthManagerStatus.Builder status) {
        status.setSnapshotsWithErasureDue(snapshotsDue);
    }

    @Override
    public HealthDecision evaluate(long nowMs, SystemState systemState,
            DeviceGroupHealth deviceGroupHealth, SystemConfiguration.HealthManagerConfig hmConfig) {
        // When the policy is disabled, evaluate returns here, before snapshotsDue is touched.
        if (!hmConfig.getEraseSnapshotPolicy().getEnable()) {
            log("--> Skipped: Disabled.");
            return null;
        }

        // The checker must see the current time before any volume is passed to describeCheck
        // below.
        skipChecker.setCurrentTime(nowMs);

        // Holds the UUIDs of volumes that have at least one expired snapshot. It becomes the
        // task's volume restriction list.
        Collection<String> volumes = new HashSet<>();
        Collection<SnapshotDeleteAction> erasures = new ArrayList<>();
        for (AbstractVolume volume : systemState.getVolumes()) {
            // If the whole volume is already being erased, per-snapshot deletes would be
            // redundant, so the volume is skipped.
            if (volume.hasErasureRequestTimestamp()) {
                // Erasure of the whole volume was already requested.
                continue;
            }

            // A non-empty note means the skip checker rejected this volume. The note is logged and
            // the volume is left out.
            String note = volume.describeCheck(skipChecker);
            if (!Strings.isNullOrEmpty(note)) {
                log(note);
                continue;
            }

            List<String> snapshotsByVolume = new ArrayList<>();
            // This lifetime is in seconds and applies to all snapshots of this volume. A value of
            // 0 disables age-based expiry, as isExpired shows.
            long snapshotLifetime = volume.getSnapshotConfiguration().getSnapshotLifetimeS();
            for (VolumeSnapshot snapshot : volume.getReplicas()) {
                if (isExpired(snapshot, snapshotLifetime, nowMs)) {
                    snapshotsByVolume.add(snapshot.getName());
                }
            }

            // A volume with no expired snapshot adds neither a UUID nor any actions.
            if (snapshotsByVolume.isEmpty()) {
                continue;
            }

            volumes.add(volume.getUuid());
            erasures.addAll(buildEraseRequests(volume.getUuid(), snapshotsByVolume));
        }

        // Counts individual snapshots, not volumes. For example, three expired snapshots on two
        // volumes give 3.
        snapshotsDue = erasures.size();

        if (erasures.isEmpty()) {
            log("--> Skipped: No requested erasure due for any snapshot.");
            return null;
        }

        log("Snapshots due for erasure:");
        for (SnapshotDeleteAction erasure : erasures) {
            log(erasure.getVolumeUuid() + ": " + erasure.getSnapshotName());
        }

        // One task covers every affected volume instead of one task per volume.
        TaskDescriptor task = TaskDescriptor.newBuilder()
                .setTaskType(TaskType.ERASE_SNAPSHOTS)
                .setTaskPriority(DEFAULT_PRIORITY)
                .addAllRestrictToVolumes(volumes)
                .build();
        HealthAction action = new HealthAction(task, String.format("Snapshot retention expired on %d volumes",
                volumes.size()));

        // The decision carries the concrete per-snapshot delete actions along with the restricting
        // task.
        HealthDecision decision = new HealthDecision(TASK_NAME, erasures, action);
        log("--> Decision: " + decision);
        return decision;
    }

    /**
     * @param snapshot Snapshot details.
     * @param snapshotLifetime Retention period of the snapshot in seconds, as configured for the volume.
     * @param nowMs Current time in milliseconds.
     * @return Whether or not {@code snapshot} is considered expired.
     */
    static boolean isExpired(VolumeSnapshot snapshot, long snapshotLifetime, long nowMs) {
        if (snapshot.getPinned()) {
            return false;
        } else if (snapshot.getDeleteAfterTimestampMillis() > 0) {
            return snapshot.getDeleteAfterTimestampMillis() < nowMs;
        } else if (snapshotLifetime == 0) {
            return false;
        } else {
            // Despite its name, this value is the expiry instant in milliseconds, not an age. The
            // lifetime is converted from seconds with a factor of 1000.
            long createdAge = snapshot.getCreatedAtTimestampMillis() + (snapshotLifetime * 1000);
            return createdAge < nowMs;
        }
    }

    /**
     * Builds one delete action per snapshot name, all for the same volume and with a fixed reason
     * text. An empty name collection yields an empty list.
     */
    private static Collection<SnapshotDeleteAction> buildEraseRequests(String volumeUuid,
                                                                  Collection<String> snapshotNames) {
        Collection<SnapshotDeleteAction> erasures = new ArrayList<>(snapshotNames.size());
        for (String snapshotName : snapshotNames) {
            erasures.add(new SnapshotDeleteAction(volumeUuid, snapshotName,
                    "Deleted by Health Manager, because snapshot has expired"));
        }

        return erasures;
    }
}

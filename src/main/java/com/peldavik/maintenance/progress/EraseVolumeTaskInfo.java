/*
 * Reports erase-volume task progress: an error block listing the IDs of devices where replica
 * deletion failed, file and byte progress entries, and a file error count. This class lists
 * device-level failures in the block and counts file-level failures in getFileErrorCount.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.ErrorDetails;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.ErrorDetails.Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.EraseVolumeProgress;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Interprets erase-volume task progress.
 */
class EraseVolumeTaskInfo extends TaskProgressInterpreter {
    /**
     * Holds leading spaces and newline characters that become part of the description text.
     */
    private static final String REPLICA_DELETION_ERROR_DESCRIPTION =
            "    Devices with replica deletion errors\n" +
                    "Not all files could be deleted on devices with the following IDs.\n" +
                    "Please check device and service states. " +
                    "Run a cleanup task to delete remaining files from accessible devices.";

    @Override
    Collection getExtraPerformances(final TaskRecord task) {
        // Blocks go into the collection returned by the base class, which is then returned.
        final Collection extraPerformances = super.getExtraPerformances(task);

        final MAINTENANCEDATAMODEL.EraseVolumeProgress attributes = task.getTaskProgress().getEraseVolumeProgress();

        // Device IDs are listed only when at least one device reported replica deletion errors.
        if (attributes.getDevicesWithReplicaDeletionError() > 0) {
            // Gated by the device counter but filled from the ID list, so a positive counter with
            // an empty list yields a block with the description and no items.
            final MAINTENANCEAPI.TaskInfo.ErrorDetails.Builder errorDetails =
                    MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder()
                            .setDescription(REPLICA_DELETION_ERROR_DESCRIPTION);

            // IDs are added as decimal strings because error items are strings.
            for (Long id : attributes.getDeviceIdsWithReplicaDeletionErrorList()) {
                // For example, device 42 becomes the item "42".
                errorDetails.addItem(id.toString());
            }
            extraPerformances.add(errorDetails.build());
        }

        return extraPerformances;
    }

    @Override
    Collection getPerformances(TaskRecord t) {
        // A fixed-size list: file progress, then byte progress.
        return Arrays.asList(getFileProgress2(t), getByteProgress(t));
    }

    @Override
    long getFileErrorCount(TaskRecord task) {
        // Only per-file replica deletion errors count as file errors.
        return task.getTaskProgress().getEraseVolumeProgress().getFilesWithReplicaDeletionError();
    }
}

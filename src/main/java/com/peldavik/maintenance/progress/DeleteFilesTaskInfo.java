/*
 * Reports delete-files task progress by adding one error block listing the paths that could not be
 * deleted, along with file and byte progress entries and a file error count. The block is driven
 * by the deletion error list, while the count comes from a separate counter, so the two are read
 * from different fields.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.protobuf.ProtocolStringList;
import com.peldavik.proto.MAINTENANCEAPI.TaskInfo.ErrorDetails;
import com.peldavik.proto.MAINTENANCEDATAMODEL.DeleteFilesProgress;
import com.peldavik.systemstate.TaskRecord;

import java.util.Arrays;
import java.util.Collection;

/**
 * Interprets delete-files task progress.
 */
class DeleteFilesTaskInfo extends TaskProgressInterpreter {
    /**
     * Holds leading spaces and newline characters, which become part of the description text.
     */
    private static final String DELETION_ERROR_DESCRIPTION =
            "    Failed deletion\n" +
                    "The following files/directories could not be deleted.\n" +
                    "Ensure that the destination volume and/or path is available " +
                    "and accessible.\n" +
                    "See messages for more details.";

    @Override
    Collection getExtraPerformances(final TaskRecord task) {
        final MAINTENANCEDATAMODEL.DeleteFilesProgress attributes = task.getTaskProgress().getDeleteFilesProgress();
        final ProtocolStringList errors = attributes.getFileDeletionErrorList();

        // Appends to the collection from the base class and returns that same collection.
        final Collection extraPerformances = super.getExtraPerformances(task);

        // The deletion block is added only when the error list is not empty.
        if (!errors.isEmpty()) {
            final MAINTENANCEAPI.TaskInfo.ErrorDetails errorDetails = MAINTENANCEAPI.TaskInfo.ErrorDetails.newBuilder().
                    setDescription(DELETION_ERROR_DESCRIPTION).
                    addAllItem(errors).
                    build();
            extraPerformances.add(errorDetails);
        }

        return extraPerformances;
    }

    @Override
    Collection getPerformances(TaskRecord t) {
        // A fixed-size list with file progress first and byte progress second.
        return Arrays.asList(getFileProgress2(t), getByteProgress(t));
    }

    @Override
    long getFileErrorCount(TaskRecord task) {
        // The file error count is the deletion error counter alone.
        return task.getTaskProgress().getDeleteFilesProgress().getFilesWithDeletionErrors();
    }
}

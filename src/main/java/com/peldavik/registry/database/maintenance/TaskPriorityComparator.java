package com.peldavik.registry.database.maintenance;

import java.util.Comparator;

/**
 * Orders tasks from the least to the most important: by priority (a higher
 * {@link com.peldavik.proto.MAINTENANCEAPI.TaskPriority} number is more important), then the
 * earlier submitted task, then the lower task id, is the more important one.
 */
class TaskPriorityComparator implements Comparator<MaintenanceTask> {

    @Override
    public int compare(MaintenanceTask left, MaintenanceTask right) {
        int result = Integer.compare(left.getTaskPriority(), right.getTaskPriority());
        if (result != 0) {
            return result;
        }
        // Arguments swapped: the earlier submission compares greater. Example: submitted at 100 ms
        // vs 200 ms, the 100 ms task is the greater.
        result = Long.compare(right.getSubmissionTimeMs(), left.getSubmissionTimeMs());
        if (result != 0) {
            return result;
        }
        // Swapped too, so the lower id is the greater.
        return right.getId().compareTo(left.getId());
    }
}

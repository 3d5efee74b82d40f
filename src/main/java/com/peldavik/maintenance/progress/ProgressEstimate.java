/*
 * Computes a task's success and failure fractions from whichever progress data the task carries:
 * sub-tasks, volumes, files, byte sizes, or only its final state. The constructor picks the source
 * in a fixed priority order. The static helpers read the task's progress record, plus the
 * interpreter's error counts, into ProgressCounts, and FractionPair turns those counts into
 * fractions. The result is fixed at construction and read through the two getters. A finished task
 * always reports as success everything that did not fail.
 */
package com.peldavik.maintenance.progress;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.proto.MAINTENANCEDATAMODEL.SuperTaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskFileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskVolumeProgress;

/**
 * Derives progress estimate for a task.
 */
class ProgressEstimate {
    /**
     * Fractions after the FINISHED adjustment; for example, a finished task whose pair has failure
     * 0.2 gets success 0.8, even if its counts gave 0.5.
     */
    private final FractionPair estimate;

    public ProgressEstimate(TaskRecord task, TaskProgressInterpreter taskProcessor) {
        FractionPair pair;
        // More than one sub-task id takes precedence over any collected target; a single sub-task
        // falls through to the branches below.
        if (task.getSubTaskIdList().size() > 1) {
            pair = estimateWithSubTasks(task, taskProcessor);
        } else if (task.getTaskProgress().getCollectedMetrics().getTargetVolumeCountEstimate() > 0) {
            // A volume target wins over file and byte-size targets.
            pair = estimateFromVolumes(task, taskProcessor);
        } else if (task.getTaskProgress().getCollectedMetrics().getTargetFileCountEstimate() > 0
              && task.getTaskProgress().getCollectedMetrics().getTargetSizeEstimateBytes() <= 0) {
            // File counts alone are used only when there is no byte-size target; otherwise the
            // size branch below handles the task and also weighs the file counts.
            pair = new FractionPair(fileCounts(task, taskProcessor));
        } else if (task.getTaskProgress().getCollectedMetrics().getTargetSizeEstimateBytes() > 0) {
            pair = estimateFromSizes(task, taskProcessor);
        } else {
            // With no usable target the estimate is all or nothing: 1.0 success when FINISHED, 1.0
            // failure when FAILED, otherwise 0 and 0.
            pair = new FractionPair(
                       task.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FINISHED ? 1.0f : 0.0f,
                       task.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FAILED ? 1.0f : 0.0f);
        }

        // Ensure that for finished task, success fraction is 1.0f
        // relative to the failure fraction.
        estimate = new FractionPair(
                task.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FINISHED
                      ? 1.0f - pair.failureFraction
                      : pair.successFraction,
                pair.failureFraction);
    }

    public float getSuccessFraction() {
        return estimate.successFraction;
    }

    public float getFailureFraction() {
        return estimate.failureFraction;
    }

    /**
     * Sums volume and file counts into one tally and compares it with the byte-size tally; when
     * neither has any total, it falls back to the share of sub-tasks done.
     */
    private static FractionPair estimateWithSubTasks(TaskRecord task,
            TaskProgressInterpreter taskProcessor) {
        ProgressCounts volumeCounts = volumeCounts(task, taskProcessor);
        ProgressCounts fileCounts = fileCounts(task, taskProcessor);
        final ProgressCounts aggregatedCounts = new ProgressCounts(
                volumeCounts.total + fileCounts.total,
                volumeCounts.succeeded + fileCounts.succeeded,
                volumeCounts.errors + fileCounts.errors);

        ProgressCounts sizeCounts = sizeCounts(task);
        if (aggregatedCounts.total == 0 && sizeCounts.total == 0) {
            // Try to do some naive estimation based on the number of
            // sub-tasks being finished.
            return new FractionPair(superTaskCounts(task));
        }

        final FractionPair estimateFromAggregatedCounts = new FractionPair(aggregatedCounts);

        final FractionPair estimate = new FractionPair(sizeCounts);
        // The lower success fraction is reported, except that any counted error forces the
        // count-based pair so that failures show; for example, counts giving 0.4 against bytes
        // giving 0.6 returns the counts pair.
        if (aggregatedCounts.errors > 0 || (estimateFromAggregatedCounts.successFraction
              < estimate.successFraction)) {
            return estimateFromAggregatedCounts;
        } else {
            return estimate;
        }
    }

    private static FractionPair estimateFromVolumes(TaskRecord task,
            TaskProgressInterpreter taskProcessor) {
        final ProgressCounts volumeCounts = volumeCounts(task, taskProcessor);
        return new FractionPair(volumeCounts);
    }

    private static FractionPair estimateFromSizes(TaskRecord task,
            TaskProgressInterpreter taskProcessor) {
        final ProgressCounts fileCounts = fileCounts(task, taskProcessor);
        final ProgressCounts sizeCounts = sizeCounts(task);

        final FractionPair estimateFromFileCounts = new FractionPair(fileCounts);
        final FractionPair estimate = new FractionPair(sizeCounts);
        // Same rule as the sub-task case: a file error, or a file success fraction below the byte
        // fraction, returns the file-count pair; otherwise the byte pair is returned, which is the
        // lower of the two or equal to it.
        if (fileCounts.errors > 0 || estimateFromFileCounts.successFraction
              < estimate.successFraction) {
            return estimateFromFileCounts;
        } else {
            return estimate;
        }
    }

    /**
     * Total is the larger of processed sub-tasks and listed sub-task ids, so sub-tasks processed
     * beyond the listed ids still count; lost sub-tasks are the errors.
     */
    static ProgressCounts superTaskCounts(TaskRecord task) {
        final MAINTENANCEDATAMODEL.SuperTaskProgress tasksProgress = task.getTaskProgress().getSuperTaskProgress();
        final long total = Math.max(tasksProgress.getSubTaskProcessed(), task.getSubTaskIdList().size());
        final long succeeded = tasksProgress.getTasksOk();
        final long errors = tasksProgress.getTaskLostCount();
        assert errors >= 0 : task + " had a negative error count";
        return new ProgressCounts(total, succeeded, errors);
    }

    static ProgressCounts volumeCounts(TaskRecord task, TaskProgressInterpreter taskProcessor) {
        final MAINTENANCEDATAMODEL.TaskVolumeProgress volProgress = task.getTaskProgress().getVolumeProgress();
        // A running task adds one to its processed count, so finished work never reads as complete
        // while it runs; for example, target 10 with 10 processed and still running gives total
        // 11.
        final long total = Math.max(task.getTaskProgress().getCollectedMetrics().getTargetVolumeCountEstimate(),
                volProgress.getVolumesProcessed() + (task.isRunning() ? 1 : 0));

        final long errors = taskProcessor.getVolumeErrorCount(task);
        // Succeeded is processed minus errors, floored at 0 and capped by ok plus corrected; for
        // example, 8 processed, 2 errors, 5 ok and 1 corrected give min(6, 6) = 6.
        final long succeeded = Math.min(Math.max(0, volProgress.getVolumesProcessed() - errors), volProgress
                .getVolumesOk() + volProgress.getVolumesCorrected());
        assert errors >= 0 : task + " had a negative error count";
        return new ProgressCounts(total, succeeded, errors);
    }

    static ProgressCounts fileCounts(TaskRecord task, TaskProgressInterpreter taskProcessor) {
        final MAINTENANCEDATAMODEL.TaskFileProgress progress = task.getTaskProgress().getFileProgress();
        // Uses the same total and success rules as volumeCounts, applied to files.
        final long total = Math.max(task.getTaskProgress().getCollectedMetrics().getTargetFileCountEstimate(),
                progress.getFilesProcessed() + (task.isRunning() ? 1 : 0));

        final long errors = taskProcessor.getFileErrorCount(task);
        final long succeeded = Math.min(Math.max(0, progress.getFilesProcessed() - errors),
                progress.getFilesOk() + progress.getFilesCorrected());
        assert errors >= 0 : task + " had a negative error count";
        return new ProgressCounts(total, succeeded, errors);
    }

    /**
     * Processed bytes count as successes and no errors are recorded; the total follows the same
     * target-or-processed-plus-one rule as the other helpers.
     */
    static ProgressCounts sizeCounts(TaskRecord task) {
        final MAINTENANCEDATAMODEL.TaskFileProgress progress = task.getTaskProgress().getFileProgress();

        final long total = Math.max(task.getTaskProgress().getCollectedMetrics()
                .getTargetSizeEstimateBytes(), progress.getBytesProcessed() + (task.isRunning() ? 1 : 0));

        final long errors = 0;
        final long succeeded = progress.getBytesProcessed();
        return new ProgressCounts(total, succeeded, errors);
    }

}

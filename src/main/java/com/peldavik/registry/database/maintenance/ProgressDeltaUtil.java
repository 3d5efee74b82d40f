/*
 * Records how one task moved from an old state and progress to a new one, and folds that change
 * into the aggregated progress of its root task. Successive changes of the same task can be
 * chained with merge into one change that spans the first old values and the last new ones.
 * applyTo updates the root's super task progress when the state differs and, for each kind of
 * progress either version carries, applies an old-to-new delta built by the matching delta class.
 * reverse runs the same delta classes over a single progress with a negate flag.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;

/**
 * Change of one task's state and progress between two versions of its record, to be added to the
 * progress of the task's root task.
 */
public class ProgressDeltaUtil {
    private final State oldState;
    private final State newState;
    private final TaskProgress oldProgress;
    private final TaskProgress newProgress;
    private final String taskName;

    /**
     * Arguments come in the order old state, old progress, new state, new progress, which differs
     * from the field order; swapping a pair builds the inverse change without any error.
     */
    ProgressDeltaUtil(State oldState, TaskProgress oldProgress,
                      State newState, TaskProgress newProgress, String taskName) {
        this.oldState = oldState;
        this.oldProgress = oldProgress;
        this.newState = newState;
        this.newProgress = newProgress;
        this.taskName = taskName;
    }

    /** @return this change followed by the later one */
    ProgressDeltaUtil merge(ProgressDeltaUtil later) {
        // Only the earlier change's old values and the later change's new values and task name
        // survive, so X -> Y merged with Y -> Z gives X -> Z; the intermediate Y is dropped, and
        // if X equals Z with equal progress the merged change is empty.
        if (later == null) {
            return this;
        }
        return new ProgressDeltaUtil(oldState, oldProgress, later.newState, later.newProgress,
                later.taskName);
    }

    public boolean isEmpty() {
        // States compare by enum identity and progresses by protobuf value equality; an empty
        // change makes applyTo return the root progress unchanged.
        return oldState == newState && oldProgress.equals(newProgress);
    }

    /**
     * A progress with the counters of the given one taken back out: all of them without
     * keepFullProgress, else only the lost, filtered-out and error counts (they are counted again
     * when the task runs again).
     */
    static TaskProgress reverse(TaskProgress progress, boolean keepFullProgress) {
        // negate is the inverse of keepFullProgress and is handed to every delta class below; a
        // kind is rebuilt only when the given progress has it set, otherwise it stays as copied by
        // toBuilder.
        boolean negate = !keepFullProgress;
        TaskProgress.Builder builder = progress.toBuilder();
        if (progress.hasFileProgress()) {
            // Each delta is built from the same progress it is then applied to, so the result
            // depends only on that progress and the negate flag.
            builder.setFileProgress(new TaskFileProgressDelta(progress.getFileProgress(), negate)
                    .apply(progress.getFileProgress()));
        }
        if (progress.hasVolumeProgress()) {
            builder.setVolumeProgress(new VolumeProgressDelta(progress.getVolumeProgress(), negate)
                    .applyTo(progress.getVolumeProgress()));
        }
        if (progress.hasPlacementProgress()) {
            builder.setPlacementProgress(new PlacementProgressDelta(progress.getPlacementProgress(), negate)
                    .apply(progress.getPlacementProgress()));
        }
        if (progress.hasScrubProgress()) {
            builder.setScrubProgress(new ScrubProgressDelta(progress.getScrubProgress(), negate)
                    .apply(progress.getScrubProgress()));
        }
        if (progress.hasCopyFilesProgress()) {
            builder.setCopyFilesProgress(new CopyFilesProgressDelta(progress.getCopyFilesProgress(), negate)
                    .applyDelta(progress.getCopyFilesProgress()));
        }
        if (progress.hasDeleteFilesProgress()) {
            builder.setDeleteFilesProgress(new DeleteFilesProgressDelta(progress.getDeleteFilesProgress(), negate)
                    .apply(progress.getDeleteFilesProgress()));
        }
        if (progress.hasEraseVolumeProgress()) {
            builder.setEraseVolumeProgress(new EraseVolumeProgressDelta(progress.getEraseVolumeProgress(), negate)
                    .apply(progress.getEraseVolumeProgress()));
        }
        if (progress.hasEraseSnapshotProgress()) {
            builder.setEraseSnapshotProgress(new EraseSnapshotProgressDelta(progress.getEraseSnapshotProgress(), negate)
                    .apply(progress.getEraseSnapshotProgress()));
        }
        // Collected metrics are rewritten only when negating; with keepFullProgress they are
        // carried over as copied, and MetricsDelta gets the single progress here, not an old and
        // new pair.
        if (negate && progress.hasCollectedMetrics()) {
            builder.setCollectedMetrics(new MetricsDelta(progress.getCollectedMetrics())
                    .applyDelta(progress.getCollectedMetrics()));
        }
        return builder.build();
    }

    /** @return the root task's progress with this change of one of its tasks added */
    public TaskProgress applyTo(TaskProgress rootProgress) {
        // Skips building a new message when nothing changed.
        if (isEmpty()) {
            return rootProgress;
        }
        TaskProgress.Builder builder = rootProgress.toBuilder();
        if (oldState != newState) {
            SuperTaskProgressDelta subTasks = new SuperTaskProgressDelta(oldState, newState,
                    newState == State.FAILED || oldState == State.FAILED ? taskName : null);
            builder.setSuperTaskProgress(subTasks.apply(rootProgress.getSuperTaskProgress()));
        }
        // Both versions are checked because a kind set only in the old version must still produce
        // a delta: the getter on the unset new side returns the protobuf default instance, so the
        // old values are taken back out of the root. Kinds set in neither version keep the root's
        // values.
        if (oldProgress.hasFileProgress() || newProgress.hasFileProgress()) {
            builder.setFileProgress(new TaskFileProgressDelta(oldProgress.getFileProgress(),
                    newProgress.getFileProgress()).apply(rootProgress.getFileProgress()));
        }
        if (oldProgress.hasVolumeProgress() || newProgress.hasVolumeProgress()) {
            builder.setVolumeProgress(new VolumeProgressDelta(oldProgress.getVolumeProgress(),
                    newProgress.getVolumeProgress()).applyTo(rootProgress.getVolumeProgress()));
        }
        if (oldProgress.hasPlacementProgress() || newProgress.hasPlacementProgress()) {
            builder.setPlacementProgress(new PlacementProgressDelta(oldProgress.getPlacementProgress(),
                    newProgress.getPlacementProgress()).apply(rootProgress.getPlacementProgress()));
        }
        if (oldProgress.hasScrubProgress() || newProgress.hasScrubProgress()) {
            builder.setScrubProgress(new ScrubProgressDelta(oldProgress.getScrubProgress(),
                    newProgress.getScrubProgress()).apply(rootProgress.getScrubProgress()));
        }
        if (oldProgress.hasCopyFilesProgress() || newProgress.hasCopyFilesProgress()) {
            builder.setCopyFilesProgress(new CopyFilesProgressDelta(oldProgress.getCopyFilesProgress(),
                    newProgress.getCopyFilesProgress()).applyDelta(rootProgress.getCopyFilesProgress()));
        }
        if (oldProgress.hasDeleteFilesProgress() || newProgress.hasDeleteFilesProgress()) {
            builder.setDeleteFilesProgress(new DeleteFilesProgressDelta(oldProgress.getDeleteFilesProgress(),
                    newProgress.getDeleteFilesProgress()).apply(rootProgress.getDeleteFilesProgress()));
        }
        if (oldProgress.hasEraseVolumeProgress() || newProgress.hasEraseVolumeProgress()) {
            builder.setEraseVolumeProgress(new EraseVolumeProgressDelta(oldProgress.getEraseVolumeProgress(),
                    newProgress.getEraseVolumeProgress()).apply(rootProgress.getEraseVolumeProgress()));
        }
        if (oldProgress.hasEraseSnapshotProgress() || newProgress.hasEraseSnapshotProgress()) {
            builder.setEraseSnapshotProgress(new EraseSnapshotProgressDelta(oldProgress.getEraseSnapshotProgress(),
                    newProgress.getEraseSnapshotProgress()).apply(rootProgress.getEraseSnapshotProgress()));
        }
        // Unlike in reverse, metrics here take an old-to-new delta like every other kind.
        if (oldProgress.hasCollectedMetrics() || newProgress.hasCollectedMetrics()) {
            builder.setCollectedMetrics(new MetricsDelta(oldProgress.getCollectedMetrics(),
                    newProgress.getCollectedMetrics()).applyDelta(rootProgress.getCollectedMetrics()));
        }
        return builder.build();
    }

    @Override
    public String toString() {
        // Shows the task name and state transition only, not the progress.
        return taskName + " " + oldState + " -> " + newState;
    }
}

/*
 * Feeds a MaintenanceTaskIndex three states of one task, SCHEDULED, RUNNING and FINISHED, with
 * rising begin timestamps. The test checks that the runnable set and the active ids of the task's
 * type hold one entry, the newest, and that both are empty after the finished state.
 */
package com.peldavik.systemstate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The task index: a task's newer state replaces its older one in the runnable set and in the
 * active ids of its type.
 */
class MaintenanceTaskIndexTest {

    /**
     * Every entry shares one task id and type, so the index sees each call's result as another
     * state of the same task; only the state and begin time vary.
     */
    private static TaskEntry entry(State state, long beginMs) {
        return new TaskEntry(PersistentTaskState.newBuilder()
                .setTaskDescriptor(TaskDescriptor.newBuilder()
                        .setTaskId("0000000007")
                        .setTaskType(TaskType.ENFORCE_VOLUME_FILE_PLACEMENT))
                .setTaskState(state)
                .setTaskProgress(TaskProgress.newBuilder().setBeginTimestampMs(beginMs))
                .build(), null);
    }

    @Test
    void runningStateReplacesScheduledStateOfTheSameTask() {
        MaintenanceTaskIndex index = new MaintenanceTaskIndex();
        TaskEntry scheduled = entry(State.SCHEDULED, 100);
        TaskEntry running = entry(State.RUNNING, 200);
        assertTrue(index.addTask(scheduled));
        // addTask also returns true for a newer state of a task it already holds.
        assertTrue(index.addTask(running));

        // Copied into a List so the single entry can be read by index.
        List<TaskEntry> runnable = List.copyOf(index.getRunnableTasks());
        assertEquals(1, runnable.size());
        // assertSame shows the index keeps the very object added, not a copy.
        assertSame(running, runnable.get(0));
        assertEquals(State.RUNNING, runnable.get(0).getTaskState());
        assertEquals(1, index.getActiveTaskIds(TaskType.ENFORCE_VOLUME_FILE_PLACEMENT).size());

        // The return value is not checked; the finished state must clear both views.
        index.addTask(entry(State.FINISHED, 300));
        assertTrue(index.getRunnableTasks().isEmpty());
        assertTrue(index.getActiveTaskIds(TaskType.ENFORCE_VOLUME_FILE_PLACEMENT).isEmpty());
    }
}

/*
 * Starts a registry database in the temporary folder, builds the tables through DirectoryTables as
 * the registry does, and puts a TaskRecordStore over the task table and two of its indexes. Each
 * test writes its tasks in one batch through persistTask and commits. It then reads them back by a
 * different path: by running target, by the scraper's paged walk over sub-task ids, or by the
 * cursor-driven walk of updateTasks.
 */
package com.peldavik.registry.database.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.definition.DirectoryTables;

import com.peldavik.maintenance.TaskId;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The task records of a registry database kept in a folder, with its tables as the registry sets them up. */
class TaskRecordStoreTest {

    @TempDir
    File dir;

    private DatabaseSystemApi system;
    private Table2 taskTable;
    private TaskRecordStore store;

    @BeforeEach
    void startDatabase() throws Exception {
        system = TestRegistryDatabase.start(dir);
        DirectoryTables tables = new DirectoryTables(new Database(system.getStore(), "registry"),
                new UpdateListener(new ReplicaStatus(Runnable::run), Runnable::run));
        taskTable = tables.getTable(TableHandle.MAINTENANCE_TASKS);
        // The two secondary tables index the task table by target and by the target a task runs
        // at.
        store = new TaskRecordStore(taskTable,
                tables.getSecondaryTable(TableHandle.MAINTENANCE_TASK_TARGET_INDEX),
                tables.getSecondaryTable(TableHandle.MAINTENANCE_TASK_RUNNING_AT_INDEX));
    }

    @AfterEach
    void stopDatabase() throws Exception {
        system.shutdown();
    }

    @Test
    void theTasksOfATargetAreThoseRunningThere() throws Exception {
        // try-with-resources closes the batch after the commit, and also when persistTask throws
        // before it.
        try (DatabaseTransaction tx = taskTable.newBatch()) {
            for (String taskId : new String[] {"1", "1.1", "2"}) {
                MaintenanceTask task = new MaintenanceTask(MAINTENANCEDATAMODEL.PersistentTaskState.newBuilder()
                        .setTaskDescriptor(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder().setTaskId(taskId)
                                .setTaskType(MAINTENANCEDATAMODEL.TaskType.CLEANUP_DATA_DEVICE))
                        .setTaskState(State.SCHEDULED).build());
                // Tasks 1 and 1.1 run at device-1 and task 2 runs at device-2, so the expected
                // result for device-1 is {1, 1.1}.
                task.setRunning(taskId.equals("2") ? "device-2" : "device-1");
                store.persistTask(task, tx);
            }
            tx.commit();
        }

        List<MAINTENANCEDATAMODEL.PersistentTaskState> tasks = store.listTasksForTarget("device-1", null);

        // Collecting the ids into a TreeSet makes the comparison independent of the order in which
        // listTasksForTarget returns tasks.
        Set<String> taskIds = new TreeSet<>();
        for (MAINTENANCEDATAMODEL.PersistentTaskState task : tasks) {
            taskIds.add(task.getTaskDescriptor().getTaskId());
        }
        assertEquals(new TreeSet<>(Arrays.asList("1", "1.1")), taskIds);
    }

    @Test
    void theScraperWalkVisitsTheTasksOfEveryTarget() throws Exception {
        try (DatabaseTransaction tx = taskTable.newBatch()) {
            for (String taskId : new String[] {"1.1", "1.2", "1.3"}) {
                MaintenanceTask task = new MaintenanceTask(MAINTENANCEDATAMODEL.PersistentTaskState.newBuilder()
                        .setTaskDescriptor(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder().setTaskId(taskId)
                                .setTaskType(MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE))
                        .setTaskState(State.SCHEDULED).build());
                // substring(2) drops the "1." prefix, so tasks 1.1, 1.2 and 1.3 run at device-1,
                // device-2 and device-3.
                task.setRunning("device-" + taskId.substring(2));
                store.persistTask(task, tx);
            }
            // a scheduled meta task is kept at the empty target
            MaintenanceTask rootTask = new MaintenanceTask(MAINTENANCEDATAMODEL.PersistentTaskState.newBuilder()
                    .setTaskDescriptor(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder().setTaskId("2")
                            .setTaskType(MAINTENANCEDATAMODEL.TaskType.FSTRIM))
                    .setTaskState(State.QUEUED).build());
            // Unlike the sub-tasks above, rootTask gets no setRunning call.
            rootTask.activate();
            store.persistTask(rootTask, tx);
            tx.commit();
        }

        // as the scraper's round does: the first batch, then the batch after the target of the last one
        Set<String> visited = new TreeSet<>();
        // null asks for the first batch. Each later call passes the running target of the previous
        // batch's last task as the point to go on from.
        List<TaskId> batch = store.loadSubTaskIds(null);
        // The limit of 10 rounds ends the loop even if the walk never returns an empty batch. A
        // walk that keeps repeating then fails the assertion instead of hanging.
        for (int round = 0; !batch.isEmpty() && round < 10; round++) {
            String target = null;
            for (TaskId taskId : batch) {
                MAINTENANCEDATAMODEL.PersistentTaskState task =
                        (MAINTENANCEDATAMODEL.PersistentTaskState) taskTable.get(taskId.toString());
                visited.add(task.getTaskDescriptor().getTaskId());
                // When the inner loop ends, target holds the running target of the batch's last
                // task, which is the cursor for the next call.
                target = task.getRunningAtRpcTarget();
            }
            batch = store.loadSubTaskIds(target);
        }
        // The expected set includes task 2, which has no running target, so the walk must reach
        // tasks kept at the empty target too.
        assertEquals(new TreeSet<>(Arrays.asList("1.1", "1.2", "1.3", "2")), visited);
    }

    @Test
    void theTaskListingGoesOnFromItsCursor() throws Exception {
        try (DatabaseTransaction tx = taskTable.newBatch()) {
            for (String taskId : new String[] {"1", "2", "3"}) {
                MaintenanceTask task = new MaintenanceTask(MAINTENANCEDATAMODEL.PersistentTaskState.newBuilder()
                        .setTaskDescriptor(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder().setTaskId(taskId)
                                .setTaskType(MAINTENANCEDATAMODEL.TaskType.FSTRIM))
                        .setTaskState(State.QUEUED).build());
                // All three tasks are activated, and none gets a running target.
                task.activate();
                store.persistTask(task, tx);
            }
            tx.commit();
        }

        // as GetTasks lists all tasks from the request's batch cursor on
        List<TaskId> listed = new ArrayList<>();
        // With an empty list and cursor "2", the callback must see tasks 2 and 3 only, so task 1,
        // which lies before the cursor, is skipped.
        store.updateTasks(Collections.emptyList(), TaskId.parse("2"), task -> {
            listed.add(task.getId());
            return false;
        });
        // A List is compared here, not a set, so the tasks must also arrive in id order.
        assertEquals(Arrays.asList(TaskId.parse("2"), TaskId.parse("3")), listed);
    }
}

/*
 * Drives task starts through a StatusComponentWrapper that joins a TaskStatusPage with an
 * ApiRequestHandler, which runs on a MaintenanceTaskExecutor over a one-thread scheduled pool.
 * Each test sets the upgrade command through GlobalConstants overrides, starts a release-rollout
 * task and then polls its state until the task ends. tearDown stops the pool and clears the
 * overrides.
 */
package com.peldavik.api.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ScheduledDispatcher;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.proto.MAINTENANCE;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.statusserver.TaskStatusPage;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ApiRequestHandlerTest {

    private final ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
    /**
     * Built per test instance under JUnit's default lifecycle, so each test gets its own pool and
     * task table.
     */
    private final StatusComponentWrapper tasks = new StatusComponentWrapper(new TaskStatusPage(),
            new ApiRequestHandler(new MaintenanceTaskExecutor(new ScheduledDispatcher(pool, -3))));

    @AfterEach
    void tearDown() {
        // GlobalConstants is a shared singleton, so overrides left in place would leak into later
        // tests. shutdownNow also interrupts any task that is still running.
        pool.shutdownNow();
        GlobalConstants.getInstance().setOverrideValues(Collections.emptyMap());
    }

    private static MAINTENANCE.StartTaskRequest start(String id, MAINTENANCEDATAMODEL.TaskType type) {
        return MAINTENANCE.StartTaskRequest.newBuilder().setTaskDescriptor(
                MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder().setTaskId(id).setTaskType(type)).build();
    }

    /**
     * Polls the first state returned for the id up to 200 times, sleeping 50 ms between polls,
     * about 10 seconds in all. It returns on FINISHED or FAILED, and any other state keeps it
     * waiting.
     */
    private MAINTENANCEDATAMODEL.TaskState.State stateAfterRun(String id) throws InterruptedException {
        MAINTENANCE.QueryTaskRequest query = MAINTENANCE.QueryTaskRequest.newBuilder().addTaskId(id).build();
        for (int i = 0; i < 200; i++) {
            MAINTENANCEDATAMODEL.TaskState.State state =
                    tasks.queryTask(query).iterator().next().getTaskState();
            if (state == MAINTENANCEDATAMODEL.TaskState.State.FINISHED
                    || state == MAINTENANCEDATAMODEL.TaskState.State.FAILED) {
                return state;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("task " + id + " did not end");
    }

    @Test
    void releaseRolloutRunsTheUpgradeCommandOnTheGivenExecutor() throws Exception {
        // The override sets the command that the rollout runs. true exits with success, so this
        // task must end FINISHED.
        GlobalConstants.getInstance().setOverrideValues(
                Collections.singletonMap("releaseRollout.upgradeCommand", "true"));
        tasks.startTask(start("rollout1", MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUT));
        assertEquals(MAINTENANCEDATAMODEL.TaskState.State.FINISHED, stateAfterRun("rollout1"));

        // A failing upgrade command fails the task.
        GlobalConstants.getInstance().setOverrideValues(
                Collections.singletonMap("releaseRollout.upgradeCommand", "false"));
        // A new id keeps this task apart from the first one in the task table.
        tasks.startTask(start("rollout2", MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUT));
        assertEquals(MAINTENANCEDATAMODEL.TaskState.State.FAILED, stateAfterRun("rollout2"));
    }

    @Test
    void otherTaskTypesAreRefused() {
        // startTask itself throws for a MAKE_DEVICE task, so the refusal reaches the caller
        // directly.
        assertThrows(ErrorResponseException.class,
                () -> tasks.startTask(start("scrub1", MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICE)));
    }
}

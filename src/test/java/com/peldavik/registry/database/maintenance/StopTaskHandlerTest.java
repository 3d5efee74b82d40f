/*
 * Calls the private static StopTaskHandler.finalizeTask through reflection, passing a CANCELING
 * task that runs at a target and a reported CANCELED state. It then checks that the task took the
 * reported state, lost its running target, and is no longer eligible for the stop handler.
 */
package com.peldavik.registry.database.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** The stop handler's finalizing of a task the target has stopped. */
class StopTaskHandlerTest {

    @Test
    void aTaskTheTargetReportsCanceledIsNoLongerRunningThere() throws Exception {
        MaintenanceTask task = new MaintenanceTask(MAINTENANCEDATAMODEL.PersistentTaskState.newBuilder()
                .setTaskDescriptor(MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder().setTaskId("1.1"))
                .setTaskState(State.CANCELING).setRunningAtRpcTarget("device-1").build());
        Method finalizeTask = StopTaskHandler.class.getDeclaredMethod("finalizeTask",
                MaintenanceTask.class, MAINTENANCEDATAMODEL.TaskState.class);
        // setAccessible is needed because finalizeTask is private.
        finalizeTask.setAccessible(true);

        // invoke takes null as receiver because finalizeTask is static.
        finalizeTask.invoke(null, task, MAINTENANCEDATAMODEL.TaskState.newBuilder()
                .setTaskState(State.CANCELED).build());

        assertEquals(State.CANCELED, task.getTaskState());
        assertFalse(task.hasRunningTarget());
        assertFalse(new StopTaskHandler(null).isEligible(task));
    }
}

package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MAINTENANCEDATAMODEL;

import java.util.Set;

/**
 * Builds the executable form of the maintenance tasks a service runs; the service's
 * {@link StatusComponentWrapper} asks it for each task the registry starts there.
 */
public interface TaskFactory {

    /** The task types this service can run; others are refused at start. */
    Set<MAINTENANCEDATAMODEL.TaskType> getSupportedTaskTypes();

    /**
     * Builds the task of the descriptor, resuming from the continuation cursor and progress of an
     * earlier run (empty for a fresh start). The task is not started yet.
     *
     * @throws ErrorResponseException if the task cannot run here (e.g. its volume is not open here)
     */
    TaskExecution createTask(StatusComponentWrapper statusWrapper,
            MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor,
            ByteString continuationCursor,
            MAINTENANCEDATAMODEL.TaskProgress continuationProgress) throws ErrorResponseException;
}

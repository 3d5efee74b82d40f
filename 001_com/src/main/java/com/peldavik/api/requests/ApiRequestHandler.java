package com.peldavik.api.requests;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.StatusComponentWrapper;
import com.peldavik.maintenance.TaskExecution;
import com.peldavik.maintenance.TaskFactory;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;

import java.util.Collections;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * The maintenance tasks of a service that runs none of its own (the API service, the web console):
 * its maintenance RPC interface answers status queries, and refuses every task type.
 */
public class ApiRequestHandler implements TaskFactory {

    public ApiRequestHandler(MaintenanceTaskExecutor executor) {
    }

    @Override
    public Set<MAINTENANCEDATAMODEL.TaskType> getSupportedTaskTypes() {
        return Collections.emptySet();
    }

    @Override
    @SneakyThrows
    public TaskExecution createTask(StatusComponentWrapper statusWrapper,
            MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor, ByteString continuationCursor,
            MAINTENANCEDATAMODEL.TaskProgress continuationProgress) {
        throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                "This service runs no maintenance tasks (%s)", taskDescriptor.getTaskType());
    }
}

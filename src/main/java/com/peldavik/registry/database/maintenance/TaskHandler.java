package com.peldavik.registry.database.maintenance;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.systemstate.TaskRecord;

import java.util.List;

/**
 * One step of the task scraper: the tasks in the state it handles are handed to it in batches.
 */
public interface TaskHandler {

    /** Tag of the handler's latency metric. */
    String getMetricQualifier();

    /** @return true if the task is in a state this handler acts on */
    boolean isEligible(TaskRecord entry);

    /**
     * Acts on the given tasks ({@link com.peldavik.maintenance.TaskId}s).
     *
     * @throws ErrorResponseException on a fatal database error
     */
    void handleTasks(List taskIds) throws ErrorResponseException;
}

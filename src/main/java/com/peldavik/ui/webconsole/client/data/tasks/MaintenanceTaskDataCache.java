package com.peldavik.ui.webconsole.client.data.tasks;

import com.peldavik.ui.webconsole.client.XssuiServiceAsync;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation of {@code MaintenanceTaskRepository}. Provides data and data state for
 * maintenance task.
 */
@Singleton
public class MaintenanceTaskDataCache extends TaskDataCache implements MaintenanceTaskRepository {

    /**
     * Singleton that adds nothing to the task cache; it only makes the generic task model
     * injectable under the maintenance repository type.
     */
    @Inject
    public MaintenanceTaskDataCache(XssuiServiceAsync rpcService) {
        super(rpcService);
    }
}

/*
 * Feeds the shared task list view with maintenance tasks. Each of the four overridden data methods
 * (the complete task map, the group ids, the task ids of one group and one group's summary)
 * forwards its task group type and group id unchanged to the injected maintenance task repository
 * and returns that result directly. All other constructor arguments go straight to the base class.
 * This class adds no behavior of its own; the repository it reads from is the only thing that
 * separates it from the data mover list.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.data.tasks.MaintenanceTaskRepository;
import com.peldavik.ui.webconsole.client.ui.tasks.group.GroupSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Implementation of the maintenance task list.
 */
public class MaintenanceTaskListViewImpl extends TaskListViewImpl
        implements MaintenanceTaskListView {

    /**
     * The single data source for every overridden method; it is set once by the constructor.
     */
    private MaintenanceTaskRepository taskRepository;

    /**
     * Built by dependency injection, so all arguments come from the injector's bindings.
     */
    @Inject
    public MaintenanceTaskListViewImpl(
            EventBus eventBus,
            TenantResolver tenantResolver,
            VolumeResolver volumeResolver,
            DeviceRepository deviceRepository,
            MaintenanceTaskRepository taskRepository,
            ExternalStorageResolver externalStorageResolver,
            UserPrivileges userPrivileges) {
        super(eventBus, tenantResolver, volumeResolver, deviceRepository,
              externalStorageResolver, userPrivileges);
        this.taskRepository = taskRepository;
    }

    @Override
    protected Map<String, TaskInfo> getCompleteDataMapFromCache(TaskInfo.TaskGroupType taskGroupType) {
        return this.taskRepository.getCompleteDataMap(taskGroupType);
    }

    @Override
    protected Set<String> getGroupIds(TaskInfo.TaskGroupType taskGroupType) {
        return this.taskRepository.getGroupIds(taskGroupType);
    }

    @Override
    protected Collection<String> getTaskIdsForGroup(TaskInfo.TaskGroupType taskGroupType, String groupId) {
        // Both the group type and the group id pass through unchanged; the lookup happens entirely
        // in the repository.
        return this.taskRepository.getTaskIdsForGroup(taskGroupType, groupId);
    }

    @Override
    protected GroupSummary getGroupSummaryById(TaskInfo.TaskGroupType taskGroupType, String groupId) {
        return this.taskRepository.getGroupSummaryById(taskGroupType, groupId);
    }

}

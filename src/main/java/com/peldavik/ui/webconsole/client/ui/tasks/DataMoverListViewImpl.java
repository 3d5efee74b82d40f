/*
 * Feeds the shared task list view with data mover tasks. Each of the four overridden data methods
 * (the complete task map, the group ids, the task ids of one group and one group's summary)
 * forwards its task group type and group id unchanged to the injected data mover repository and
 * returns that result as is. All other constructor arguments go straight to the base class. This
 * class adds no behavior of its own; the repository it reads from is the only thing that separates
 * it from the maintenance task list.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.data.tasks.DataMoverRepository;
import com.peldavik.ui.webconsole.client.ui.tasks.group.GroupSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Data mover view.
 */
public class DataMoverListViewImpl extends TaskListViewImpl implements DataMoverListView {

    /**
     * The single data source for every overridden method; it is set once by the constructor.
     */
    private DataMoverRepository dataMoverRepository;

    /**
     * Built by dependency injection, so all arguments come from the injector's bindings.
     */
    @Inject
    public DataMoverListViewImpl(
            EventBus eventBus,
            TenantResolver tenantResolver,
            VolumeResolver volumeResolver,
            DeviceRepository deviceRepository,
            DataMoverRepository dataMoverRepository,
            ExternalStorageResolver externalStorageResolver,
            UserPrivileges userPrivileges) {
        super(eventBus, tenantResolver, volumeResolver, deviceRepository,
              externalStorageResolver, userPrivileges);
        this.dataMoverRepository = dataMoverRepository;
    }

    @Override
    protected Map<String, TaskInfo> getCompleteDataMapFromCache(TaskInfo.TaskGroupType taskGroupType) {
        // Returns the repository's map for the given group type directly, with no filtering or
        // copying here.
        return this.dataMoverRepository.getCompleteDataMap(taskGroupType);
    }

    @Override
    protected Set<String> getGroupIds(TaskInfo.TaskGroupType taskGroupType) {
        // Group ids are looked up per group type; the view gets whatever set the repository holds.
        return this.dataMoverRepository.getGroupIds(taskGroupType);
    }

    @Override
    protected Collection<String> getTaskIdsForGroup(TaskInfo.TaskGroupType taskGroupType,
                                                    String groupId) {
        return this.dataMoverRepository.getTaskIdsForGroup(taskGroupType, groupId);
    }

    @Override
    protected GroupSummary getGroupSummaryById(TaskInfo.TaskGroupType taskGroupType, String groupId) {
        return this.dataMoverRepository.getGroupSummaryById(taskGroupType, groupId);
    }

}

package com.peldavik.ui.webconsole.client.data.tasks;

import com.peldavik.ui.webconsole.client.ui.tasks.group.GroupSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Facade for repository of task data. From here we can get task data and its
 * state.
 */
public interface TaskRepository {

    /**
     * Complete task map. If data not fetched yet it will be empty
     */
    Map<String, TaskInfo> getCompleteDataMap(TaskInfo.TaskGroupType groupType);

    /**
     * Get task group summary by task group id. If no summary exists for the group, returns null
     */
    GroupSummary getGroupSummaryById(TaskInfo.TaskGroupType groupBy, String groupId);

    /**
     * Set of task group ids available
     */
    Set<String> getGroupIds(TaskInfo.TaskGroupType groupBy);

    /**
     * Return tasks for a group, using group type and id. If no tasks exist for the group, returns null
     */
    Collection<String> getTaskIdsForGroup(TaskInfo.TaskGroupType groupBy, String groupByID);
}

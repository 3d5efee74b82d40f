/*
 * Caches the task list fetched through the async RPC service and indexes it for grouped views: by
 * task id, and by status, owner and type group ids. TaskDataModel sends a GetTaskListRequest
 * through rpcService.getTasks. When given a task list in onDataAvailable, it rebuilds all four
 * maps and stores, per caller and per group type, a hash of the group-to-task pairs in a
 * CacheStateMap. That per-caller state is set up by initCallerCacheStateIfNeeded, checked by
 * hasDataStateChanged and synced by syncCallerCacheStateIfNeeded. The outer class casts its model
 * to TaskDataModel and picks the map that matches a TaskGroupType.
 */
package com.peldavik.ui.webconsole.client.data.tasks;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.CacheState;
import com.peldavik.ui.webconsole.client.data.CacheStateMap;
import com.peldavik.ui.webconsole.client.data.DataModelCache;
import com.peldavik.ui.webconsole.client.data.HasMaintainableDataState;
import com.peldavik.ui.webconsole.client.data.Hasher;
import com.peldavik.ui.webconsole.client.ui.tasks.group.GroupSummary;
import com.peldavik.ui.webconsole.shared.tasks.GetTaskListRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskGroupType;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Implementation of {@code TaskRepository}. Provides data
 * and data state for tasks
 */
public class TaskDataCache extends
    DataModelCache<GetTaskListRequest, List<TaskInfo>> implements TaskRepository,
    HasMaintainableDataState {

    /**
     * Owns the index maps, which are filled only in onDataAvailable and returned uncopied, so
     * readers see them change on every rebuild.
     */
    private static class TaskDataModel extends AbstractDataModel<GetTaskListRequest,
        List<TaskInfo>> implements HasMaintainableDataState {

        private final XssuiServiceAsync rpcService;

        /**
         * Descriptor names under which per-caller state is kept, one per group type;
         * onDataAvailable updates exactly these three names.
         */
        private static final ImmutableList<String> CACHE_DESCRIPTORS =
            ImmutableList.of(TaskGroupType.STATUS.name(),
                TaskGroupType.OWNER.name(),
                TaskGroupType.TYPE.name());

        private final CacheStateMap cacheStateMap;
        private final Map<String, TaskInfo> taskByIdMap;
        private final Map<String, GroupSummary> groupByStatusSummaryMap;
        /**
         * Summaries keyed by owner group id, returned by getGroupByOwnerSummaryMap.
         */
        private final Map<String, GroupSummary> groupByStatusOwnerMap;
        /**
         * Summaries keyed by type group id, returned by getGroupByTypeSummaryMap.
         */
        private final Map<String, GroupSummary> groupByStatusTypeMap;

        public TaskDataModel(XssuiServiceAsync rpcService) {
            this.rpcService = rpcService;
            this.cacheStateMap = new CacheStateMap();
            this.taskByIdMap = new HashMap<>();
            this.groupByStatusSummaryMap = new HashMap<>();
            this.groupByStatusOwnerMap = new HashMap<>();
            this.groupByStatusTypeMap = new HashMap<>();
        }

        @Override
        public void sendInternalRequest(GetTaskListRequest request,
            AsyncCallback<List<TaskInfo>> callback) {
            // A null request fails here with a NullPointerException carrying this message before
            // any RPC is sent; otherwise the callback goes straight to getTasks.
            Preconditions
                .checkNotNull(request, "Error: (TaskDataCache) sendInternalRequest method got an EMPTY request");
            rpcService.getTasks(request, callback);
        }

        @Override
        public boolean keysAreEqual(GetTaskListRequest request, GetTaskListRequest otherRequest) {
            // Null keys throw NullPointerException instead of comparing unequal; equality itself
            // is left to GetTaskListRequest.equals.
            Preconditions.checkNotNull(request);
            Preconditions.checkNotNull(otherRequest);
            return request.equals(otherRequest);
        }

        @Override
        public boolean hasDataStateChanged(String callerId, String cacheDescriptor) {
            // No recorded state for this caller and descriptor counts as unchanged, so a caller
            // that was never initialized is never told to refresh.
            CacheState state = cacheStateMap.get(callerId, cacheDescriptor);
            if (state == null) {
                return false;
            } else {
                return state.hasChanged();
            }
        }

        @Override
        public void initCallerCacheStateIfNeeded(String callerId) {
            // Each of the three descriptors is initialized separately for this caller.
            for (String cacheDescriptor : CACHE_DESCRIPTORS) {
                cacheStateMap.initCallerCacheStateIfNotExist(callerId, cacheDescriptor);
            }
        }

        @Override
        public void syncCallerCacheStateIfNeeded(String callerId) {
            cacheStateMap.syncCallerCacheStateIfNeeded(callerId, CACHE_DESCRIPTORS);
        }

        @Override
        protected void onDataAvailable(List<TaskInfo> tasks, String callerId) {
            // All four maps are cleared first, so a rebuild never mixes in tasks from an earlier
            // list, and a null list leaves them all empty.
            taskByIdMap.clear();
            groupByStatusSummaryMap.clear();
            groupByStatusOwnerMap.clear();
            groupByStatusTypeMap.clear();

            if (tasks == null) {
                // A null list records 0 for every group type of this caller, instead of a hash.
                cacheStateMap.updateCallerCacheState(callerId, TaskGroupType.STATUS.name(), 0);
                cacheStateMap.updateCallerCacheState(callerId, TaskGroupType.OWNER.name(), 0);
                cacheStateMap.updateCallerCacheState(callerId, TaskGroupType.TYPE.name(), 0);
                return;
            }

            // hasher for task groups
            Hasher.GroupHasher groupByStatusHasher = new Hasher.GroupHasher();
            // One hasher per grouping, fed only with (group id, task id) pairs whose group id is
            // not null.
            Hasher.GroupHasher groupByOwnerHasher = new Hasher.GroupHasher();
            Hasher.GroupHasher groupByTypeHasher = new Hasher.GroupHasher();

            for (TaskInfo task : tasks) {
                // If two tasks share an id, the later one replaces the earlier here, while both
                // still feed the group summaries below.
                taskByIdMap.put(task.getTaskId(), task);

                // update summary of group by status
                String groupByStatusId = task.extractGroupIdByGroupType(TaskGroupType.STATUS);
                // HashMap accepts a null key, so a task with no status group id is still
                // summarized under null but left out of the hasher; for example, tasks t1 and t2
                // both in group S give one summary under S, updated twice, and hasher pairs (S,t1)
                // and (S,t2).
                GroupSummary groupByStatusSummary = groupByStatusSummaryMap.get(groupByStatusId);
                if (groupByStatusSummary == null) {
                    groupByStatusSummary = new GroupSummary();
                    groupByStatusSummaryMap.put(groupByStatusId, groupByStatusSummary);
                }
                groupByStatusSummary.updateSummary(task);
                if (groupByStatusId != null) {
                    // update group hasher
                    groupByStatusHasher.addKeyIdPair(groupByStatusId, task.getTaskId());
                }

                // update summary of group by owner
                String groupByOwnerId = task.extractGroupIdByGroupType(TaskGroupType.OWNER);
                // Same get-or-create step as for status, keyed by owner group id.
                GroupSummary ownerSummary = groupByStatusOwnerMap.get(groupByOwnerId);
                if (ownerSummary == null) {
                    ownerSummary = new GroupSummary();
                    groupByStatusOwnerMap.put(groupByOwnerId, ownerSummary);
                }
                ownerSummary.updateSummary(task);

                if (groupByOwnerId != null) {
                    // update group hasher
                    groupByOwnerHasher.addKeyIdPair(groupByOwnerId, task.getTaskId());
                }

                // update summary of group by type
                String groupByTypeId = task.extractGroupIdByGroupType(TaskGroupType.TYPE);
                // Same get-or-create step, keyed by type group id.
                GroupSummary typeSummary = groupByStatusTypeMap.get(groupByTypeId);
                if (typeSummary == null) {
                    typeSummary = new GroupSummary();
                    groupByStatusTypeMap.put(groupByTypeId, typeSummary);
                }
                typeSummary.updateSummary(task);

                if (groupByTypeId != null) {
                    // update group hasher
                    groupByTypeHasher.addKeyIdPair(groupByTypeId, task.getTaskId());
                }

            }

            // Hashes are taken only after every task has been added, then stored per caller for
            // each descriptor, which is the state hasDataStateChanged later consults.
            int statusHashCode = groupByStatusHasher.generateHashCode();
            int ownerHashCode = groupByOwnerHasher.generateHashCode();
            int typeHashCode = groupByTypeHasher.generateHashCode();
            cacheStateMap
                .updateCallerCacheState(callerId, TaskGroupType.STATUS.name(), statusHashCode);
            cacheStateMap.updateCallerCacheState(callerId, TaskGroupType.OWNER.name(), ownerHashCode);
            cacheStateMap.updateCallerCacheState(callerId, TaskGroupType.TYPE.name(), typeHashCode);
        }

        /**
         * Returns the live id map, not a copy.
         */
        Map<String, TaskInfo> getCompleteDataMap() {
            return this.taskByIdMap;
        }

        Map<String, GroupSummary> getGroupByStatusSummaryMap() {
            return groupByStatusSummaryMap;
        }

        public Map<String, GroupSummary> getGroupByOwnerSummaryMap() {
            return groupByStatusOwnerMap;
        }

        public Map<String, GroupSummary> getGroupByTypeSummaryMap() {
            return groupByStatusTypeMap;
        }
    }

    /**
     * Each instance builds its own TaskDataModel, so every subclass singleton keeps separate maps
     * and caller state.
     */
    public TaskDataCache(XssuiServiceAsync rpcService) {
        super(new TaskDataModel(rpcService));
    }

    @Override
    public boolean hasDataStateChanged(String callerId, String cacheDescriptor) {
        return ((TaskDataModel) this.dataModel).hasDataStateChanged(callerId, cacheDescriptor);
    }

    @Override
    public Map<String, TaskInfo> getCompleteDataMap(TaskGroupType groupType) {
        // The group type is only validated: all three known types return the same id map, and a
        // null group type fails on the switch with a NullPointerException.
        switch (groupType) {
            case OWNER:
            case STATUS:
            case TYPE:
                return ((TaskDataModel) this.dataModel).getCompleteDataMap();
            default:
                throw new IllegalStateException("Unknown task group type : " + groupType);
        }
    }

    @Override
    @Nullable
    public GroupSummary getGroupSummaryById(TaskGroupType groupBy, String groupId) {
        // Unknown group ids give null; a null groupId finds the summary of tasks whose extracted
        // group id was null.
        Map<String, GroupSummary> summaryMap = getSummaryMap(groupBy);
        if (summaryMap == null) {
            return null;
        }
        return summaryMap.get(groupId);
    }

    @Nullable
    private Map<String, GroupSummary> getSummaryMap(TaskGroupType groupBy) {
        Map<String, GroupSummary> summaryMap;
        // Maps each group type to its model map; any type outside OWNER, STATUS and TYPE throws
        // IllegalStateException.
        switch (groupBy) {
            case OWNER:
                summaryMap = ((TaskDataModel) this.dataModel).getGroupByOwnerSummaryMap();
                break;
            case STATUS:
                summaryMap = ((TaskDataModel) this.dataModel).getGroupByStatusSummaryMap();
                break;
            case TYPE:
                summaryMap = ((TaskDataModel) this.dataModel).getGroupByTypeSummaryMap();
                break;
            default:
                throw new IllegalStateException("Unknown task group type : " + groupBy);
        }
        return summaryMap;
    }

    @Override
    public Set<String> getGroupIds(TaskGroupType groupBy) {
        Map<String, GroupSummary> summaryMap = getSummaryMap(groupBy);
        if (summaryMap == null) {
            return Sets.newHashSet();
        }
        // The key set is a live view of the model map, so it changes when the data is rebuilt, and
        // removing from it removes summaries.
        return summaryMap.keySet();
    }

    @Override
    public Collection<String> getTaskIdsForGroup(TaskGroupType groupBy, String groupByID) {
        GroupSummary groupSummary;
        groupSummary = getGroupSummaryById(groupBy, groupByID);
        // Null when the group has no summary, otherwise the ids that its GroupSummary collected.
        return (groupSummary == null) ? null : groupSummary.getTaskIds();
    }

}

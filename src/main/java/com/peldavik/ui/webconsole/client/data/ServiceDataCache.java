/*
 * Caches service descriptors fetched over RPC and builds per-group summaries and per-caller change
 * tracking from them. The inner model sends each GetServiceRequest to getServices. When a list
 * arrives, it rebuilds the UUID-to-descriptor map, a UUID-to-name map and group summaries for the
 * server, service type and failure domain groupings. It then records one hash per group type
 * (NONE, SERVER, SERVICE_TYPE, FAILURE_DOMAIN) for the caller in a CacheStateMap and fires a
 * DataOutOfSyncEvent listing any targets that map reports as out of sync. The outer class only
 * forwards repository reads to the model.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.ui.services.group.GroupSummary;
import com.peldavik.ui.webconsole.shared.services.GetServiceRequest;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Service data cache object.
 */
@Singleton
public class ServiceDataCache
        extends DataModelCache<GetServiceRequest, List<ServiceDescriptor>>
        implements ServiceRepository, HasMaintainableDataState {
    private static class ServiceDataModel extends AbstractDataModel<GetServiceRequest, List<ServiceDescriptor>>
            implements HasMaintainableDataState {
        // Group types whose cache state is tracked per caller
        private static final ImmutableList<String> CACHE_DESCRIPTORS = ImmutableList.of(
                ServiceDescriptor.ServiceGroupType.NONE.name(),
                ServiceDescriptor.ServiceGroupType.SERVER.name(),
                ServiceDescriptor.ServiceGroupType.SERVICE_TYPE.name(),
                ServiceDescriptor.ServiceGroupType.FAILURE_DOMAIN.name());
        /**
         * Keyed by service UUID; a later descriptor with the same UUID replaces the earlier one.
         */
        private final Map<String, ServiceDescriptor> dataMap;
        /**
         * Group summaries keyed by group id, for server, service type and failure domain groups.
         */
        private final Map<String, GroupSummary> groupSummaryByGroupIdMap;
        /**
         * Keyed by service UUID, with each value taken from the descriptor's getServiceName.
         */
        private final Map<String, String> hostnameByUuidMap;
        private final XssuiServiceAsync rpcService;
        /**
         * Used only to fire DataOutOfSyncEvent after each result.
         */
        private final EventBus eventBus;
        /**
         * Looked up by caller id and group-type name; each result updates four entries for its
         * caller.
         */
        private final CacheStateMap cacheStateMap;

        public ServiceDataModel(XssuiServiceAsync rpcService,  EventBus eventBus) {
            this.rpcService = rpcService;
            this.eventBus = eventBus;
            cacheStateMap = new CacheStateMap();
            dataMap = new HashMap<>();
            hostnameByUuidMap = new HashMap<>();
            groupSummaryByGroupIdMap = new HashMap<>();
        }

        @Override
        public void sendInternalRequest(GetServiceRequest request,
                AsyncCallback<List<ServiceDescriptor>> callback) {
            Preconditions.checkNotNull(request,
                    "Error: (ClientDataCache) sendInternalRequest method got an EMPTY request");
            // The request is forwarded unchanged, and the given callback receives the descriptor
            // list.
            rpcService.getServices(request, callback);
        }

        @Override
        public boolean keysAreEqual(GetServiceRequest key1, GetServiceRequest key2) {
            Preconditions.checkNotNull(key1);
            Preconditions.checkNotNull(key2);
            return key1.equals(key2);
        }

        @Override
        public boolean hasDataStateChanged(String callerId, String targetId) {
            // No entry for this caller and group type means nothing has been tracked yet, which is
            // reported as unchanged (false).
            CacheState cacheState = cacheStateMap.get(callerId, targetId);
            if (cacheState == null) {
                return false;
            }
            return cacheState.hasChanged();
        }

        @Override
        public void initCallerCacheStateIfNeeded(String callerId) {
            // Iterate all the different group key and ensure that the caller will have an empty key
            // cache state so that if the group of nodes by key changes, it's identified as out of
            // sync.
            for (String groupType : CACHE_DESCRIPTORS) {
                // One call per entry in CACHE_DESCRIPTORS, so NONE, SERVER, SERVICE_TYPE and
                // FAILURE_DOMAIN are all seeded for the caller.
                cacheStateMap.initCallerCacheStateIfNotExist(callerId, groupType);
            }
        }

        @Override
        public void syncCallerCacheStateIfNeeded(String callerId) {
            // Passes the same four group types, so syncing covers exactly the types that init
            // seeds and onDataAvailable updates.
            cacheStateMap.syncCallerCacheStateIfNeeded(callerId, CACHE_DESCRIPTORS);
        }

        @Override
        protected void onDataAvailable(List<ServiceDescriptor> result, String callerId) {
            // All three maps are cleared before the null check, so a null result leaves them
            // empty.
            dataMap.clear();
            hostnameByUuidMap.clear();
            groupSummaryByGroupIdMap.clear();

            if (result == null) {
                // No data: reset the cache state hash of every group type to 0.
                cacheStateMap.updateCallerCacheState(
                        callerId, ServiceDescriptor.ServiceGroupType.NONE.name(), 0);
                cacheStateMap.updateCallerCacheState(
                        callerId, ServiceDescriptor.ServiceGroupType.SERVER.name(), 0);
                cacheStateMap.updateCallerCacheState(
                        callerId, ServiceDescriptor.ServiceGroupType.SERVICE_TYPE.name(), 0);
                cacheStateMap.updateCallerCacheState(
                        callerId, ServiceDescriptor.ServiceGroupType.FAILURE_DOMAIN.name(), 0);
                // The out-of-sync check and event also run on the null path, so a switch to no
                // data is still reported.
                List<String> outOfSync = cacheStateMap.getOutOfSyncTargets();
                if (!outOfSync.isEmpty()) {
                    eventBus.fireEvent(
                            new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.SERVICE, outOfSync));
                }
                return;
            }

            // Each GroupHasher collects (group id, service UUID) pairs for one grouping; NONE
            // needs no hasher because it hashes the UUID key set directly.
            Hasher.GroupHasher serverGroupHasher = new Hasher.GroupHasher();
            Hasher.GroupHasher serviceTypeHasher = new Hasher.GroupHasher();
            Hasher.GroupHasher failureDomainHasher = new Hasher.GroupHasher();
            for (ServiceDescriptor descriptor : result) {
                hostnameByUuidMap.put(descriptor.getServiceUuid(),
                        descriptor.getServiceName());
                dataMap.put(descriptor.getServiceUuid(), descriptor);
                // Each descriptor is filed under three groups; a GroupSummary is created the first
                // time a group id is seen and is then updated with every member.
                String serverGroupId = descriptor.extractGroupIdByGroupType(
                        ServiceDescriptor.ServiceGroupType.SERVER);
                GroupSummary serverGroup = groupSummaryByGroupIdMap.get(serverGroupId);
                if (serverGroup == null) {
                    serverGroup = new GroupSummary();
                    groupSummaryByGroupIdMap.put(serverGroupId, serverGroup);
                }
                serverGroup.updateSummary(descriptor);
                // The pair is added after the summary update, so the hash covers the same members
                // as the summary.
                serverGroupHasher.addKeyIdPair(serverGroupId, descriptor.getServiceUuid());
                String serviceTypeGroupId = descriptor.extractGroupIdByGroupType(
                        ServiceDescriptor.ServiceGroupType.SERVICE_TYPE);
                GroupSummary serviceTypeGroup = groupSummaryByGroupIdMap.get(serviceTypeGroupId);
                if (serviceTypeGroup == null) {
                    serviceTypeGroup = new GroupSummary();
                    groupSummaryByGroupIdMap.put(serviceTypeGroupId, serviceTypeGroup);
                }
                serviceTypeGroup.updateSummary(descriptor);
                serviceTypeHasher.addKeyIdPair(serviceTypeGroupId, descriptor.getServiceUuid());
                String failureDomainGroupId = descriptor.extractGroupIdByGroupType(
                        ServiceDescriptor.ServiceGroupType.FAILURE_DOMAIN);
                GroupSummary failureDomainGroup =
                        groupSummaryByGroupIdMap.get(failureDomainGroupId);
                if (failureDomainGroup == null) {
                    failureDomainGroup = new GroupSummary();
                    groupSummaryByGroupIdMap.put(failureDomainGroupId, failureDomainGroup);
                }
                failureDomainGroup.updateSummary(descriptor);
                failureDomainHasher.addKeyIdPair(failureDomainGroupId, descriptor.getServiceUuid());
            }
            // Set.hashCode sums the element hashes, so order does not matter: UUIDs "a" and "b"
            // give 97 + 98 = 195. An empty non-null list also gives 0, the same value the null
            // branch records.
            cacheStateMap.updateCallerCacheState(
                    callerId, ServiceDescriptor.ServiceGroupType.NONE.name(),
                    dataMap.keySet().hashCode());
            cacheStateMap.updateCallerCacheState(
                    callerId, ServiceDescriptor.ServiceGroupType.SERVER.name(),
                    serverGroupHasher.generateHashCode());
            cacheStateMap.updateCallerCacheState(
                    callerId, ServiceDescriptor.ServiceGroupType.SERVICE_TYPE.name(),
                    serviceTypeHasher.generateHashCode());
            cacheStateMap.updateCallerCacheState(
                    callerId, ServiceDescriptor.ServiceGroupType.FAILURE_DOMAIN.name(),
                    failureDomainHasher.generateHashCode());
            // Runs after all four updates, so one event lists every out-of-sync target.
            List<String> outOfSync = cacheStateMap.getOutOfSyncTargets();
            if (!outOfSync.isEmpty()) {
                eventBus.fireEvent(
                        new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.SERVICE, outOfSync));
            }
        }

        public Map<String, ServiceDescriptor> getCompleteDataMap() {
            return dataMap;
        }

        public GroupSummary getGroupSummaryById(String groupId) {
            // Returns null for an unknown id; server, service type and failure domain summaries
            // all live in this one map.
            return groupSummaryByGroupIdMap.get(groupId);
        }

        /**
         * Returns the hostname of a service by UUID.
         */
        @Nullable String getHostname(String serviceUuid) {
            return hostnameByUuidMap.get(serviceUuid);
        }

        /**
         * Returns the distinct hostnames of all cached services.
         */
        public Collection<String> getHostnames() {
            // Returns a fresh copy, so duplicate names collapse: three services named h1, h1 and
            // h2 give {h1, h2}, and changing the result does not touch the cache.
            return new HashSet<String>(hostnameByUuidMap.values());
        }
    }

    @Inject
    public ServiceDataCache(XssuiServiceAsync rpcService, EventBus eventBus) {
        // The rpcService and eventBus are held only by the model; this class keeps no fields of
        // its own.
        super(new ServiceDataModel(rpcService, eventBus));
    }

    @Override
    public boolean hasDataStateChanged(String callerId, String targetId) {
        // Returns false when the model has no state for this caller and target.
        return ((ServiceDataModel) dataModel).hasDataStateChanged(callerId, targetId);
    }

    @Override
    public String getHostname(String serviceUuid) {
        return ((ServiceDataModel) dataModel).getHostname(serviceUuid);
    }

    @Override
    public Map<String, ServiceDescriptor> getCompleteDataMap() {
        return ((ServiceDataModel) dataModel).getCompleteDataMap();
    }

    @Override
    @Nullable public GroupSummary getGroupSummaryById(String groupId) {
        return ((ServiceDataModel) dataModel).getGroupSummaryById(groupId);
    }

    @Override
    public Collection<String> getHostnames() {
        return ((ServiceDataModel) dataModel).getHostnames();
    }
}

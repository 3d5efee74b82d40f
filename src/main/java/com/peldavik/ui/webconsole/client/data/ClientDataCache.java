/*
 * Caches the client list fetched over RPC and indexes it by UUID, by client-type group, by
 * hostname and by mount point. The outer cache decides whether to reuse the last response or fetch
 * again, while the inner model rebuilds every index from each response it receives. For each
 * caller, the model records a hash per descriptor in a CacheStateMap and fires a
 * DataOutOfSyncEvent whenever that map reports out-of-sync targets. The repository getters cast
 * the shared dataModel to ClientDataModel and return its live collections.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.ui.clients.group.GroupSummary;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.clients.Client.ClientGroupType;
import com.peldavik.ui.webconsole.shared.clients.ClientRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds a Map of: ClientUuid to ClientData
 *
 * Feel free to add another data structure (e.g. Map, List) for you convenience
 *
 */
@Singleton
public class ClientDataCache extends DataModelCache<ClientRequest, List<Client>>
    implements ClientRepository, HasMaintainableDataState {

  /**
   * Sends the RPC and keeps the indexes and per-caller cache state that the outer cache reads.
   */
  private static class ClientDataModel extends AbstractDataModel<ClientRequest, List<Client>>
      implements HasMaintainableDataState {

    /**
     * Each caller's state is tracked under these two descriptors, one for the flat client set and
     * one for grouping by client type.
     */
    private static final ImmutableList<String> CACHE_DESCRIPTORS = ImmutableList.of(
        Client.ClientGroupType.NONE.name(),
        Client.ClientGroupType.CLIENT_TYPE.name()
    );

    /**
     * Keyed by client UUID; if a response repeats a UUID, the later client replaces the earlier
     * one.
     */
    private final Map<String, Client> dataMap;
    /**
     * Keyed by the client's group id under CLIENT_TYPE.
     */
    private final Map<String, GroupSummary> groupSummaryByGroupIdMap;
    /**
     * Holds distinct hostnames; null and empty values are skipped when filling it.
     */
    private final Set<String> hostnames;
    private final Set<String> mountPoints;
    private final XssuiServiceAsync rpcService;
    private final EventBus eventBus;
    private final CacheStateMap cacheStateMap;

    public ClientDataModel(XssuiServiceAsync rpcService, EventBus eventBus) {
      this.rpcService = rpcService;
      this.eventBus = eventBus;
      this.cacheStateMap = new CacheStateMap();

      dataMap = new HashMap<>();
      groupSummaryByGroupIdMap = new HashMap<>();
      hostnames = new HashSet<>();
      mountPoints = new HashSet<>();
    }

    @Override
    public void sendInternalRequest(ClientRequest request,
        final AsyncCallback<List<Client>> callback) {
      // A null request throws NullPointerException with this message before any RPC is sent.
      Preconditions.checkNotNull(request, "Error: (ClientDataCache) sendInternalRequest method "
          + "got an EMPTY request");
      rpcService.getClientList(request, callback);
    }

    @Override
    public boolean keysAreEqual(ClientRequest newRequest, ClientRequest oldRequest) {
      Preconditions.checkNotNull(newRequest);
      Preconditions.checkNotNull(oldRequest);
      return newRequest.equals(oldRequest);
    }

    @Override
    public boolean hasDataStateChanged(String callerId, String cacheDescriptor) {
      CacheState cacheState = cacheStateMap.get(callerId, cacheDescriptor);
      // A caller or descriptor with no recorded state counts as unchanged.
      if (cacheState == null) {
        return false;
      }
      return cacheState.hasChanged();
    }

    @Override
    public void initCallerCacheStateIfNeeded(String callerId) {
      // Creates an entry for every descriptor, so later updates and checks find one.
      for (String cacheDescriptor : CACHE_DESCRIPTORS) {
        cacheStateMap.initCallerCacheStateIfNotExist(callerId, cacheDescriptor);
      }
    }

    @Override
    public void syncCallerCacheStateIfNeeded(String callerId) {
      cacheStateMap.syncCallerCacheStateIfNeeded(callerId, CACHE_DESCRIPTORS);
    }

    @Override
    protected void onDataAvailable(List<Client> data, String callerId) {
      // All four indexes are cleared first, so each response fully replaces the previous one, and
      // a null response leaves them empty.
      dataMap.clear();
      groupSummaryByGroupIdMap.clear();
      hostnames.clear();
      mountPoints.clear();

      if (data == null) {
        // This is simplest way to capture "out-of-sync" events. Callers having the same hashcode,
        // even though it is 0 will trigger an "out-of-sync" event. This is not a pretty solution
        // but it will trigger anytime the list of clients are refreshed because the last client
        // goes away, same as it will trigger if it is refreshed the first time and the repo is
        // empty.
        cacheStateMap.updateCallerCacheState(callerId, Client.ClientGroupType.NONE.name(), 0);
        // For NONE, 0 equals the hash of an empty key set, so a null response and an empty list
        // record the same state.
        cacheStateMap.updateCallerCacheState(
            callerId, Client.ClientGroupType.CLIENT_TYPE.name(), 0);

        // The event is fired only when some target is out of sync, and it carries that target list
        // with data type CLIENT.
        List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
        if (!outOfSyncTargets.isEmpty()) {
          eventBus.fireEvent(new DataOutOfSyncEvent(
              DataOutOfSyncEvent.DataType.CLIENT, outOfSyncTargets));
        }
        return;
      }

      // The hash recorded for CLIENT_TYPE is built from the group id and UUID pairs added in the
      // loop.
      Hasher.GroupHasher hasher = new Hasher.GroupHasher();
      for (Client client : data) {
        dataMap.put(client.getClientUuid(), client);
        if (!Strings.isNullOrEmpty(client.getHostname())) {
          hostnames.add(client.getHostname());
        }
        if (!Strings.isNullOrEmpty(client.getMountPoint())) {
          mountPoints.add(client.getMountPoint());
        }

        // The first client with a given group id creates its summary, and every client then
        // updates the summary of its group.
        String groupId = client.extractGroupIdByGroupType(Client.ClientGroupType.CLIENT_TYPE);
        GroupSummary summary = groupSummaryByGroupIdMap.get(groupId);
        if (summary == null) {
          summary = new GroupSummary();
          groupSummaryByGroupIdMap.put(groupId, summary);
        }
        summary.updateSummary(client);
        hasher.addKeyIdPair(groupId, client.getClientUuid());
      }
      // By the Set contract this is the sum of the UUID hashes, so it normally moves when clients
      // are added or removed, but not when other fields of a client change.
      cacheStateMap.updateCallerCacheState(
          callerId, Client.ClientGroupType.NONE.name(), dataMap.keySet().hashCode());
      cacheStateMap.updateCallerCacheState(
          callerId, Client.ClientGroupType.CLIENT_TYPE.name(), hasher.generateHashCode());

      List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
      if (!outOfSyncTargets.isEmpty()) {
        eventBus.fireEvent(new DataOutOfSyncEvent(
            DataOutOfSyncEvent.DataType.CLIENT, outOfSyncTargets));
      }
    }

    public Map<String, Client> getCompleteDataMap() {
      // Returns the live map, which the next response clears and refills.
      return dataMap;
    }

    @Nullable
    String getHostname(String clientUuid) {
      // Null when the UUID is unknown, or when that client's own hostname is null.
      return dataMap.get(clientUuid) == null ? null : dataMap.get(clientUuid).getHostname();
    }

    public Map<String, GroupSummary> getGroupByClientTypeSummaryMap() {
      return groupSummaryByGroupIdMap;
    }

    public Collection<String> getHostnames() {
      return hostnames;
    }

    public Collection<String> getMountPoints() {
      return mountPoints;
    }
  }

  @Inject
  public ClientDataCache(XssuiServiceAsync rpcService, EventBus eventBus) {
    // The getters below cast dataModel back to ClientDataModel; the cast holds because this
    // constructor is the only place the model is created.
    super(new ClientDataModel(rpcService, eventBus));
  }

  @Override
  public boolean hasDataStateChanged(String callerId, String cacheDescriptor) {
    return ((ClientDataModel) dataModel).hasDataStateChanged(callerId, cacheDescriptor);
  }

  @Override
  public String getHostname(String clientUuid) {
    return ((ClientDataModel) dataModel).getHostname(clientUuid);
  }

  @Override
  public Map<String, Client> getCompleteDataMap() {
    return ((ClientDataModel) dataModel).getCompleteDataMap();
  }

  @Override
  public Set<String> getGroupIds(ClientGroupType groupType) {
    Map<String, GroupSummary> summaryMap = getSummaryMap(groupType);
    if (summaryMap == null) {
      // NONE has no group map, so a fresh empty set is returned; CLIENT_TYPE returns the live key
      // set.
      return Sets.newHashSet();
    }
    return summaryMap.keySet();
  }

  @Override
  @Nullable
  public GroupSummary getGroupSummaryById(ClientGroupType groupType, String groupId) {
    Map<String, GroupSummary> summaryMap = getSummaryMap(groupType);
    if (summaryMap == null) {
      return null;
    }
    return summaryMap.get(groupId);
  }

  @Override
  public List<String> getClientUuidsForGroup(
      ClientGroupType groupType, String groupId) {
    GroupSummary groupSummaryById = getGroupSummaryById(groupType, groupId);
    // Null both for NONE and for a group id with no summary.
    return groupSummaryById == null ? null : groupSummaryById.getClientUuids();
  }

  @Nullable
  private Map<String, GroupSummary> getSummaryMap(ClientGroupType groupType) {
    // For example, NONE gives null here, so getGroupSummaryById returns null and getGroupIds
    // returns an empty set.
    switch (groupType) {
      case NONE:
        // Returning null for flat display of clients, in the UI
        return null;
      case CLIENT_TYPE:
        return ((ClientDataModel) dataModel).getGroupByClientTypeSummaryMap();
    }
    // Reached only for a group type that the switch does not handle.
    throw new IllegalStateException("Unknown client group type : " + groupType);
  }

  @Override
  public Collection<String> getHostnames() {
    return ((ClientDataModel) dataModel).getHostnames();
  }

  @Override
  public Collection<String> getMountPoints() {
    return ((ClientDataModel) dataModel).getMountPoints();
  }
}

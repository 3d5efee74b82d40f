/*
 * Caches the device list fetched over RPC and derives lookup maps, per-group summaries and change
 * fingerprints from it. The outer cache hands a private DeviceDataModel to its superclass. The
 * model sends each GetDeviceRequest to rpcService.getDevices. In onDataAvailable it clears and
 * refills every derived collection in place, hashes group membership for six group types and
 * records those hashes per caller in a CacheStateMap, firing a DataOutOfSyncEvent on the event bus
 * when that map reports out-of-sync targets. The outer class answers DeviceRepository queries by
 * casting its inherited dataModel to DeviceDataModel and choosing the summary map that matches a
 * DeviceGroupType.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.Hasher.GroupHasher;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.ui.devices.GroupSummary;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceGroupType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.StatusGroup;
import com.peldavik.ui.webconsole.shared.devices.GetDeviceRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceDataCache extends DataModelCache<GetDeviceRequest, List<DeviceDescriptor>> implements
    DeviceRepository, HasMaintainableDataState {

  /**
   * Status groups summed by getActionableDeviceCount; each is looked up by its enum name as a
   * STATUS group ID.
   */
  private static final List<StatusGroup> DEVICE_ACTIONABLE_GROUPS = Lists.newArrayList(StatusGroup.DEFECTIVE,
      StatusGroup.NOT_ONLINE_EMPTY_UNDEFECTIVE, StatusGroup.UNMOUNTED_AVAILABLE, StatusGroup.OFFLINE_UNDEFECTIVE,
      StatusGroup.ONLINE_UNAVAILABLE_UNDEFECTIVE, StatusGroup.UNFORMATTED);

  private static class DeviceDataModel extends AbstractDataModel<GetDeviceRequest, List<DeviceDescriptor>> implements
      HasMaintainableDataState {

    /**
     * The six group-type keys tracked per caller. onDataAvailable records a fingerprint for each
     * of exactly these six, so a key added here without a matching update there is never written
     * by a load.
     */
    private static final ImmutableList<String> CACHE_DESCRIPTORS = ImmutableList.of(DeviceGroupType.NONE.name(),
        DeviceGroupType.NONE_HIDE_DECOMMISSIONED.name(), DeviceGroupType.STATUS.name(), DeviceGroupType.SERVER.name(),
        DeviceGroupType.TAG_GROUP.name(), DeviceGroupType.MEDIA_TYPE_NO_DECOMMISSIONED.name());

    /**
     * All devices keyed by device ID; a later descriptor with the same ID replaces an earlier one.
     */
    private final Map<String, DeviceDescriptor> deviceByIdMap;
    /**
     * Same as deviceByIdMap but skipping DECOMMISSIONED devices.
     */
    private final Map<String, DeviceDescriptor> deviceByIdNoDecommissionedMap;
    private final Map<String, GroupSummary> groupByServerSummaryMap;
    private final Map<String, GroupSummary> groupByStatusSummaryMap;
    private final Map<String, GroupSummary> groupByMediaTypeNoDecommissionedSummaryMap;
    private final Map<String, GroupSummary> groupByDeviceTagSummaryMap;
    /**
     * Tags of non-decommissioned devices only.
     */
    private final Set<String> predefinedTagSet;
    private final Set<String> deviceModels;
    /**
     * A list rather than a set, so repeated serial numbers, including those of duplicate IDs, are
     * kept.
     */
    private final List<String> deviceSerialNumbers;
    /**
     * Holds per-caller state for each CACHE_DESCRIPTORS key, written in onDataAvailable and read
     * by hasDataStateChanged.
     */
    private final CacheStateMap cacheStateMap;

    private final XssuiServiceAsync rpcService;
    private final EventBus eventBus;

    public DeviceDataModel(XssuiServiceAsync rpcService, EventBus eventBus) {
      this.rpcService = rpcService;
      this.eventBus = eventBus;
      deviceByIdMap = new HashMap<>();
      deviceByIdNoDecommissionedMap = new HashMap<>();
      groupByServerSummaryMap = new HashMap<>();
      groupByStatusSummaryMap = new HashMap<>();
      groupByMediaTypeNoDecommissionedSummaryMap = new HashMap<>();
      groupByDeviceTagSummaryMap = new HashMap<>();
      predefinedTagSet = new HashSet<>();
      deviceModels = new HashSet<>();
      deviceSerialNumbers = new ArrayList<>();
      cacheStateMap = new CacheStateMap();
    }

    @Override
    public void sendInternalRequest(GetDeviceRequest requestContext,
        AsyncCallback<List<DeviceDescriptor>> methodAsyncCallback) {
      // A null request throws NullPointerException from Guava before any RPC is made; otherwise
      // the request and callback go straight to getDevices.
      Preconditions.checkNotNull(requestContext,
        "Error: (DeviceDataCache) sendInternalRequest method got an EMPTY request");
      rpcService.getDevices(requestContext, methodAsyncCallback);
    }

    @Override
    public boolean keysAreEqual(GetDeviceRequest requestContext1, GetDeviceRequest requestContext2) {
      // Both keys must be non-null; equality is delegated to GetDeviceRequest.equals.
      Preconditions.checkNotNull(requestContext1);
      Preconditions.checkNotNull(requestContext2);
      return requestContext1.equals(requestContext2);
    }

    @Override
    public boolean hasDataStateChanged(String callerId, String modelKey) {
      final CacheState cacheState = cacheStateMap.get(callerId, modelKey);
      // A caller or key with no recorded state reports no change rather than failing.
      if (cacheState == null) {
        return false;
      }
      return cacheState.hasChanged();
    }

    @Override
    public void initCallerCacheStateIfNeeded(String callerId) {
      // Passes each of the six CACHE_DESCRIPTORS keys for this caller to the state map.
      for (String descriptor : CACHE_DESCRIPTORS) {
        cacheStateMap.initCallerCacheStateIfNotExist(callerId, descriptor);
      }
    }

    @Override
    public void syncCallerCacheStateIfNeeded(String callerId) {
      cacheStateMap.syncCallerCacheStateIfNeeded(callerId, CACHE_DESCRIPTORS);
    }

    @Override
    protected void onDataAvailable(List<DeviceDescriptor> result, String requestContext) {
      // Clearing happens before the null check, so a null result leaves every derived collection
      // empty.
      deviceByIdMap.clear();
      deviceByIdNoDecommissionedMap.clear();
      groupByServerSummaryMap.clear();
      groupByStatusSummaryMap.clear();
      groupByMediaTypeNoDecommissionedSummaryMap.clear();
      groupByDeviceTagSummaryMap.clear();
      predefinedTagSet.clear();
      deviceModels.clear();
      deviceSerialNumbers.clear();
      // A null result records 0 for all six keys and still fires the out-of-sync event when
      // needed, then skips the hashing below.
      if (result == null) {
        cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.NONE.name(), 0);
        cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.NONE_HIDE_DECOMMISSIONED.name(), 0);
        cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.STATUS.name(), 0);
        cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.SERVER.name(), 0);
        cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.MEDIA_TYPE_NO_DECOMMISSIONED.name(), 0);
        cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.TAG_GROUP.name(), 0);
        final List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
        if (!outOfSyncTargets.isEmpty()) {
          eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.DEVICE, outOfSyncTargets));
        }
        return;
      }
      // One hasher per grouped type. Each adds (group ID, device ID) pairs: a group's value starts
      // at 1 and becomes h*31 + id.hashCode() per device via Hasher.hashForJS, so it depends on
      // which devices sit in which group and in what order. generateHashCode then folds every
      // group key together with its value.
      final GroupHasher serverHasher = new GroupHasher();
      final GroupHasher statusHasher = new GroupHasher();
      final GroupHasher mediaHasher = new GroupHasher();
      final GroupHasher tagHasher = new GroupHasher();
      for (DeviceDescriptor descriptor : result) {
        deviceByIdMap.put(descriptor.getDeviceId(), descriptor);
        if (descriptor.getStatus() != DeviceStatus.DECOMMISSIONED && descriptor.getDeviceTagList() != null
            && !descriptor.getDeviceTagList().isEmpty()) {
          predefinedTagSet.addAll(descriptor.getDeviceTagList());
        }
        if (descriptor.getStatus() != DeviceStatus.DECOMMISSIONED) {
          deviceByIdNoDecommissionedMap.put(descriptor.getDeviceId(), descriptor);
        }
        // Models may include null, and duplicates collapse. Serial numbers are kept per
        // descriptor, in result order.
        deviceModels.add(descriptor.getDeviceModel());
        deviceSerialNumbers.add(descriptor.getDeviceSerialNumber());

        String groupId = descriptor.deriveRenderableGroupId(DeviceGroupType.SERVER);
        GroupSummary summary = groupByServerSummaryMap.get(groupId);
        if (summary == null) {
          summary = new GroupSummary();
          groupByServerSummaryMap.put(groupId, summary);
        }
        summary.updateSummary(descriptor, false);
        // A null group ID still gets a summary under the null HashMap key above, but contributes
        // nothing to the hash.
        if (groupId != null) {
          serverHasher.addKeyIdPair(groupId, descriptor.getDeviceId());
        }
        groupId = descriptor.deriveRenderableGroupId(DeviceGroupType.STATUS);
        summary = groupByStatusSummaryMap.get(groupId);
        if (summary == null) {
          summary = new GroupSummary();
          groupByStatusSummaryMap.put(groupId, summary);
        }
        summary.updateSummary(descriptor, false);
        if (groupId != null) {
          statusHasher.addKeyIdPair(groupId, descriptor.getDeviceId());
        }

        // Media-type groups cover only non-decommissioned devices, matching getCompleteDataMap for
        // MEDIA_TYPE_NO_DECOMMISSIONED.
        if (descriptor.getStatus() != DeviceStatus.DECOMMISSIONED) {
          groupId = descriptor.deriveRenderableGroupId(DeviceGroupType.MEDIA_TYPE_NO_DECOMMISSIONED);
          summary = groupByMediaTypeNoDecommissionedSummaryMap.get(groupId);
          if (summary == null) {
            summary = new GroupSummary();
            groupByMediaTypeNoDecommissionedSummaryMap.put(groupId, summary);
          }
          summary.updateSummary(descriptor, false);
          if (groupId != null) {
            mediaHasher.addKeyIdPair(groupId, descriptor.getDeviceId());
          }
        }

        // A device is added to one tag summary per entry of getTagGroupIds, whatever its status; a
        // null list adds it to none.
        if (descriptor.getTagGroupIds() != null) {
          for (String tagId : descriptor.getTagGroupIds()) {
            summary = groupByDeviceTagSummaryMap.get(tagId);
            if (summary == null) {
              summary = new GroupSummary();
              groupByDeviceTagSummaryMap.put(tagId, summary);
            }
            summary.updateSummary(descriptor, true);
            if (tagId != null) {
              tagHasher.addKeyIdPair(tagId, descriptor.getDeviceId());
            }
          }
        }
      }
      // Set.hashCode is the sum of the element hash codes, so this value depends only on which IDs
      // are present and not on their order or other descriptor fields; for example, IDs "a" and
      // "b" give 97 + 98 = 195.
      final int totalDevices = deviceByIdMap.keySet().hashCode();
      final int totalDevicesNotDecommissioned = deviceByIdNoDecommissionedMap.keySet().hashCode();
      final int serverHashCode = serverHasher.generateHashCode();
      final int statusHashCode = statusHasher.generateHashCode();
      final int mediaHashCode = mediaHasher.generateHashCode();
      final int tagHashCode = tagHasher.generateHashCode();
      cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.NONE.name(), totalDevices);
      cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.NONE_HIDE_DECOMMISSIONED.name(),
          totalDevicesNotDecommissioned);
      cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.STATUS.name(), statusHashCode);
      cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.SERVER.name(), serverHashCode);
      cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.MEDIA_TYPE_NO_DECOMMISSIONED.name(),
          mediaHashCode);
      cacheStateMap.updateCallerCacheState(requestContext, DeviceGroupType.TAG_GROUP.name(), tagHashCode);
      // The event is fired only after all six keys are updated, so one DataOutOfSyncEvent carries
      // every target the state map reports.
      final List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
      if (!outOfSyncTargets.isEmpty()) {
        eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.DEVICE, outOfSyncTargets));
      }
    }

    /**
     * Getters hand out the live internal collections, which onDataAvailable clears and refills, so
     * holders see each reload.
     */
    Map<String, GroupSummary> getGroupByServerSummaryMap() {
      return groupByServerSummaryMap;
    }

    Map<String, GroupSummary> getGroupByStatusSummaryMap() {
      return groupByStatusSummaryMap;
    }

    Map<String, GroupSummary> getGroupByMediaTypeSummaryMap() {
      return groupByMediaTypeNoDecommissionedSummaryMap;
    }

    Map<String, GroupSummary> getGroupByDeviceTagSummaryMap() {
      return groupByDeviceTagSummaryMap;
    }

    Set<String> getPredefinedTagSet() {
      return predefinedTagSet;
    }

    Set<String> getDeviceModels() {
      return deviceModels;
    }

    List<String> getDeviceSerialNumbers() {
      return deviceSerialNumbers;
    }

    /**
     * NONE, SERVER and STATUS resolve to all devices; the decommission-filtered types resolve to
     * deviceByIdNoDecommissionedMap; any other constant throws.
     */
    Map<String, DeviceDescriptor> getCompleteDataMap(DeviceGroupType deviceGroupType) {
      switch (deviceGroupType) {
      case NONE:
      case SERVER:
      case STATUS:
        return deviceByIdMap;
      case NONE_HIDE_DECOMMISSIONED:
      case MEDIA_TYPE_NO_DECOMMISSIONED:
      case TAG_GROUP:
        return deviceByIdNoDecommissionedMap;
      default:
        throw new IllegalStateException("Unknown device group type : " + deviceGroupType);
      }
    }
  }

  @Inject
  public DeviceDataCache(XssuiServiceAsync rpcService, EventBus eventBus) {
    // The casts to DeviceDataModel below rely on dataModel being the instance passed to super
    // here.
    super(new DeviceDataModel(rpcService, eventBus));
  }

  @Override
  public boolean hasDataStateChanged(String callerId, String modelKey) {
    return ((DeviceDataModel) dataModel).hasDataStateChanged(callerId, modelKey);
  }

  @Override
  public Map<String, DeviceDescriptor> getCompleteDataMap(DeviceGroupType deviceGroupType) {
    return ((DeviceDataModel) dataModel).getCompleteDataMap(deviceGroupType);
  }

  @Override
  @Nullable
  public GroupSummary getGroupSummaryById(DeviceGroupType groupType, String groupId) {
    // Null means the type has no summary map (NONE or NONE_HIDE_DECOMMISSIONED); a missing group
    // ID also yields null.
    Map<String, GroupSummary> summaryMapByType = getSummaryMap(groupType);
    if (summaryMapByType == null) {
      return null;
    }
    return summaryMapByType.get(groupId);
  }

  @Override
  @Nullable
  public List<String> getDeviceIdsForGroup(DeviceGroupType deviceGroupType, String groupId) {
    final GroupSummary it = getGroupSummaryById(deviceGroupType, groupId);
    // Returns the group's device IDs from its summary, or null when getGroupSummaryById found
    // nothing.
    return it == null ? null : it.getDeviceIds();
  }

  @Override
  public Set<String> getGroupIds(DeviceGroupType groupType) {
    Map<String, GroupSummary> summaryMapByType = getSummaryMap(groupType);
    if (summaryMapByType == null) {
      // Ungrouped types get a fresh empty set instead of null.
      return Sets.newHashSet();
    }
    // The key set is a view of the cached map, so it changes when the cache reloads. It may
    // include null if a device had no group ID.
    return summaryMapByType.keySet();
  }

  @Override
  public int getGroupMapSize(DeviceGroupType groupType) {
    Map<String, GroupSummary> summaryMapByType = getSummaryMap(groupType);
    if (summaryMapByType == null) {
      return 0;
    }
    // Counts groups, not devices; ungrouped types report 0.
    return summaryMapByType.size();
  }

  @Override
  public int getActionableDeviceCount() {
    int count = 0;
    // Groups missing from the last result add nothing. For example, DEFECTIVE with 2 devices and
    // UNFORMATTED with 3, others absent, gives 5.
    for (StatusGroup statusGroup : DEVICE_ACTIONABLE_GROUPS) {
      GroupSummary summary = getGroupSummaryById(DeviceGroupType.STATUS, statusGroup.name());
      if (summary != null) {
        count += summary.getDeviceIds().size();
      }
    }
    return count;
  }

  @Override
  public Set<String> getPredefinedTagSet() {
    return ((DeviceDataModel) dataModel).getPredefinedTagSet();
  }

  @Override
  public Set<String> getDeviceModels() {
    return ((DeviceDataModel) dataModel).getDeviceModels();
  }

  @Override
  public Collection<String> getDeviceSerialNumbers() {
    return ((DeviceDataModel) dataModel).getDeviceSerialNumbers();
  }

  @Nullable
  private Map<String, GroupSummary> getSummaryMap(DeviceGroupType groupType) {
    // Only SERVER, STATUS, MEDIA_TYPE_NO_DECOMMISSIONED and TAG_GROUP have summary maps. The two
    // NONE types return null, and an unlisted constant throws IllegalStateException.
    switch (groupType) {
    case MEDIA_TYPE_NO_DECOMMISSIONED:
      return ((DeviceDataModel) dataModel).getGroupByMediaTypeSummaryMap();
    case TAG_GROUP:
      return ((DeviceDataModel) dataModel).getGroupByDeviceTagSummaryMap();
    case NONE_HIDE_DECOMMISSIONED:
      return null;
    case SERVER:
      return ((DeviceDataModel) dataModel).getGroupByServerSummaryMap();
    case STATUS:
      return ((DeviceDataModel) dataModel).getGroupByStatusSummaryMap();
    case NONE:
      return null;
    default:
      throw new IllegalStateException("Unknown device group type : " + groupType);
    }
  }

}

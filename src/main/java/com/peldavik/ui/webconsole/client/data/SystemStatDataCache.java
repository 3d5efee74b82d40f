/*
 * Keeps a client-side cache of the system statistics snapshot and turns each new snapshot into one
 * fingerprint per statistics group, so callers can ask whether a group they display has changed.
 * The model's sendInternalRequest fetches the stats over RPC whatever the key is. When data
 * arrives, onDataAvailable hashes the fields of each group, stores the hashes per caller in a
 * CacheStateMap, and fires a STATS DataOutOfSyncEvent on the event bus when that map reports
 * out-of-sync targets. Callers prepare their per-group state through initCallerCacheStateIfNeeded
 * and syncCallerCacheStateIfNeeded. The outer cache answers hasDataStateChanged by delegating to
 * the model.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.shared.monitoring.SystemStats;
import com.peldavik.ui.webconsole.shared.monitoring.TaskCount;

import java.util.List;

@Singleton
public class SystemStatDataCache extends DataModelCache<String, SystemStats> implements
    HasMaintainableDataState {

  /**
   * Holds the per-caller, per-group change state for the statistics snapshot and is the only place
   * where group hashes are computed.
   */
  private static class SystemStatDataModel extends AbstractDataModel<String, SystemStats> implements
      HasMaintainableDataState {

    /**
     * Group names used as identifiers in the CacheStateMap; init, sync and hasDataStateChanged all
     * look groups up by these exact enum names.
     */
    private static final ImmutableList<String> CACHE_DESCRIPTORS = ImmutableList.of(SystemStats.StatGroupType.ALERT_STATS.name(),
        SystemStats.StatGroupType.DEVICE_STATS.name(),
        SystemStats.StatGroupType.VOLUME_STATS.name(),
        SystemStats.StatGroupType.TASK_STATS.name(),
        SystemStats.StatGroupType.DATA_MOVER_STATS.name(),
        SystemStats.StatGroupType.CLIENT_STATS.name(),
        SystemStats.StatGroupType.SERVICE_STATS.name());

    private final XssuiServiceAsync rpcService;
    private final EventBus eventBus;
    /**
     * Keyed by caller key and group name, so each caller tracks changes for each group on its own.
     */
    private final CacheStateMap cacheStateMap;

    SystemStatDataModel(XssuiServiceAsync rpcService, EventBus eventBus) {
      this.rpcService = rpcService;
      this.eventBus = eventBus;
      cacheStateMap = new CacheStateMap();
    }

    @Override
    public void sendInternalRequest(String request, AsyncCallback<SystemStats> callback) {
      // The request is only checked for null; the stats RPC takes no arguments, so every key
      // fetches the same snapshot.
      Preconditions.checkNotNull(request, "Error: (SystemStatDataModel) sendInternalRequest method got an EMPTY request");
      rpcService.getSystemStats(callback);
    }

    @Override
    public boolean keysAreEqual(String key, String key1) {
      Preconditions.checkArgument(key.equals(key1));
      return true;
    }

    @Override
    public void initCallerCacheStateIfNeeded(String callerKey) {
      // Runs once per descriptor, so a caller gets state for all seven groups, not only the ones
      // it displays.
      for (String cacheDescriptor : CACHE_DESCRIPTORS) {
        cacheStateMap.initCallerCacheStateIfNotExist(callerKey, cacheDescriptor);
      }
    }

    @Override
    public void syncCallerCacheStateIfNeeded(String callerKey) {
      cacheStateMap.syncCallerCacheStateIfNeeded(callerKey, CACHE_DESCRIPTORS);
    }

    @Override
    protected void onDataAvailable(SystemStats systemStats, String callerKey) {
      // A null snapshot records 0 for every group instead of a hash, runs the same out-of-sync
      // check as the normal path, and returns early so no getter is called on null.
      if (systemStats == null) {
        cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.ALERT_STATS.name(), 0);
        cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.DEVICE_STATS.name(), 0);
        cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.VOLUME_STATS.name(), 0);
        cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.TASK_STATS.name(), 0);
        cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.DATA_MOVER_STATS.name(), 0);
        cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.CLIENT_STATS.name(), 0);
        cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.SERVICE_STATS.name(), 0);

        List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
        if (!outOfSyncTargets.isEmpty()) {
          eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.STATS, outOfSyncTargets));
        }
        return;
      }

      int alertHashCode;
      int deviceHashCode;
      int volumeHashCode;
      int taskHashCode;
      int datamoverHashCode;
      int clientHashCode;
      int serviceHashCode;

      // Each field is included as a "name:value" string, so equal values in different fields still
      // give distinct inputs; for example 3 active info alerts contribute
      // "getActiveInfoAlertCount:3".
      Hasher alertHasher = new Hasher();
      alertHasher.includeHashOf("getActiveInfoAlertCount:" + systemStats.getActiveInfoAlertCount());
      alertHasher.includeHashOf("getActiveWarnAlertCount:" + systemStats.getActiveWarnAlertCount());
      alertHasher.includeHashOf("getActiveErrorAlertCount:" + systemStats.getActiveErrorAlertCount());
      alertHasher.includeHashOf("getSilencedAlertCount:" + systemStats.getSilencedAlertCount());
      alertHasher.includeHashOf("getAcknowledgedAlertCount:" + systemStats.getAcknowledgedAlertCount());

      Hasher deviceHasher = new Hasher();
      deviceHasher.includeHashOf("getRegisteredDeviceCount:" + systemStats.getRegisteredDeviceCount());
      deviceHasher.includeHashOf("getUnassociatedDeviceCount:" + systemStats.getUnassociatedDeviceCount());
      deviceHasher.includeHashOf("getUnavailableDeviceCount:" + systemStats.getUnavailableDeviceCount());
      deviceHasher.includeHashOf("getDecommissionedDeviceCount:" + systemStats.getDecommissionedDeviceCount());
      deviceHasher.includeHashOf("getDefectiveDeviceCount:" + systemStats.getDefectiveDeviceCount());
      deviceHasher.includeHashOf("getUnmountedAvailableDeviceCount:" + systemStats.getUnmountedAvailableDeviceCount());
      deviceHasher.includeHashOf("getNotOnlineEmptyUndefectiveDeviceCount:" + systemStats.getNotOnlineEmptyUndefectiveDeviceCount());
      deviceHasher.includeHashOf("getOfflineUndefectiveDeviceCount:" + systemStats.getOfflineUndefectiveDeviceCount());
      deviceHasher.includeHashOf("getOnlineUnavailableUndefectiveDeviceCount:" + systemStats.getOnlineUnavailableUndefectiveDeviceCount());
      deviceHasher.includeHashOf("getUnformattedDeviceCount:" + systemStats.getUnformattedDeviceCount());

      Hasher volumeHasher = new Hasher();
      volumeHasher.includeHashOf("getVolumeCount:" + systemStats.getVolumeCount());

      Hasher taskHasher = new Hasher();
      // A null task list leaves the task hasher with nothing included, rather than failing.
      if (systemStats.getTaskCounts() != null) {
        for (TaskCount taskCount : systemStats.getTaskCounts()) {
          // The leading "" makes the expression string concatenation; each entry contributes
          // state, count and error flag separated by colons, in list order.
          taskHasher.includeHashOf("" + taskCount.getTaskState() + ":" + taskCount.getTaskCount() + ":" + taskCount.hasErrors());
        }
      }

      Hasher clientHasher = new Hasher();
      clientHasher.includeHashOf("getClientCount:" + systemStats.getClientCount());

      Hasher serviceHasher = new Hasher();
      serviceHasher.includeHashOf("getAvailableServiceCount:" + systemStats.getAvailableServiceCount());
      serviceHasher.includeHashOf("getUnavailableServiceCount:" + systemStats.getUnavailableServiceCount());

      // Hashes are read only after every hasher has been fed, and are then written per group
      // below.
      alertHashCode = alertHasher.getHashCode();
      deviceHashCode = deviceHasher.getHashCode();
      volumeHashCode = volumeHasher.getHashCode();
      taskHashCode = taskHasher.getHashCode();
      datamoverHashCode = taskHasher.getHashCode();
      clientHashCode = clientHasher.getHashCode();
      serviceHashCode = serviceHasher.getHashCode();

      // Stores each group's new hash for this caller; the order matches CACHE_DESCRIPTORS.
      cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.ALERT_STATS.name(), alertHashCode);
      cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.DEVICE_STATS.name(), deviceHashCode);
      cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.VOLUME_STATS.name(), volumeHashCode);
      cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.TASK_STATS.name(), taskHashCode);
      cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.DATA_MOVER_STATS.name(), datamoverHashCode);
      cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.CLIENT_STATS.name(), clientHashCode);
      cacheStateMap.updateCallerCacheState(callerKey, SystemStats.StatGroupType.SERVICE_STATS.name(), serviceHashCode);

      // One event carries every out-of-sync target, and none is fired when the list is empty.
      List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
      if (!outOfSyncTargets.isEmpty()) {
        eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.STATS, outOfSyncTargets));
      }
    }

    @Override
    public boolean hasDataStateChanged(String callerKey, String identifier) {
      // The identifier is expected to be one of the CACHE_DESCRIPTORS names; an unknown caller or
      // name yields null here.
      CacheState sourceCacheState = cacheStateMap.get(callerKey, identifier);
      if (sourceCacheState == null) {
        // no state recorded yet for this caller, so nothing is reported as changed
        return false;
      }
      return sourceCacheState.hasChanged();
    }
  }

  @Inject
  public SystemStatDataCache(XssuiServiceAsync rpcService, EventBus eventBus) {
    // The model is created here and handed to the superclass; later calls reach it through the
    // inherited dataModel field with a cast.
    super(new SystemStatDataModel(rpcService, eventBus));
  }

  @Override
  public boolean hasDataStateChanged(String callerKey, String identifier) {
    return ((SystemStatDataModel) dataModel).hasDataStateChanged(callerKey, identifier);
  }
}

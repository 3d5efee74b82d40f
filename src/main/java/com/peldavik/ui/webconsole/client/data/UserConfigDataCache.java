/*
 * Caches user configurations fetched over RPC, keyed by user ID, and tracks for each caller one
 * fingerprint for each of three groupings: the plain ID set, users by user type, and users by
 * directory. When a response arrives, onDataAvailable rebuilds the ID map, computes the three
 * hashes, stores them per caller in a CacheStateMap, and fires a USER DataOutOfSyncEvent when the
 * map reports out-of-sync targets. The outer cache exposes the ID map through UserRepository and
 * deletes configurations over RPC after invalidating the cache.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.shared.configs.ConfigurationType;
import com.peldavik.ui.webconsole.shared.configs.GetUserConfigRequest;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UserConfigDataCache extends DataModelCache<GetUserConfigRequest, List<UserConfiguration>> implements
    UserRepository, HasMaintainableDataState {

  private static class UserDataModel extends AbstractDataModel<GetUserConfigRequest, List<UserConfiguration>> implements
      HasMaintainableDataState {

    /**
     * Group names used as identifiers in the CacheStateMap; hasDataStateChanged expects one of
     * these exact names.
     */
    private static final ImmutableList<String> CACHE_DESCRIPTORS = ImmutableList.of(UserConfiguration.UserGroupType.NONE.name(),
        UserConfiguration.UserGroupType.USER_TYPE.name(),
        UserConfiguration.UserGroupType.DIRECTORY.name());

    /**
     * The same map instance is cleared and refilled on every response, and getCompleteDataMap
     * hands out this instance directly.
     */
    private Map<String, UserConfiguration> userByIdMap;
    private final CacheStateMap cacheStateMap;
    private final XssuiServiceAsync rpcService;
    private final EventBus eventBus;

    public UserDataModel(XssuiServiceAsync rpcService, EventBus eventBus) {
      this.rpcService = rpcService;
      this.eventBus = eventBus;
      userByIdMap = Maps.newHashMap();
      cacheStateMap = new CacheStateMap();
    }

    @Override
    public void sendInternalRequest(GetUserConfigRequest request, AsyncCallback<List<UserConfiguration>> callback) {
      Preconditions.checkNotNull(request, "Error: (UserConfigDataCache) sendInternalRequest method got an EMPTY request");
      rpcService.getUserConfigs(request, callback);
    }

    @Override
    public boolean keysAreEqual(GetUserConfigRequest key1, GetUserConfigRequest key2) {
      Preconditions.checkNotNull(key1);
      Preconditions.checkNotNull(key2);
      return key1.equals(key2);
    }

    @Override
    public boolean hasDataStateChanged(String callerKey, String identifier) {
      CacheState sourceCacheState = cacheStateMap.get(callerKey, identifier);
      if (sourceCacheState == null) {
        // no state recorded yet for this caller, so nothing is reported as changed
        return false;
      }
      return sourceCacheState.hasChanged();
    }

    @Override
    public void initCallerCacheStateIfNeeded(String callerKey) {
      for (String cacheDescriptor : CACHE_DESCRIPTORS) {
        cacheStateMap.initCallerCacheStateIfNotExist(callerKey, cacheDescriptor);
      }
    }

    @Override
    public void syncCallerCacheStateIfNeeded(String callerKey) {
      cacheStateMap.syncCallerCacheStateIfNeeded(callerKey, CACHE_DESCRIPTORS);
    }

    /**
     * All three group types return the same map; the group type only matters for change tracking.
     */
    Map<String, UserConfiguration> getCompleteDataMap(UserConfiguration.UserGroupType userGroupType) {
      switch (userGroupType) {
        case NONE:
        case DIRECTORY:
        case USER_TYPE:
          return userByIdMap;
        default:
          // Reached only by an enum constant other than the three listed above.
          throw new IllegalStateException("Unknown user group type : "+userGroupType);
      }
    }

    @Override
    protected void onDataAvailable(List<UserConfiguration> configurations, String callerKey) {
      // Cleared before the null check, so a null response leaves the map empty.
      userByIdMap.clear();
      if (configurations == null) {
        // A null response records 0 for every group, runs the same out-of-sync check, and returns
        // early.
        cacheStateMap.updateCallerCacheState(callerKey, UserConfiguration.UserGroupType.NONE.name(), 0);
        cacheStateMap.updateCallerCacheState(callerKey, UserConfiguration.UserGroupType.USER_TYPE.name(), 0);
        cacheStateMap.updateCallerCacheState(callerKey, UserConfiguration.UserGroupType.DIRECTORY.name(), 0);

        List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
        if (!outOfSyncTargets.isEmpty()) {
          eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.USER, outOfSyncTargets));
        }
        return;
      }

      int noneHashCode;
      int userTypeHashCode;
      int directoryHashCode;

      Hasher.GroupHasher userTypeHasher = new Hasher.GroupHasher();
      Hasher.GroupHasher directoryHasher = new Hasher.GroupHasher();

      for (UserConfiguration userConfig : configurations) {
        // Null entries are skipped and affect neither the map nor the hashes.
        if (userConfig == null) {
          continue;
        }
        final String id = userConfig.getId();
        // A repeated ID overwrites the earlier entry, so the last configuration with that ID wins.
        userByIdMap.put(id, userConfig);

        // Each user feeds a pair of its group ID for that group type and its own ID into the
        // matching hasher.
        userTypeHasher.addKeyIdPair(userConfig.extractGroupIdByGroupType(UserConfiguration.UserGroupType.USER_TYPE), id);
        directoryHasher.addKeyIdPair(userConfig.extractGroupIdByGroupType(UserConfiguration.UserGroupType.DIRECTORY), id);
      }

      // Set.hashCode sums element hashes, so this value depends only on which IDs are present, not
      // on their order.
      noneHashCode = userByIdMap.keySet().hashCode();
      userTypeHashCode = userTypeHasher.generateHashCode();
      directoryHashCode = directoryHasher.generateHashCode();

      cacheStateMap.updateCallerCacheState(callerKey, UserConfiguration.UserGroupType.NONE.name(), noneHashCode);
      cacheStateMap.updateCallerCacheState(callerKey, UserConfiguration.UserGroupType.USER_TYPE.name(), userTypeHashCode);
      cacheStateMap.updateCallerCacheState(callerKey, UserConfiguration.UserGroupType.DIRECTORY.name(), directoryHashCode);

      // One event carries every out-of-sync target, and none is fired when the list is empty.
      List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
      if (!outOfSyncTargets.isEmpty()) {
        eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.USER, outOfSyncTargets));
      }
    }
  }

  private XssuiServiceAsync rpcService;

  @Inject
  public UserConfigDataCache(XssuiServiceAsync rpcService, EventBus eventBus) {
    super(new UserDataModel(rpcService, eventBus));
    this.rpcService = rpcService;
  }

  @Override
  public boolean hasDataStateChanged(String callerKey, String identifier) {
    return ((UserDataModel) dataModel).hasDataStateChanged(callerKey, identifier);
  }

  public void deleteConfiguration(List<String> userConfigIds, AsyncCallback<Void> callback) {
    // A null or empty list returns at once, without invalidating the cache or invoking the
    // callback.
    if (userConfigIds == null || userConfigIds.isEmpty()) {
      return;
    }

    // The cache is invalidated once, then one RPC is sent per ID with the same callback, so the
    // callback receives one result per ID.
    invalidateCache();
    for (String id : userConfigIds) {
      rpcService.deleteConfiguration(ConfigurationType.USER, id, callback);
    }
  }

  @Override
  public Map<String, UserConfiguration> getCompleteDataMap(UserConfiguration.UserGroupType userGroupType) {
    // Returns the model's live map, which is cleared and refilled on each new response.
    return ((UserDataModel) dataModel).getCompleteDataMap(userGroupType);
  }

}

package com.peldavik.ui.webconsole.client.data;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Provides a simple interface for recording and tracking the states and sharing of sources of data
 * across callers of the respective data model.
 * <p>
 * This class is meant to be a helper data structure for data models that are designed for sharing
 * across callers, where each unique caller is also associated with its own copy of the data that
 * may or may not be identical to what is retrieved by other callers.
 * <p>
 * Terminology/Concepts:
 * <ul>
 *   <li>cache descriptor - A String used to refer to a set of data that represents a "whole" for
 *       a certain context, for example one way of grouping alerts.
 *   <li>caller ID - A unique identifier used to refer to a specific caller to the data model.
 *   <li>state identifier - A unique String that identifies a specific {@link CacheState} that
 *       is tied to the full combination of a caller ID and a cache descriptor.
 *   <li>cache state - An object that represents the current and previous states of a set of data.
 *       It can be used to keep tabs on the changes of the data being cached by the data model.
 * </ul>
 */
public class CacheStateMap {
  private final Map<String, CacheState> cacheStateByIdentifier;
  private final Map<String, Integer> latestCacheStateByDescriptor;

  public CacheStateMap() {
    cacheStateByIdentifier = Maps.newHashMap();
    latestCacheStateByDescriptor = Maps.newHashMap();
  }

  /**
   * Performs simple initialization of a cache state for the purpose of tracking
   * the data state that the caller currently has. This method simply initializes default values
   * to the cache. Syncing with the data model happens at a later time.
   * <p>
   * If a cache state already exists, this method simply returns without doing anything.
   */
  public void initCallerCacheStateIfNotExist(String callerId, String cacheDescriptor) {
    // Identifiers are callerId + "/" + descriptor, e.g. "c1" and "STATUS" give "c1/STATUS".
    String identifier = getStateIdentifier(callerId, cacheDescriptor);
    if (cacheStateByIdentifier.containsKey(identifier)) {
      return;
    }

    cacheStateByIdentifier.put(identifier, new CacheState());
  }

  /**
   * Performs a sync of the current data state as retrieved for the caller, if the data state for
   * the caller is not the same as the latest data state that the model is aware of for the caller's
   * cache descriptor.
   * <p>
   * This method simply updates the reported current hash by the CacheState. Updates to any storage
   * or business logic should be handled by the derived class.
   */
  public void syncCallerCacheStateIfNeeded(String callerId, List<String> cacheDescriptors) {
    // While this method re-enters updateCallerCacheState, it will not perturb values because
    // this method only reads from the internal state for the purpose of updating them, as opposed
    // to actively making state changes to something that is being iterated over.
    if (cacheDescriptors == null || cacheDescriptors.isEmpty()) {
      return;
    }

    for (String cacheDescriptor : cacheDescriptors) {
      String identifier = getStateIdentifier(callerId, cacheDescriptor);
      CacheState cacheState = cacheStateByIdentifier.get(identifier);
      // A caller may not have initialized its cache state yet, for example when data is being
      // fetched as part of a callback chain.
      if (cacheState == null) {
        continue;
      }

      // A descriptor that has never been updated has no latest hash, so there is nothing to sync
      // to yet.
      Integer latestHash = latestCacheStateByDescriptor.get(cacheDescriptor);
      if (latestHash == null) {
        continue;
      }

      boolean hasChanges = latestHash != cacheState.getCurrentHash();
      if (hasChanges) {
        // This is more of a "virtual" update in that it's just syncing up with what the model
        // already has. It just looks like an update to the caller.
        updateCallerCacheState(callerId, cacheDescriptor, latestHash);
      }
    }
  }

  /**
   * Updates the state of the caller's cache by pushing the given value, and records it as the
   * latest value for the cache descriptor.
   */
  public void updateCallerCacheState(String callerId, String cacheDescriptor, int updateValue) {
    CacheState cacheState = cacheStateByIdentifier.get(getStateIdentifier(callerId, cacheDescriptor));
    if (cacheState == null) {
      // Updating creates the state on demand, so a caller does not have to be initialized first.
      cacheState = new CacheState();
      cacheStateByIdentifier.put(getStateIdentifier(callerId, cacheDescriptor), cacheState);
    }

    cacheState.push(updateValue);
    // The last writer's value becomes the reference that every other caller of this descriptor is
    // compared against.
    latestCacheStateByDescriptor.put(cacheDescriptor, updateValue);
  }

  /**
   * Returns a list of state identifiers whose cache is no longer in sync with what this state
   * map has.
   */
  public List<String> getOutOfSyncTargets() {
    List<String> outOfSyncTargetCallerIds = Lists.newArrayList();

    for (Map.Entry<String, CacheState> entry : cacheStateByIdentifier.entrySet()) {
      for (String cacheDescriptor : latestCacheStateByDescriptor.keySet()) {
        // A substring match on the whole identifier, so a caller id that itself contains a
        // descriptor name can be matched against more than one descriptor.
        if (!entry.getKey().contains(cacheDescriptor)) {
          continue;
        }

        Integer latestHash = latestCacheStateByDescriptor.get(cacheDescriptor);
        // Compares an int with an Integer through unboxing; latestHash is never null here because
        // it comes from the same map's key set.
        if (entry.getValue().getCurrentHash() != latestHash) {
          // The state identifier string is added directly instead of the bare caller id.
          outOfSyncTargetCallerIds.add(entry.getKey());
        }
      }
    }

    return outOfSyncTargetCallerIds;
  }

  public CacheState get(String callerId, String cacheDescriptor) {
    return cacheStateByIdentifier.get(getStateIdentifier(callerId, cacheDescriptor));
  }

  private static String getStateIdentifier(String callerId, String cacheDescriptor) {
    return callerId + "/" + cacheDescriptor;
  }
}

/*
 * Caches the server's firing alert rules and tracks, per caller and per alert grouping, whether
 * the cached set has changed. The inner model fetches rules through the queuing of
 * AbstractDataModel. On each response it rebuilds a map keyed by derived alert id and computes
 * three hashes: one for the whole set, one for the status grouping and one for the subject
 * grouping. These are recorded in a CacheStateMap under the responding caller, and callers whose
 * hashes now lag are announced on the event bus. The outer singleton exposes lookups, change
 * checks and severity counts over that same map.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.events.DataOutOfSyncEvent;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Data cache that stores and provides access to the firing alert rules retrieved from
 * the server, tracking the cache state per caller and alert group type.
 */
@Singleton
public class AlertDataCache extends DataModelCache<String, List<FiringRule>> implements AlertRawDataCache, HasMaintainableDataState {

  private static class AlertDataModel extends AbstractDataModel<String, List<FiringRule>> implements HasMaintainableDataState {
    /**
     * The three grouping type names. Init and sync walk them in this order, and onDataAvailable
     * writes a hash for each one.
     */
    private static final ImmutableList<String> CACHE_DESCRIPTORS = ImmutableList.of(FiringRule.AlertGroupType.NONE.name(),
                                                                                    FiringRule.AlertGroupType.STATUS.name(),
                                                                                    FiringRule.AlertGroupType.SUBJECT.name());
    /**
     * Keyed by derived alert id, so a later rule with the same id replaces an earlier one.
     * getDataMap hands out this same map, so callers see it change in place on every response.
     */
    private final Map<String, FiringRule> dataMap;
    /**
     * Holds one CacheState per "callerId/descriptor" pair, plus the latest hash recorded for each
     * descriptor.
     */
    private final CacheStateMap cacheStateMap;

    private final XssuiServiceAsync rpcService;
    private final EventBus eventBus;

    public AlertDataModel(XssuiServiceAsync rpcService, EventBus eventBus) {
      this.rpcService = rpcService;
      this.eventBus = eventBus;

      dataMap = Maps.newHashMap();
      cacheStateMap = new CacheStateMap();
    }

    @Override
    public void sendInternalRequest(String requestParams,
        AsyncCallback<List<FiringRule>> respCallback) {
      // The request string is only null-checked and is not forwarded, so every request fetches the
      // same full rule list.
      Preconditions.checkNotNull(requestParams, "Error: (AlertDataModel) sendInternalRequest method got an EMPTY request");
      rpcService.getFiringRules(false, respCallback);
    }

    /**
     * The base class compares each new request against the pending one, so sending a different
     * string throws IllegalArgumentException here before the request is queued.
     */
    @Override
    public boolean keysAreEqual(String requestParams1, String requestParams2) {
      // Since one instance of this class can only support retrieving the same set of data, the
      // requests are expected to be equal and the keys are always considered equal.
      Preconditions.checkArgument(requestParams1.equals(requestParams2));
      return true;
    }

    @Override
    public boolean hasDataStateChanged(String callerId, String groupType) {
      // groupType is used as the cache descriptor. A pair that was never initialised or updated
      // yields null and reports no change.
      CacheState cacheState = cacheStateMap.get(callerId, groupType);
      return cacheState == null ? false : cacheState.hasChanged();
    }

    @Override
    public void initCallerCacheStateIfNeeded(String callerId) {
      // Existing states are left untouched, so repeated calls for a known caller keep its hashes.
      for (String cacheDescriptor : CACHE_DESCRIPTORS) {
        cacheStateMap.initCallerCacheStateIfNotExist(callerId, cacheDescriptor);
      }
    }

    @Override
    public void syncCallerCacheStateIfNeeded(String callerId) {
      // The base class calls this after a response, but only for callers that joined an already
      // pending request. Each of their descriptors whose hash differs from the latest one is
      // pushed to that value.
      cacheStateMap.syncCallerCacheStateIfNeeded(callerId, CACHE_DESCRIPTORS);
    }

    @Override
    protected void onDataAvailable(List<FiringRule> resultSet, String callerId) {
      // The map is cleared before the null check, so a null response leaves it empty rather than
      // holding the old rules.
      dataMap.clear();

      if (resultSet == null) {
        // A null response is recorded as hash 0 for all three descriptors. That 0 becomes the
        // latest value that other callers are compared against.
        cacheStateMap.updateCallerCacheState(callerId, FiringRule.AlertGroupType.NONE.name(), 0);
        cacheStateMap.updateCallerCacheState(callerId, FiringRule.AlertGroupType.STATUS.name(), 0);
        cacheStateMap.updateCallerCacheState(callerId, FiringRule.AlertGroupType.SUBJECT.name(), 0);

        // The list holds "callerId/descriptor" identifiers, not bare caller ids, and the event
        // fires only when it is non-empty.
        List<String> outOfSyncTargetCallerIds = cacheStateMap.getOutOfSyncTargets();
        if (!outOfSyncTargetCallerIds.isEmpty()) {
          eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.ALERT, outOfSyncTargetCallerIds));
        }

        return;
      }

      Hasher.GroupHasher statusGroupHasher = new Hasher.GroupHasher();
      // Null rules are skipped. A rule with no status group id counts only toward the whole-set
      // hash.
      for (FiringRule rule : resultSet) {
        if (rule == null) {
          continue;
        }

        dataMap.put(rule.getDerivedAlertId(), rule);

        String groupIdStatus = rule.extractGroupIdByGroupType(FiringRule.AlertGroupType.STATUS);
        if (groupIdStatus != null) {
          statusGroupHasher.addKeyIdPair(groupIdStatus, rule.getDerivedAlertId());
        }
      }

      Hasher.GroupHasher subjectGroupHasher = new Hasher.GroupHasher();
      // This second pass builds the subject hasher; putting each rule again leaves the map's
      // contents as they were.
      for (FiringRule rule : resultSet) {
        if (rule == null) {
          continue;
        }

        dataMap.put(rule.getDerivedAlertId(), rule);
        
        String groupIdSubject = rule.extractGroupIdByGroupType(FiringRule.AlertGroupType.SUBJECT);
        if (groupIdSubject != null) {
          subjectGroupHasher.addKeyIdPair(groupIdSubject, rule.getDerivedAlertId());
        }
      }

      // A Set's hash is the sum of its elements' hashes, so only the ids present matter, not their
      // order: ids hashing to 3 and 5 give 8 either way. Rule contents are not included.
      int dataMapHash = dataMap.keySet().hashCode();
      int statusGroupHasherHash = statusGroupHasher.generateHashCode();
      int subjectGroupHasherHash = subjectGroupHasher.generateHashCode();

      // Each push moves the caller's prior hash aside, so hasDataStateChanged tells whether this
      // response differs from the caller's last one. These values also become the latest per
      // descriptor.
      cacheStateMap.updateCallerCacheState(callerId, FiringRule.AlertGroupType.NONE.name(), dataMapHash);
      cacheStateMap.updateCallerCacheState(callerId, FiringRule.AlertGroupType.STATUS.name(), statusGroupHasherHash);
      cacheStateMap.updateCallerCacheState(callerId, FiringRule.AlertGroupType.SUBJECT.name(), subjectGroupHasherHash);

      List<String> outOfSyncTargetCallerIds = cacheStateMap.getOutOfSyncTargets();
      if (!outOfSyncTargetCallerIds.isEmpty()) {
        eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.ALERT, outOfSyncTargetCallerIds));
      }
    }

    Map<String, FiringRule> getDataMap() {
      return dataMap;
    }

    @Nullable
    FiringRule getAlertByDerivedId(String derivedId) {
      // Returns null when no rule with that id was in the latest response.
      return dataMap.get(derivedId);
    }
  }
  
  @Inject
  public AlertDataCache(XssuiServiceAsync rpcService, EventBus eventBus) {
    super(new AlertDataModel(rpcService, eventBus));
  }

  @Override
  public boolean hasDataStateChanged(String callerId, String groupType) {
    return ((AlertDataModel)dataModel).hasDataStateChanged(callerId, groupType);
  }

  @Override
  public Map<String, FiringRule> getDataMap() {
    // Returns the model's own map, not a copy.
    return ((AlertDataModel)dataModel).getDataMap();
  }

  @Override
  @Nullable
  public FiringRule getAlertByDerivedId(String derivedId) {
    return ((AlertDataModel)dataModel).getAlertByDerivedId(derivedId);
  }

  @Override
  public AlertsCounter getAlertsCounter(boolean ignoreSilenced) {
    AlertsCounter counter = new AlertsCounter();
    for (FiringRule rule : getDataMap().values()) {
      // A positive silenced-until timestamp marks the rule as silenced; zero or below counts as
      // active.
      if (ignoreSilenced && rule.getSilencedUntilTimestampInS() > 0) {
        // Skip silenced alert
        continue;
      }

      FiringRule.Severity severity = rule.getSeverity();
      // Each rule adds to exactly one counter. Any other severity throws, which aborts the whole
      // count.
      switch (severity) {
        case ERROR:
          counter.incrementActiveErrorAlert();
          break;
        case INFO:
          counter.incrementActiveInfoAlert();
          break;
        case WARNING:
          counter.incrementActiveWarnAlert();
          break;
        default:
          throw new IllegalStateException("Unknown severity: " + severity.name());
      }
    }

    return counter;
  }
}

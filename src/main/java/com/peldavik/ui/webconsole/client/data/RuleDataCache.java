/*
 * Caches the list of monitoring rule descriptors fetched over RPC, indexed by rule identifier. The
 * inner model fetches rules with getRules whatever the key is. It rebuilds its map from each
 * result and pushes a hash of the rule identifiers into a CacheState, which both
 * hasDataStateChanged and getLatestDataHash read. The outer class exposes that map and hash, and
 * sends rule changes through configureRule after invalidating the cache.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Rule data cache object.
 */
@Singleton
public class RuleDataCache extends DataModelCache<String, List<RuleDescriptor>>
        implements HasMaintainableDataState {
    private static class RuleDataModel extends AbstractDataModel<String, List<RuleDescriptor>>
            implements HasMaintainableDataState {
        private final Map<String, RuleDescriptor> dataMap;
        private final XssuiServiceAsync rpcService;
        private final CacheState cacheState;

        public RuleDataModel(XssuiServiceAsync rpcService) {
            this.rpcService = rpcService;
            dataMap = new HashMap<>();
            cacheState = new CacheState();
        }

        @Override
        public void sendInternalRequest(String key,
                AsyncCallback<List<RuleDescriptor>> callback) {
            Preconditions.checkNotNull(key,
                    "Error: (RuleDateModel) sendInternalRequest method got an EMPTY request");
            // The key is only checked for null; getRules takes no request, so every key fetches
            // the same full list.
            rpcService.getRules(callback);
        }

        @Override
        public boolean keysAreEqual(String key1, String key2) {
            // Two different keys fail with IllegalArgumentException; equal keys return true.
            Preconditions.checkArgument(key1.equals(key2));
            return true;
        }

        @Override
        public boolean hasDataStateChanged(String callerId, String targetId) {
            return cacheState.hasChanged();
        }

        public int getLatestDataHash(String callerId, String key) {
            // Both arguments are ignored; the result is the hash last pushed in onDataAvailable.
            return cacheState.getCurrentHash();
        }

        @Override
        protected void onDataAvailable(List<RuleDescriptor> result, String groupType) {
            // The map is cleared before the null check, so a null result empties it without
            // pushing a new hash.
            dataMap.clear();
            if (result == null) {
                return;
            }
            Hasher hasher = new Hasher();
            for (RuleDescriptor descriptor : result) {
                // Only identifiers are hashed, so a rule whose other fields change but whose
                // identifier stays the same gives the same hash. Duplicate identifiers are all
                // hashed, while the map keeps the later descriptor.
                hasher.includeHashOf(descriptor.getRuleIdentifier());
                dataMap.put(descriptor.getRuleIdentifier(), descriptor);
            }
            cacheState.push(hasher.getHashCode());
        }

        public Map<String, RuleDescriptor> getCompleteDataMap() {
            // Returns the live map, which is rebuilt in place on each result.
            return dataMap;
        }
    }

    private final XssuiServiceAsync rpcService;

    @Inject
    public RuleDataCache(XssuiServiceAsync rpcService) {
        super(new RuleDataModel(rpcService));
        this.rpcService = rpcService;
    }

    @Override
    public boolean hasDataStateChanged(String callerId, String targetId) {
        return ((RuleDataModel) dataModel).hasDataStateChanged(callerId, targetId);
    }

    public void configureRule(RuleDescriptor descriptor, AsyncCallback<Void> callback) {
        // The cache is invalidated before the RPC is sent; the callback receives only the outcome
        // of the configuration call.
        invalidateCache();
        rpcService.configureRule(descriptor, callback);
    }

    public int getLatestDataHash(String callerId, String groupType) {
        return ((RuleDataModel) dataModel).getLatestDataHash(callerId, groupType);
    }

    public Map<String, RuleDescriptor> getCompleteDataMap() {
        return ((RuleDataModel) dataModel).getCompleteDataMap();
    }
}

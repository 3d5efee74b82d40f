/*
 * Caches quota lists fetched over RPC and indexes them for lookup by volume or tenant. The inner
 * model sends each QuotaRequest to getQuotas. When a list arrives, the model rebuilds two
 * structures: a map of user, volume, group and tenant quotas, and a set of entity identifiers. It
 * then pushes one hash of the quota fingerprints into a CacheState, which hasDataStateChanged
 * reads. The outer class forwards repository lookups to that model and sends quota updates through
 * setQuota.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaRequest;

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
 * Quota data cache object.
 */
@Singleton
public class QuotaDataCache extends DataModelCache<QuotaRequest, List<Quota>>
        implements QuotaRepository, HasMaintainableDataState {
    /**
     * Holds the indexes that are rebuilt on every result; the outer class reaches them only
     * through its inherited dataModel field.
     */
    private static class QuotaDataModel extends AbstractDataModel<QuotaRequest, List<Quota>>
            implements HasMaintainableDataState {
        private final XssuiServiceAsync rpcService;
        /**
         * Holds bare entity identifiers without the tenant prefix, so the same identifier in two
         * tenants appears once.
         */
        private final Set<String> quotaEntityIdentifiers;
        /**
         * A map of "tenantId:entityIdentifier -> quota" pairs, where an entity can be a
         * volume, group, or a user. Tenant quotas are keyed by the tenant identifier alone.
         */
        private final Map<String, Quota> quotaByTenantAndEntityIdMap;
        /**
         * Receives one combined hash per non-null result; its hasChanged answer is what
         * hasDataStateChanged returns.
         */
        private final CacheState cacheState;

        public QuotaDataModel(XssuiServiceAsync rpcService) {
            this.rpcService = rpcService;
            cacheState = new CacheState();
            quotaByTenantAndEntityIdMap = new HashMap<>();
            quotaEntityIdentifiers = new HashSet<>();
        }

        @Override
        public void sendInternalRequest(QuotaRequest key, AsyncCallback<List<Quota>> callback) {
            Preconditions.checkNotNull(key,
                    "Error: (QuotaDataCache) sendInternalRequest method got an EMPTY request");
            // The request is forwarded unchanged, and the given callback receives the quota list.
            rpcService.getQuotas(key, callback);
        }

        @Override
        public boolean keysAreEqual(QuotaRequest key1, QuotaRequest key2) {
            Preconditions.checkNotNull(key1);
            Preconditions.checkNotNull(key2);
            // Compares with QuotaRequest.equals; a null key fails with NullPointerException before
            // any comparison.
            return key1.equals(key2);
        }

        @Override
        public boolean hasDataStateChanged(String callerId, String targetId) {
            // TODO: Add caller/target as context aware.
            return cacheState.hasChanged();
        }

        @Override
        protected void onDataAvailable(List<Quota> quotas, String groupType) {
            // Both indexes are cleared before the null check, so a null list leaves the cache
            // empty and pushes no hash, and cacheState keeps its previous value.
            quotaByTenantAndEntityIdMap.clear();
            quotaEntityIdentifiers.clear();
            if (quotas == null) {
                return;
            }

            Hasher hasher = new Hasher();
            for (Quota quota : quotas) {
                // The fingerprint is hashed before the type switch, so system and external-storage
                // quotas still change the pushed hash even though they are not indexed.
                hasher.includeHashOf(quota.getQuotaFingerprint());
                ConsumingEntity entity = quota.getEntity();
                switch (entity.getEntityType()) {
                case USER:
                case VOLUME:
                case GROUP:
                    // Example: volume vol7 in tenant t1 is stored under "t1:vol7"; a later quota
                    // with the same key replaces the earlier one.
                    quotaByTenantAndEntityIdMap.put(
                            entity.getTenantId() + ":" + entity.getIdentifier(), quota);
                    quotaEntityIdentifiers.add(entity.getIdentifier());
                    break;
                case TENANT:
                    quotaByTenantAndEntityIdMap.put(entity.getIdentifier(), quota);
                    quotaEntityIdentifiers.add(entity.getIdentifier());
                    break;
                // Quotas for these types of entities are not cached.
                case SYSTEM:
                case EXTERNAL_STORAGE:
                    break;
                default:
                    // Throwing here leaves the maps partly filled and skips the hash push below.
                    throw new IllegalStateException(
                            "Unknown consuming entity type: " + entity.getEntityType());
                }
            }
            // Pushed once per result, after every quota has been hashed.
            cacheState.push(hasher.getHashCode());
        }

        @Nullable Quota getQuotaForVolume(String volumeId, String tenantId) {
            // Only a null or empty volume id, or a null tenant id, returns null early; otherwise
            // the key is built as in onDataAvailable, so tenant t1 with volume vol7 looks up
            // "t1:vol7".
            if (Strings.isNullOrEmpty(volumeId) || tenantId == null) {
                return null;
            }
            return quotaByTenantAndEntityIdMap.get(tenantId + ":" + volumeId);
        }

        @Nullable Quota getQuotaForTenant(String tenantId) {
            if (tenantId == null) {
                return null;
            }
            // Tenant quotas are stored under the bare tenant id, so this finds only entries put by
            // the TENANT case.
            return quotaByTenantAndEntityIdMap.get(tenantId);
        }

        public Collection<String> getQuotaIdentifiers() {
            // Returns the model's own set rather than a copy, so it is emptied and refilled on the
            // next result.
            return quotaEntityIdentifiers;
        }

        public Collection<Quota> getData() {
            // A live values view of the map, holding the user, volume, group and tenant quotas.
            return quotaByTenantAndEntityIdMap.values();
        }
    }

    /**
     * Kept only for setQuota; reads go through the model.
     */
    private final XssuiServiceAsync rpcService;

    @Inject
    public QuotaDataCache(XssuiServiceAsync rpcService) {
        // The model built here is the one each accessor below casts dataModel back to.
        super(new QuotaDataModel(rpcService));
        this.rpcService = rpcService;
    }

    @Override
    public boolean hasDataStateChanged(String callerId, String targetId) {
        return ((QuotaDataModel) dataModel).hasDataStateChanged(callerId, targetId);
    }

    public void setQuota(List<Quota> quotas, AsyncCallback<Void> callback) {
        // The cache is invalidated before the RPC is sent; the callback receives only the outcome
        // of the update, not fresh quotas.
        invalidateCache();
        rpcService.setQuota(quotas, callback);
    }

    @Override
    @Nullable
    public Quota getQuotaForVolume(String volumeId, String tenantId) {
        return ((QuotaDataModel) dataModel).getQuotaForVolume(volumeId, tenantId);
    }

    @Override
    @Nullable
    public Quota getQuotaForTenant(String tenantId) {
        return ((QuotaDataModel) dataModel).getQuotaForTenant(tenantId);
    }

    @Override
    public Collection<String> getQuotaIdentifiers() {
        return ((QuotaDataModel) dataModel).getQuotaIdentifiers();
    }

    @Override
    public Collection<Quota> getData() {
        return ((QuotaDataModel) dataModel).getData();
    }
}

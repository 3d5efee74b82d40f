/*
 * Fetches the global health manager status over RPC for the shared cache base class and tracks,
 * for each caller, a hash of the last system health seen. Each result goes through
 * onDataAvailable, which records the hash under the STATUS descriptor for the calling component.
 * It then asks the shared CacheStateMap which callers are out of sync and, if any are, fires one
 * DataOutOfSyncEvent of type HEALTH naming them. Init, sync and update all address the same STATUS
 * key.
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
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;

import java.util.List;

/**
 * This class is a wrapper class around HealthManagerDataModel (AbstractDataModel)
 * which caches, maintains and delivers the latest health manager status (global)
 * on the client side.
 *
 */
@Singleton
public class HealthManagerDataCache extends DataModelCache<String, HealthManagerStatus> {

    /**
     * Data model of the health manager service
     */
    private static class HealthManagerDataModel extends AbstractDataModel<String, HealthManagerStatus> {

        private final XssuiServiceAsync rpcService;
        private final EventBus eventBus;
        private final CacheStateMap cacheStateMap;
        /**
         * Holds only the STATUS group name. Init and sync loop over this list, while
         * onDataAvailable writes the same name directly, so the two must be kept in step if a
         * descriptor is added.
         */
        private static final ImmutableList<String> CACHE_DESCRIPTORS= ImmutableList
                .of(HealthManagerStatus.HealthGroupType.STATUS.name());

        public HealthManagerDataModel(XssuiServiceAsync rpcService, EventBus eventBus) {
            this.rpcService = rpcService;
            this.eventBus = eventBus;
            this.cacheStateMap = new CacheStateMap();
        }

        @Override
        public void sendInternalRequest(String request,
                                        AsyncCallback<HealthManagerStatus> callback) {
            // The request string is only checked for null and is not forwarded, since the RPC
            // takes just the callback.
            Preconditions.checkNotNull(request, "Error: (HealthManagerDataModel) sendInternalRequest " +
                    "method got an EMPTY request");
            rpcService.getHealthManagerStatus(callback);
        }

        @Override
        public boolean keysAreEqual(String currentRequest, String newRequest) {
            // Returns true only for equal strings. Unequal keys throw IllegalArgumentException,
            // and a null current key throws NullPointerException.
            Preconditions.checkArgument(currentRequest.equals(newRequest));
            return true;
        }

        @Override
        public void initCallerCacheStateIfNeeded(String callerName) {
            for (String cacheDescriptor : CACHE_DESCRIPTORS) {
                cacheStateMap.initCallerCacheStateIfNotExist(callerName, cacheDescriptor);
            }
        }

        @Override
        public void syncCallerCacheStateIfNeeded(String callerName) {
            cacheStateMap.syncCallerCacheStateIfNeeded(callerName, CACHE_DESCRIPTORS);
        }

        @Override
        protected void onDataAvailable(HealthManagerStatus result, String callerName) {
            // A null result is recorded as hash 0, the same value a status without system health
            // gets, so the state map cannot tell these two cases apart. The out-of-sync check
            // still runs.
            if (result == null) {
                cacheStateMap.updateCallerCacheState(callerName, HealthManagerStatus.HealthGroupType.STATUS.name(), 0);
                List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
                if (!outOfSyncTargets.isEmpty()) {
                    eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.HEALTH, outOfSyncTargets));
                }
                return;
            }

            // Only the system health name feeds the hash; for example, a constant named X gives
            // "X".hashCode(). A change to other status fields alone leaves the caller's state
            // unchanged.
            int hashCode = result.getSystemHealth() == null ? 0 : result.getSystemHealth().name().hashCode();
            cacheStateMap.updateCallerCacheState(callerName, HealthManagerStatus.HealthGroupType.STATUS.name(), hashCode);
            List<String> outOfSyncTargets = cacheStateMap.getOutOfSyncTargets();
            if (!outOfSyncTargets.isEmpty()) {
                eventBus.fireEvent(new DataOutOfSyncEvent(DataOutOfSyncEvent.DataType.HEALTH, outOfSyncTargets));
            }
        }
    }

    @Inject
    public HealthManagerDataCache(XssuiServiceAsync rpcService, EventBus eventBus) {
        super(new HealthManagerDataModel(rpcService, eventBus));
    }

}

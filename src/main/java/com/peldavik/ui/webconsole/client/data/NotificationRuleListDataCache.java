/*
 * Fetches the notification rule list over RPC, keeps the last list received and tracks whether its
 * set of rule ids has changed. Each result flows into onDataAvailable, which stores the list and
 * pushes a hash of the rules' uuids onto a CacheState. The outer hasDataStateChanged and getData
 * cast the inherited dataModel to the inner model and delegate to it; the cast holds because the
 * constructor passes that type.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is a wrapper class around NotificationRuleListDataModel (AbstractDataModel) which caches, maintains
 * and delivers the list of NotificationRule on the client side.
 *
 */
@Singleton
public class NotificationRuleListDataCache extends DataModelCache<String, List<NotificationRule>> implements HasMaintainableDataState {

    private static class NotificationRuleListDataModel extends AbstractDataModel<String, List<NotificationRule>>
            implements HasMaintainableDataState {

        private final XssuiServiceAsync rpcService;
        private CacheState cacheState;
        private List<NotificationRule> result;

        public NotificationRuleListDataModel(XssuiServiceAsync rpcService) {
            this.rpcService = rpcService;
            this.cacheState = new CacheState();
        }

        @Override
        public void sendInternalRequest(String request,
                                        AsyncCallback<List<NotificationRule>> callback) {
            Preconditions.checkNotNull(request, "Error: (CaConfigDataModel) sendInternalRequest " +
                    "method got an EMPTY request");
            rpcService.getNotificationRules(callback);
        }

        @Override
        public boolean keysAreEqual(String currentRequest, String newRequest) {
            Preconditions.checkArgument(currentRequest.equals(newRequest));
            return true;
        }

        @Override
        public boolean hasDataStateChanged(String ignoredRequest, String ignoredCallerName) {
            // Both arguments are ignored. The answer comes only from the pushed hashes, so it is
            // the same for every caller.
            return cacheState.hasChanged();
        }

        @Override
        protected void onDataAvailable(List<NotificationRule> result, String ignoredCallerName) {
            // The list is stored before the null check. After a null result getData returns null,
            // while the last pushed hash stays in place.
            this.result = result;
            if (result == null) {
                return;
            }

            // Only uuids feed the hash, so a rule edited without its uuid changing gives the same
            // input.
            final Hasher hasher = new Hasher();
            for (NotificationRule rule : result) {
                hasher.includeHashOf(rule.getUuid());
            }
            cacheState.push(hasher.getHashCode());
        }

        /**
         * Returns the list from the most recent result. It is null before any result arrives or
         * after a null one.
         */
        List<NotificationRule> getData() {
            return result;
        }
    }

    @Inject
    public NotificationRuleListDataCache(XssuiServiceAsync rpcService) {
        super(new NotificationRuleListDataModel(rpcService));
    }

    @Override
    public boolean hasDataStateChanged(String request, String callerName) {
        return ((NotificationRuleListDataModel) dataModel).hasDataStateChanged(request, callerName);
    }

    public List<NotificationRule> getData() {
        return ((NotificationRuleListDataModel) dataModel).getData();
    }
}

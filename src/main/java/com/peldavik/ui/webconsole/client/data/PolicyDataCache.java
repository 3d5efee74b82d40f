package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.policies.FilterPolicyRulesRequest;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * <code>PolicyDataCache</code> is a wrapper class around a DataModel which caches, maintains and lends policies
 * on the client side. It acts as the layer between the application logic of the client side and the
 * ServerImpl-side RPC implementation of the XSSUI-Service.
 */
@Singleton
public class PolicyDataCache extends DataModelCache<FilterPolicyRulesRequest, List<PolicyRule>> implements PolicyRepository, HasMaintainableDataState {

    /**
     * This the data model that is the actual interface for the XSSUI-Service.
     * The data model internally stores policy rules by uuid along with their names.
     */
    private static class PolicyDataModel extends AbstractDataModel<FilterPolicyRulesRequest, List<PolicyRule>> implements HasMaintainableDataState {

        /**
         * Keyed by uuid; a later rule with the same uuid replaces the earlier one.
         */
        private final Map<String, PolicyRule> dataMap;
        private final Set<String> policyNames;
        private final XssuiServiceAsync rpcService;
        private final CacheState cacheState;

        public PolicyDataModel(XssuiServiceAsync rpcService) {
            this.rpcService = rpcService;
            this.dataMap = new HashMap<>();
            this.policyNames = new HashSet<>();
            this.cacheState = new CacheState();
        }

        /**
         * Sends the request to the XSSUI-Server.
         * This method must not be called directly by the UI component but will be called
         * internally by sendRequest, when there is no cached data and the UI component
         * requests data for a specific request.
         */
        @Override
        public void sendInternalRequest(FilterPolicyRulesRequest request, AsyncCallback<List<PolicyRule>> callback) {
            Preconditions.checkNotNull(request, "Error: (PolicyDataModel) sendInternalRequest method "
                    + "got an EMPTY request");
            rpcService.getPolicyRules(request, callback);
        }

        @Override
        public boolean keysAreEqual(FilterPolicyRulesRequest currentRequest, FilterPolicyRulesRequest newRequest) {
            Preconditions.checkNotNull(currentRequest);
            Preconditions.checkNotNull(newRequest);
            return currentRequest.equals(newRequest);
        }

        @Override
        public boolean hasDataStateChanged(String ignoredRequest, String ignoredCallerName) {
            // Both arguments are ignored; the answer depends only on the pushed hashes.
            return cacheState.hasChanged();
        }

        /**
         * @return The complete set of policy rules. It enables accessing policy by its uuid.
         */
        public Map<String, PolicyRule> getCompleteDataMap() {
            // The live map, cleared and refilled on every result; callers should not keep it
            // expecting a snapshot.
            return dataMap;
        }

        /**
         * @return All unique policy rule names.
          */
        public Set<String> getPolicyNames() {
            return policyNames;
        }

        @Override
        protected void onDataAvailable(List<PolicyRule> rules, String ignoredCallerName) {
            // Cleared before the null check, so a null result leaves no rules and no names, yet
            // pushes no new hash.
            dataMap.clear();
            policyNames.clear();
            if (rules == null) {
                return;
            }

            final Hasher.GroupHasher hasher = new Hasher.GroupHasher();
            for (PolicyRule rule : rules) {
                // Hash groups uuids by prior scope, so moving a rule to another scope counts as a
                // change; edits that keep scope and uuid do not.
                hasher.addKeyIdPair(rule.getPriorScope().name(), rule.getUuid());
                dataMap.put(rule.getUuid(), rule);
                // Names form a set, so two rules sharing a name appear once.
                policyNames.add(rule.getName());
            }
            cacheState.push(hasher.generateHashCode());
        }
    }

    @Inject
    public PolicyDataCache(XssuiServiceAsync rpcService) {
        super(new PolicyDataModel(rpcService));
    }

    @Override
    public boolean hasDataStateChanged(String request, String callerName) {
        return ((PolicyDataModel) dataModel).hasDataStateChanged(request, callerName);
    }

    public Map<String, PolicyRule> getCompleteDataMap() {
        // Safe cast because the constructor always passes a PolicyDataModel.
        return ((PolicyDataModel) dataModel).getCompleteDataMap();
    }

    @Override
    public Set<String> getPolicyNames() {
        return ((PolicyDataModel) dataModel).getPolicyNames();
    }

}

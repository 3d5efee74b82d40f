package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.labels.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * <code>LabelDataCache</code> is a wrapper class around a DataModel which caches, 
 * maintains and lends labels on the client side. Essentially, it acts as the layer between
 * the application logic of the client side and the ServerImpl-side RPC implementation of
 * the XSSUI-Service. It provides the resource retrieval and routing for the tenants and
 * volumes labels.
 */
@Singleton
public class LabelDataCache extends DataModelCache<GetLabelsRequest, List<Label>> implements LabelResolver {

    /**
     * This the data model that is the actual interface for the XSSUI-Service, caching previous
     * requests and delivering data to the user.
     */
    private static class LabelDataModel extends AbstractDataModel<GetLabelsRequest, List<Label>> {

        /**
         * Labels grouped by entity id; rebuilt from scratch on every result, so entries from an
         * older response never survive.
         */
        Map<String, List<Label>> labelsByIdMap;

        private final Set<String> tenantLabelNameSet;
        private final Set<String> volumeLabelNameSet;
        private XssuiServiceAsync rpcService;

        public LabelDataModel(XssuiServiceAsync rpcService) {
            this.rpcService = rpcService;
            this.labelsByIdMap = new HashMap<String, List<Label>>();
            this.tenantLabelNameSet = new HashSet<String>();
            this.volumeLabelNameSet = new HashSet<String>();
        }

        /**
         * Sends the request to the XSSUI-Server.
         * This method must not be called directly by the UI component but will be called
         * internally by sendRequest, when there is no cached data and the UI component
         * requests data for a specific request.
         */
        @Override
        public void sendInternalRequest(GetLabelsRequest request, AsyncCallback<List<Label>> callback) {
            Preconditions.checkNotNull(request, "Error: (LabelDataModel) sendInternalRequest method "
                    + "got an EMPTY request");
            rpcService.getLabels(request, callback);
        }

        @Override
        public boolean keysAreEqual(GetLabelsRequest currentRequest, GetLabelsRequest newRequest) {
            Preconditions.checkNotNull(currentRequest);
            Preconditions.checkNotNull(newRequest);
            return currentRequest.equals(newRequest);
        }

        @Override
        protected void onDataAvailable(List<Label> resultList, String ignoredCallerName) {
            // Clearing all three collections first keeps them consistent with the latest result
            // only. A null result list throws here after the clear.
            labelsByIdMap.clear();
            tenantLabelNameSet.clear();
            volumeLabelNameSet.clear();
            for (Label label : resultList) {
                // Creates the per-entity list on first sight of an id; labels of any entity type
                // are stored, even those added to neither name set.
                List<Label> listOfLabels = labelsByIdMap.get(label.getEntityId());
                if (listOfLabels == null) {
                    listOfLabels = new ArrayList<Label>();
                    labelsByIdMap.put(label.getEntityId(), listOfLabels);
                }
                // Only TENANT and VOLUME labels contribute names; other entity types are grouped
                // by id but not listed by name.
                if (label.getEntityType() == Label.EntityType.TENANT) {
                    tenantLabelNameSet.add(label.getName());
                } else if (label.getEntityType() == Label.EntityType.VOLUME) {
                    volumeLabelNameSet.add(label.getName());
                }
                listOfLabels.add(label);
            }
        }
        
        public Set<String> getTenantLabelNames() {
            // Returns the live set, which is cleared and refilled on the next result; callers
            // holding it will see it change.
            return tenantLabelNameSet;
        }
        
        public Set<String> getVolumeLabelNames() {
            return volumeLabelNameSet;
        }

        /**
         * @param entityId
         * @return Returns collection of labels for the provided {@param entityId} or null if no labels exist.
         */
        @Nullable
        public Collection<Label> getLabelsByEntityId(String entityId) {
            // Null rather than an empty collection when the entity has no labels in the latest
            // result.
            return labelsByIdMap.get(entityId); 
        }

        /**
         * @param entityId
         * @return Returns the string value of the collection of labels for the provided {@param entityId} or
         * null if no labels exist.
         */
        @Nullable
        public Collection<String> getLabelsByEntityIdAsString(String entityId) {
            final Collection<Label> labelsByEntityId = getLabelsByEntityId(entityId);
            // Each label becomes "name: value"; a label without a name yields a null element in
            // the list.
            return labelsByEntityId == null ? null :
                    labelsByEntityId.stream().map(label -> createNameValuePair(label)).collect(Collectors.toList());
        }

        /**
         * @param entityId
         * @param labelName
         * @param ignoreCase
         * @return Returns true if there is a {@link Label} with {@param labelName} for the resource specified by
         * {@param entityId}. Flag {@param ignoreCase} defines, whether the label name should be search for in a case
         * insensitive way.
         */
        public boolean labelsForEntityContainAnyOfNames(String entityId, String labelName, boolean ignoreCase) {
            final Collection<Label> labelsByEntityId = getLabelsByEntityId(entityId);
            // A null name never matches, even when the entity has labels.
            if (labelsByEntityId == null || labelName == null) {
                return false;
            }

            for (Label label : labelsByEntityId) {
                if (ignoreCase) {
                    // Assumes every stored label has a non-null name; a null name throws here.
                    if (label.getName().equalsIgnoreCase(labelName)) {
                        return true;
                    }
                } else {
                    if (label.getName().equals(labelName)) {
                        return true;
                    }
                }
            }

            return false;
        }

        private static String createNameValuePair(Label label) {
            if (label == null){
                return null;
            }

            if (label.getName() == null){
                return null;
            }

            // An empty or missing value is shown as "-", so "env" with value "" prints as "env:
            // -".
            String value = (Strings.isNullOrEmpty(label.getValue()) || label.getValue().equals("-")) ? "-" :
                    label.getValue();
            return label.getName() + ": " + value;
        }
    }

    @Inject
    public LabelDataCache(XssuiServiceAsync rpcService) {
        super(new LabelDataModel(rpcService));
    }

    @Override
    public Collection<Label> getLabelsByEntityId(String entityId) {
        // Safe cast because the constructor always passes a LabelDataModel.
        return ((LabelDataModel) dataModel).getLabelsByEntityId(entityId);
    }

    @Override
    public Collection<String> getLabelsByEntityIdAsString(String entityId) {
        return ((LabelDataModel) dataModel).getLabelsByEntityIdAsString(entityId);
    }

    @Override
    public boolean labelsForEntityContainsName(String entityId, String labelName, boolean ignoreCase) {
        return ((LabelDataModel) dataModel).labelsForEntityContainAnyOfNames(entityId, labelName, ignoreCase);
    }

    @Override
    public Set<String> getTenantLabelNames() {
        return ((LabelDataModel) dataModel).getTenantLabelNames();
    }
    
    @Override
    public Set<String> getVolumeLabelNames() {
        return ((LabelDataModel) dataModel).getVolumeLabelNames();
    }
    
}

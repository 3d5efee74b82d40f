/*
 * Builds the policy view of a volume on each call, with no caching. The tenant is read for its
 * name, and labels of every namespace are gathered for the tenant and for the volume. These go
 * with the ids and names into a VolumeScope, and the whole set of stored rules is resolved against
 * that scope. Tenant, labels and rules are all read again on every call.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.common.policies.ChangeEvent;
import com.peldavik.common.policies.PolicyScope;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.TENANTDATAMODEL.TenantDomainConfiguration;
import com.peldavik.registry.policies.PolicyRuleSource;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The policies that apply to a volume: the stored policy rules resolved for the volume's tenant
 * and volume ids, names and labels.
 */
public class VolumeConfigFactory {

    private final PolicyRuleSource ruleStore;
    private final TenantConfigManager tenants;
    private final LabelManager labels;

    public VolumeConfigFactory(PolicyRuleSource ruleStore, TenantConfigManager tenants, LabelManager labels) {
        this.ruleStore = ruleStore;
        this.tenants = tenants;
        this.labels = labels;
    }

    public PolicyView createPolicyView(DIRDATAMODEL.FilesystemVolume volume) throws ErrorResponseException {
        // Only the tenant id, uuid and name of the record are used; the deleted flag is not
        // checked, so a deleted volume gets a view too.
        return createPolicyView(volume.getTenantId(), volume.getUuid(), volume.getName());
    }

    /** @throws ErrorResponseException ENTITY_NOT_FOUND for an unknown tenant */
    public PolicyView createPolicyView(String tenantUuid, String volumeId, String volumeName)
            throws ErrorResponseException {
        // The tenant record is needed only for its name; the scope carries both uuid and name.
        TenantDomainConfiguration tenant = tenants.getTenant(tenantUuid);
        PolicyScope scope = new VolumeScope(tenantUuid, tenant.getName(),
                labelsOf(DIRDATAMODEL.StoredLabel.EntityType.TENANT, tenantUuid),
                volumeId, volumeName, labelsOf(DIRDATAMODEL.StoredLabel.EntityType.VOLUME, volumeId));
        // Every stored rule is loaded and resolved for this one scope, so the work grows with the
        // number of rules.
        return new PolicyView((Policies) new ChangeEvent(ruleStore.getAllRules()).getFileRules()
                .resolvePolicies(scope));
    }

    private Collection<Map.Entry<String, String>> labelsOf(DIRDATAMODEL.StoredLabel.EntityType type, String entityId) {
        List<Map.Entry<String, String>> result = new ArrayList<>();
        // Labels of all namespaces go into one list without their namespace, so a name such as
        // "env" set in two namespaces gives two entries.
        for (DIRDATAMODEL.StoredLabel.Namespace namespace : DIRDATAMODEL.StoredLabel.Namespace.values()) {
            for (DIRDATAMODEL.StoredLabel label
                    : (List<DIRDATAMODEL.StoredLabel>) labels.getLabels(namespace, type, entityId)) {
                // The pair is an immutable entry, so a setValue call on it throws.
                result.add(new AbstractMap.SimpleImmutableEntry<>(label.getName(), label.getValue()));
            }
        }
        // An entity with no labels gives an empty list, never null.
        return result;
    }

    /** A volume as the policy rules see it. */
    private static final class VolumeScope implements PolicyScope {
        private final String tenantUuid;
        private final String tenantName;
        private final Collection<Map.Entry<String, String>> tenantLabels;
        private final String volumeUuid;
        private final String volumeName;
        private final Collection<Map.Entry<String, String>> volumeLabels;

        /**
         * The label collections are kept as passed in, without copying.
         */
        VolumeScope(String tenantUuid, String tenantName, Collection<Map.Entry<String, String>> tenantLabels,
                    String volumeUuid, String volumeName, Collection<Map.Entry<String, String>> volumeLabels) {
            this.tenantUuid = tenantUuid;
            this.tenantName = tenantName;
            this.tenantLabels = tenantLabels;
            this.volumeUuid = volumeUuid;
            this.volumeName = volumeName;
            this.volumeLabels = volumeLabels;
        }

        @Override
        public String getTenantUuid() {
            return tenantUuid;
        }

        @Override
        public String getTenantName() {
            return tenantName;
        }

        @Override
        public Collection<Map.Entry<String, String>> getTenantLabels() {
            return tenantLabels;
        }

        @Override
        public String getVolumeUuid() {
            return volumeUuid;
        }

        @Override
        public String getVolumeName() {
            return volumeName;
        }

        @Override
        public Collection<Map.Entry<String, String>> getVolumeLabels() {
            return volumeLabels;
        }
    }
}

/*
 * Holds an optional replication factor for volume metadata and turns it into policy summary
 * entries. The factor comes from the Builder and stays null until it is set.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.shared.policies.PolicySummaryMessage.PolicyEntityType;
import com.peldavik.ui.webconsole.shared.policies.PolicySummaryMessage.PolicySummaryEntity;

import java.io.Serializable;
import java.util.List;

/**
 * Parameters for replicating volume metadata.
 *
 */
public class MetadataReplicationPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer replicationFactor;

    public static class Builder {

        private Integer replicationFactor;

        public Builder replicationFactor(Integer replicationFactor) {
            this.replicationFactor = replicationFactor;
            return this;
        }

        public MetadataReplicationPolicy build() {
            return new MetadataReplicationPolicy(this);
        }

    }

    public MetadataReplicationPolicy() {
    }

    public MetadataReplicationPolicy(Builder builder) {
        this.replicationFactor = builder.replicationFactor;
    }

    public Integer getReplicationFactor() {
        return replicationFactor;
    }

    /**
     * Null becomes 0, the same value that getSummary treats as not set.
     */
    public int getReplicationFactorAsPrimitive() {
        return replicationFactor == null ? 0 : replicationFactor;
    }

    public List<PolicySummaryEntity> getSummary() {
        List<PolicySummaryEntity> summary = Lists.newArrayList();
        // Both null and 0 give an empty list, so only a factor such as 3 adds one
        // METADATA_REPLICATION entry with the text "3". The returned list is never null.
        if (replicationFactor != null && replicationFactor != 0) {
            summary.add(new PolicySummaryEntity(PolicyEntityType.METADATA_REPLICATION, String.valueOf(replicationFactor)));
        }
        return summary;
    }
}

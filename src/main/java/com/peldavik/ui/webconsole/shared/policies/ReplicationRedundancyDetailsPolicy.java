/*
 * Holds the replication settings of a policy: an optional replication factor plus file structure
 * and distribution schema objects, built through the nested Builder. getSummary turns the factor
 * and stripe count into the entities that PolicySummaryMessage.getMessage renders as text.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class ReplicationRedundancyDetailsPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer replicationFactor;
    private FileStructureReplication fileStructure;
    private DistributionSchemaReplication distributionSchema;

    /** For serialization only */
    public ReplicationRedundancyDetailsPolicy() {
    }

    public ReplicationRedundancyDetailsPolicy(Builder builder) {
        this.replicationFactor = builder.replicationFactor;
        this.fileStructure = builder.fileStructure;
        this.distributionSchema = builder.distributionSchema;
    }

    public Integer getReplicationFactor() {
        return replicationFactor;
    }

    /**
     * Null is read as 0, matching getSummary, which treats null and 0 alike.
     */
    public int getReplicationFactorAsPrimitive() {
        return replicationFactor == null ? 0 : replicationFactor;
    }

    public FileStructureReplication getFileStructure() {
        return fileStructure;
    }

    public DistributionSchemaReplication getDistributionSchema() {
        return distributionSchema;
    }

    public List<PolicySummaryMessage.PolicySummaryEntity> getSummary() {
        List<PolicySummaryMessage.PolicySummaryEntity> result = Lists.newArrayList();
        // A null or zero factor yields an empty list, so no replication sentence appears at all.
        if (replicationFactor == null || replicationFactor == 0) {
            return result;
        }
        result.add(new PolicySummaryMessage.PolicySummaryEntity(PolicySummaryMessage.PolicyEntityType.DATA_REPLICATION, String.valueOf(replicationFactor)));
        // distributionSchema is dereferenced whenever the factor is non-zero, so it must be set
        // then; a stripe count of 1 adds nothing. For example, factor 3 and 4 stripes give
        // DATA_REPLICATION "3" and DATA_STRIPING "4", rendered as "New files will have 3 replicas
        // striped across 4 devices".
        if (this.distributionSchema.getDataStripeCount() > 1) {
            result.add(new PolicySummaryMessage.PolicySummaryEntity(PolicySummaryMessage.PolicyEntityType.DATA_STRIPING, String.valueOf(this.distributionSchema.getDataStripeCount())));
        }
        return result;
    }

    /**
     * Unset fields stay null in the built policy.
     */
    public static class Builder {

        private Integer replicationFactor;
        private FileStructureReplication fileStructure;
        private DistributionSchemaReplication distributionSchema;

        public Builder replicationFactor(Integer replicationFactor) {
            this.replicationFactor = replicationFactor;
            return this;
        }

        public Builder fileStructure(FileStructureReplication fileStructure) {
            this.fileStructure = fileStructure;
            return this;
        }

        public Builder distributionSchema(DistributionSchemaReplication distributionSchema) {
            this.distributionSchema = distributionSchema;
            return this;
        }

        public ReplicationRedundancyDetailsPolicy build() {
            return new ReplicationRedundancyDetailsPolicy(this);
        }

    }

}

/*
 * Groups a file's erasure-coding settings: its structure, its stripe distribution and the EC
 * metadata format, all set through the nested Builder. getSummary reduces the stripe distribution
 * to one display entry of type ERASURE_CODING. The structure and metadata format are stored and
 * returned but take no part in the summary.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class EcRedundancyDetailsPolicy implements Serializable {

    /**
     * The enum has a single constant, so a non-null format is always EC_COMMIT_IDS.
     */
    public static enum EcMetadataFormat {
        /**
         * The EC transaction id for each EC fragment is stored in the EC
         * metadata of the file.
         */
        EC_COMMIT_IDS

    }

    public static class Builder {

        private FileStructureEc fileStructure;
        private DistributionSchemaEc distributionSchema;

        private EcMetadataFormat ecMetadataFormat;

        public Builder fileStructure(FileStructureEc fileStructure) {
            this.fileStructure = fileStructure;
            return this;
        }

        public Builder distributionSchema(DistributionSchemaEc distributionSchema) {
            this.distributionSchema = distributionSchema;
            return this;
        }

        public Builder ecMetadataFormat(EcMetadataFormat ecMetadataFormat) {
            this.ecMetadataFormat = ecMetadataFormat;
            return this;
        }

        public EcRedundancyDetailsPolicy build() {
            return new EcRedundancyDetailsPolicy(this);
        }

    }

    private static final long serialVersionUID = 1L;

    private FileStructureEc fileStructure;
    private DistributionSchemaEc distributionSchema;

    private EcMetadataFormat ecMetadataFormat;

    public EcRedundancyDetailsPolicy() {
    }

    public EcRedundancyDetailsPolicy(Builder builder) {
        fileStructure = builder.fileStructure;
        distributionSchema = builder.distributionSchema;
        ecMetadataFormat = builder.ecMetadataFormat;
    }

    public FileStructureEc getFileStructure() {
        return fileStructure;
    }

    public DistributionSchemaEc getDistributionSchema() {
        return distributionSchema;
    }

    public EcMetadataFormat getEcMetadataFormat() {
        return ecMetadataFormat;
    }

    /**
     * Returns a new list holding exactly one entry on each call, whatever is set.
     */
    public List<PolicySummaryMessage.PolicySummaryEntity> getSummary() {
        List<PolicySummaryMessage.PolicySummaryEntity> summaryAspects = Lists.newArrayList();
        // Both counts start at 0, so a missing schema or a missing count still yields a value. The
        // boxed getters are checked for null before unboxing, which would otherwise throw
        // NullPointerException.
        int dataStripeCount = 0;
        int codingStripeCount = 0;
        if (distributionSchema != null) {
            if (distributionSchema.getDataStripeCount() != null) {
                dataStripeCount = distributionSchema.getDataStripeCount();
            }
            if (distributionSchema.getCodingStripeCount() != null) {
                codingStripeCount = distributionSchema.getCodingStripeCount();
            }
        }
        // Joins the data and coding stripe counts with a plus sign. For example, 4 data and 2
        // coding stripes give "4+2", no schema gives "0+0", and a data count of 6 alone gives
        // "6+0".
        summaryAspects.add(new PolicySummaryMessage.PolicySummaryEntity(
                PolicySummaryMessage.PolicyEntityType.ERASURE_CODING,
                dataStripeCount + "+" + codingStripeCount));
        return summaryAspects;
    }

}

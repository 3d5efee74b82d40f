/*
 * Records which redundancy a file is recoded into, or that it is not recoded, and turns that
 * choice into summary entries for display. The value comes from the Builder, and the deprecated
 * no-argument constructor leaves it null.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileRecodePolicy implements Serializable {

    public static enum TargetRedundancy {
        /**
         * The file is not recoded.
         */
        DO_NOT_RECODE,

        /**
         * The file is recoded into a replication configuration.
         */
        REPLICATION,

        /**
         * The file is recoded into an erasure coding configuration.
         */
        EC

    }

    public static class Builder {

        private TargetRedundancy targetRedundancy;

        /**
         * @param targetRedundancy
         *            The redundancy the file is recoded into, or no recoding.
         */
        public Builder targetRedundancy(TargetRedundancy targetRedundancy) {
            this.targetRedundancy = targetRedundancy;
            return this;
        }

        public FileRecodePolicy build() {
            return new FileRecodePolicy(this);
        }

    }

    private static final long serialVersionUID = 1L;

    /**
     * Null when no target was set, and getSummary treats null the same as DO_NOT_RECODE.
     */
    private TargetRedundancy targetRedundancy;

    @Deprecated
    public FileRecodePolicy() {
    }

    public FileRecodePolicy(Builder builder) {
        targetRedundancy = builder.targetRedundancy;
    }

    public TargetRedundancy getTargetRedundancy() {
        return targetRedundancy;
    }

    /**
     * Returns an empty list when there is nothing to recode, and otherwise exactly one entry whose
     * type names the target. The entry value is always an empty string.
     */
    public List<PolicySummaryMessage.PolicySummaryEntity> getSummary() {
        List<PolicySummaryMessage.PolicySummaryEntity> summaryAspects = new ArrayList<>();
        // Null and DO_NOT_RECODE both fall through to the empty list. Any other constant added to
        // the enum would also yield an empty list, because only REPLICATION and EC have branches.
        if (targetRedundancy != null && targetRedundancy != TargetRedundancy.DO_NOT_RECODE) {
            if (targetRedundancy == TargetRedundancy.REPLICATION) {
                summaryAspects.add(new PolicySummaryMessage.PolicySummaryEntity(
                        PolicySummaryMessage.PolicyEntityType.FILE_RECODE_REPLICATION, ""));
            } else if (targetRedundancy == TargetRedundancy.EC) {
                summaryAspects.add(new PolicySummaryMessage.PolicySummaryEntity(
                        PolicySummaryMessage.PolicyEntityType.FILE_RECODE_EC, ""));
            }
        }
        return summaryAspects;
    }

}

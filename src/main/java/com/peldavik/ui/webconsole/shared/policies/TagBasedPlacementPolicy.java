/*
 * Holds tag rules for device placement: lists of required and forbidden tags, a flag for softening
 * them and an automatic constraint mode, built through the nested Builder. getSummary converts the
 * two tag lists into entities for PolicySummaryMessage.getMessage. Its flag picks whether they are
 * reported for volume metadata or for files.
 */
package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class TagBasedPlacementPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stored only; getSummary does not use it.
     */
    public enum AutomaticConstraints {
        NONE,
        AUTOMATIC_HDD_SSD
    }

    private List<String> requiredTags;
    private List<String> forbiddenTags;
    private Boolean softenTagRequirements;

    private AutomaticConstraints automaticConstraints;

    /** For serialization only */
    public TagBasedPlacementPolicy() {
    }

    public TagBasedPlacementPolicy(Builder builder) {
        this.requiredTags = builder.requiredTags;
        this.forbiddenTags = builder.forbiddenTags;
        this.softenTagRequirements = builder.softenTagRequirements;
        this.automaticConstraints = builder.automaticConstraints;
    }

    public List<String> getRequiredTags() {
        return requiredTags;
    }

    public List<String> getForbiddenTags() {
        return forbiddenTags;
    }

    public Boolean getSoftenTagRequirements() {
        return softenTagRequirements;
    }

    /**
     * Null reads as false.
     */
    public boolean getSoftenTagRequirementsAsPrimitive() {
        return softenTagRequirements == null ? false : softenTagRequirements;
    }

    public AutomaticConstraints getAutomaticConstraints() {
        return automaticConstraints;
    }

    /**
     * Null or empty lists add nothing, and the soften flag and automatic constraints never reach
     * the summary. The value is the list's toString, so for a standard list requiredTags
     * "ssd","nvme" with forMetadata false gives FILE_REQUIRED_TAGS "[ssd, nvme]". That is rendered
     * as "Place files on devices which have tags [ssd, nvme]".
     */
    public List<PolicySummaryMessage.PolicySummaryEntity> getSummary(boolean forMetadata) {
        List<PolicySummaryMessage.PolicySummaryEntity> result = Lists.newArrayList();
        if (requiredTags != null && !requiredTags.isEmpty()) {
            result.add(new PolicySummaryMessage.PolicySummaryEntity(forMetadata ? PolicySummaryMessage.PolicyEntityType.METADATA_REQUIRED_TAGS : PolicySummaryMessage.PolicyEntityType.FILE_REQUIRED_TAGS, requiredTags.toString()));
        }
        if (forbiddenTags != null && !forbiddenTags.isEmpty()) {
            result.add(new PolicySummaryMessage.PolicySummaryEntity(forMetadata ? PolicySummaryMessage.PolicyEntityType.METADATA_FORBIDDEN_TAGS : PolicySummaryMessage.PolicyEntityType.FILE_FORBIDDEN_TAGS, forbiddenTags.toString()));
        }
        return result;
    }

    /**
     * Fields start null; the list setters store the given lists themselves, not copies.
     */
    public static class Builder {

        private List<String> requiredTags;
        private List<String> forbiddenTags;
        private Boolean softenTagRequirements;

        private AutomaticConstraints automaticConstraints;

        public Builder requiredTags(List<String> requiredTags) {
            this.requiredTags = requiredTags;
            return this;
        }

        public Builder forbiddenTags(List<String> forbiddenTags) {
            this.forbiddenTags = forbiddenTags;
            return this;
        }

        public Builder softenTagRequirements(Boolean softenTagRequirements) {
            this.softenTagRequirements = softenTagRequirements;
            return this;
        }

        public Builder automaticConstraints(AutomaticConstraints automaticConstraints) {
            this.automaticConstraints = automaticConstraints;
            return this;
        }

        public TagBasedPlacementPolicy build() {
            return new TagBasedPlacementPolicy(this);
        }

    }

}

package com.peldavik.metadata.layout;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.VOLUMECONFIGURATION;

/**
 * The coding-method rules of a file layout: the defaults an unset layout field takes, the
 * parameters of later segments, and the device tags the automatic HDD/SSD constraint adds by
 * coding method (replicated data on SSDs, erasure-coded data on HDDs, as the capacity health
 * groups count them).
 */
final class LayoutSupport {

    static final String SSD_TAG = "ssd";
    static final String HDD_TAG = "hdd";

    private LayoutSupport() {
    }

    /**
     * The creation parameters of the segments after the first one, or null when all segments take
     * the layout as configured: a FileLayoutConfiguration holds one layout and one segment size,
     * so a layout as configured is uniform.
     */
    static MRCDATAMODEL.FileMetadata.SegmentCreationParameters parametersFor(
            VOLUMECONFIGURATION.FileLayoutConfigurationOrBuilder layout) {
        // No configuration field varies per segment, so nothing is derived from the layout.
        return null;
    }

    /**
     * Fills what the layout leaves unset: coding method NONE, one data stripe, and the configured
     * default replication factor of the coding method (as FileLayoutFactory.resolveReplicationFactor).
     */
    static void normalize(VOLUMECONFIGURATION.FileLayoutConfiguration.Builder layout) {
        FILEDATAMODEL.DistributionSchema.Builder distribution = layout.getDistributionBuilder();
        // Only an unset coding method is defaulted; an explicit one, NONE included, is kept.
        if (!distribution.hasCodingMethod()) {
            distribution.setCodingMethod(FILEDATAMODEL.DistributionSchema.CodingMethod.NONE);
        }
        // Zero and negative stripe counts both become 1.
        if (distribution.getDataStripeCount() <= 0) {
            distribution.setDataStripeCount(1);
        }
        // Runs after the coding-method default above, because the factor depends on it: e.g.
        // REED_SOLOMON with factor 0 takes DEFAULT_REPLICATION_FACTOR_EC, an unset method takes
        // DEFAULT_REPLICATION_FACTOR_NONE.
        if (layout.getReplicationFactor() <= 0) {
            layout.setReplicationFactor(
                    distribution.getCodingMethod() == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON
                            ? FileLayoutFactory.DEFAULT_REPLICATION_FACTOR_EC.get()
                            : FileLayoutFactory.DEFAULT_REPLICATION_FACTOR_NONE.get());
        }
    }

    /**
     * With the automatic HDD/SSD constraint, requires the tag of the coding method: "hdd" for
     * erasure-coded data, "ssd" for replicated data.
     */
    static void applyTagBasedCodingMethod(POLICIESDATAMODEL.TagBasedPlacementPolicy.Builder tags,
            FILEDATAMODEL.DistributionSchema.CodingMethod codingMethod) {
        // Any other automatic-constraint setting leaves the tags untouched.
        if (tags.getAutomaticConstraints()
                == POLICIESDATAMODEL.TagBasedPlacementPolicy.AutomaticConstraints.AUTOMATIC_HDD_SSD) {
            String tag = codingMethod == FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON
                    ? HDD_TAG : SSD_TAG;
            // Checked first so that applying the rule twice adds the tag only once.
            if (!tags.getRequiredTagList().contains(tag)) {
                tags.addRequiredTag(tag);
            }
        }
    }

    /**
     * The placement side of the same rule. A PlacementConfiguration carries only the explicit tags
     * (ConfigurationFactory.createPlacementBuilder), not the automatic constraint, so the coding
     * method leaves it as it is.
     */
    static void applyCodingMethod(VOLUMECONFIGURATION.PlacementConfiguration.Builder placement,
            FILEDATAMODEL.DistributionSchema.CodingMethod codingMethod) {
    }
}

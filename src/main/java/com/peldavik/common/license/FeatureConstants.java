package com.peldavik.common.license;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.proto.CONFIGURATION;

/**
 * The licensed features. Each is a global constant that the registry sets from the cluster's
 * license (the feature states a service receives when it registers); a feature the registry has
 * not enabled is off.
 */
public final class FeatureConstants {

    private static final String GLOBAL_CONSTANT_PREFIX = "feature.";

    /**
     * Each feature's constant name comes from its identifier, so the names match what the registry
     * sets. For example, SNAPSHOTS reads "feature.snapshots".
     */
    public static final Feature FEATURE_ASYNC_REPLICATION =
            new Feature(CONFIGURATION.FeatureIdentifier.ASYNC_REPLICATION);
    public static final Feature FEATURE_COPY_WORKER =
            new Feature(CONFIGURATION.FeatureIdentifier.COPY_WORKER);
    public static final Feature FEATURE_ENCRYPTED_TLS =
            new Feature(CONFIGURATION.FeatureIdentifier.ENCRYPTED_TLS);
    public static final Feature FEATURE_FEDERATION =
            new Feature(CONFIGURATION.FeatureIdentifier.FEDERATION);
    public static final Feature FEATURE_QUERY_ENGINE =
            new Feature(CONFIGURATION.FeatureIdentifier.QUERY_ENGINE);
    public static final Feature FEATURE_RDMA =
            new Feature(CONFIGURATION.FeatureIdentifier.RDMA);
    public static final Feature FEATURE_SERVICE_CERTIFICATES =
            new Feature(CONFIGURATION.FeatureIdentifier.SERVICE_CERTIFICATES);
    public static final Feature FEATURE_SNAPSHOTS =
            new Feature(CONFIGURATION.FeatureIdentifier.SNAPSHOTS);

    /**
     * Holds only constants; never instantiated.
     */
    private FeatureConstants() {
    }

    /** The name of the global constant that carries the feature's state. */
    public static String getGlobalConstantName(CONFIGURATION.FeatureIdentifier feature) {
        // For example, ASYNC_REPLICATION gives "feature.async_replication".
        return GLOBAL_CONSTANT_PREFIX + feature.name().toLowerCase();
    }

    /** One licensed feature; off unless the registry enabled it. */
    public static final class Feature {
        private final BooleanConstant state;

        Feature(CONFIGURATION.FeatureIdentifier feature) {
            // Defaults to false, so a feature stays off until the registry sets the constant.
            this.state = new BooleanConstant(getGlobalConstantName(feature), false);
        }

        public boolean isEnabled() {
            return state.get();
        }
    }
}

package com.peldavik.registry;

import com.peldavik.proto.CONFIGURATION;
import com.peldavik.health.Version;
import com.peldavik.proto.CONFIGURATION.FeatureIdentifier;

/**
 * Single rule in a feature's policy chain; a null result passes the decision on to the next rule
 * in the list.
 */
interface FeaturePolicy {
  /**
   * Evaluate a feature for a given client version.
   *
   * @return true if the feature is enabled, false if the feature is disabled, null if the feature is
   *     undetermined.
   */
  public Boolean evaluate(CONFIGURATION.FeatureIdentifier feature, Version version);
}

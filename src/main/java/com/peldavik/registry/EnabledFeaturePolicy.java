/*
 * Feature policy that decides every feature is on for every client version and never leaves the
 * decision open.
 */
package com.peldavik.registry;

import com.peldavik.proto.CONFIGURATION;
import com.peldavik.health.Version;
import com.peldavik.proto.CONFIGURATION.FeatureIdentifier;

public class EnabledFeaturePolicy implements FeaturePolicy {

  @Override
  public Boolean evaluate(CONFIGURATION.FeatureIdentifier feature, Version version) {
    return true;
  }
}

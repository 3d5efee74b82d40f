/*
 * Turns a feature off for clients older than a cutoff version and otherwise returns null so the
 * next policy in the list decides; with cutoff 3.0, client 2.5 gets false and 3.1 gets null.
 */
package com.peldavik.registry;

import com.peldavik.proto.CONFIGURATION;
import com.peldavik.health.Version;
import com.peldavik.proto.CONFIGURATION.FeatureIdentifier;

public class VersionCutoffFeaturePolicy implements FeaturePolicy {
  private final Version cutoffVersion;

  public VersionCutoffFeaturePolicy(String cutoffVersion) {
    this.cutoffVersion = Version.tryParse(cutoffVersion);
  }

  @Override
  public Boolean evaluate(CONFIGURATION.FeatureIdentifier feature, Version version) {
    if (version.isOlderThan(cutoffVersion)) {
      return false;
    }

    return null;
  }
}

/*
 * Builds the global constant name/value pairs given to a client at setup by combining
 * cluster-configured overrides with feature flags decided by the licence's feature set and the
 * client's version. getGlobalConstants normalises the version and refuses clients below the fixed
 * floor or the administrator's minimum. It then fills a name-sorted map with the overrides and
 * lets feature policies overwrite entries of the same name. A static table gives each of three
 * licence feature sets an ordered policy list per feature, and isFeatureEnabled answers for one
 * feature with the same first-decisive-policy rule. applyLicense passes the licence to the quota
 * manager and publishes the computed constants through the process-wide GlobalConstants instance.
 */
package com.peldavik.registry;

import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.RPC;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.health.Version;
import com.peldavik.proto.CONFIGURATION.FeatureIdentifier;
import com.peldavik.proto.DIRREGISTRY.SetupServiceResponse.GlobalConstantValue;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION.GlobalConstantOverride;
import com.peldavik.proto.LICENSE.LicenseDetails;
import com.peldavik.proto.LICENSE.LicenseFeatureSet;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.certificate.QuotaManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LicenseFeatureConstants {
  /**
   * Used in two roles: it is substituted for a client version that is empty or fails to parse, and
   * it is the floor below which clients are refused. A client with no usable version is therefore
   * checked as 2.0.
   */
  private static final String DEFAULT_VERSION = "2.0";
  /**
   * Parsed once at class load from DEFAULT_VERSION; checkVersionAllowed compares every client
   * against it.
   */
  private static Version unsupportedVersion = Version.tryParse(DEFAULT_VERSION);

  /**
   * Maps each licence feature set to a map from feature to an ordered policy list; the first
   * policy that returns non-null decides. Each set here names the same 16 features with one policy
   * each. Grandfathered enables all but FEDERATION, the free set disables all, and the cluster
   * edition enables only SERVICE_CERTIFICATES. A list such as [cutoff 3.0, enabled] would give
   * false to a 2.5 client and true from 3.0 on. Guava's builder rejects a duplicate key, so naming
   * a feature twice in one set fails class initialisation.
   */
  final static Map featurePolicies =
      ImmutableMap.of(
          LICENSE.LicenseFeatureSet.GRANDFATHERED_ALL_FEATURES,
          new ImmutableMap.Builder()
              .put(
                  CONFIGURATION.FeatureIdentifier.POLICY_ERASURE_CODING,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.POLICY_ENCRYPTION,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.ENCRYPTED_TLS,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.SERVICE_CERTIFICATES,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.FILE_SYSTEM_ACCESS_KEYS,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.COPY_WORKER,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.ASYNC_REPLICATION,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.FEDERATION,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MANAGEMENT_UNPRIVILEGED_USER,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MANAGEMENT_DIFFERENTIATED_ROLES,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.SNAPSHOTS,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MULTI_TENANCY,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.WINDOWS_CLIENT,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MACOS_CLIENT,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(CONFIGURATION.FeatureIdentifier.RDMA, ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.QUERY_ENGINE,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .build(),
          LICENSE.LicenseFeatureSet.FREE_VERSION_2020,
          new ImmutableMap.Builder()
              .put(
                  CONFIGURATION.FeatureIdentifier.POLICY_ERASURE_CODING,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.POLICY_ENCRYPTION,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.ENCRYPTED_TLS,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.SERVICE_CERTIFICATES,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.FILE_SYSTEM_ACCESS_KEYS,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.COPY_WORKER,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.ASYNC_REPLICATION,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.FEDERATION,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MANAGEMENT_UNPRIVILEGED_USER,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MANAGEMENT_DIFFERENTIATED_ROLES,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.SNAPSHOTS,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MULTI_TENANCY,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.WINDOWS_CLIENT,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MACOS_CLIENT,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(CONFIGURATION.FeatureIdentifier.RDMA, ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.QUERY_ENGINE,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .build(),
          LICENSE.LicenseFeatureSet.CLUSTER_EDITION_2020,
          new ImmutableMap.Builder()
              .put(
                  CONFIGURATION.FeatureIdentifier.POLICY_ERASURE_CODING,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.POLICY_ENCRYPTION,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.ENCRYPTED_TLS,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.SERVICE_CERTIFICATES,
                  ImmutableList.of(new EnabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.FILE_SYSTEM_ACCESS_KEYS,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.COPY_WORKER,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.ASYNC_REPLICATION,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.FEDERATION,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MANAGEMENT_UNPRIVILEGED_USER,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MANAGEMENT_DIFFERENTIATED_ROLES,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.SNAPSHOTS,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MULTI_TENANCY,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.WINDOWS_CLIENT,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.MACOS_CLIENT,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .put(CONFIGURATION.FeatureIdentifier.RDMA, ImmutableList.of(new DisabledFeaturePolicy()))
              .put(
                  CONFIGURATION.FeatureIdentifier.QUERY_ENGINE,
                  ImmutableList.of(new DisabledFeaturePolicy()))
              .build());

  /**
   * Read on every call for the override list and the administrator's minimum version rather than
   * cached here, so configuration changes show up on the next request.
   */
  private final ConfigurationSource configSource;
  /**
   * Supplies the active licence, whose feature set selects the policy table; its lookup may throw
   * ErrorResponseException when no licence is present.
   */
  private final LicenseManager licenseSource;

  public LicenseFeatureConstants(
      ConfigurationSource configSource, LicenseManager licenseSource) {
    this.configSource = configSource;
    this.licenseSource = licenseSource;
  }

  /**
   * Returns the constants sorted by name. The order of steps matters: version normalisation comes
   * first, then the access check, then the overrides, then the feature flags, so a flag always
   * replaces an override that carries its constant name. A refused version or a failed licence
   * lookup surfaces as ErrorResponseException, and no partial result is returned.
   */
  public Collection getGlobalConstants(String version, DIRTYPES.ServiceOrDeviceType clientType)
      throws ErrorResponseException {
    // An empty string would not parse as a version, so it is mapped straight to the default; a
    // client sending "" is treated as 2.0.
    if (version.isEmpty()) {
      version = DEFAULT_VERSION;
    }
    // The client type is currently not used to gate features.
    Version clientVersion = Version.tryParse(version);
    // Text that does not parse, for example "abc", falls back to 2.0 as well, so later steps
    // always receive a non-null Version.
    if (clientVersion == null) {
      clientVersion = Version.tryParse(DEFAULT_VERSION);

    }
    // Runs before any map is built, so a refused client receives an exception and no constants.
    checkVersionAllowed(clientVersion);
    // A TreeMap keyed by constant name, so put replaces an earlier value under the same name and
    // values() comes back in name order.
    Map result = Maps.newTreeMap();
    addClusterOverrides(result);
    // A second licence lookup made on each call, so a licence change affects the next setup
    // without rebuilding this object.
    LICENSE.LicenseFeatureSet licenseFeatureSet =
        licenseSource.getLicenseDetails().getFeatureSet();
    // Must run after addClusterOverrides; in the other order, an override with a feature
    // constant's name would beat the licence decision.
    applyFeaturePolicies(result, (Map) featurePolicies.get(licenseFeatureSet), clientVersion);

    return result.values();
  }

  /**
   * Whether the licence feature set switches the feature on for a client of the given version, as
   * getGlobalConstants decides it; a feature the set does not name is off.
   */
  public static boolean isFeatureEnabled(
      LICENSE.LicenseFeatureSet featureSet, CONFIGURATION.FeatureIdentifier feature, Version clientVersion) {
    Map policies = (Map) featurePolicies.get(featureSet);
    // A feature set or feature missing from the table is never evaluated and falls through to
    // false.
    if (policies != null && policies.containsKey(feature)) {
      for (FeaturePolicy rule : (List<FeaturePolicy>) policies.get(feature)) {
        Boolean enabled = rule.evaluate(feature, clientVersion);
        // Null means this policy leaves the question open, so the loop moves on to the next one in
        // list order.
        if (enabled != null) {
          return enabled;
        }
      }
    }
    // Also reached when every policy for the feature returned null, whereas applyFeaturePolicies
    // writes no entry at all in that case.
    return false;
  }

  /**
   * Copies each configured override as a name/value constant. When two overrides share a name, the
   * one later in the list wins because put replaces the earlier entry.
   */
  private void addClusterOverrides(Map result) {
    for (GLOBALCONFIGURATION.GlobalConstantOverride override :
        configSource.getSystemConfiguration().getClusterConfiguration().getGlobalConstantOverrideList()) {
      final DIRREGISTRY.SetupServiceResponse.GlobalConstantValue value =
          DIRREGISTRY.SetupServiceResponse.GlobalConstantValue.newBuilder()
              .setName(override.getName())
              .setValue(override.getValue())
              .build();
      result.put(value.getName(), value);
    }
  }

  /**
   * Applies two gates in order: the fixed floor first, then an optional administrator minimum. For
   * example, client 1.9 is refused as no longer supported, and client 3.0 is refused as deprecated
   * when the minimum is set to 3.1.
   */
  private void checkVersionAllowed(Version clientVersion) throws ErrorResponseException {
    // Check if the version of the client is below the supported minimum or blocked by the admin
    if (clientVersion.isOlderThan(unsupportedVersion)) {
      throw new ErrorResponseException(
          RPC.ErrorType.ACCESS_DENIED,
          "Release version "
              + clientVersion
              + " is no longer supported. Please update.");
    }

    final String minimumComponentVersion =
        configSource.getSystemConfiguration().getClusterConfiguration().getMinimumComponentVersion();
    // An empty setting means no administrator minimum, so only the fixed floor applies.
    if (!minimumComponentVersion.isEmpty()) {
      Version minimumVersion = Version.tryParse(minimumComponentVersion);
      // A minimum that fails to parse gives null and is skipped, so a malformed setting does not
      // lock clients out.
      if (minimumVersion != null
          && clientVersion.isOlderThan(minimumVersion)) {
        throw new ErrorResponseException(
            RPC.ErrorType.ACCESS_DENIED,
            "Release version "
                + clientVersion
                + " has been deprecated by system administration. Please update.");
      }
    }
  }

  /**
   * For each feature of the selected set, the first policy with a non-null answer writes "true" or
   * "false" under that feature's global constant name. The name comes from FeatureConstants, and
   * it overwrites any cluster override stored under the same name.
   */
  private void applyFeaturePolicies(Map result, Map map, Version clientVersion) {
    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
      // Stays false only when every policy for the feature returned null; the assertion after the
      // loop reads it.
      boolean done = false;
      for (FeaturePolicy rule : (List<FeaturePolicy>) entry.getValue()) {
        Boolean evaluatedRule = rule.evaluate((CONFIGURATION.FeatureIdentifier) entry.getKey(), clientVersion);
        // An undecided policy writes nothing, so a later policy in the list can still decide.
        if (evaluatedRule == null) {
          continue;
        }
        final DIRREGISTRY.SetupServiceResponse.GlobalConstantValue value;
        if (evaluatedRule) {
          value =
              DIRREGISTRY.SetupServiceResponse.GlobalConstantValue.newBuilder()
                  .setName(FeatureConstants.getGlobalConstantName((CONFIGURATION.FeatureIdentifier) entry.getKey()))
                  .setValue("true")
                  .build();
        } else {
          value =
              DIRREGISTRY.SetupServiceResponse.GlobalConstantValue.newBuilder()
                  .setName(FeatureConstants.getGlobalConstantName((CONFIGURATION.FeatureIdentifier) entry.getKey()))
                  .setValue("false")
                  .build();
        }
        // Replaces a cluster override with the same name, which gives licence decisions priority
        // over configuration.
        result.put(value.getName(), value);
        done = true;
        // Stops at the first decisive policy, so later policies in the list are never evaluated
        // for this feature.
        break;
      }
      // Checked only when the JVM runs with assertions enabled; otherwise, an undecided feature
      // leaves no entry, or leaves the cluster override in place.
      assert done
          : "Feature policies for " + (CONFIGURATION.FeatureIdentifier) entry.getKey() + " did not reach a conclusion";
    }
  }

  /**
   * Synchronized so that concurrent applies do not interleave their quota updates and their writes
   * to GlobalConstants. The quota manager receives the licence before any constants are computed.
   * If computing the constants fails, the quota change stays in place and the licence details are
   * still returned.
   */
  public synchronized LICENSE.LicenseDetails applyLicense(QuotaManager quotaManager) {
    final LICENSE.LicenseDetails result;
    try {
      result = licenseSource.getLicenseDetails();
    } catch (ErrorResponseException noLicense) {
      // No license: nothing is applied, the features stay off and every setup is refused.
      Logging.logMessage(Logging.LEVEL_WARN, this, "No license applied: %s", noLicense.getMessage());
      return null;
    }
    // Runs even when the constant computation below then fails, so quotas can follow the new
    // licence while the override values keep their earlier contents.
    quotaManager.applyLicense(result);
    try {
      // If we can't determine global constants at this step, the error is ignored.
      Collection gCons =
          getGlobalConstants(
              "4.6 (b5586d07fc)",
              DIRTYPES.ServiceOrDeviceType.DIRECTORY_SERVICE);
      // Flattens the protobuf values to a name-to-string map sorted by name for GlobalConstants.
      Map overrideValues = new TreeMap();
      for (final DIRREGISTRY.SetupServiceResponse.GlobalConstantValue gCon :
          (Collection<DIRREGISTRY.SetupServiceResponse.GlobalConstantValue>) gCons) {
        overrideValues.put(gCon.getName(), gCon.getValue());
      }
      // Publishes the licence-driven constants process-wide under this service's own version and
      // type, not any connecting client's.
      GlobalConstants.getInstance().setOverrideValues(overrideValues);
    } catch (ErrorResponseException e) {
    }
    // Returned even when the constant step threw, so a non-null result means the licence was read
    // and passed to the quota manager.
    return result;
  }

}

/*
 * Checks a proposed system configuration before it is accepted, and stops at the first rule it
 * breaks. validate runs the user-authentication and health-manager checks and rejects any license
 * key embedded in the configuration. It then checks every network address list, the S3 proxy
 * settings, the QoS values and the DNS server settings, in that order. Each address goes through
 * address authorization and then subnet parsing. parseLicenseKey is a separate entry point that
 * turns a key string into a License, or into null when the key is blank.
 */
package com.peldavik.registry.configuration;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.LICENSE;
import com.peldavik.proto.RPC;
import static com.peldavik.rpc.ErrorResponses.checkArgument;

import com.google.protobuf.ProtocolStringList;
import com.peldavik.common.authorization.AddressAuthorization;
import com.peldavik.common.license.License;
import com.peldavik.common.license.LicenseParser;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.health.maintenance.MaintenanceConfigValidator;
import com.peldavik.net.NetworkUtils;
import com.peldavik.net.Subnet;
import com.peldavik.proto.GLOBALCONFIGURATION.NetworkList;
import com.peldavik.proto.GLOBALCONFIGURATION.QosSettings;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig;
import com.peldavik.proto.LICENSE.ProductId;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.authentication.UserAuthenticator;

import lombok.SneakyThrows;

/** Validator for system configurations. */
public class ConfigValidator {

  /**
   * Feature flag with a default of on, read on every validation. When it is off, S3 proxy
   * hostnames are not checked, but the browser bucket name still is.
   */
  private static final BooleanConstant hostnameValidationEnabled =
      new BooleanConstant("s3GatewayConfig.enableHostnameValidation", true);

  public static void validate(GLOBALCONFIGURATION.SystemConfiguration config) {
    // Authentication settings are checked first, so their errors are reported ahead of any other
    // problem in the same configuration.
    UserAuthenticator.validateConfiguration(config);
    // A configuration that still carries the old license key field is rejected whatever that
    // field's value is.
    checkArgument(
        !config.hasOBSOLETELicenseKey(),
        "License keys are not part of the system configuration anymore. "
            + "Please update your Webconsole or client.");
    if (config.hasHealthManagerConfig()) {
      MaintenanceConfigValidator.validate(config.getHealthManagerConfig());
    }
    if (config.hasNetwork()) {
      validateNetworkAddresses(config.getNetwork().getEnabledClientNetworksList(), "client frontend");
      validateNetworkAddresses(config.getNetwork().getEnabledServiceNetworksList(), "service backend");
      validateNetworkAddresses(config.getNetwork().getTrustedServiceNetworksList(), "trusted services");
      // Each pair entry holds a list of subnets, and every address in every pair is validated
      // under the same label.
      for (GLOBALCONFIGURATION.NetworkList pair : config.getNetwork().getEncryptedNetworkPairsList()) {
        validateNetworkAddresses(pair.getNetworkList(), "encrypted networks pair");
      }
      for (GLOBALCONFIGURATION.NetworkList pair : config.getNetwork().getRdmaNetworkPairsList()) {
        validateNetworkAddresses(pair.getNetworkList(), "RDMA networks pair");
      }
    }
    if (config.hasS3Proxy()) {
      validateS3ProxyConfig(config.getS3Proxy());
    }
    // This is not guarded by hasNetwork. When no network section is set, protobuf returns its
    // default instance, which has no QoS settings, so the check is skipped.
    if (config.getNetwork().hasQosSettings()) {
      validateQosSettings(config.getNetwork().getQosSettings());
    }
    if (config.hasDnsServerConfig()) {
      validateDnsServerConfig(config.getDnsServerConfig());
    }
  }

  private static void validateDnsServerConfig(GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig dnsConfig) {
    // The domain must be a valid hostname only while DNS is enabled, so a disabled config may keep
    // any domain string. The preferred frontend networks below are validated either way.
    checkArgument(
        !dnsConfig.getEnable() || NetworkUtils.isValidHostname(dnsConfig.getDomain()),
        "Not a valid domain: %s",
        dnsConfig.getDomain());
    validateNetworkAddresses(dnsConfig.getPreferredHttpFrontendNetworksList(), "HTTP frontend network");
  }

  private static void validateQosSettings(GLOBALCONFIGURATION.QosSettings qosSettings) {
    // Bounds are inclusive. For example, a traffic class of 256 or a DSCP of 64 is rejected, while
    // 0 passes for all three values.
    int ibTrafficClass = qosSettings.getIbTrafficClass();
    checkArgument(
        ibTrafficClass >= 0 && ibTrafficClass <= 255, "IB traffic class must be between 0 and 255");

    int ibServiceLevel = qosSettings.getIbServiceLevel();
    checkArgument(ibServiceLevel >= 0 && ibServiceLevel <= 15, "IB service level must be between 0 and 15");

    int roceDscp = qosSettings.getRoceDscp();
    checkArgument(roceDscp >= 0 && roceDscp <= 63, "RoCE DSCP value must be between 0 and 63");
  }

  private static void validateS3ProxyConfig(
      GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig s3ProxyConfig) {
    if (s3ProxyConfig.hasBrowserBucketName()) {
      checkArgument(
          NetworkUtils.isValidHostLabel(s3ProxyConfig.getBrowserBucketName()),
          "Browser bucket name must be a valid hostname part");
    }

    // The disabled flag and an empty hostname list both skip the loop. Otherwise each listed
    // hostname must be valid, and the first bad one is named in the error.
    if (!hostnameValidationEnabled.get() || s3ProxyConfig.getHostnameCount() == 0) {
      return;
    }
    for (String hostname : s3ProxyConfig.getHostnameList()) {
      checkArgument(NetworkUtils.isValidHostname(hostname), "Not a valid hostname: %s", hostname);
    }
  }

  /**
   * The authorization check runs before parsing, so its error wins for an address that fails both.
   * A parse failure is rethrown as INVALID_ARGUMENTS with the list label and address added, e.g.
   * "Could not parse client frontend address 'x': " followed by the parser's message. An empty
   * list passes.
   */
  @SneakyThrows
  private static void validateNetworkAddresses(ProtocolStringList addresses, String addressType) {
    for (String address : addresses) {
      AddressAuthorization.validateAddress(address, addressType);
      try {
        Subnet.parse(address);
      } catch (ErrorResponseException e) {
        throw new ErrorResponseException(
            RPC.ErrorType.INVALID_ARGUMENTS,
            "Could not parse %s address '%s': %s",
            addressType,
            address,
            e.getMessage());
      }
    }
  }

  /**
   * Util method to parse license key. If provided license key is empty, null will be returned.
   *
   * @param licenseKeyString string that contains license key
   * @return License object parsed from the key, null if license key string is empty
   */
  public static License parseLicenseKey(String licenseKeyString) {
    // Surrounding whitespace is dropped first, so a key made only of whitespace also yields null.
    // A null argument fails here with a NullPointerException.
    licenseKeyString = licenseKeyString.trim();

    if (licenseKeyString.isEmpty()) {
      return null;
    }

    // Parsing is delegated with the storage product id and the constant string passed here, and
    // any error the parser raises propagates to the caller.
    return LicenseParser.parse(
        licenseKeyString, LICENSE.ProductId.PELDAVIK_STORAGE, "4.6 (b5586d07fc)");
  }
}

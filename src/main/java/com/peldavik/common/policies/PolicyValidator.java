/*
 * Validates policy rules and their parts (scopes, preset or inline policies, and single
 * sub-policies) and stops at the first violation it finds, with a message naming the bad rule or
 * value. The check* methods do the work, and each isValid* method wraps one of them, logs any
 * ErrorResponseException and turns the outcome into a boolean. checkPolicyRules is the widest
 * entry point. It runs checkPolicyRule on every rule, requires UUIDs and ordering numbers to be
 * unique across the collection, and can merge all rules' policies to confirm the combined result
 * is complete. A single rule is checked only for the sub-policies it actually contains, whereas
 * the merged check requires every sub-policy. All members are static and the class holds no
 * mutable state.
 */
package com.peldavik.common.policies;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.net.Subnet;
import com.peldavik.proto.POLICIESDATAMODEL.ChecksumPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.ClientCachePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.ClientScope;
import com.peldavik.proto.POLICIESDATAMODEL.ConcurrentAppendHandlingPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.DataServiceCachePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.DeferredClosePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.DeferredWritebackPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.DiskIoPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.EcParityPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.EcRedundancyDetailsPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FailureDomainPlacementPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileLockPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileMetadataCachePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FilePrefetchPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileRecodePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileRedundancyPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileScope;
import com.peldavik.proto.POLICIESDATAMODEL.FileScope.Operator;
import com.peldavik.proto.POLICIESDATAMODEL.FsyncBehaviorPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.InternalOnDiskFormatPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.InternalOnDiskFormatPolicy.CrcMethod;
import com.peldavik.proto.POLICIESDATAMODEL.InternalOnDiskFormatPolicy.PersistentFormat;
import com.peldavik.proto.POLICIESDATAMODEL.LabelPattern;
import com.peldavik.proto.POLICIESDATAMODEL.MetadataReplicationPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.OSyncBehaviorPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.OrdinaryUserPrivilegePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.OverrideCreateModePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.PageCachePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.POLICIESDATAMODEL.PoliciesOrBuilder;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyScope;
import com.peldavik.proto.POLICIESDATAMODEL.ReplicationRedundancyDetailsPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.RpcRetryOperationsPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.SpecialFilePlacementPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.TenantScope;
import com.peldavik.proto.POLICIESDATAMODEL.TimestampUpdatePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.UserAndGroupMappingSecurityPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.VolumeEncryptionPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.VolumeScope;
import com.peldavik.proto.POLICIESDATAMODEL.VolumeSnapshotFrequencyPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.VolumeSnapshotRetentionPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.WindowsSpecificSecurityPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.WindowsSpecificSecurityPolicy.GroupSelectionPolicy;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Only static members. The constant fields at the bottom are set up during class initialization,
 * before any of these methods can run, so their position below the methods is not a problem.
 */
public class PolicyValidator {

  /**
   * @param checkMergedPolicies also check that the policies merged from all
   *   rules are complete and valid
   */
  public static boolean isValidPolicyRules(
      Collection<PolicyRule> rules, boolean checkMergedPolicies) {
    // Delegates to checkPolicyRules. An ErrorResponseException is logged with the whole rule
    // collection appended and then mapped to false, so the caller sees only the boolean and the
    // details stay in the log.
    try {
      checkPolicyRules(rules, checkMergedPolicies);
      return true;
    } catch (ErrorResponseException e) {
      Logging.logError(null,
          "Detected invalid policy rules: " + e.getMessage() + ": "
              + Arrays.toString(rules.toArray()), e);
      return false;
    }
  }

  /**
   * Same pattern for one rule: true when checkPolicyRule passes, otherwise the error is logged
   * with the rule's text form and false is returned.
   */
  public static boolean isValidPolicyRule(PolicyRule rule) {
    try {
      checkPolicyRule(rule);
      return true;
    } catch (ErrorResponseException e) {
      Logging.logError(null,
          "Detected invalid policy rule: " + e.getMessage() + ": " + rule, e);
      return false;
    }
  }

  /**
   * Boolean form of checkTenantScope, for checking one tenant scope outside any rule. The failing
   * scope is included in the log line.
   */
  public static boolean isValidTenantScope(TenantScope scope) {
    try {
      checkTenantScope(scope);
      return true;
    } catch (ErrorResponseException e) {
      Logging.logError(null,
          "Detected invalid tenant scope: " + e.getMessage() + ": " + scope, e);
      return false;
    }
  }

  /**
   * Boolean form of checkVolumeScope. Failures are logged together with the scope rather than
   * thrown.
   */
  public static boolean isValidVolumeScope(VolumeScope scope) {
    try {
      checkVolumeScope(scope);
      return true;
    } catch (ErrorResponseException e) {
      Logging.logError(null,
          "Detected invalid volume scope: " + e.getMessage() + ": " + scope, e);
      return false;
    }
  }

  /**
   * Boolean form of checkFileScope, including its per-filter-type operator rules.
   */
  public static boolean isValidFileScope(FileScope scope) {
    try {
      checkFileScope(scope);
      return true;
    } catch (ErrorResponseException e) {
      Logging.logError(null,
          "Detected invalid file scope: " + e.getMessage() + ": " + scope, e);
      return false;
    }
  }

  /**
   * Boolean form of checkClientScope, so a bad client network is reported by a false return value.
   */
  public static boolean isValidClientScope(ClientScope scope) {
    try {
      checkClientScope(scope);
      return true;
    } catch (ErrorResponseException e) {
      Logging.logError(null,
          "Detected invalid client scope: " + e.getMessage() + ": " + scope, e);
      return false;
    }
  }

  /**
   * Lets a replication details policy be checked on its own, outside a rule. The full set of
   * presence, range and divisibility checks applies, and failures are logged, not thrown.
   */
  public static boolean isValidReplicationRedundancyDetails(
      ReplicationRedundancyDetailsPolicy details) {
    try {
      checkReplicationRedundancyDetails(details);
      return true;
    } catch (ErrorResponseException e) {
      Logging.logError(null, "Detected invalid replication redundancy details: "
          + e.getMessage() + ": " + details, e);
      return false;
    }
  }

  /**
   * Boolean form of checkEcRedundancyDetails, which has the same layout checks as the replication
   * variant plus the erasure-coding specific counts.
   */
  public static boolean isValidEcRedundancyDetails(
      EcRedundancyDetailsPolicy details) {
    try {
      checkEcRedundancyDetails(details);
      return true;
    } catch (ErrorResponseException e) {
      Logging.logError(null,
          "Detected invalid EC redundancy details: " + e.getMessage() + ": "
              + details, e);
      return false;
    }
  }

  /**
   * Builds the label used in rule error messages: the quoted name, then the UUID in parentheses.
   * For example, a rule named archive appears as "archive" followed by its UUID in brackets.
   */
  private static String describeRule(PolicyRule rule) {
    return "\"" + rule.getName() + "\" (" + rule.getUuid() + ")";
  }

  /**
   * @param checkMergedPolicies also check that the policies merged from all
   *   rules are complete and valid
   */
  public static void checkPolicyRules(
      Collection<PolicyRule> rules, boolean checkMergedPolicies) throws ErrorResponseException {
    // Set.add returns false on a repeat, so the loop below finds duplicate UUIDs and ordering
    // numbers in one pass without a separate lookup. The sets are presized to the rule count.
    Collection<String> uuids = Sets.newHashSetWithExpectedSize(rules.size());
    // check uniqueness of ordering number
    Collection<Integer> orderingNumbers =
        Sets.newHashSetWithExpectedSize(rules.size());

    // accumulate policies and check for errors at the end.
    Policies.Builder mergedPolicies =
        checkMergedPolicies ? Policies.newBuilder() : null;

    // Rules are handled in the collection's iteration order. The first invalid or duplicate rule
    // met is the one reported, and later rules are not examined.
    for (PolicyRule rule : rules) {
      // check its own validity using inner validator
      checkPolicyRule(rule);
      // The rule's own validity is settled first, so the duplicate checks only see rules with a
      // non-empty UUID and a set ordering number. Example: if two rules both have ordering number
      // 5, the second add returns false and the second rule is named in the error.
      ErrorResponses.checkArgument(uuids.add(rule.getUuid()),
          "Policy rule " + describeRule(rule) + " has non-unique UUID.");
      ErrorResponses.checkArgument(
          orderingNumbers.add(rule.getOrderingNumber()),
          "Policy rule " + describeRule(rule)
              + " has non-unique ordering number: " + rule.getOrderingNumber());
      // Protobuf mergeFrom lays each rule's set fields over the builder. For a singular field, the
      // value from the rule iterated last wins, and nested sub-policies merge field by field. A
      // preset's policies take the place of inline ones, matching the either-or rule enforced in
      // checkPolicyRule.
      if (checkMergedPolicies) {
        mergedPolicies.mergeFrom(
            rule.hasPolicyPreset() ? rule.getPolicyPreset().getPolicies()
                : rule.getPolicies());
      }
    }

    // Reached only after every rule has passed on its own. checkPolicies then requires each
    // sub-policy to be complete in the combined result, so rules that each set only part of the
    // policies can still pass if together they cover everything.
    if (checkMergedPolicies) {
      // check merged policies
      checkPolicies(mergedPolicies);
    }
  }

  /**
   * Checks run in a fixed order: identity fields, then default and ordering constraints, scope,
   * preset exclusivity and finally the policy contents. The first failure ends the check.
   */
  public static void checkPolicyRule(PolicyRule rule) throws ErrorResponseException {
    // Requiring both hasName and a non-empty value rejects an unset field as well as one
    // explicitly set to an empty string. The UUID check below follows the same rule.
    ErrorResponses.checkArgument(rule.hasName()
        && !Strings.isNullOrEmpty(rule.getName()),
        "Policy rule name is missing: " + rule);
    ErrorResponses.checkArgument(rule.hasUuid()
        && !Strings.isNullOrEmpty(rule.getUuid()),
        "Policy rule \"" + rule.getName() + "\" has no UUID.");
    ErrorResponses.checkArgument(rule.hasOrderingNumber(),
        "Policy rule " + describeRule(rule) + " has no ordering number.");
    // Default rules and other rules use separate ordering ranges. Default rules must be negative
    // and always enabled, while the others must be zero or above. Example: a default rule with
    // ordering number 0 fails, and a non-default rule with 0 passes.
    if (rule.getDefault()) {
      ErrorResponses.checkArgument(rule.getEnabled(),
          "Default policy rule " + describeRule(rule)
              + " must always be enabled.");
      ErrorResponses.checkArgument(rule.getOrderingNumber() < 0,
          "Default policy rule " + describeRule(rule)
              + " must have negative ordering number, but has: "
              + rule.getOrderingNumber());
    } else {
      ErrorResponses.checkArgument(rule.getOrderingNumber() >= 0,
          "Non-default policy rule " + describeRule(rule)
              + " must have positive ordering number, but has: "
              + rule.getOrderingNumber());
    }
    ErrorResponses.checkArgument(rule.hasScope(),
        "Policy rule " + describeRule(rule) + " has no scope.");
    // The scope error is rebuilt with the same error type but a message prefixed by the rule's
    // description, so the caller can tell which rule owns the bad scope.
    try {
      checkPolicyScope(rule.getScope());
    } catch (ErrorResponseException e) {
      throw new ErrorResponseException(e.getErrorType(),
          "Policy rule " + describeRule(rule) + " has an invalid scope: "
              + e.getErrorResponse().getErrorMessage());
    }
    // A rule takes its policies either from a preset or inline, never both. The branch below and
    // the merge in checkPolicyRules each pick one source based on this.
    ErrorResponses.checkArgument(
        !(rule.hasPolicyPreset() && rule.hasPolicies()),
        "Policy rule " + describeRule(rule)
            + " must not mix policy presets and regular policies.");

    // Only sub-policies present in the chosen source are checked, because a rule may set just some
    // of them; completeness is left to the merged check. Errors are rewrapped with the rule
    // description, as for scopes.
    try {
      if (rule.hasPolicyPreset()) {
        checkPoliciesFields(rule.getPolicyPreset().getPolicies());
      } else {
        checkPoliciesFields(rule.getPolicies());
      }
    } catch (ErrorResponseException e) {
      throw new ErrorResponseException(e.getErrorType(),
          "Policy rule " + describeRule(rule) + " has invalid policies: "
              + e.getErrorResponse().getErrorMessage());
    }
  }

  private static void checkPolicyScope(PolicyScope scope)
      throws ErrorResponseException {
    // A scope with no tenant, volume, file or client entries is valid only as a global scope.
    // Example: an empty scope with global false is rejected as having no scope, and one tenant
    // entry with global true is rejected because global must stand alone.
    if (scope.getTenantCount() == 0 && scope.getVolumeCount() == 0
        && scope.getFileCount() == 0 && scope.getClientCount() == 0) {
      // this must be a global policy
      ErrorResponses.checkArgument(scope.getGlobal(), "No policy scope defined.");
    } else {
      ErrorResponses.checkArgument(!scope.getGlobal(),
          "Global policy scope must be set exclusively.");
      // Every listed entry must be valid. The lists are walked tenant, volume, file, then client,
      // so the first bad entry in that order is the one reported.
      for (TenantScope ts : scope.getTenantList()) {
        checkTenantScope(ts);
      }
      for (VolumeScope vs : scope.getVolumeList()) {
        checkVolumeScope(vs);
      }
      for (FileScope fs : scope.getFileList()) {
        checkFileScope(fs);
      }
      for (ClientScope cs : scope.getClientList()) {
        checkClientScope(cs);
      }
    }
  }

  /**
   * The first selector set, in the order UUID, name regex, label pattern, decides which branch
   * checks the content. Regexes are compiled here, so a bad pattern is rejected when the rule is
   * entered rather than when it is matched.
   */
  static void checkTenantScope(TenantScope scope) throws ErrorResponseException {
    ErrorResponses.checkArgument(
        (scope.hasUuid() ^ scope.hasNameRegex()) ^ scope.hasLabelPattern(),
        "Expected exactly one tenant scope field to be set: " + scope);
    if (scope.hasUuid()) {
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(scope.getUuid()),
          "Tenant scope UUID must not be empty.");
    } else if (scope.hasNameRegex()) {
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(scope.getNameRegex()),
          "Tenant scope name regex must not be empty.");
      checkRegex(scope.getNameRegex());
    } else {
      // A label pattern needs a non-empty name regex. The value regex is optional and is compiled
      // only when given, so an empty value regex passes untouched.
      LabelPattern labelPattern = scope.getLabelPattern();
      ErrorResponses.checkArgument(
          !Strings.isNullOrEmpty(labelPattern.getNameRegex()),
          "Tenant scope label name regex must not be empty.");
      checkRegex(labelPattern.getNameRegex());
      if (! Strings.isNullOrEmpty(labelPattern.getValueRegex())) {
        checkRegex(labelPattern.getValueRegex());
      }
    }
  }

  /**
   * Applies the same rules as checkTenantScope to a volume scope's fields, with the same branch
   * order and regex handling. The messages name the volume scope instead.
   */
  static void checkVolumeScope(VolumeScope scope) throws ErrorResponseException {
    ErrorResponses.checkArgument(
        (scope.hasUuid() ^ scope.hasNameRegex()) ^ scope.hasLabelPattern(),
        "Expected exactly one volume scope field to be set: " + scope);
    if (scope.hasUuid()) {
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(scope.getUuid()),
          "Volume scope UUID must not be empty.");
    } else if (scope.hasNameRegex()) {
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(scope.getNameRegex()),
          "Volume scope name regex must not be empty.");
      checkRegex(scope.getNameRegex());
    } else {
      LabelPattern labelPattern = scope.getLabelPattern();
      ErrorResponses.checkArgument(
          !Strings.isNullOrEmpty(labelPattern.getNameRegex()),
          "Volume scope label name regex must not be empty.");
      checkRegex(labelPattern.getNameRegex());
      if (! Strings.isNullOrEmpty(labelPattern.getValueRegex())) {
        checkRegex(labelPattern.getValueRegex());
      }
    }
  }

  /**
   * Both the filter type and the operator must be set before dispatch, because each per-type
   * helper then decides which operators it accepts.
   */
  static void checkFileScope(FileScope scope) throws ErrorResponseException {
    ErrorResponses.checkArgument(scope.hasFilterType(),
        "File scope type must be set: " + scope);
    ErrorResponses.checkArgument(scope.hasOperator(),
        "File scope operator must be set: " + scope);
    // Filter types fall into three groups: text matches on name or owner, numeric comparisons on
    // size or age, and extended-attribute matches. Any enum value not listed here is rejected
    // rather than passed through.
    switch (scope.getFilterType()) {
    case NAME:
    case OWNER_USER_NAME:
      checkFileNameOrOwnerScope(scope);
      break;
    case EXPECTED_SIZE_OF_NEW_FILE:
    case CURRENT_FILE_SIZE:
    case LAST_ACCESS_AGE_S:
    case LAST_MODIFICATION_AGE_S:
      checkFileNumericScope(scope);
      break;
    case FILE_XATTR:
    case DIRECTORY_XATTR:
    case RECURSIVE_DIRECTORY_XATTR:
      checkFileXattrScope(scope);
      break;
    default:
      throw new ErrorResponseException(ErrorResponses.invalidArguments(
              "Unknown file scope filter type: " + scope.getFilterType()));
    }
  }

  /**
   * The text value must be non-empty whatever the operator is.
   */
  private static void checkFileNameOrOwnerScope(FileScope scope) throws ErrorResponseException {
    ErrorResponses.checkArgument(scope.hasTextValue()
        && ! Strings.isNullOrEmpty(scope.getTextValue()),
        "File scope text value must not be empty: " + scope);
    // File names accept every owner operator plus EXTENSION_MATCHES. For REGEX_MATCHES the text
    // value itself is compiled as the pattern; for other operators it is a plain string and is not
    // compiled. Example: NAME with REGEX_MATCHES and text *.log fails, because the leading '*' has
    // nothing to repeat.
    switch (scope.getFilterType()) {
    case NAME:
      ErrorResponses.checkArgument(
          FILE_NAME_OPERATORS.contains(scope.getOperator()),
          "Unsupported file scope operator: " + scope + " Allowed values are "
              + Arrays.toString(FILE_NAME_OPERATORS.toArray())
              + " for file names.");
      if (scope.getOperator() == FileScope.Operator.REGEX_MATCHES) {
        checkRegex(scope.getTextValue());
      }
      break;
    case OWNER_USER_NAME:
      ErrorResponses.checkArgument(
          FILE_OWNER_OPERATORS.contains(scope.getOperator()),
          "Unsupported file scope operator: " + scope + " Allowed values are "
              + Arrays.toString(FILE_OWNER_OPERATORS.toArray())
              + " for file owners.");
      if (scope.getOperator() == FileScope.Operator.REGEX_MATCHES) {
        checkRegex(scope.getTextValue());
      }
      break;
    // Only NAME and OWNER_USER_NAME are routed here by checkFileScope. This branch covers direct
    // calls that pass any other type.
    default:
      throw new ErrorResponseException(ErrorResponses.invalidArguments(
              "Unexpected file scope filter type: " + scope.getFilterType()));
    }
  }

  /**
   * Size and age filters need a numeric value and one of the five comparison operators in
   * NUMERIC_OPERATORS. Text operators such as CONTAINS are rejected.
   */
  private static void checkFileNumericScope(FileScope scope) {
    ErrorResponses.checkArgument(scope.hasNumericValue(),
        "File scope numeric value must be set: " + scope);
    ErrorResponses.checkArgument(
        NUMERIC_OPERATORS.contains(scope.getOperator()),
        "Unsupported file scope operator: " + scope + " Allowed values are "
            + Arrays.toString(NUMERIC_OPERATORS.toArray()) + ".");
  }

  /**
   * Xattr filters need an attribute with a non-empty name and allow only EQUALS. The attribute's
   * value is not inspected here.
   */
  private static void checkFileXattrScope(FileScope scope) {
    ErrorResponses.checkArgument(scope.hasXattr(),
        "File scope xattr missing: " + scope);
    ErrorResponses.checkArgument(
        !Strings.isNullOrEmpty(scope.getXattr().getName()),
        "File scope xattr name must not be empty: " + scope);
    ErrorResponses.checkArgument(
        scope.getOperator() == FileScope.Operator.EQUALS,
        "File scope xattr matching only supports EQUALS operator: " + scope);
  }

  /**
   * A client scope needs at least a network or a client type. A given network string must be
   * accepted by Subnet.parse, and its parse error is rethrown with the same error type and a
   * prefixed message.
   */
  public static void checkClientScope(ClientScope scope)
      throws ErrorResponseException {
    ErrorResponses.checkArgument(
        scope.hasClientNetwork() || scope.hasClientType(),
          "Client scope must not be empty.");
    if (scope.hasClientNetwork()) {
      try {
        Subnet.parse(scope.getClientNetwork());
      } catch (ErrorResponseException e) {
        throw new ErrorResponseException(e.getErrorType(),
          "Client scope client network is invalid: "
              + e.getErrorResponse().getErrorMessage());
      }
    }
    // TODO: handle the client scope's client type.
  }

  /**
   * Full check used on merged policies, where every sub-policy must be complete. An unset message
   * field reads as its protobuf default instance with no fields set, so a missing sub-policy fails
   * the first presence check inside its helper. Example: if no rule sets metadata replication,
   * checkMetadataReplication sees a default instance and fails on the missing replication factor.
   */
  private static void checkPolicies(PoliciesOrBuilder p) throws ErrorResponseException {
    checkMetadataReplication(p.getMetadataReplication());
    // The tag-based placement policies only have to be present; their contents are not validated
    // in this class.
    ErrorResponses.checkArgument(p.hasMetadataTagBasedPlacement(),
        "Missing metadata tag based placement.");
    checkFailureDomainPlacement(p.getMetadataFailureDomainPlacement());
    checkUserAndGroupMappingSecurity(p.getUserAndGroupMappingSecurity());
    ErrorResponses.checkArgument(p.hasAdditionalPrivilegedGroupsSecurity(),
        "Missing additional privileged groups.");
    checkOrdinaryUserPrivilege(p.getOrdinaryUserPrivilege());
    checkWindowsSpecificSecurity(p.getWindowsSpecificSecurity());
    // Override create mode checks only the fields that are set, so an absent override policy
    // passes at this step.
    checkOverrideCreateMode(p.getOverrideCreateMode());
    checkVolumeSnapshotFrequency(p.getVolumeSnapshotFrequency());
    checkVolumeSnapshotRetention(p.getVolumeSnapshotRetention());
    checkFilePrefetch(p.getFilePrefetch());
    checkFileMetadataCache(p.getFileMetadataCache());
    checkVolumeEncryption(p.getVolumeEncryption());
    ErrorResponses.checkArgument(p.hasFileTagBasedPlacement(),
        "Missing file tag based placement.");
    checkFailureDomainPlacement(p.getFileFailureDomainPlacement());
    checkFileRecode(p.getFileRecode());
    checkFileRedundancy(p.getFileRedundancy());
    checkInternalOnDiskFormat(p.getInternalOnDiskFormat());
    checkReplicationRedundancyDetails(p.getReplicationRedundancyDetails());
    checkEcRedundancyDetails(p.getEcRedundancyDetails());
    checkSpecialFilePlacement(p.getSpecialFilePlacement());
    checkPageCache(p.getPageCache());
    checkDeferredWriteback(p.getDeferredWriteback());
    checkDeferredClose(p.getDeferredClose());
    checkRpcRetryOperations(p.getRpcRetryOperations());
    checkFileLock(p.getFileLock());
    checkDiskIo(p.getDiskIo());
    checkOSyncBehavior(p.getOSyncBehavior());
    checkClientCache(p.getClientCache());
    checkFsyncBehavior(p.getFsyncBehavior());
    checkChecksum(p.getChecksum());
    checkDataServiceCache(p.getDataServiceCache());
    checkEcParity(p.getEcParity());
    checkConcurrentAppendHandling(p.getConcurrentAppendHandling());
    // This helper has no presence checks. Unset atime fields read as 0, which is below the
    // 10-second minimum, so merged policies without a timestamp policy fail here.
    checkTimestampUpdatePolicy(p.getTimestampUpdatePolicy());
  }

  // check only contained policies (current policy preset can contain partial
  // policies)!
  private static void checkPoliciesFields(Policies p) throws ErrorResponseException {
    // A sub-policy that is present must still be complete on its own. Presence is judged per
    // top-level field, so a rule that sets only the page cache policy gets just checkPageCache.
    if (p.hasMetadataReplication()) {
      checkMetadataReplication(p.getMetadataReplication());
    }
    if (p.hasMetadataFailureDomainPlacement()) {
      checkFailureDomainPlacement(p.getMetadataFailureDomainPlacement());
    }
    if (p.hasUserAndGroupMappingSecurity()) {
      checkUserAndGroupMappingSecurity(p.getUserAndGroupMappingSecurity());
    }
    if (p.hasOrdinaryUserPrivilege()) {
      checkOrdinaryUserPrivilege(p.getOrdinaryUserPrivilege());
    }
    if (p.hasWindowsSpecificSecurity()) {
      checkWindowsSpecificSecurity(p.getWindowsSpecificSecurity());
    }
    if (p.hasVolumeSnapshotFrequency()) {
      checkVolumeSnapshotFrequency(p.getVolumeSnapshotFrequency());
    }
    if (p.hasVolumeSnapshotRetention()) {
      checkVolumeSnapshotRetention(p.getVolumeSnapshotRetention());
    }
    if (p.hasFilePrefetch()) {
      checkFilePrefetch(p.getFilePrefetch());
    }
    if (p.hasFileMetadataCache()) {
      checkFileMetadataCache(p.getFileMetadataCache());
    }
    if (p.hasVolumeEncryption()) {
      checkVolumeEncryption(p.getVolumeEncryption());
    }
    if (p.hasFileFailureDomainPlacement()) {
      checkFailureDomainPlacement(p.getFileFailureDomainPlacement());
    }
    if (p.hasFileRecode()) {
      checkFileRecode(p.getFileRecode());
    }
    if (p.hasFileRedundancy()) {
      checkFileRedundancy(p.getFileRedundancy());
    }
    if (p.hasInternalOnDiskFormat()) {
      checkInternalOnDiskFormat(p.getInternalOnDiskFormat());
    }
    if (p.hasReplicationRedundancyDetails()) {
      checkReplicationRedundancyDetails(p.getReplicationRedundancyDetails());
    }
    if (p.hasEcRedundancyDetails()) {
      checkEcRedundancyDetails(p.getEcRedundancyDetails());
    }
    if (p.hasSpecialFilePlacement()) {
      checkSpecialFilePlacement(p.getSpecialFilePlacement());
    }
    if (p.hasPageCache()) {
      checkPageCache(p.getPageCache());
    }
    if (p.hasDeferredWriteback()) {
      checkDeferredWriteback(p.getDeferredWriteback());
    }
    if (p.hasRpcRetryOperations()) {
      checkRpcRetryOperations(p.getRpcRetryOperations());
    }
    if (p.hasFileLock()) {
      checkFileLock(p.getFileLock());
    }
    if (p.hasDiskIo()) {
      checkDiskIo(p.getDiskIo());
    }
    if (p.hasOSyncBehavior()) {
      checkOSyncBehavior(p.getOSyncBehavior());
    }
    if (p.hasClientCache()) {
      checkClientCache(p.getClientCache());
    }
    if (p.hasFsyncBehavior()) {
      checkFsyncBehavior(p.getFsyncBehavior());
    }
    if (p.hasChecksum()) {
      checkChecksum(p.getChecksum());
    }
    if (p.hasDataServiceCache()) {
      checkDataServiceCache(p.getDataServiceCache());
    }
    if (p.hasEcParity()) {
      checkEcParity(p.getEcParity());
    }
    if (p.hasConcurrentAppendHandling()) {
      checkConcurrentAppendHandling(p.getConcurrentAppendHandling());
    }
    if (p.hasTimestampUpdatePolicy()) {
      checkTimestampUpdatePolicy(p.getTimestampUpdatePolicy());
    }
  }

  /**
   * Only requires the failure domain type to be set. The message lists the enum values as the
   * allowed choices.
   */
  private static void checkFailureDomainPlacement(
      FailureDomainPlacementPolicy f) {
    ErrorResponses.checkArgument(f.hasType(),
        "Missing failure domain type. Allowed values are: "
            + Arrays.toString(FailureDomainPlacementPolicy.Type.values()));
  }

  /**
   * The factor must be set and at least MIN_REPLICATION_FACTOR (1). Presence is checked first
   * because an unset factor reads as 0 and would otherwise get the range message instead of the
   * missing-field one.
   */
  private static void checkMetadataReplication(MetadataReplicationPolicy m) {
    ErrorResponses.checkArgument(m.hasReplicationFactor(),
        "Missing metadata replication factor. Allowed values are >= 1.");
    ErrorResponses.checkArgument(m.getReplicationFactor() >= MIN_REPLICATION_FACTOR,
        "Metadata replication factor must be >= 1.");
  }

  private static void checkUserAndGroupMappingSecurity(
      UserAndGroupMappingSecurityPolicy u) {
    ErrorResponses.checkArgument(u.hasMappingPolicy(),
        "Missing user and group mapping policy. Allowed values are: "
            + Arrays.toString(
                UserAndGroupMappingSecurityPolicy.MappingPolicy.values()));
  }

  /**
   * Each of the three flags must be set explicitly, even to false. Without the has-check, an unset
   * boolean reads as false and could not be told apart from an explicit false.
   */
  private static void checkOrdinaryUserPrivilege(OrdinaryUserPrivilegePolicy o) {
    ErrorResponses.checkArgument(o.hasCanSetSuid(),
        "Missing ordinary user can set SUID flag.");
    ErrorResponses.checkArgument(o.hasCanChown(),
        "Missing ordinary user can chown flag.");
    ErrorResponses.checkArgument(o.hasCanChgrp(),
        "Missing ordinary user can chgrp flag.");
  }

  /**
   * Both modes and the group selection must be present before their ranges are checked. The modes
   * are permission bits in 0..MAX_MODE, that is 0 to octal 0777 (511).
   */
  private static void checkWindowsSpecificSecurity(
      WindowsSpecificSecurityPolicy w) {
    ErrorResponses.checkArgument(w.hasCreateMode(),
        "Missing Windows create mode. Allowed values are between 0 and 511.");
    ErrorResponses.checkArgument(w.hasDirectoryMode(),
        "Missing Windows directory mode. Allowed values are between 0 and 511.");
    ErrorResponses.checkArgument(w.hasGroupSelection(),
        "Missing Windows group selection. Allowed values are: "
            + Arrays.toString(WindowsSpecificSecurityPolicy
                .GroupSelectionPolicy.values()));
    ErrorResponses.checkArgument(
        w.getCreateMode() >= MIN_MODE && w.getCreateMode() <= MAX_MODE,
        "Windows create mode must be between 0 and 511.");
    ErrorResponses.checkArgument(
        w.getDirectoryMode() >= MIN_MODE && w.getDirectoryMode() <= MAX_MODE,
        "Windows directory mode must be between 0 and 511.");
    // DEFAULT_GROUP only works with a group name, so that selection also requires a non-empty
    // default group. Other selections ignore the field.
    if (w.getGroupSelection() == GroupSelectionPolicy.DEFAULT_GROUP) {
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(w.getDefaultGroup()),
          "Default group must be defined.");
    }
  }

  /**
   * Both override fields are optional, and when set they must lie in 0..MAX_MODE. Example: octal
   * 0644 (420) passes, while 01777 (1023) exceeds 0777 and fails.
   */
  private static void checkOverrideCreateMode(OverrideCreateModePolicy o) {
    if (o.hasOverrideCreateMode()) {
      ErrorResponses.checkArgument(
          o.getOverrideCreateMode() >= MIN_MODE
              && o.getOverrideCreateMode() <= MAX_MODE,
          "Override create mode must be between 0000 and 0777.");
    }
    if (o.hasOverrideDirectoryMode()) {
      ErrorResponses.checkArgument(
          o.getOverrideDirectoryMode() >= MIN_MODE
              && o.getOverrideDirectoryMode() <= MAX_MODE,
          "Override create directory must be between 0000 and 0777.");
    }
  }

  /**
   * The interval must be present and non-negative. A value of 0 is accepted.
   */
  private static void checkVolumeSnapshotFrequency(
      VolumeSnapshotFrequencyPolicy v) {
    ErrorResponses.checkArgument(v.hasIntervalS(),
        "Missing volume snapshot interval. Allowed values are >= 0 (seconds).");
    ErrorResponses.checkArgument(v.getIntervalS() >= MIN_INTERVAL_SECONDS,
        "Volume snapshot interval must be >= 0 (seconds).");
  }

  /**
   * The lifetime must be present and at least MIN_LIFETIME_SECONDS, which is zero.
   */
  private static void checkVolumeSnapshotRetention(
      VolumeSnapshotRetentionPolicy v) {
    ErrorResponses.checkArgument(v.hasLifetimeS(),
        "Missing volume snapshot lifetime. Allowed values are >= 0 (seconds).");
    ErrorResponses.checkArgument(v.getLifetimeS() >= MIN_LIFETIME_SECONDS,
        "Volume snapshot lifetime must be >= 0 (seconds).");
  }

  /**
   * Only checks that the profile is present; its value is not interpreted here.
   */
  private static void checkVolumeEncryption(VolumeEncryptionPolicy v) {
    ErrorResponses.checkArgument(v.hasProfile(),
        "Missing encryption profile attribute");
  }

  /**
   * Requires the target redundancy field to be set.
   */
  private static void checkFileRecode(FileRecodePolicy s) {
    ErrorResponses.checkArgument(s.hasTargetRedundancy(),
        "Missing recode file if necessary attribute");
  }

  private static void checkFileRedundancy(FileRedundancyPolicy s) {
    ErrorResponses.checkArgument(s.hasRedundancy(),
        "Missing file redundancy selection. Allowed values are: "
            + Arrays.toString(FileRedundancyPolicy.Redundancy.values()));
  }

  /**
   * Both the CRC method and the persistent format must be chosen. Each message lists the enum
   * values.
   */
  private static void checkInternalOnDiskFormat(InternalOnDiskFormatPolicy i) {
    ErrorResponses.checkArgument(i.hasCrcMethod(),
        "Missing CRC method. Allowed values are: "
            + Arrays.toString(CrcMethod.values()));
    ErrorResponses.checkArgument(i.hasPersistentFormat(),
        "Missing persistent format. Allowed values are: "
            + Arrays.toString(PersistentFormat.values()));
  }

  /**
   * All presence checks run before any range or divisibility check, so a missing field is reported
   * as missing rather than as a failed arithmetic condition.
   */
  private static void checkReplicationRedundancyDetails(
      ReplicationRedundancyDetailsPolicy r) throws ErrorResponseException {
    ErrorResponses.checkArgument(r.hasFileStructure(),
        "Missing file structure.");
    ReplicationRedundancyDetailsPolicy.FileStructure fm = r.getFileStructure();
    ErrorResponses.checkArgument(fm.hasBlockSizeBytes(),
        "Missing block size. Allowed values are >= 512 (bytes).");
    ErrorResponses.checkArgument(fm.hasObjectSizeBytes(),
        "Missing object size. Must be a multiple of block size and <= "
            + MAX_OBJECT_SIZE_BYTES + " (bytes).");
    ErrorResponses.checkArgument(fm.hasSegmentSizeBytes(),
        "Missing segment size. Must be a multiple of object size x stripe count.");
    // An unset distribution schema reads as the default instance, so it is caught by the stripe
    // count presence check below.
    ReplicationRedundancyDetailsPolicy.DistributionSchema ds =
        r.getDistributionSchema();
    ErrorResponses.checkArgument(ds.hasDataStripeCount(),
        "Missing distribution data stripe count. Allowed values are >= 1.");
    ErrorResponses.checkArgument(ds.hasStripingMethod(),
        "Missing distribution striping method. Allowed values are: "
            + Arrays.toString(ReplicationRedundancyDetailsPolicy
                .DistributionSchema.StripingMethod.values()));
    ErrorResponses.checkArgument(r.hasReplicationFactor(),
        "Missing replication factor. Allowed values are >= 1.");
    // The stripe count is held to the same minimum of 1 as the replication factor.
    ErrorResponses.checkArgument(ds.getDataStripeCount() >= MIN_REPLICATION_FACTOR,
        "Data stripe count must be >= 1.");
    ErrorResponses.checkArgument(fm.getBlockSizeBytes() >= MIN_BLOCK_SIZE_BYTES,
        "Block size must be >= 512 (bytes).");
    // Block size has already been checked to be at least 512, so this modulus never divides by
    // zero. Example: block 4096 with object 65536 leaves remainder 0 (16 blocks) and passes, while
    // object 65000 fails.
    ErrorResponses.checkArgument(
        fm.getObjectSizeBytes() % fm.getBlockSizeBytes() == 0,
        "Object size must be multiple of block size (= "
            + fm.getBlockSizeBytes() + ") (bytes).");
    ErrorResponses.checkArgument(
        fm.getObjectSizeBytes() <=  MAX_OBJECT_SIZE_BYTES,
        "Object size must be <= " + MAX_OBJECT_SIZE_BYTES  + " (bytes).");
    // The segment must hold a whole number of object-times-stripe units. The product is tested for
    // zero first so the modulus cannot divide by zero, and a zero object size fails that test.
    // Example: object 65536 with 4 stripes gives 262144, so segment 1048576 passes and 1000000
    // fails.
    ErrorResponses.checkArgument(
        fm.getObjectSizeBytes() * ds.getDataStripeCount() != 0
            && fm.getSegmentSizeBytes()
            % (fm.getObjectSizeBytes() * ds.getDataStripeCount()) == 0,
        "Segment size must be a multiple of object size x stripe count (= "
            + fm.getObjectSizeBytes() * ds.getDataStripeCount() + ") (bytes).");

    // The top-level replication factor is separate from the stripe count and must also be at least
    // 1.
    ErrorResponses.checkArgument(r.getReplicationFactor() >= MIN_REPLICATION_FACTOR,
        "Replication factor must be >= 1.");
  }

  /**
   * Same structure as the replication checks, plus a coding stripe count and an EC metadata
   * format, and a higher minimum of 2 data stripes.
   */
  static void checkEcRedundancyDetails(EcRedundancyDetailsPolicy e) throws ErrorResponseException {
    ErrorResponses.checkArgument(e.hasFileStructure(), "Missing file structure.");
    EcRedundancyDetailsPolicy.FileStructure fm = e.getFileStructure();
    ErrorResponses.checkArgument(fm.hasBlockSizeBytes(),
        "Missing block size. Allowed values are >= 512 (bytes).");
    ErrorResponses.checkArgument(fm.hasObjectSizeBytes(),
        "Missing object size. Must be a multiple of block size and <= "
            + MAX_OBJECT_SIZE_BYTES + " (bytes).");
    ErrorResponses.checkArgument(fm.hasSegmentSizeBytes(),
        "Missing segment size. Must be a multiple of object size x stripe count.");
    // As in the replication variant, an unset schema reads as the default instance and is caught
    // by the presence checks that follow.
    EcRedundancyDetailsPolicy.DistributionSchema ds = e.getDistributionSchema();
    ErrorResponses.checkArgument(ds.hasDataStripeCount(),
        "Missing data stripe count. Allowed values are >= " + MIN_DATA_STRIPE_COUNT + ".");
    ErrorResponses.checkArgument(ds.hasCodingStripeCount(),
        "Missing coding stripe count. Allowed values are >= 1.");
    ErrorResponses.checkArgument(ds.hasStripingMethod(),
        "Missing distribution striping method. Allowed values are: "
            + Arrays.toString(EcRedundancyDetailsPolicy
                .DistributionSchema.StripingMethod.values()));
    ErrorResponses.checkArgument(e.hasEcMetadataFormat(),
        "Missing EC metadata format: " + e + " Allowed values are: "
            + Arrays.toString(EcRedundancyDetailsPolicy.EcMetadataFormat.values()));

    // Example: 4 data stripes with 2 coding stripes pass, and 1 data stripe fails against
    // MIN_DATA_STRIPE_COUNT, which is 2.
    ErrorResponses.checkArgument(ds.getDataStripeCount() >= MIN_DATA_STRIPE_COUNT,
        "Data stripe count must be >= " + MIN_DATA_STRIPE_COUNT + ".");
    ErrorResponses.checkArgument(ds.getCodingStripeCount() >= MIN_CODING_STRIPE_COUNT,
        "Coding stripe count must be >= " + MIN_CODING_STRIPE_COUNT + ".");
    ErrorResponses.checkArgument(fm.getBlockSizeBytes() >= MIN_BLOCK_SIZE_BYTES,
        "Block size must be >= " + MIN_BLOCK_SIZE_BYTES + " (bytes).");
    // MIN_SUID_MODE is zero, so these comparisons require a remainder of exactly 0, as in the
    // replication checks.
    ErrorResponses.checkArgument(
        fm.getObjectSizeBytes() % fm.getBlockSizeBytes() == MIN_SUID_MODE,
        "Object size must be multiple of block size (= "
            + fm.getBlockSizeBytes() + ") (bytes).");
    ErrorResponses.checkArgument(
        fm.getObjectSizeBytes() <=  MAX_OBJECT_SIZE_BYTES,
        "Object size must be <= " + MAX_OBJECT_SIZE_BYTES  + " (bytes).");
    // Example: block 4096, object 1048576 (256 blocks) and 4 data stripes give a unit of 4194304,
    // so segment 16777216 passes. Coding stripes are not part of the product.
    ErrorResponses.checkArgument(
        fm.getObjectSizeBytes() * ds.getDataStripeCount() != 0
            && fm.getSegmentSizeBytes()
            % (fm.getObjectSizeBytes() * ds.getDataStripeCount()) == MIN_SUID_MODE,
        "Segment size must be a multiple of object size x data stripe "
            + "count (= " + fm.getObjectSizeBytes() * ds.getDataStripeCount()
            + ") (bytes).");
  }

  /**
   * Both placement flags must be set explicitly, even when false.
   */
  private static void checkSpecialFilePlacement(SpecialFilePlacementPolicy s) {
    ErrorResponses.checkArgument(s.hasPreferClientLocalDevices(),
        "Missing prefer client local devices flag.");
    ErrorResponses.checkArgument(s.hasTryToPlaceStripesInSameMachine(),
        "Missing try to place stripes in same machine flag.");
  }

  /**
   * The regex must be present and must compile before the match index is checked, so a bad pattern
   * is reported even when the index is also missing. The index value is not range-checked.
   */
  static void checkFilePrefetch(FilePrefetchPolicy f) throws ErrorResponseException {
    ErrorResponses.checkArgument(f.hasFileNameRegex(),
        "Missing file name regex.");
    checkRegex(f.getFileNameRegex());
    ErrorResponses.checkArgument(f.hasRegexMatchIndex(),
        "Missing regex match index.");
  }

  /**
   * All three fields must be present, then both TTLs must be non-negative, with 0 allowed.
   */
  private static void checkFileMetadataCache(FileMetadataCachePolicy f) {
    ErrorResponses.checkArgument(f.hasCacheTtlMs(),
        "Missing cache TTL. Allowed values are >= 0 (milliseconds).");
    ErrorResponses.checkArgument(f.hasNegativeCacheTtlMs(),
        "Missing negative cache TTL. Allowed values are >= 0 (milliseconds).");
    ErrorResponses.checkArgument(f.hasEnableWriteBackCache(),
        "Missing enable write back cache flag.");
    ErrorResponses.checkArgument(f.getCacheTtlMs() >= 0,
        "Cache TTL must be >= 0 (milliseconds).");
    ErrorResponses.checkArgument(
        f.getNegativeCacheTtlMs() >= 0,
        "Negative cache TTL must be >= 0 (milliseconds).");
  }

  /**
   * The mode and the direct-writebacks flag must both be set.
   */
  private static void checkPageCache(PageCachePolicy p) {
    ErrorResponses.checkArgument(p.hasMode(),
        "Missing page cache mode. Allowed values are: "
            + Arrays.toString(PageCachePolicy.Mode.values()));
    ErrorResponses.checkArgument(p.hasEnableDirectWritebacks(),
        "Missing enable direct writebacks flag.");
  }

  /**
   * Requires a set value no lower than DEFAULT_DEFER_WRITEBACK_SECONDS, which is zero.
   */
  private static void checkDeferredWriteback(DeferredWritebackPolicy d) {
    ErrorResponses.checkArgument(d.hasDeferWritebackAfterCloseUpToS(),
        "Missing defer writebacks after close time. Allowed values are >= 0 (seconds).");
    ErrorResponses.checkArgument(d.getDeferWritebackAfterCloseUpToS() >= DEFAULT_DEFER_WRITEBACK_SECONDS,
        "Defer writebacks after close time must be >= 0 (seconds).");
  }

  /**
   * Same as the writeback check: the value must be present and not below
   * DEFAULT_DEFER_CLOSE_SECONDS, which is zero.
   */
  private static void checkDeferredClose(DeferredClosePolicy d) {
    ErrorResponses.checkArgument(d.hasDeferCloseUpToS(),
        "Missing defer close time. Allowed values are >= 0 (seconds).");
    ErrorResponses.checkArgument(d.getDeferCloseUpToS() >= DEFAULT_DEFER_CLOSE_SECONDS,
        "Defer close time must be >= 0 (seconds).");
  }

  /**
   * Built once when the class is initialized. It quotes the three modes named as allowed and
   * leaves out RETRY_NEVER, which checkRpcRetryOperations rejects.
   */
  private static final String RETRY_MODES_TEXT = Arrays.toString(
      new RpcRetryOperationsPolicy.Mode[] {
      RpcRetryOperationsPolicy.Mode.RETRY_FOREVER,
      RpcRetryOperationsPolicy.Mode.RETRY_FOREVER_UNLESS_FULL,
      RpcRetryOperationsPolicy.Mode.RETRY_INTERACTIVE });

  /**
   * A missing mode and RETRY_NEVER get the same message, so the mode must be set to something
   * other than RETRY_NEVER.
   */
  private static void checkRpcRetryOperations(RpcRetryOperationsPolicy r) {
    ErrorResponses.checkArgument(
        r.hasMode() && r.getMode() != RpcRetryOperationsPolicy.Mode.RETRY_NEVER,
        "Missing RPC retry mode. Allowed values are: " + RETRY_MODES_TEXT);
  }

  /**
   * The lock scope, lost-lock behavior and implicit locking mode must all be set. Each message
   * lists its enum values.
   */
  private static void checkFileLock(FileLockPolicy f) {
    ErrorResponses.checkArgument(f.hasLockScope(),
        "Missing lock scope. Allowed values are: "
            + Arrays.toString(FileLockPolicy.LockScope.values()));
    ErrorResponses.checkArgument(f.hasLostLockBehavior(),
        "Missing lost lock behavior. Allowed values are: "
            + Arrays.toString(FileLockPolicy.LostLockBehavior.values()));
    ErrorResponses.checkArgument(f.hasImplicitLockingMode(),
        "Missing implicit locking mode. Allowed values are: "
            + Arrays.toString(FileLockPolicy.ImplicitLockingMode.values()));
  }

  /**
   * Only the priority's presence is required.
   */
  private static void checkDiskIo(DiskIoPolicy d) {
    ErrorResponses.checkArgument(d.hasPriority(),
        "Missing disk IO priority. Allowed values are: "
            + Arrays.toString(DiskIoPolicy.Priority.values()));
  }

  /**
   * Requires the O_SYNC mode to be set.
   */
  private static void checkOSyncBehavior(OSyncBehaviorPolicy o) {
    ErrorResponses.checkArgument(o.hasMode(),
        "Missing O_SYNC behavior. Allowed values are: "
            + Arrays.toString(OSyncBehaviorPolicy.Mode.values()));
  }

  /**
   * Requires the client cache mode to be set.
   */
  private static void checkClientCache(ClientCachePolicy c) {
    ErrorResponses.checkArgument(c.hasMode(),
        "Missing client cache mode. Allowed values are: "
            + Arrays.toString(ClientCachePolicy.Mode.values()));
  }

  /**
   * Requires the fsync mode to be set.
   */
  private static void checkFsyncBehavior(FsyncBehaviorPolicy f) {
    ErrorResponses.checkArgument(f.hasMode(),
        "Missing fsync behavior. Allowed values are: "
            + Arrays.toString(FsyncBehaviorPolicy.Mode.values()));
  }

  /**
   * All four checksum flags, for server and client and for before-write and after-read, must be
   * set explicitly.
   */
  private static void checkChecksum(ChecksumPolicy c) {
    ErrorResponses.checkArgument(c.hasEnableServerChecksumComputationBeforeWrite(),
        "Missing enable server check sum computation before write flag.");
    ErrorResponses.checkArgument(c.hasEnableServerChecksumVerificationAfterRead(),
        "Missing enable server check sum verification after read flag.");
    ErrorResponses.checkArgument(c.hasEnableClientChecksumComputationBeforeWrite(),
        "Missing enable client check sum computation before write flag.");
    ErrorResponses.checkArgument(c.hasEnableClientChecksumVerificationAfterRead(),
        "Missing enable client check sum verification after read flag.");
  }

  /**
   * Requires the notify-on-close flag to be set explicitly.
   */
  private static void checkDataServiceCache(DataServiceCachePolicy d) {
    ErrorResponses.checkArgument(d.hasNotifyOnClose(),
        "Missing notify data service on close flag.");
  }

  /**
   * Requires the EC parity mode to be set.
   */
  private static void checkEcParity(EcParityPolicy e) {
    ErrorResponses.checkArgument(e.hasMode(),
        "Missing EC parity mode. Allowed values are: "
            + Arrays.toString(EcParityPolicy.Mode.values()));
  }

  /**
   * Requires the concurrent append behavior to be set.
   */
  private static void checkConcurrentAppendHandling(
      ConcurrentAppendHandlingPolicy c) {
    ErrorResponses.checkArgument(c.hasBehavior(),
        "Missing concurrent append behavior. Allowed values are: "
            + Arrays.toString(ConcurrentAppendHandlingPolicy.Behavior.values()));
  }

  private static void checkTimestampUpdatePolicy(TimestampUpdatePolicy t) {
    // Both granularities must be at least 10 seconds. For example, 5 fails while 10 and 3600 pass.
    ErrorResponses.checkArgument(t.getUpdateFileAtimeAfterSeconds() >= 10,
        "Invalid atime update granularity for files (must be >= 10s): "
            + t.getUpdateFileAtimeAfterSeconds());
    ErrorResponses.checkArgument(t.getUpdateDirectoryAtimeAfterSeconds() >= 10,
        "Invalid atime update granularity for directories (must be >= 10s): "
            + t.getUpdateDirectoryAtimeAfterSeconds());
  }

  /**
   * Compiles the pattern only to test it and discards the result. A syntax error becomes an
   * INVALID_ARGUMENTS error that keeps the original exception as its cause and shows the raw
   * pattern in the message.
   */
  static void checkRegex(String regex) throws ErrorResponseException {
    try {
      Pattern.compile(regex);
    } catch (PatternSyntaxException e) {
      throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
          "Invalid regex pattern: " + regex, e);
    }
  }

  /**
   * Character class body shared by the replacement regex and the name pattern. The '-' comes last,
   * so it is a literal hyphen and not a range.
   */
  private static final String NAME_CHARS = "a-zA-Z0-9_-";
  /**
   * The negated class matches any single character outside the allowed set.
   */
  private static final String NON_NAME_CHAR_REGEX = "[^" + NAME_CHARS + "]";
  private static final String REPLACEMENT_CHAR = "_";

  /**
   * Replaces each disallowed character with one underscore. For example, "my rule.v2" becomes
   * "my_rule_v2".
   */
  static String replaceInvalidNameChars(String name) {
    return name.replaceAll(NON_NAME_CHAR_REGEX, REPLACEMENT_CHAR);
  }

  /**
   * Requires one or more allowed characters. With matches() the whole string must fit, so an empty
   * name fails.
   */
  private static final Pattern NAME_PATTERN =
      Pattern.compile(String.format("[%s]+", NAME_CHARS));

  /**
   * Example: "nightly-backup_2" passes, while "nightly backup" fails on the space. A non-empty
   * name that fails can be made to pass by first running it through replaceInvalidNameChars.
   */
  public static void checkPolicyRuleName(String name) {
    ErrorResponses.checkArgument(NAME_PATTERN.matcher(name).matches(),
        "Invalid policy rule name " + name + ". Policy rule name must only "
            + "contain '" + NAME_CHARS + "'.");
  }

  /**
   * Operators accepted for file-name filters. REGEX_MATCHES is the only one that makes the text
   * value get compiled.
   */
  private static final Collection<Operator> FILE_NAME_OPERATORS =
      ImmutableList.of(Operator.EQUALS, Operator.CONTAINS,
          Operator.STARTS_WITH, Operator.ENDS_WITH, Operator.EXTENSION_MATCHES,
          Operator.REGEX_MATCHES);
  /**
   * Owner filters accept the same text operators as file names, except EXTENSION_MATCHES.
   */
  private static final Collection<Operator> FILE_OWNER_OPERATORS =
      ImmutableList.of(Operator.EQUALS, Operator.CONTAINS,
          Operator.STARTS_WITH, Operator.ENDS_WITH, Operator.REGEX_MATCHES);
  /**
   * Comparison operators for size and age filters. EQUALS is the only operator shared with the
   * text and xattr lists.
   */
  private static final Collection<Operator> NUMERIC_OPERATORS =
      ImmutableList.of(Operator.SMALLER_THAN, Operator.LARGER_THAN,
          Operator.EQUALS, Operator.SMALLER_THAN_OR_EQUAL_TO,
          Operator.LARGER_THAN_OR_EQUAL_TO);

  private static final int VALUE_ONE = 1;
  private static final int VALUE_ZERO = 0;
  /**
   * 0x1ff is 511 in decimal, the largest value nine permission bits can hold.
   */
  private static final int MAX_MODE = 0x1ff; // 0777
  private static final int MIN_MODE = VALUE_ZERO;
  private static final int MIN_SUID_MODE = VALUE_ZERO;
  private static final int MIN_BLOCK_SIZE_BYTES = 512;
  /**
   * 8388608 bytes is 8 × 1024 × 1024, the upper bound on object size in both redundancy checks.
   */
  private static final int MAX_OBJECT_SIZE_BYTES = 8388608;
  private static final int MIN_REPLICATION_FACTOR = VALUE_ONE;
  /**
   * Evaluates to 2, the lowest data stripe count accepted for erasure coding.
   */
  private static final int MIN_DATA_STRIPE_COUNT = VALUE_ONE + VALUE_ONE;
  private static final int MIN_CODING_STRIPE_COUNT = VALUE_ONE;
  private static final int MIN_INTERVAL_SECONDS = VALUE_ZERO;
  private static final int MIN_LIFETIME_SECONDS = VALUE_ZERO;
  /**
   * Lower bounds for the deferred writeback and close times. Both are zero, so any non-negative
   * duration passes.
   */
  private static final long DEFAULT_DEFER_WRITEBACK_SECONDS = VALUE_ZERO;
  private static final long DEFAULT_DEFER_CLOSE_SECONDS = VALUE_ZERO;
}

package com.peldavik.api;

import static com.peldavik.util.ByteStringUtils.isNullOrEmpty;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.common.ProtoTextReader;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.PathResolver;
import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcPreconditions;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class ManagementSessionImpl implements ManagementSession {

  private static final LongConstant segmentDumpSizeLimit = new LongConstant(
      "api.fileMetadataDump.segmentDumpSizeLimit",
      10485760L);
  private static final int gatewayTimeoutCode = 504;
  private static final Function labelConverter =
          new MetricFunction();
  private final ConnectionFactory connectionFactory;
  private final ServiceClientFactory sessionFactory;
  private final HEALTHMANAGERServiceClient healthManagerClient;
  private final POLICIESServiceClient policiesClient;
  private final ProgressReporter clientFactory;

  @Override
  public MGMTAPI.GetHealthManagerStatusResponse getHealthManagerStatus(
      MGMTAPI.GetHealthManagerStatusRequest req) {
    MGMTAPI.HealthManagerStatus status = ProtoConverter.convertToApi(healthManagerClient
    .getHealthManagerStatus(HEALTHMANAGER.GetHealthManagerStatusRequest.newBuilder().build())
    .getHealthManagerStatus());
    return MGMTAPI.GetHealthManagerStatusResponse.newBuilder()
        .setHealthManagerStatus(status).build();
  }

  @Override
  public MGMTAPI.GetPolicyRuleSetsResponse getPolicyRuleSets(MGMTAPI.GetPolicyRuleSetsRequest req) {
    return ProtoConverter.convertToApi(
        policiesClient.getPolicyRuleSets(ProtoConverter.convertFromApi(req)));
  }

  @Override
  public MGMTAPI.GetPolicyRulesResponse getPolicyRules(MGMTAPI.GetPolicyRulesRequest req) {
    return ProtoConverter.convertToApi(
        policiesClient.getPolicyRules(ProtoConverter.convertFromApi(req)));
  }

  @Override
  public MGMTAPI.FilterPolicyRulesResponse filterPolicyRules(MGMTAPI.FilterPolicyRulesRequest req)
      throws ErrorResponseException {
    MGMTAPI.GetPolicyRulesRequest.Builder builder = MGMTAPI.GetPolicyRulesRequest.newBuilder();
    if (req.hasPolicyRuleSetVersion()) {
      builder.setPolicyRuleSetVersion(req.getPolicyRuleSetVersion());
    }
    if (req.hasPolicySubject()) {
      builder.setPolicySubject(buildPolicySubject(req.getPolicySubject()));
    }
    // Rules are only narrowed by the rule set version and the subject; the response copies every
    // rule the management service returned.
    MGMTAPI.GetPolicyRulesResponse allPolicyRules = getPolicyRules(builder.build());
    return MGMTAPI.FilterPolicyRulesResponse.newBuilder()
        .addAllPolicyRule(allPolicyRules.getPolicyRuleList())
        .build();
  }

  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildPolicySubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject)
      throws ErrorResponseException {
    // The checks run in a fixed order, so a global flag wins over any other field, and a client
    // subject wins over file, volume and tenant ones.
    if (policySubject.getGlobal()) {
      return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder()
          .setGlobal(true)
          .build();
    } else if (policySubject.hasClient()) {
      // A client subject also needs the volume and file fields, because it is built on top of the
      // file subject.
      return buildClientSubject(policySubject);
    } else if (policySubject.hasFile()) {
      return buildFileSubject(policySubject);
    } else if (policySubject.hasVolume()) {
      return buildVolumeSubject(policySubject);
    } else if (policySubject.hasTenant()) {
      return buildTenantSubject(policySubject);
    }
    // Reached when no subject field is set; callers get an invalid argument error instead of an
    // empty filter.
    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
        "No policy subject set.");
  }

  private MGMTAPI.TenantDomainConfiguration findTenant(String tenantUuid) {
    try {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(tenantUuid), "Tenant uuid must be set");
      List<MGMTAPI.TenantDomainConfiguration> tenants =
          getTenants(ImmutableList.of(tenantUuid));
      // An empty result and more than one match are both reported as not found, so callers only
      // ever get exactly one tenant.
      if (tenants.size() != 1) {
        throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
            "Failed to find tenant with UUID: " + tenantUuid);
      }
      return tenants.get(0);
    } catch (Throwable e) {
      throw rethrowUnchecked(e);
    }
  }

  private MGMTAPI.Volume findVolume(String volumeUuid) {
    try {
      Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid), "Volume uuid must be set");
      List<MGMTAPI.Volume> volumes =
          getVolumeList(MGMTAPI.GetVolumeListRequest.newBuilder().addVolumeUuid(volumeUuid).build());
      // The same exactly one rule as for tenants holds; zero or several volumes count as not
      // found.
      if (volumes.size() != 1) {
        throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
            "Failed to find volume with UUID: " + volumeUuid);
      }
      return volumes.get(0);
    } catch (Throwable e) {
      throw rethrowUnchecked(e);
    }
  }

  private MRCLOWLEVEL.Stat getFileStat(ByteString volumeUuid, ByteString filePath) {
    Preconditions.checkArgument(!isNullOrEmpty(volumeUuid), "Volume uuid must be set");
    Preconditions.checkArgument(!isNullOrEmpty(filePath), "File path must be set");
    MRCLOWLEVELServiceClient mrcClient =
        clientFactory.getMrcClient(volumeUuid.toStringUtf8(), RetryOptions.RetryBehavior.ONCE_PER_TARGET);
    MRCLOWLEVEL.GetAttrRequest.Builder getAttrRequestBuilder =
       MRCLOWLEVEL.GetAttrRequest.newBuilder();
    // Path resolution and getAttr run inside a scope without delegation; the scope closes even if
    // resolving the path throws.
    try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
      PathResolver pathResolver = new PathResolver(volumeUuid, mrcClient);
      long fileId = pathResolver.resolveFileId(filePath);
      getAttrRequestBuilder.setVolumeUuidBytes(volumeUuid).setFileOrDirectoryId(fileId);
      return mrcClient.getAttr(getAttrRequestBuilder.build()).getStat();
    }
  }

  /**
   * Builds a policy subject that includes a tenant subject only.
   *
   * @param policySubject Client defined policy subject.
   */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildTenantSubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject) {
    MGMTAPI.GetPolicyRulesRequest.PolicySubject.TenantPolicySubject tenantSubject =
        toTenantPolicySubject(policySubject.getTenant().getUuid());
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder()
        .setTenant(tenantSubject)
        .build();
  }

  /**
   * Builds a policy subject that includes both a volume subject and a tenant subject derived from
   * the volume. Ignores any file subject that might be set on the given policy subject.
   *
   * @param policySubject Client defined policy subject.
   */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildVolumeSubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject) {
    MGMTAPI.Volume volume = findVolume(policySubject.getVolume().getUuid());
    MGMTAPI.GetPolicyRulesRequest.PolicySubject.TenantPolicySubject tenantSubject =
        toTenantPolicySubject(volume.getTenantDomain());
    MGMTAPI.GetPolicyRulesRequest.PolicySubject.VolumePolicySubject volumeSubject =
        toVolumePolicySubject(volume);
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder()
        .setTenant(tenantSubject)
        .setVolume(volumeSubject)
        .build();
  }

  /**
   * Builds a policy subject that includes tenant, volume in which the given file resides in, and
   * all the xattr that the file has and the xattr of all its ancestors below the volume
   * root, one directory level at a time.
   *
   * @param policySubject Client defined policy subject.
   */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildFileSubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject) {
    // The volume UUID is read twice: as a string to look up the volume, and as bytes to stat the
    // file and its parents.
    MGMTAPI.Volume volume = findVolume(policySubject.getVolume().getUuid());
    ByteString filePathBytes = policySubject.getFile().getPathBytes();
    MRCLOWLEVEL.Stat fileStats = getFileStat(policySubject.getVolume().getUuidBytes(),
        filePathBytes);
    MRCLOWLEVEL.PosixAttributes posixAttributes = fileStats.getPosixAttrs();

    // Collections2.transform returns a lazy view, so each xattr is converted when the builder
    // copies the collection, not at this point.
    Function transformFunction = new XattrConverter(this);
    final Collection xattrs = Collections2.transform(
        fileStats.getXattrs().getXattrsList(), transformFunction);

    List directoryXattrs = Lists.newArrayList();
    List recursiveDirectoryXattrs = Lists.newArrayList();
    // A file directly under the volume root has no parents, so both directory xattr lists stay
    // empty and no extra stat calls are made.
    List<String> parentPaths = getParentPaths(filePathBytes.toStringUtf8());
    // Parents arrive nearest first, so index 0 is the directory that holds the file; only its
    // xattrs count as directory xattrs, while every ancestor below the root adds to the recursive
    // list.
    for (int i = 0; i < parentPaths.size(); ++i) {
      String dir = parentPaths.get(i);
      MRCLOWLEVEL.Stat dirFileStats = getFileStat(policySubject.getVolume().getUuidBytes(),
          ByteString.copyFromUtf8(dir.toString()));
      Collection xattrsOfDir = Collections2.transform(dirFileStats.getXattrs().getXattrsList(),
          transformFunction);
      if (i == 0) {
        directoryXattrs.addAll(xattrsOfDir);
      }
      recursiveDirectoryXattrs.addAll(xattrsOfDir);
    }

    MGMTAPI.GetPolicyRulesRequest.PolicySubject.FilePolicySubject fileSubject =
        MGMTAPI.GetPolicyRulesRequest.PolicySubject.FilePolicySubject.newBuilder()
            .setName(Paths.get(policySubject.getFile().getPath()).getFileName().toString())
            .setOwnerBytes(posixAttributes.getOwnerBytes())
            .setSizeBytes(posixAttributes.getSize())
            .setLastAccessAgeS(posixAttributes.getAtimeS())
            .setLastModificationAgeS(posixAttributes.getMtimeS())
            .addAllFileXattr(xattrs)
            .addAllDirectoryXattr(directoryXattrs)
            .addAllRecursiveDirectoryXattr(recursiveDirectoryXattrs)
            .build();
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder()
        .setTenant(toTenantPolicySubject(volume.getTenantDomain()))
        .setVolume(toVolumePolicySubject(volume))
        .setFile(fileSubject).build();
  }

  /**
   * Generates the parent paths below the root, nearest parent first.
   * For example: "/a/b/c" returns ["/a/b", "/a"]
   *
   * @param filePath Path of the file.
   * @return List of parent paths.
   */
  static List<String> getParentPaths(final String filePath) {
    // The path must be absolute; a relative path fails here with an argument error before any
    // splitting.
    RpcPreconditions.checkArgument(filePath.startsWith("/"),
            "Invalid file path: " + filePath + ". Missing \"/\" at the begining.");
    // Empty tokens are dropped, so "//a//b/" splits into [a, b], and a trailing slash or repeated
    // slashes yield the same parents as the plain path.
    final List<String> filePathTokens = Splitter.on("/").omitEmptyStrings().splitToList(filePath);
    // The root path "/" has no tokens, so it has no parents and the empty token list is returned
    // as is.
    if (filePathTokens.isEmpty()) {
      return filePathTokens;
    }

    final List<String> parentPaths = new ArrayList<String>(filePathTokens.size() - 1);
    // Starts at the second to last token, because the last token is the file itself. For "/a/b/c"
    // the tokens are [a, b, c], so i runs 1 then 0, giving "/a/b" and then "/a".
    for (int i = filePathTokens.size() - 2; i >= 0; --i) {
      StringBuilder path = new StringBuilder();
      for (int j = 0; j <= i; ++j) {
        path.append("/");
        path.append(filePathTokens.get(j));
      }
      parentPaths.add(path.toString());
    }
    return parentPaths;
  }

  /**
   * Builds a subject that includes tenant, volume, and file in which the given client uses, along
   * with all directory xattr that the file has and the xattr of all its ancestor below the volume
   * root, one level at a time.
   *
   * @param policySubject Client defined policy subject.
   */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject buildClientSubject(
      MGMTAPI.FilterPolicyRulesRequest.PolicySubject policySubject) {
    // Starts from a full file subject, with tenant, volume and file, and only adds the client on
    // top.
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.newBuilder(
        buildFileSubject(policySubject))
        .setClient(policySubject.getClient())
        .build();
  }

  /** Creates a TenantPolicySubject based on the TenantDomainConfiguration. */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject.TenantPolicySubject toTenantPolicySubject(
      String tenantDomainUuid) {
    MGMTAPI.TenantDomainConfiguration tenantConfig = findTenant(tenantDomainUuid);
    // Only SYSTEM namespace labels of the tenant are attached; the null argument is passed through
    // to getLabels unchanged.
    Collection labels = Collections2.transform(getLabels(MGMTAPI.Label.Namespace.SYSTEM,
        tenantDomainUuid, MGMTAPI.Label.EntityType.TENANT, null), labelConverter);
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.TenantPolicySubject.newBuilder()
    .setUuidBytes(tenantConfig.getTenantIdBytes())
    .setNameBytes(tenantConfig.getNameBytes())
    .addAllLabel(labels)
    .build();
  }

  /** Creates a VolumePolicySubject based on the Volume. */
  private MGMTAPI.GetPolicyRulesRequest.PolicySubject.VolumePolicySubject toVolumePolicySubject(
      MGMTAPI.Volume volume) {
    Collection labels =
        Collections2.transform(getLabels(MGMTAPI.Label.Namespace.SYSTEM, volume.getVolumeUuid(),
            MGMTAPI.Label.EntityType.VOLUME, null), labelConverter);
    return MGMTAPI.GetPolicyRulesRequest.PolicySubject.VolumePolicySubject.newBuilder()
    .setUuidBytes(volume.getVolumeUuidBytes()).setNameBytes(volume.getNameBytes())
    .addAllLabel(labels).build();
  }

  @Override
  public MGMTAPI.CreatePolicyRuleResponse createPolicyRule(MGMTAPI.CreatePolicyRuleRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.createPolicyRule(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.UpdatePolicyRulesResponse updatePolicyRules(MGMTAPI.UpdatePolicyRulesRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.updatePolicyRules(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.DeletePolicyRulesResponse deletePolicyRules(MGMTAPI.DeletePolicyRulesRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.deletePolicyRules(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.CreatePolicyRuleSetResponse createPolicyRuleSet(MGMTAPI.CreatePolicyRuleSetRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.createPolicyRuleSet(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.ChangePolicyRulePriorityResponse changePolicyRulePriority(
      MGMTAPI.ChangePolicyRulePriorityRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.changePolicyRulePriority(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.GetPolicyPresetsResponse getPolicyPresets(MGMTAPI.GetPolicyPresetsRequest request) {
    return ProtoConverter.convertToApi(
        policiesClient.getPolicyPresets(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public MGMTAPI.ResolvePolicyRuleNameResponse resolvePolicyRuleName(
      MGMTAPI.ResolvePolicyRuleNameRequest request) {
    MGMTAPI.GetPolicyRulesResponse policyRulesResponse =
        getPolicyRules(MGMTAPI.GetPolicyRulesRequest.getDefaultInstance());
    MGMTAPI.ResolvePolicyRuleNameResponse resolvedRuleName = null;
    // Every rule is scanned, not just up to the first match, so a second rule with the same name
    // is found and reported as ambiguous.
    for (MGMTAPI.PolicyRule rule : policyRulesResponse.getPolicyRuleList()) {
      if (rule.getNameBytes().equals(request.getPolicyRuleNameBytes())) {
        RpcPreconditions.checkArgument(resolvedRuleName == null,
            "Policy rule name is ambiguous: " + request.getPolicyRuleName());
        resolvedRuleName = MGMTAPI.ResolvePolicyRuleNameResponse.newBuilder()
            .setPolicyRuleUuidBytes(rule.getUuidBytes()).build();
      }
    }
    // An empty rule list or no matching name both end in an argument error, so the method never
    // returns null.
    RpcPreconditions.checkArgument(resolvedRuleName != null,
        "Policy rule \"" + request.getPolicyRuleName() + "\" does not exist.");
    return resolvedRuleName;
  }

  @Override
  public MGMTAPI.ExportPolicyRulesResponse exportPolicyRules(
      MGMTAPI.ExportPolicyRulesRequest request) {
    MGMTAPI.GetPolicyRulesResponse policyRulesResponse =
        getPolicyRules(MGMTAPI.GetPolicyRulesRequest.getDefaultInstance());
    Collection<MGMTAPI.PolicyRule> policyRules = policyRulesResponse.getPolicyRuleList();
    // Unless asked to include them, default rules are dropped before the UUID search, so asking
    // for a default rule by UUID then reports that it does not exist.
    policyRules =
        request.getIncludeDefaultPolicyRules()
            ? policyRules
            : Collections2.filter(policyRules, new DefaultPolicyRuleFilter(false));
    MGMTAPI.EditablePolicyRuleSet editableRuleSet = null;
    if (request.hasPolicyRuleUuid()) {
      for (MGMTAPI.PolicyRule rule : policyRules) {
        if (rule.getUuidBytes().equals(request.getPolicyRuleUuidBytes())) {
          editableRuleSet = MGMTAPI.EditablePolicyRuleSet.newBuilder().addPolicyRule(rule).build();
          // UUIDs are taken as unique, so the search stops at the first match.
          break;
        }
      }
      RpcPreconditions.checkArgument(editableRuleSet != null,
          "Policy rule with UUID " + request.getPolicyRuleUuid() + " does not exist.");
    } else {
      editableRuleSet = MGMTAPI.EditablePolicyRuleSet.newBuilder().addAllPolicyRule(policyRules)
          .build();
    }
    // The export is the text form of the rule set, which importPolicyRules reads back with
    // ProtoTextReader.
    return MGMTAPI.ExportPolicyRulesResponse.newBuilder().setProtoDump(editableRuleSet.toString())
        .build();
  }

  @Override
  public MGMTAPI.ImportPolicyRulesResponse importPolicyRules(
      MGMTAPI.ImportPolicyRulesRequest request) {
    try {
      ProtoTextReader reader =
          new ProtoTextReader(MGMTAPI.EditablePolicyRuleSet.getDefaultInstance());
      MGMTAPI.EditablePolicyRuleSet policyRuleSet = null;
      try {
        policyRuleSet = (MGMTAPI.EditablePolicyRuleSet) reader.read(request.getProtoDump());
      } catch (IOException e) {
        // A dump that cannot be parsed is reported as invalid arguments, carrying the parser's
        // message.
        throw new ErrorResponseException(
            RPC.ErrorType.INVALID_ARGUMENTS,
            e.getMessage());
      }
      Collection<MGMTAPI.PolicyRule> policyRules = policyRuleSet.getPolicyRuleList();
      Collection<MGMTAPI.PolicyRule> defaultPolicyRules =
          Collections2.filter(policyRules, new DefaultPolicyRuleFilter(true));
      // An import that holds any default rule is refused as a whole, before anything is written.
      if (!defaultPolicyRules.isEmpty()) {
        throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
            "Must not import default policy rules: "
                + Arrays.toString(defaultPolicyRules.toArray()));
      }
      Collection<MGMTAPI.PolicyRule> customPolicyRules =
          Collections2.filter(policyRules, new DefaultPolicyRuleFilter(false));
      // A single rule is created or updated on its own, leaving the other rules in place; any
      // other count, zero included, replaces the whole rule set.
      if (customPolicyRules.size() == 1) {
        MGMTAPI.PolicyRule policyRule = customPolicyRules.iterator().next();
        // The creator from the request always overrides any creator stored in the dump.
        MGMTAPI.PolicyRule modifiedRule = policyRule.toBuilder()
            .setCreator(request.getCreator())
            .build();
        // A rule that still carries a UUID is taken as existing and is updated; one without a UUID
        // is created new.
        if (modifiedRule.hasUuid()) {
          updatePolicyRules(MGMTAPI.UpdatePolicyRulesRequest.newBuilder()
              .addPolicyRule(modifiedRule)
              .build());
        } else {
          createPolicyRule(
              MGMTAPI.CreatePolicyRuleRequest.newBuilder()
                  .setPolicyRule(modifiedRule)
                  .build());
        }
      } else {
        // The default rules currently in effect are kept and appended after the imported rules.
        Collection<MGMTAPI.PolicyRule> defaultRulesInManagement =
            Collections2.filter(getPolicyRules(MGMTAPI.GetPolicyRulesRequest.getDefaultInstance())
                .getPolicyRuleList(), new DefaultPolicyRuleFilter(true));
        // The order matters: imported rules come first and the current default rules are added
        // after them.
        Iterable<MGMTAPI.PolicyRule> allPolicyRules =
            Iterables.concat(customPolicyRules, defaultRulesInManagement);
        createPolicyRuleSet(MGMTAPI.CreatePolicyRuleSetRequest.newBuilder()
            .setCreator(request.getCreator())
            .addAllPolicyRule(allPolicyRules).build());
      }
      return MGMTAPI.ImportPolicyRulesResponse.getDefaultInstance();
    } catch (Throwable e) {
      throw rethrowUnchecked(e);
    }
  }
}

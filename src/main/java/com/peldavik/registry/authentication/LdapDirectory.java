/*
 * Authenticates users against one LDAP server and records each successful login in the local user
 * store. The constructor resolves all settings once: attribute names, group search settings with
 * defaults from system constants, the encryption mode and the LdapClient. Later calls only read
 * these fields. authenticate runs four steps in order. findUser searches for the user's entry, and
 * bindUser proves the password by binding as that entry's DN. Unless attributes come from the
 * local database, resolveGroups then collects group names. Finally buildUserConfiguration rewrites
 * the stored user record in one transaction. Static helpers build the search parameters and filter
 * strings used by the user and group searches.
 */
package com.peldavik.registry.authentication;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.authorization.LdapClient;
import com.peldavik.authorization.LdapClient.Encryption;
import com.peldavik.authorization.LdapClient.LdapContext;
import com.peldavik.authorization.LdapGroup;
import com.peldavik.authorization.LdapSearchParameters;
import com.peldavik.authorization.LdapSearchParameters.AttributeKey;
import com.peldavik.authorization.LdapUser;
import com.peldavik.authorization.LdapUtility;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.SslRole;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.proto.GLOBALCONFIGURATION.GroupsToAttributesMapping;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.DataSource;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.USERDATAMODEL.UserConfiguration;
import com.peldavik.proto.USERDATAMODEL.UserRole;
import com.peldavik.proto.USERDATAMODEL.UserSource;
import com.peldavik.proto.USERDATAMODEL.UserSource.DirectoryType;
import com.peldavik.proto.USERMGMT.AuthenticateRequest;
import com.peldavik.proto.USERMGMT.UserDatabase;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.UserStore2;
import com.peldavik.registry.certificate.RoleResolver;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.ByteStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.PartialResultException;

import lombok.SneakyThrows;

/**
 * One instance serves one LDAP server configuration, identified to callers through getDirectoryId
 * and getName.
 */
public class LdapDirectory implements AuthModule {

  /**
   * Incremented once for each resolveGroups call that ends without a primary group, whatever the
   * reason.
   */
  private static final Counter2 noPrimaryGroupMetric = new Counter2("/ldap/no_ldap_primary_group",
          Metrics.MetricDescription.Unit.NO_UNIT, "Unsuccessful primary LDAP group resolving for user");

  /**
   * Used only when the server configuration does not set referralFollow itself. The resulting
   * client setting also chooses the message in partialResultError.
   */
  static final BooleanConstant referralFollowOption = new BooleanConstant(
          "peldavik.api.ldap.referral_follow", false);
  /**
   * Fallback when the configuration's user RDN attribute name is empty. The chosen attribute forms
   * the user search filter and is also requested back as USER_RDN.
   */
  static final StringConstant userRdnAttributeOption = new StringConstant("ldap.attributeNameOfUserRDN",
          "uid");
  static final StringConstant posixGroupObjectClassOption = new StringConstant("peldavik.ldap.posixGroupObjectClass",
          "posixgroup");
  static final StringConstant memberAttributeOption = new StringConstant("ldap.memberAttribute",
          "memberUid");
  /**
   * An empty value means no default group RDN, so groupRdns stays null unless the configuration
   * lists some.
   */
  private static final StringConstant defaultGroupRdnOption =
          new StringConstant("ldap.defaultGroupRDN", "");
  static final StringConstant memberOfIdAttributeOption = new StringConstant("ldap.memberOfIdAttribute",
          "memberOf");
  static final StringConstant uidAttributeOption = new StringConstant("ldap.UidAttribute", "uidNumber");
  static final StringConstant defaultGroupIdAttributeOption = new StringConstant("peldavik.ldap.defaultGroupIdAttribute", "gidNumber");
  static final StringConstant emailAttributeOption = new StringConstant("peldavik.ldap.email", "mail");
  private static final BooleanConstant allGroupsOption =
          new BooleanConstant("ldap.all_groups", false);

  private static final StringConstant rfc2307MemberAttributesOption = new StringConstant("ldap.rfc2307_group_member_attributes", "");

  /**
   * Splits on commas and swallows whitespace around them, so "member, uniqueMember" yields the two
   * names member and uniqueMember.
   */
  static final List<String> rfc2307MemberAttributes = List.of(rfc2307MemberAttributesOption.get().split("\\s*,\\s*"));

  /**
   * Requested as COMMON_NAME in every group search.
   */
  static final String commonName = "cn";

  /**
   * Read and written only by buildUserConfiguration, each time inside its own transaction.
   */
  private UserStore2 database;
  private final String configName;
  private final String configId;
  LdapClient ldapClient;
  /**
   * Decides whether authenticate resolves groups at all and which branch of buildUserConfiguration
   * fills roles, tenants and groups.
   */
  GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.DataSource userAttributesSource;
  /**
   * Consulted only for LDAP_GROUP_MEMBERSHIP, where a mapping that lists one of the user's groups
   * contributes its role and tenant ids. It is also printed by getConfiguration.
   */
  List<GLOBALCONFIGURATION.GroupsToAttributesMapping> groupsToAttributesMappings;
  /**
   * Raw list that holds either the configured group RDNs, a one-element list built from
   * defaultGroupRdnOption, or null. It is handed unchanged to LdapUtility.extractLdapUsers.
   */
  List groupRdns;
  /**
   * After construction, the object class, group member attribute, group id attribute and search
   * base DN are each taken from the configuration when non-empty, else from a default. The user
   * member attribute is filled the same way when retrieveFromUser is set.
   */
  GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch groupSearch;
  String emailAttribute;
  String uidAttribute;

  /**
   * Rejects a null configuration, an empty URL or a null base DN through Preconditions. An empty
   * base DN is accepted and only logged.
   */
  LdapDirectory(GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldapConfig, UserStore2 database)
      throws IOException {
    Preconditions.checkNotNull(ldapConfig, "LDAP configuration must not be null");
    Preconditions.checkArgument(!ByteStrings.isNullOrEmpty(ldapConfig.getUrlBytes()), "LDAP configuration must have URL");
    Preconditions.checkNotNull(ldapConfig.getBaseDn(), "LDAP configuration must have Base DN");
    this.database = database;
    configId = ldapConfig.getId();
    configName = ldapConfig.getName();

    // The mapping's value wins only when a mapping exists and the value is non-empty; otherwise
    // the system constant applies. The uid attribute below follows the same rule.
    emailAttribute = (ldapConfig.hasLdapAttributesMapping() && !ldapConfig.getLdapAttributesMapping().getEmailAttribute().isEmpty()) ?
            ldapConfig.getLdapAttributesMapping().getEmailAttribute() : emailAttributeOption.get();
    uidAttribute = (ldapConfig.hasLdapAttributesMapping() && !ldapConfig.getLdapAttributesMapping().getUidAttribute().isEmpty()) ?
            ldapConfig.getLdapAttributesMapping().getUidAttribute() : uidAttributeOption.get();
    userAttributesSource = ldapConfig.getUserAttributesSource();
    if (userAttributesSource == null)
      // Without a configured source, user attributes are read from LDAP attributes.
      userAttributesSource = GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.DataSource.LDAP_ATTRIBUTE;
    groupsToAttributesMappings = ldapConfig.getGroupsToAttributesMappingList();
    // Precedence: the configured group RDN list, then the default constant when it is non-empty,
    // otherwise null.
    groupRdns = (ldapConfig.getGroupRdnCount() > 0) ? ldapConfig.getGroupRdnList() :
            (!defaultGroupRdnOption.get().isEmpty() ? Lists.newArrayList(defaultGroupRdnOption.get()) : null);

    if (ldapConfig.getBaseDn().isEmpty()) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
              "No LDAP Base DN configured. Make sure you don't forget to set it.");
    }

    // This local variable shadows the field. The field is assigned only after every group search
    // value has been normalized below.
    GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch groupSearch =
            ldapConfig.hasLdapAttributesMapping() && ldapConfig.getLdapAttributesMapping().hasGroupSearch() ?
            ldapConfig.getLdapAttributesMapping().getGroupSearch() : null;
    // Fall back to the default group search settings when none are configured.
    if (groupSearch == null) {
      // Without configured settings, groups are read from an attribute of the user entry, and
      // group lookups search from the same base DN as users.
      groupSearch =
              GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch.newBuilder()
                      .setRetrieveFromUser(true)
                      .setUserMemberAttribute(memberOfIdAttributeOption.get())
                      .setGroupObjectClass(posixGroupObjectClassOption.get())
                      .setGroupMemberAttribute(memberAttributeOption.get())
                      .setGroupIdAttribute(defaultGroupIdAttributeOption.get())
                      .setGroupSearchBaseDnBytes(ldapConfig.getBaseDnBytes())
                      .build();
    }
    // Each value falls back on its own. A configured group search that sets only retrieveFromUser
    // still gets the object class, the member attribute, the id attribute and the base DN filled
    // in.
    String groupObjectClass = ByteStrings.isNullOrEmpty(groupSearch.getGroupObjectClassBytes()) ?
            posixGroupObjectClassOption.get() : groupSearch.getGroupObjectClass();
    String groupMemberAttribute = ByteStrings.isNullOrEmpty(groupSearch.getGroupMemberAttributeBytes()) ?
            memberAttributeOption.get() : groupSearch.getGroupMemberAttribute();
    String groupIdAttribute = ByteStrings.isNullOrEmpty(groupSearch.getGroupIdAttributeBytes()) ?
            defaultGroupIdAttributeOption.get() : groupSearch.getGroupIdAttribute();
    String groupSearchBaseDn = ByteStrings.isNullOrEmpty(groupSearch.getGroupSearchBaseDnBytes()) ?
            ldapConfig.getBaseDn() : groupSearch.getGroupSearchBaseDn();

    // The user member attribute is only defaulted when groups come from the user entry. Otherwise
    // findUser passes null and the attribute is not requested at all.
    if (groupSearch.getRetrieveFromUser()) {
      String userMemberAttribute = ByteStrings.isNullOrEmpty(groupSearch.getUserMemberAttributeBytes()) ?
              memberOfIdAttributeOption.get() : groupSearch.getUserMemberAttribute();
      groupSearch = groupSearch.toBuilder()
              .setUserMemberAttribute(userMemberAttribute)
              .setGroupObjectClass(groupObjectClass)
              .setGroupMemberAttribute(groupMemberAttribute)
              .setGroupIdAttribute(groupIdAttribute)
              .setGroupSearchBaseDn(groupSearchBaseDn)
              .build();
    } else {
      groupSearch = groupSearch.toBuilder()
              .setGroupObjectClass(groupObjectClass)
              .setGroupMemberAttribute(groupMemberAttribute)
              .setGroupIdAttribute(groupIdAttribute)
              .setGroupSearchBaseDn(groupSearchBaseDn)
              .build();
    }
    this.groupSearch = groupSearch;

    // A non-null result means custom TLS material is configured. That forces SSL in
    // resolveEncryption unless connection_security is set explicitly.
    SslOptions sslOptions = buildTlsConfig(ldapConfig);
    LdapClient.Encryption encryption = resolveEncryption(ldapConfig, sslOptions != null);

    // The user RDN attribute and the referral setting fall back to system constants when the
    // configuration leaves them empty or unset.
    this.ldapClient = new LdapClient(ldapConfig.getUrl(), ldapConfig.getBaseDn(),
            ldapConfig.getBindUserDn(), ldapConfig.getBindPassword(),
            Strings.isNullOrEmpty(ldapConfig.getUserRdnAttributeName()) ?
                      userRdnAttributeOption.get() : ldapConfig.getUserRdnAttributeName(),
            (ldapConfig.hasReferralFollow() ? ldapConfig.getReferralFollow() : referralFollowOption.get()),
            encryption, sslOptions);

    if (sslOptions != null) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "LDAP is configured to use a custom SSL option to bind to LDAP server. " +
              "Not using connection timeouts");
    }
  }

  /**
   * The CA, PKCS12, certificate and key sources are all taken from the configuration, in the
   * client role.
   */
  static SslOptions buildTlsConfig(
          GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldapConfig) {
    return SslOptions.create(ldapConfig.getLdapCaContainerOrFile(),
            ldapConfig.getLdapPkcs12ContainerOrFile(),
            ldapConfig.getLdapCertContainerOrFile(), ldapConfig.getLdapKeyContainerOrFile(), SslRole.CLIENT);
  }

  /** The connection_security enum wins when present; otherwise derived from the URL scheme,
   * ldap_use_ssl and custom SSL options. */
  static LdapClient.Encryption resolveEncryption(
          GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldapConfig,
          boolean hasCustomSsl) {
    if (ldapConfig.hasConnectionSecurity()) {
      switch (ldapConfig.getConnectionSecurity()) {
        case NONE: return LdapClient.Encryption.NONE;
        case SSL: return LdapClient.Encryption.SSL;
        case START_TLS: return LdapClient.Encryption.START_TLS;
        default:
          throw new UnsupportedOperationException("unsupported connection encryption mode: "
                  + ldapConfig.getConnectionSecurity());
      }
    }
    if ((ldapConfig.getUrl() != null && ldapConfig.getUrl().contains("ldaps://"))
            || ldapConfig.getLdapUseSsl() || hasCustomSsl) {
      return LdapClient.Encryption.SSL;
    }
    return LdapClient.Encryption.NONE;
  }

  @Override
  public String getConfiguration() {
    // Produces a readable summary of the client settings plus the schema. Mapping lines look like
    // "  admins, ops: ROLE, tenant admin of t1, tenant member of t2".
    StringBuilder configString = new StringBuilder("[LDAP]\n");
    configString.append(ldapClient.getConfiguration());
    configString.append("schema:\n");
    configString.append("  userAttributesSource: " + userAttributesSource.name() + "\n");
    // Mappings are listed only when they are actually used, that is, for group membership as the
    // attribute source.
    if (userAttributesSource == GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.DataSource.LDAP_GROUP_MEMBERSHIP)
      for (final GLOBALCONFIGURATION.GroupsToAttributesMapping groupsToAttributesMapping: groupsToAttributesMappings)
        configString.append("  " + String.join(", ", groupsToAttributesMapping.getGroupList()) +
                ": " + groupsToAttributesMapping.getRole().name() + ", tenant admin of " +
                groupsToAttributesMapping.getAdminOfTenantId() + ", tenant member of " +
                groupsToAttributesMapping.getMemberOfTenantId() + "\n");
    return configString.toString();
  }

  @Override
  public String getName() {
    // An empty configured name falls back to "LDAP".
    return configName.isEmpty() ? "LDAP" : configName;
  }

  @Override
  public String getDirectoryId() {
    // The id also labels the UserSource entries in buildUserConfiguration. If it changes, records
    // stored under the old id are kept as another directory's sources.
    return configId.isEmpty() ? "LDAP" : configId;
  }

  @Override
  public AuthResult authenticate(USERMGMT.AuthenticateRequest request) {
    // These are presence checks only. A present but empty password passes here and is rejected in
    // bindUser.
    ErrorResponses.checkArgument(request.hasAuthId(), "Username must not be empty");
    ErrorResponses.checkArgument(request.hasAuthSecret(), "Password must not be empty");
    String userName = request.getAuthId();
    // The search must come first because the bind needs the DN found by it. An unknown user ends
    // here with AccessDeniedException.
    LdapUserView userView = findUser(userName);
    bindUser(userView.getUserDn(), request.getAuthSecret());

    // For LOCAL_DATABASE no group search is run and null is passed; that branch never reads the
    // group result.
    USERDATAMODEL.UserConfiguration user = buildUserConfiguration(userView,
            userAttributesSource == GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.DataSource.LOCAL_DATABASE ?
                    null : resolveGroups(groupSearch, userView));

    // Each branch of buildUserConfiguration stores at most one role, so taking the first entry
    // loses nothing. Tenant lists are read back from the record just saved.
    return new AuthResult(userName, user.getMemberOfTenantIdList(),
            user.getAdminOfTenantIdList(),
            user.getRoleCount() > 0 ? user.getRoleList().get(0) : null,
            USERMGMT.UserDatabase.LDAP);
  }

  /**
   * Lombok's SneakyThrows rethrows checked exceptions without declaring them, so callers see
   * exceptions that are missing from the signature.
   */
  @SneakyThrows
  void bindUser(String userDn, String password) {
    if (Strings.isNullOrEmpty(userDn)) {
      throw new AccessDeniedException("Distinguished name for user could not be determined. " +
              "Please check your LDAP configuration.");
    }
    // An empty password is refused before any bind. LDAP servers may treat a bind with a DN and no
    // password as an unauthenticated bind that succeeds.
    if (password.isEmpty()) {
      throw new AccessDeniedException("No password provided");
    }
    // A successful bind is the whole password check. The context is closed at once and nothing is
    // read through it.
    try (LdapClient.LdapContext ldapCtx = ldapClient.bind(userDn, password)) {
      // user bound successfully, password correct
    } catch (NamingException e) {
      throw new AccessDeniedException("Failed to bind user due to an LDAP error: " + e.getMessage());
    }
  }

  @SneakyThrows
  LdapUserView findUser(String userName) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(userName), "LDAP user must not be null");
    // The search runs on a connection from the no-argument bind. An AuthenticationException here
    // is reported as a configuration error, not as a wrong password.
    try (LdapClient.LdapContext ldapCtx = ldapClient.bind()) {
      // The user member attribute is requested only when groups are read from the user entry;
      // otherwise null leaves MEMBER out of the search.
      final LdapSearchParameters params =
              userSearchParameters(ldapClient.getBaseDn(), ldapClient.getUserRdnAttributeName(),
                      groupSearch.getRetrieveFromUser() ? groupSearch.getUserMemberAttribute() : null,
                      groupSearch.getGroupIdAttribute(),
                      emailAttribute, uidAttribute,
                      userName);
      final List<LdapUser> ldapUsers = LdapUtility.extractLdapUsers(ldapCtx, params, groupRdns);
      // Several LDAP entries may match the user name; their information is merged.
      LdapUserView user = null;
      boolean nameWithWhitespaceExists = false;
      // Only exact name matches count. If the search for "alice" returns two "alice" entries, they
      // merge into one view. A request for "alice " against the entry "alice" matches only after
      // trimming, which sets the whitespace flag.
      for (LdapUser ldapUser : ldapUsers) {
        if (userName.equals(ldapUser.getUserName())) {
          if (user == null) {
            user = new LdapUserView(ldapUser);
          } else {
            user.mergeUser(ldapUser);
          }
        } else if (matchesUserName(userName, ldapUser.getUserName())) {
          nameWithWhitespaceExists = true;
        }
      }
      // The message stays generic either way; the whitespace hint is added only when a trimmed
      // name matched.
      if (user == null) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "User '%s' does not exist at the backing LDAP directory service", userName);
        throw new AccessDeniedException("Invalid userId or password" +
                (nameWithWhitespaceExists ? ": LDAP directory does not allow the " +
                        "spaces in username" : ""));
      }
      // A missing DN is not fatal here. It is logged, and bindUser then rejects the login.
      if (Strings.isNullOrEmpty(user.getUserDn())) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "User DN for user '%s' not found", userName);
      }
      return user;
    } catch (AuthenticationException e) {
      // AuthenticationException and PartialResultException both extend NamingException, so they
      // must be caught before the general handler. Both become INVALID_ARGUMENTS errors, while
      // other naming errors become AccessDeniedException.
      throw authenticationError(e);
    } catch (PartialResultException e) {
      throw partialResultError(e, SearchType.USER_SEARCH);
    } catch (NamingException e) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Failed user lookup on LDAP server (%s) due to LDAP error: %s",
              ldapClient.getUrl(), e.getMessage());
      throw new AccessDeniedException("Failed user lookup due to an LDAP error: " + e.getMessage());
    }
  }

  @SneakyThrows
  GroupResult resolveGroups(GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch groupSearch, LdapUserView user) {
    // Diagnostic only; the search below also copes with a missing default group id.
    if (LdapUtility.LDAP_ENABLE_DEBUG.get() && Strings.isNullOrEmpty(user.getDefaultGroupId())) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
              "Primary LDAP group for user \"%s\" is not set. Set \"gidNumber\" attribute in LDAP configuration for user and group.", user.getUserName());
    }
    // The set removes duplicate group names, but its iteration order is not defined.
    Set<String> groups = new HashSet<>();
    String primaryGroup = null;
    try (LdapClient.LdapContext ldapCtx = ldapClient.bind()) {
      // There are two strategies. Groups are either taken from the user entry's member attribute
      // plus a separate primary group lookup, or found by one search over group entries.
      if (groupSearch.getRetrieveFromUser()) {
        if (user.getMemberOfGroups() != null) {
          groups.addAll(user.getMemberOfGroups());
        }
        primaryGroup = findPrimaryGroup(ldapCtx, groupSearch, user.getDefaultGroupId());
      } else {
        final List<LdapGroup> ldapGroups = findGroups(ldapCtx, groupSearch, user);
        // Example: default group id "100", and the search returns staff with id 100 and dev with
        // id 200. Then primaryGroup is "staff" and groups holds only "dev".
        for (LdapGroup ldapGroup : ldapGroups) {
          if (!Strings.isNullOrEmpty(user.getDefaultGroupId()) && user.getDefaultGroupId().equals(ldapGroup.getGroupId())) {
            primaryGroup = ldapGroup.getGroupName();
          } else {
            groups.add(ldapGroup.getGroupName());
          }
        }
      }
    } catch (AuthenticationException e) {
      throw authenticationError(e);
    } catch (PartialResultException e) {
      throw partialResultError(e, SearchType.GROUP_SEARCH);
    } catch (NamingException e) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Failed group search on LDAP server (%s) due to LDAP error: %s",
              ldapClient.getUrl(), e.getMessage());
      throw new AccessDeniedException("Failed group search due to an LDAP error: " + e.getMessage());
    }
    List groupList;
    // The result list puts the primary group first when one was found; the remaining groups follow
    // in set order. With primary "staff" and groups {staff, dev}, the list is [staff, dev].
    if (Strings.isNullOrEmpty(primaryGroup)) {
      groupList = new ArrayList();
      noPrimaryGroupMetric.incrementBy(1.0);
      if (LdapUtility.LDAP_ENABLE_DEBUG.get()) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Primary LDAP group configured for user \"%s\" could not be found in LDAP directory. " +
                "Please check your LDAP configuration.", user.getUserName());
      }
    } else {
      // Removed so that a primary group also listed in the user's memberOf values is not added
      // twice.
      groups.remove(primaryGroup);
      groupList = new ArrayList();
      groupList.add(primaryGroup);
    }
    groupList.addAll(groups);
    return new GroupResult(primaryGroup, groupList);
  }

  private static String findPrimaryGroup(LdapClient.LdapContext ldapCtx,
          GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch groupSearch, String groupId) {
    // Without a group id there is no search, and null means no primary group. When several groups
    // match, the first returned wins.
    if (Strings.isNullOrEmpty(groupId))
      return null;
    final List<LdapGroup> groups = LdapUtility.extractLdapGroups(ldapCtx,
            groupSearchParameters(groupSearch.getGroupSearchBaseDn(),
                    groupSearch.getGroupObjectClass(), groupSearch.getGroupMemberAttribute(),
                    groupSearch.getGroupIdAttribute(), null, groupId));
    return groups.isEmpty() ? null : groups.get(0).getGroupName();
  }

  /** Looks up the groups of the user, including the primary group. */
  private static List<LdapGroup> findGroups(LdapClient.LdapContext ldapCtx,
          GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch groupSearch, LdapUserView user) {
    // When the allGroups option is set, every group of the object class under the search base is
    // requested. The user name goes to LdapUtility.extractLdapGroups along with the parameters.
    if (allGroupsOption.get()) {
      return LdapUtility.extractLdapGroups(ldapCtx,
              groupSearchParameters(groupSearch.getGroupSearchBaseDn(),
                      groupSearch.getGroupObjectClass(), groupSearch.getGroupMemberAttribute(),
                      groupSearch.getGroupIdAttribute(), null, null),
              user.getUserName());
    } else {
      // The filter from LdapFilter matches groups naming the user in the member attribute.
      // Combined with the default group id, one search returns both the member groups and the
      // primary group; when the id is empty, only member groups come back.
      return LdapUtility.extractLdapGroups(ldapCtx,
              groupSearchParameters(groupSearch.getGroupSearchBaseDn(),
                      groupSearch.getGroupObjectClass(),
                      groupSearch.getGroupMemberAttribute(), groupSearch.getGroupIdAttribute(),
                      LdapFilter.create(groupSearch.getGroupMemberAttribute(), user),
                      user.getDefaultGroupId()));
    }
  }

  /**
   * Runs inside one database transaction that is committed only on the three successful branches.
   * Email, roles, groups, tenants and sources of an existing record are cleared, so they reflect
   * this login; its other fields are kept.
   */
  USERDATAMODEL.UserConfiguration buildUserConfiguration(
          LdapUserView ldapUser, GroupResult groupResult) {
    ErrorResponses.checkArgument(!Strings.isNullOrEmpty(ldapUser.getUserName()), "Username must not be empty");

    try (DatabaseTransaction tx = database.beginTransaction()) {
      USERDATAMODEL.UserConfiguration existingUser =
              database.getUser(ldapUser.getUserName(), tx);

      // A first login creates a record whose id is the user name.
      USERDATAMODEL.UserConfiguration.Builder user = existingUser == null ?
              USERDATAMODEL.UserConfiguration.newBuilder().setId(ldapUser.getUserName()) :
              existingUser.toBuilder().clearEmail().clearRole().clearPrimaryGroup()
                      .clearGroup().clearAdminOfTenantId().clearMemberOfTenantId()
                      .clearUserSource();

      final long now = Clock.currentTimeMillis();
      user.setLastLoginDirectoryId(getDirectoryId());
      user.setLastLoginTimestampMs(now);

      // Add the source for this directory
      USERDATAMODEL.UserSource.Builder userSourceBuilder =
              USERDATAMODEL.UserSource.newBuilder()
                      .setDirectoryType(USERDATAMODEL.UserSource.DirectoryType.LDAP)
                      .setDirectoryId(getDirectoryId())
                      .setLastUpdateTimestampMillis(now);
      if (!Strings.isNullOrEmpty(ldapUser.getUserIdentifier())) {
        userSourceBuilder.setUserId(ldapUser.getUserIdentifier());
      }
      // This directory's fresh source goes first, and the sources of other directories follow.
      user.addUserSource(userSourceBuilder.build());
      // Keep the sources of other directories
      if (existingUser != null) {
        for (USERDATAMODEL.UserSource userSource : existingUser.getUserSourceList()) {
          // Example: stored sources for directories A and B, login through A. The result holds the
          // new A entry, then the old B entry; the old A entry is dropped.
          if (!userSource.getDirectoryId().equals(getDirectoryId())) {
            user.addUserSource(userSource);
          }
        }
      }

      switch (userAttributesSource) {
        case LDAP_ATTRIBUTE:
          // The role attribute must equal a UserRole constant name exactly. Any other value is
          // logged and leaves the user without a role.
          if (!Strings.isNullOrEmpty(ldapUser.getUserRole())) {
            try {
              user.addRole(USERDATAMODEL.UserRole.valueOf(ldapUser.getUserRole()));
            } catch (IllegalArgumentException e) {
              Logging.logMessage(Logging.LEVEL_WARN, this,
                      "Unsupported value %s is defined for \"peldavikUserRole\" LDAP attribute. " +
                              "As a consequence no role will be assigned to user %s. " +
                              "Please check user's LDAP configuration.", ldapUser.getUserRole(), ldapUser.getUserName());
            }
          }

          // Legacy tenant ids are added to both the admin and the member list.
          if (ldapUser.getAdminTenantIds() != null) {
            user.addAllAdminOfTenantId(ldapUser.getAdminTenantIds());
          }
          if (ldapUser.getLegacyTenantIds() != null) {
            user.addAllAdminOfTenantId(ldapUser.getLegacyTenantIds());
          }
          if (ldapUser.getMemberTenantIds() != null) {
            user.addAllMemberOfTenantId(ldapUser.getMemberTenantIds());
          }
          if (ldapUser.getLegacyTenantIds() != null) {
            user.addAllMemberOfTenantId(ldapUser.getLegacyTenantIds());
          }
          // This needs a non-null groupResult, which authenticate always supplies for this source.
          if (!Strings.isNullOrEmpty(groupResult.getPrimaryGroup())) {
            user.setPrimaryGroup(groupResult.getPrimaryGroup());
          }
          if (groupResult.getGroups() != null) {
            user.addAllGroup(groupResult.getGroups());
          }
          if (ldapUser.getMail() != null) {
            user.setEmail(ldapUser.getMail());
          }

          USERDATAMODEL.UserConfiguration userConfiguration1 = user.build();
          database.putUser(ldapUser.getUserName(), userConfiguration1, tx);
          tx.commit();
          return userConfiguration1;

        case LDAP_GROUP_MEMBERSHIP:
          Set<USERDATAMODEL.UserRole> assignedUserRoles = new HashSet<>();
          // Mappings with an empty group list can never match and are skipped.
          for (GLOBALCONFIGURATION.GroupsToAttributesMapping groupToAttributesMapping : groupsToAttributesMappings) {
            if (groupToAttributesMapping.getGroupList().isEmpty()) {
              continue;
            }
            // The cast is needed because GroupResult holds a raw list. Each user group found in
            // the mapping's list adds that mapping's role and tenant ids.
            for (String userGroup : (List<String>) groupResult.getGroups()) {
              if (groupToAttributesMapping.getGroupList().contains(userGroup)) {
                if (groupToAttributesMapping.hasRole()) {
                  assignedUserRoles.add(groupToAttributesMapping.getRole());
                }
                if (groupToAttributesMapping.hasAdminOfTenantId()) {
                  user.addAdminOfTenantIdBytes(groupToAttributesMapping.getAdminOfTenantIdBytes());
                }
                if (groupToAttributesMapping.hasMemberOfTenantId()) {
                  user.addMemberOfTenantIdBytes(groupToAttributesMapping.getMemberOfTenantIdBytes());
                }
              }
            }
          }
          // RoleResolver reduces all matched roles to one. Null means no mapping assigned a role,
          // and then none is stored.
          USERDATAMODEL.UserRole role = RoleResolver.resolveRole(assignedUserRoles);
          if (null != role)
            user.addRole(role);

          if (!Strings.isNullOrEmpty(groupResult.getPrimaryGroup())) {
            user.setPrimaryGroup(groupResult.getPrimaryGroup());
          }
          if (groupResult.getGroups() != null && !groupResult.getGroups().isEmpty()) {
            user.addAllGroup(groupResult.getGroups());
          }
          if (ldapUser.getMail() != null) {
            user.setEmail(ldapUser.getMail());
          }

          USERDATAMODEL.UserConfiguration userConfiguration2 = user.build();
          database.putUser(ldapUser.getUserName(), userConfiguration2, tx);
          tx.commit();
          return userConfiguration2;
        case LOCAL_DATABASE:
          // Because the builder was cleared, the stored values are copied back, with several roles
          // reduced to one by RoleResolver. A new user gets only the id, the login fields and the
          // source.
          if (existingUser != null) {
            if (existingUser.hasEmail()) {
              user.setEmailBytes(existingUser.getEmailBytes());
            }
            if (existingUser.getRoleCount() > 0) {
              user.addRole(RoleResolver.resolveRole(existingUser.getRoleList()));
            }
            if (existingUser.hasPrimaryGroup()) {
              user.setPrimaryGroupBytes(existingUser.getPrimaryGroupBytes());
            }
            if (existingUser.getGroupCount() > 0) {
              user.addAllGroup(existingUser.getGroupList());
            }
            if (existingUser.getAdminOfTenantIdCount() > 0) {
              user.addAllAdminOfTenantId(existingUser.getAdminOfTenantIdList());
            }
            if (existingUser.getMemberOfTenantIdCount() > 0) {
              user.addAllMemberOfTenantId(existingUser.getMemberOfTenantIdList());
            }
          }
          USERDATAMODEL.UserConfiguration userConfiguration3 = user.build();
          database.putUser(ldapUser.getUserName(), userConfiguration3, tx);
          tx.commit();
          return userConfiguration3;
      }
      // Reached only when the data source has a value not handled by the switch.
      throw new IllegalArgumentException("Unsupported data source: " + userAttributesSource);
    }
  }

  /**
   * Builds the user search: filter attribute=escaped name plus the attributes to return. Example:
   * RDN attribute "uid" and name "a*b" give the filter "uid=a\2ab".
   */
  static LdapSearchParameters userSearchParameters(String baseDn,
          String userRdnAttribute, String memberAttribute, String defaultGroupIdAttribute,
          String mailAttribute, String uidAttribute, String userName) {
    final LdapSearchParameters.Builder builder = new LdapSearchParameters.Builder()
            .baseDn(baseDn)
            .filter(userRdnAttribute + "=" + escapeFilterValue(userName))
            .putReturningAttribute(LdapSearchParameters.AttributeKey.USER_RDN, userRdnAttribute)
            .putReturningAttribute(LdapSearchParameters.AttributeKey.MAIL, mailAttribute)
            .putReturningAttribute(LdapSearchParameters.AttributeKey.UID, uidAttribute)
            .putReturningAttribute(LdapSearchParameters.AttributeKey.DEFAULT_GROUP_ID, defaultGroupIdAttribute)
            .putReturningAttribute(LdapSearchParameters.AttributeKey.PELDAVIK_USER_ROLE,
                    LdapClient.ATTRIBUTE_TYPE_PELDAVIK_USER_ROLE.get())
            .putReturningAttribute(LdapSearchParameters.AttributeKey.PELDAVIK_LEGACY_TENANT_ID,
                    LdapClient.ATTRIBUTE_TYPE_PELDAVIK_LEGACY_TENANT_ID.get())
            .putReturningAttribute(LdapSearchParameters.AttributeKey.PELDAVIK_ADMIN_TENANT_ID,
                    LdapClient.ATTRIBUTE_TYPE_PELDAVIK_ADMIN_TENANT_ID.get())
            .putReturningAttribute(LdapSearchParameters.AttributeKey.PELDAVIK_MEMBER_TENANT_ID,
                    LdapClient.ATTRIBUTE_TYPE_PELDAVIK_MEMBER_TENANT_ID.get());
    // MEMBER is requested only when a member attribute is given, which happens only when groups
    // come from the user entry.
    if (!Strings.isNullOrEmpty(memberAttribute))
      builder.putReturningAttribute(LdapSearchParameters.AttributeKey.MEMBER, memberAttribute);
    return builder.build();
  }

  /** Escapes the special characters of an LDAP filter value (RFC 4515). */
  private static String escapeFilterValue(String value) {
    // A null value passes through as null.
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    // Each special character becomes a backslash and two hex digits. "a(b)" becomes "a\28b\29";
    // all other characters are copied unchanged.
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': escaped.append("\\5c"); break;
        case '*': escaped.append("\\2a"); break;
        case '(': escaped.append("\\28"); break;
        case ')': escaped.append("\\29"); break;
        case '\0': escaped.append("\\00"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * The filter shape depends on two inputs, a member filter and a group id. Four combinations are
   * possible, and each branch below handles one.
   */
  static LdapSearchParameters groupSearchParameters(String baseDn,
          String groupObjectClassAttr, String groupMemberIdAttr, String groupIdAttr, final LdapFilter ldapFilter, String groupId) {
    final LdapSearchParameters.Builder builder = new LdapSearchParameters.Builder()
            .baseDn(baseDn)
            .putReturningAttribute(LdapSearchParameters.AttributeKey.COMMON_NAME, commonName)
            .putReturningAttribute(LdapSearchParameters.AttributeKey.MEMBER, groupMemberIdAttr)
            .putReturningAttribute(LdapSearchParameters.AttributeKey.DEFAULT_GROUP_ID, groupIdAttr);
    boolean isSearchUserGroup = ldapFilter != null;
    boolean isSearchGroupByGid = !Strings.isNullOrEmpty(groupId);
    if (isSearchUserGroup && !isSearchGroupByGid) {
      /*
       * Retrieve user groups.
       * Ldap filter:
       * (&(objectClass = <specified value>)
       *   (userNameAttribute = value1))
       */
      StringBuilder filter = new StringBuilder();
      filter.append("(&");
      filter.append("(objectclass=" + groupObjectClassAttr + ")");
      filter.append(ldapFilter.toFilterString(false));
      filter.append(")");
      builder.filter(filter.toString());
    } else if (!isSearchUserGroup && isSearchGroupByGid) {
      /*
       * Retrieve a group only by group id.
       * Ldap filter:
       * (&(objectClass = <specified value>)
       *   (gidAttr = gidValue))
       */
      StringBuilder filter = new StringBuilder();
      filter.append("(&");
      filter.append("(objectclass=" + groupObjectClassAttr + ")");
      // Example: class posixgroup, id attribute gidNumber, id 100 give
      // "(&(objectclass=posixgroup)(gidNumber=100))".
      filter.append("(" + groupIdAttr + "=" + groupId + ")");
      filter.append(")");
      builder.filter(filter.toString());
    } else if (isSearchUserGroup && isSearchGroupByGid) {
      /*
       * Retrieve user groups as well as a primary group.
       * Ldap filter:
       * (&(objectClass = <specified value>)
       *   (|
       *     (userNameAttribute = value1)
       *     (userNameAttribute = value2)
       *     (gidAttr = gidValue)
       *   )
       * )
       */
      StringBuilder filter = new StringBuilder();
      filter.append("(&");
      filter.append("(objectclass=" + groupObjectClassAttr + ")");
      filter.append("(|");
      filter.append(ldapFilter.toFilterString(true));
      // The id clause sits inside the OR, so a group matches either by membership or by id.
      filter.append("(" + groupIdAttr + "=" + groupId + ")");
      filter.append(")");
      filter.append(")");
      builder.filter(filter.toString());
    } else {
      // Otherwise match all groups of the object class
      StringBuilder filter = new StringBuilder();
      // With neither a member filter nor a group id, the allGroups path in findGroups lands here.
      filter.append("(objectclass=" + groupObjectClassAttr + ")");
      builder.filter(filter.toString());
    }
    return builder.build();
  }

  private boolean matchesUserName(String username, String otherUsername) {
    // Only the requested name is trimmed, so "bob " matches the entry "bob", but "bob" does not
    // match " bob".
    return username.trim().equals(otherUsername);
  }

  /**
   * The message is both logged and returned, so the caller sees the directory id and the LDAP
   * error text.
   */
  private ErrorResponseException authenticationError(AuthenticationException e) {
    final String errorMessage = String.format("Invalid LDAP configuration (ID: %s). " +
            "Check bind user settings: %s", this.getDirectoryId(), e.getMessage());
    Logging.logMessage(Logging.LEVEL_WARN, this, errorMessage);
    return new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, errorMessage);
  }

  private ErrorResponseException partialResultError(PartialResultException e,
          SearchType searchType) {
    String errorMessage = "";
    // Other search types give an empty search name in the message.
    String searchName = searchType == SearchType.GROUP_SEARCH ? "group" : (searchType == SearchType.USER_SEARCH ? "user" : "");
    // With referral following off, the message points at the referral setting as the likely cause
    // of the incomplete result.
    if (!ldapClient.getReferralFollow()) {
      errorMessage = String.format("Failed %s search on LDAP server (%s). Current LDAP " +
                      "configuration (ID: %s) has disabled referral support, which prevents fetching " +
                      "of complete data from the LDAP referrals: %s",
              searchName, ldapClient.getUrl(), getDirectoryId(), e.getMessage());
    } else {
      errorMessage = String.format("Failed %s search on LDAP server (%s) due to " +
                      "LDAP partial result error: %s",
              searchName, ldapClient.getUrl(), e.getMessage());
    }
    Logging.logMessage(Logging.LEVEL_WARN, this, errorMessage);
    return new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, errorMessage);
  }

}

/*
 * Authenticates a user from the claims JSON that an OpenID Connect provider returned, after
 * checking that the calling client's id and secret match the configured client. The constructor
 * copies the client, claim mapping, data-source choice and group mappings out of the
 * configuration. authenticate parses the claims, reads each mapped claim through readClaimString
 * or readClaimStringList, and passes the values to updateUserConfiguration. That method rewrites
 * the stored user record inside one user-store transaction and builds the record from claims, from
 * the stored record or from group mappings, as the data source selects. The saved record then
 * supplies the AuthResult.
 */
package com.peldavik.registry.authentication;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import org.jose4j.jwt.JwtClaims;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION.GroupsToAttributesMapping;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.ClaimMapping;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.Client;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.DataSource;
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Authentication module that retrieves user details needed for identity mapping from a JWT
 * received from an OpenID Connect provider. Necessary configuration is read from the OIDC
 * configuration defined in the global system configuration.
 */
public class OidcAuthenticator implements AuthModule {
  /**
   * Data source used when the configuration sets no user data source.
   */
  static final GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.DataSource
      defaultDataSource = GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.DataSource
          .OIDC_CLAIMS;
  /**
   * Standard JWT subject claim, used as the user ID claim when the mapping names none.
   */
  private static final String SUBJECT_CLAIM = "sub";

  private UserStore2 userStore;
  private String providerId;
  /**
   * Configured client whose id and secret each request must match byte for byte.
   */
  GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.Client client;
  /**
   * Chooses which branch of updateUserConfiguration fills the user's roles, tenants, groups and
   * email.
   */
  GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.DataSource dataSource;
  private GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.ClaimMapping claimMapping;
  /**
   * Consulted only when dataSource is OIDC_GROUP_MEMBERSHIP, both when updating users and in
   * getConfiguration.
   */
  private List<GLOBALCONFIGURATION.GroupsToAttributesMapping> groupsToAttributesMappings;

  /**
   * Rejects a null configuration or store, or a configuration without a client id. The client
   * secret and claim mapping are not checked here, so an unset mapping name simply yields no value
   * later.
   */
  public OidcAuthenticator(
      GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig config,
      UserStore2 userStore) {
    Preconditions.checkNotNull(
        config, "OIDC module: OpenID Connect configuration must be provided.");
    Preconditions.checkNotNull(
        userStore, "OIDC module: User database must be provided.");
    Preconditions.checkArgument(config.hasClient() && config.getClient().hasClientId(),
        "OIDC module: OpenID Connect configuration must have client credentials.");

    this.userStore = userStore;
    this.providerId = config.getId();
    this.client = config.getClient();
    this.dataSource = config.hasUserDataSource() ? config.getUserDataSource() : defaultDataSource;
    this.claimMapping = config.getClaimMapping();
    this.groupsToAttributesMappings = config.getGroupsToAttributesMappingList();
  }

  @Override
  @SneakyThrows
  public AuthResult authenticate(USERMGMT.AuthenticateRequest request) {
    // Client id and secret are compared as raw bytes. A mismatch in either is refused with the
    // same message, so the caller cannot tell which one failed.
    if (!request.getAuthIdBytes().equals(client.getClientIdBytes())) {
      throw new AccessDeniedException("Authentication attempt from unauthorized OIDC client.");
    }
    if (!request.getAuthSecretBytes().equals(client.getClientSecretBytes())) {
      throw new AccessDeniedException("Authentication attempt from unauthorized OIDC client.");
    }
    JwtClaims claims;
    try {
      // The auth details must be the claims as a JSON object; any parse failure is logged with the
      // provider id and turned into an access denial that hides the parser's message.
      claims = JwtClaims.parse(request.getAuthDetails());
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "Failed to determine the claims provided by OIDC provider %s due to invalid JSON format:"
              + " %s", providerId, e.getMessage());

      throw new AccessDeniedException(
          "OIDC response has an invalid format (see logs for more details)");
    }

    // Username is the only mandatory claim; readClaimString logs at error level when it is not
    // configured or empty.
    String username =
        readClaimString(claims, claimMapping.getUsername(), "username", providerId, true, this);

    ErrorResponses.checkAccess(username != null && !username.isEmpty(),
      "Could not determine username in OIDC response (see logs for more details)");

    // An e-mail-style username is cut to its local part before it is used as the stored user key.
    username = extractUsername(username);

    // Falls back to the "sub" claim when the mapping's user ID name is empty.
    String userId = readClaimString(claims,
            !claimMapping.getUserIdBytes().isEmpty() ?
                    claimMapping.getUserId() : SUBJECT_CLAIM,
            "user ID", providerId, false, this);
    String roleString = readClaimString(claims, claimMapping.getRole(),
        "user role", providerId, false, this);
    USERDATAMODEL.UserRole userRole = null;
    // valueOf needs the exact enum constant name, case included; an unknown or absent role leaves
    // userRole null rather than failing the login.
    if (roleString != null) {
      try {
        userRole = USERDATAMODEL.UserRole.valueOf(roleString);
      } catch (IllegalArgumentException e) {
        // ignore invalid role value
      }
    }

    String primaryGroup = readClaimString(claims, claimMapping.getPrimaryGroup(),
        "primary group", providerId, false, this);
    String email = readClaimString(claims, claimMapping.getEmail(),
        "email", providerId, false, this);
    List<String> groups = readClaimStringList(claims, claimMapping.getMemberOfGroups(),
        "groups", providerId, this);
    List<String> adminOfTenantIds = readClaimStringList(claims, claimMapping.getAdminOfTenants(),
        "admin of tenants", providerId, this);
    List<String> memberOfTenantIds = readClaimStringList(claims, claimMapping.getMemberOfTenants(),
        "member of tenants", providerId, this);

    // The stored record, not the raw claims, feeds the result, so under LOCAL_DATABASE the result
    // reflects roles and tenants kept in the user store.
    USERDATAMODEL.UserConfiguration userConfig = updateUserConfiguration(username, userRole,
        primaryGroup, email, groups, adminOfTenantIds, memberOfTenantIds, userId);

    final AuthResult authResult =
        new AuthResult(userConfig.getId(), userConfig.getMemberOfTenantIdList(),
            userConfig.getAdminOfTenantIdList(),
            userConfig.getRoleCount() > 0 ? userConfig.getRoleList().get(0) : null,
            USERMGMT.UserDatabase.OIDC);
    return authResult;
  }

  @Override
  public String getConfiguration() {
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("[OpenID Connect]\n");
    strBuilder.append("client_id: " + client.getClientId() + "\n");
    strBuilder.append("scopes: " + Joiner.on(", ").join(client.getScopeList()) + "\n");
    strBuilder.append("schema:\n");
    strBuilder.append("  userAttributesSource: " + dataSource.name() + "\n");
    if (dataSource
        == GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig.DataSource
            .OIDC_GROUP_MEMBERSHIP) {
      for (GLOBALCONFIGURATION.GroupsToAttributesMapping mapping : groupsToAttributesMappings) {
        strBuilder.append("  " + String.join(", ", mapping.getGroupList()) + ": "
            + mapping.getRole().name() + ", tenant admin of "
            + mapping.getAdminOfTenantId() + ", tenant member of "
            + mapping.getMemberOfTenantId() + "\n");
      }
    }
    return strBuilder.toString();
  }

  @Override
  public String getName() {
    return providerId;
  }

  @Override
  public String getDirectoryId() {
    return providerId;
  }

  /**
   * Loads the stored record for username, clears every attribute it will recompute, writes this
   * login's source and timestamps, then fills the attributes according to dataSource. It saves and
   * commits in the same transaction. Null or empty lists and strings count as absent.
   */
  USERDATAMODEL.UserConfiguration updateUserConfiguration(String username, USERDATAMODEL.UserRole
      role, String primaryGroup, String email, List<String> groups, List<String> administrateTenant,
      List<String> memberTenant, String userId) {
    ErrorResponses.checkArgument(!Strings.isNullOrEmpty(username), "Username must not be empty");

    // Try-with-resources closes the transaction on every path, including the exception at the end
    // and any failure before commit.
    try (DatabaseTransaction transaction = userStore.beginTransaction()) {
      USERDATAMODEL.UserConfiguration userConfig =
          userStore.getUser(username, transaction);
      // A new user is keyed by username. An existing one keeps its other fields, while email,
      // roles, groups, primary group, tenants and sources are cleared so that no stale value
      // survives.
      USERDATAMODEL.UserConfiguration.Builder userConfigBuilder = userConfig == null
          ? USERDATAMODEL.UserConfiguration.newBuilder().setId(username)
          :
              userConfig.toBuilder().clearEmail().clearRole().clearPrimaryGroup().clearGroup()
          .clearAdminOfTenantId().clearMemberOfTenantId().clearUserSource();

      // One timestamp is shared by the last-login time and the source's last-update time.
      long now = Clock.currentTimeMillis();
      userConfigBuilder.setLastLoginDirectoryId(getDirectoryId());
      userConfigBuilder.setLastLoginTimestampMs(now);
      final USERDATAMODEL.UserSource.Builder userSourceBuilder = USERDATAMODEL.UserSource
          .newBuilder()
          .setDirectoryType(USERDATAMODEL.UserSource.DirectoryType.OIDC)
          .setDirectoryId(getDirectoryId())
          .setLastUpdateTimestampMillis(now);
      // An empty user ID leaves the source's userId field unset rather than storing an empty
      // string.
      if (!Strings.isNullOrEmpty(userId)) {
        userSourceBuilder.setUserId(userId);
      }
      userConfigBuilder.addUserSource(userSourceBuilder.build());

      // Sources from other directories are kept after the fresh entry for this provider. The old
      // entry for this provider is skipped, so each login replaces it instead of adding a
      // duplicate.
      if (userConfig != null) {
        for (USERDATAMODEL.UserSource userSource : userConfig.getUserSourceList()) {
          if (userSource.getDirectoryId().equals(getDirectoryId())) {
            // the entry from the current directory has been written above
            continue;
          }
          userConfigBuilder.addUserSource(userSource);
        }
      }


      switch (dataSource) {
        // Attributes come only from the claims; an attribute whose claim is absent stays cleared.
        case OIDC_CLAIMS: {
          if (role != null) {
            userConfigBuilder.addRole(role);
          }

          if (administrateTenant != null && !administrateTenant.isEmpty()) {
            userConfigBuilder.addAllAdminOfTenantId(administrateTenant);
          }

          if (memberTenant != null && !memberTenant.isEmpty()) {
            userConfigBuilder.addAllMemberOfTenantId(memberTenant);
          }

          if (!Strings.isNullOrEmpty(primaryGroup)) {
            userConfigBuilder.setPrimaryGroup(primaryGroup);
          }

          if (groups != null && !groups.isEmpty()) {
            userConfigBuilder.addAllGroup(groups);
          }

          if (!Strings.isNullOrEmpty(email)) {
            userConfigBuilder.setEmail(email);
          }

          USERDATAMODEL.UserConfiguration newUserConfig = userConfigBuilder.build();
          userStore.putUser(username, newUserConfig, transaction);
          transaction.commit();
          return newUserConfig;
        }
        // Claim values are ignored; attributes cleared above are copied back from the stored
        // record. Stored roles are reduced through RoleResolver to one role. A user with no stored
        // record gets only the id, sources and login fields.
        case LOCAL_DATABASE:
        {
          if (userConfig != null) {
            if (userConfig.hasEmail()) {
              userConfigBuilder.setEmailBytes(userConfig.getEmailBytes());
            }

            if (userConfig.getRoleCount() > 0) {
              USERDATAMODEL.UserRole userRole =
                  RoleResolver.resolveRole(userConfig.getRoleList());
              userConfigBuilder.addRole(userRole);
            }

            if (userConfig.hasPrimaryGroup()) {
              userConfigBuilder.setPrimaryGroupBytes(userConfig.getPrimaryGroupBytes());
            }

            if (userConfig.getGroupCount() > 0) {
              userConfigBuilder.addAllGroup(userConfig.getGroupList());
            }

            if (userConfig.getAdminOfTenantIdCount() > 0) {
              userConfigBuilder.addAllAdminOfTenantId(userConfig.getAdminOfTenantIdList());
            }

            if (userConfig.getMemberOfTenantIdCount() > 0) {
              userConfigBuilder.addAllMemberOfTenantId(userConfig.getMemberOfTenantIdList());
            }
          }

          USERDATAMODEL.UserConfiguration newUserConfig = userConfigBuilder.build();
          userStore.putUser(username, newUserConfig, transaction);
          transaction.commit();
          return newUserConfig;
        }
        // For each mapping with groups, each of the user's groups found in it adds the mapping's
        // role to a set and appends its tenant ids. Example: groups [a, b] and a mapping listing
        // both with admin tenant T append T twice, once per matching group.
        case OIDC_GROUP_MEMBERSHIP: {
          Set<USERDATAMODEL.UserRole> roles = new HashSet<>();
          for (GLOBALCONFIGURATION.GroupsToAttributesMapping mapping :
              groupsToAttributesMappings) {
            if (mapping.getGroupList().isEmpty() || (groups == null || groups.isEmpty())) {
              continue;
            }
            for (String group : groups) {
              if (!mapping.getGroupList().contains(group)) {
                continue;
              }
              if (mapping.hasRole()) {
                roles.add(mapping.getRole());
              }

              if (mapping.hasAdminOfTenantId()) {
                userConfigBuilder.addAdminOfTenantIdBytes(mapping.getAdminOfTenantIdBytes());
              }

              if (mapping.hasMemberOfTenantId()) {
                userConfigBuilder.addMemberOfTenantIdBytes(mapping.getMemberOfTenantIdBytes());
              }
            }
          }
          // The collected roles, possibly none, are reduced to one role through RoleResolver; a
          // null result adds no role.
          USERDATAMODEL.UserRole userRole = RoleResolver.resolveRole(roles);
          if (userRole != null) {
            userConfigBuilder.addRole(userRole);
          }

          // Primary group, groups and email still come from the claims under this data source.
          if (!Strings.isNullOrEmpty(primaryGroup)) {
            userConfigBuilder.setPrimaryGroup(primaryGroup);
          }

          if (groups != null && !groups.isEmpty()) {
            userConfigBuilder.addAllGroup(groups);
          }

          if (!Strings.isNullOrEmpty(email)) {
            userConfigBuilder.setEmail(email);
          }

          USERDATAMODEL.UserConfiguration newUserConfig = userConfigBuilder.build();
          userStore.putUser(username, newUserConfig, transaction);
          transaction.commit();
          return newUserConfig;
        }
      }

      // Reached only for a dataSource value that none of the cases above handle.
      throw new IllegalArgumentException("Unsupported data source: " + dataSource);
    }
  }

  private static String extractUsername(String username) {
    String[] split = username.split("@");
    String localPart = split.length >= 1 ? split[0] : null;

    ErrorResponses.checkAccess(localPart != null && !localPart.isEmpty(),
        "Username could not be determined: invalid e-mail format %s. ", username);
    return localPart;
  }

  /**
   * Returns null when the name is unset, the claim is missing or empty, or reading it throws. Only
   * the log level differs between mandatory and optional claims. The failure is never thrown to
   * the caller.
   */
  private static String readClaimString(JwtClaims claims, String claimName, String logDesc,
      String providerId, boolean mandatory, Object caller) {
    if (claims == null || claimName == null || claimName.isEmpty()) {
      if (mandatory) {
        Logging.logMessage(Logging.LEVEL_ERROR, caller, "The claim for \"%s\" must be configured. "
            + "Please define it in the OIDC configuration (%s)", logDesc, providerId);
      }
      return null;
    }

    String claimValue = null;
    try {
      claimValue = claims.getStringClaimValue(claimName);
      if (claimValue == null || claimValue.isEmpty()) {
        if (mandatory) {
          Logging.logMessage(Logging.LEVEL_ERROR, caller,
              "No \"%s\" value found for claim \"%s\": check configuration if the \"%s\" claim "
                  + "is defined correctly (OIDC %s)",
              logDesc, claimName, logDesc, providerId);
        } else {
          Logging.logMessage(Logging.LEVEL_INFO, caller,
              "No \"%s\" value found for claim \"%s\" (OIDC %s)",
              logDesc, claimName, providerId);
        }
      }
    } catch (Exception e) {
      // The level is chosen by mandatory, so a missing mandatory claim is logged at a different
      // level than an optional one.
      Logging.logMessage(mandatory ? 3 : 6, caller,
          "Failed to determine the \"%s\" for claim \"%s\": %s (OIDC %s)",
          logDesc, claimName, e.getMessage(), providerId);
    }

    return claimValue;
  }

  /**
   * Same contract as readClaimString, except every miss is logged at info level. The result may be
   * null, and callers treat null and empty lists alike.
   */
  private static List<String> readClaimStringList(JwtClaims claims, String claimName,
      String logDesc, String providerId, Object caller) {
    if (claims == null || claimName == null || claimName.isEmpty()) {
      return null;
    }

    List<String> values = null;
    try {
      // A claim that is not a list of strings throws here and is logged, leaving values null.
      values = claims.getStringListClaimValue(claimName);
      if (values == null || values.isEmpty()) {
        Logging.logMessage(Logging.LEVEL_INFO, caller,
            "No \"%s\" value found for claim \"%s\" (OIDC %s)",
            logDesc, claimName, providerId);
      }
    } catch (Exception e) {
      Logging.logMessage(Logging.LEVEL_INFO, caller,
          "Failed to determine the \"%s\" for claim \"%s\": %s (OIDC %s)",
          logDesc, claimName, e.getMessage(), providerId);
    }

    return values;
  }
}

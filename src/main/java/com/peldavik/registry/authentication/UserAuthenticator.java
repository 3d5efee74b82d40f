/*
 * Decides which authentication backend checks a login request and runs it. The backends are the
 * internal user database and the LDAP, OpenID Connect and Keystone modules built from the system
 * configuration. authenticateInternal first normalises "directory/username" names, then refreshes
 * the module map through reloadModules. It then routes the request by directory qualifier, by
 * stored access key, by the user's recorded sources, or by a fallback rule. testConfiguration runs
 * the same path on a throwaway instance built from a supplied configuration. The fields modules,
 * singleLdapModule and configHash are rebuilt together whenever the configuration's hash changes.
 */
package com.peldavik.registry.authentication;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import static com.peldavik.rpc.ErrorResponses.checkArgument;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.peldavik.common.authorization.UserEntry;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.keystone.KeystoneClient;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.KeystoneConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.ConnectionSecurity;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.USERDATAMODEL.UserConfiguration;
import com.peldavik.proto.USERDATAMODEL.UserSource;
import com.peldavik.proto.USERDATAMODEL.UserSource.DirectoryType;
import com.peldavik.proto.USERMGMT.AuthenticateRequest;
import com.peldavik.proto.USERMGMT.AuthenticateRequest.Builder;
import com.peldavik.proto.USERMGMT.TestConfigurationWithUserRequest;
import com.peldavik.proto.USERMGMT.UserDatabase;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.accounting.UserStore2;
import com.peldavik.util.ByteStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.HttpClient;

public class UserAuthenticator {
  private static final  String INVALID_CREDENTIALS_MESSAGE =
      "Username or password invalid";
  private static final String FULLY_QUALIFIED_NAME_MESSAGE =
      "Please use a fully qualified user name (directory/username)";

  /**
   * Off by default. When on, a fixed built-in credential pair is accepted before any module is
   * consulted.
   */
  final private static BooleanConstant enableDefaultUser = new BooleanConstant(
      "authentication.enable_default_user", false);

  /**
   * Used as both id and name for the single LDAP entry allowed to have no name or id.
   */
  static final String LDAP_ID = "LDAP";
  public static final String KEYSTONE_ID = "KEYSTONE";
  /**
   * DB_ID and KEYSTONE_ID are reserved names in validateConfiguration and hard-wired in
   * findModule.
   */
  public static final String DB_ID = "DB";
  public static final String INTERNAL_DATABASE_ID = "INTERNAL_DATABASE";

  private final ConfigurationSource configHolder;
  private final UserStore2 userDatabase;
  private final AuthModule internalModule;
  /**
   * Module id to module. The map is replaced as a whole by reloadModules and is null until its
   * first run.
   */
  private Map<String, AuthModule> modules;
  /**
   * Non-null only when exactly one enabled LDAP module was built. It is offered to known users who
   * have no matching LDAP assignment.
   */
  private AuthModule singleLdapModule;
  /**
   * hashCode of the configuration the current modules were built from. It starts at 0.
   */
  private long configHash;

  public UserAuthenticator(ConfigurationSource configHolder,
      UserStore2 userDatabase) {
    this.configHolder = configHolder;
    this.userDatabase = userDatabase;
    // Built once and independent of configuration, so the database path works even before any
    // configuration loads.
    internalModule = new DatabaseModule(userDatabase);
  }

  /**
   * Reloads first so the output reflects the current configuration. Only the configured modules
   * are listed, one per line, and the internal module is not among them.
   */
  synchronized public String getConfiguration() {
    try {
      reloadModules();
    } catch (ErrorResponseException e) {
      return "System configuration not available yet: " + e.toString();
    }

    StringBuilder ret = new StringBuilder();
    for (AuthModule module : modules.values()) {
      ret.append(module.getConfiguration()).append("\n");
    }
    return ret.toString().isEmpty() ? "User module not configured" : ret.toString();
  }

  /**
   * Passing false means that, while the default-user flag is on, any credentials other than the
   * built-in pair are refused.
   */
  public AuthResult authenticate(USERMGMT.AuthenticateRequest authenticateRequest) {
    return authenticateInternal(
        authenticateRequest, /* allow recovery credentials */ false);
  }

  @SneakyThrows
  private AuthResult authenticateInternal(
          USERMGMT.AuthenticateRequest authenticateRequest,
      boolean allowRecoveryUser) {

    if (authenticateRequest == null) {
      throw new AccessDeniedException(INVALID_CREDENTIALS_MESSAGE);
    }

    // A request that already carries authId is left as is. Otherwise its user field is split into
    // a qualifier and an id.
    if (!authenticateRequest.hasAuthId()) {
      authenticateRequest = splitQualifiedUsername(authenticateRequest);
    }

    // While the flag is on, the built-in pair always succeeds with the default role and no
    // database. Any other pair fails unless recovery is allowed, which only testConfiguration
    // requests.
    if (enableDefaultUser.get()) {
      boolean isDefaultUser = authenticateRequest.getAuthId().equals("admin") &&
          authenticateRequest.getAuthSecret().equals("peldavik");
      if (isDefaultUser) {
        return new AuthResult(authenticateRequest.getAuthId(),
            Collections.emptyList(), Collections.emptyList(),
            DatabaseModule.DEFAULT_USER_ROLE, null);
      } else if (!allowRecoveryUser) {
          throw new AccessDeniedException("Invalid recovery user credentials");
      }
    }

    // Must run before any use of modules or singleLdapModule, since those are only built here.
    reloadModules();
    // An explicit directory goes straight to that module with no fallback. An empty qualifier,
    // such as the one "/alice" produces, is treated as absent.
    if (!Strings.isNullOrEmpty(authenticateRequest.getDirectoryQualifier())) {
      AuthModule authModule =
          findModule(authenticateRequest.getDirectoryQualifier());
      return authModule.authenticate(authenticateRequest);
    }

    // Access keys are checked first, byte for byte, against secretKey. The secret is encoded with
    // the platform default charset. Expiry is tested only after the secret matches, so a wrong
    // secret always reports invalid credentials.
    UserEntry userEntry = userDatabase.getAccessKey(
        authenticateRequest.getAuthIdBytes());
    if (userEntry != null) {
      // internal user
      if (!Arrays.equals(
          authenticateRequest.getAuthSecret().getBytes(), userEntry.secretKey)) {
        throw new AccessDeniedException("Invalid access key credentials");
      }
      if (!userEntry.isValid()) {
        throw new AccessDeniedException("Access key has expired");
      }
      return new AuthResult(userEntry.username, userEntry.memberTenantIds,
          userEntry.adminTenantIds, userEntry.role, USERMGMT.UserDatabase.DB);
    }

    // For a known user, the modules from resolveModules are tried in order. An AccessDenied or
    // ErrorResponse failure moves on to the next module, and the last module's failure is
    // rethrown. Since resolveModules never returns an empty list, control passes to the fallback
    // below only when the user is unknown.
    USERDATAMODEL.UserConfiguration user =
        userDatabase.getUser(authenticateRequest.getAuthId());
    if (user != null) {
      List<AuthModule> userModules = resolveModules(user);

      for (int i = 0; i < userModules.size(); ++i) {
        try {
          return userModules.get(i).authenticate(authenticateRequest);
        } catch (AccessDeniedException | ErrorResponseException e) {
          // Try the next module if this one failed
          if (i == (userModules.size() - 1)){
            throw e;
          }
        }
      }
    }

    // Fallback procedure when we don't know the user:
    if (modules.size() == 0 || userDatabase.isEmpty()) {
      // No directory service is configured or the user database is empty,
      // so the internal database module is the only one to try.
      return internalModule.authenticate(authenticateRequest);
    } else if (modules.size() > 1) {
      // With several modules, an unknown user's name is ambiguous, so a qualified name is
      // required.
      throw new AccessDeniedException(FULLY_QUALIFIED_NAME_MESSAGE);
    } else {
      // Exactly one configured module is left, so it handles the unknown user.
      return modules.values().iterator().next().authenticate(
          authenticateRequest);
    }
  }

  /**
   * The new instance shares this user store but starts with configHash 0, so its first reload
   * builds modules from the supplied configuration. Recovery is allowed, so non-default
   * credentials still reach the normal path while the default-user flag is on.
   */
  public AuthResult testConfiguration(USERMGMT.TestConfigurationWithUserRequest testRequest)
      throws AccessDeniedException {

    if (!testRequest.hasSysConfig()) {
      throw new AccessDeniedException("Invalid configuration");
    }

    ConfigurationSource testConfig = new ConfigurationSource(
        testRequest.getSysConfig());
    UserAuthenticator testAuthenticator = new UserAuthenticator(
        testConfig, this.userDatabase);

    return testAuthenticator.authenticateInternal(
        testRequest.getAuthenticateRequest(), true);
  }

  /**
   * Returns at once while the configuration's hashCode is unchanged. The new map is filled in a
   * local and assigned at the end, so readers see either the old or the complete new set. An
   * exception from createLdapModule leaves the old map and hash in place, so the next call tries
   * again.
   */
  synchronized private void reloadModules() throws ErrorResponseException {
    GLOBALCONFIGURATION.SystemConfiguration systemConfiguration =
        configHolder.getSystemConfiguration();
    if (configHash == systemConfiguration.hashCode()) {
      return;
    }

    Map<String, AuthModule> modules = Maps.newConcurrentMap();
    List<AuthModule> ldapModules = new ArrayList<>();
    for (GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldapConfig:
        systemConfiguration.getLdapList()) {

      // Disabled entries are skipped silently. Entries missing a URL or base DN are logged and
      // skipped.
      if (ldapConfig.getDisabled()) continue;

      if (ByteStrings.isNullOrEmpty(ldapConfig.getUrlBytes()) ||
          !ldapConfig.hasBaseDn()) {
        Logging.logMessage(
            Logging.LEVEL_WARN, this,
            "Invalid LDAP configuration, skipping, please fix configuration: %s",
            ByteStrings.isNullOrEmpty(ldapConfig.getUrlBytes()) ?
            "LDAP configuration must have URL" :
            "LDAP configuration must have Base DN");
        continue;
      }

      String ldapName = ldapConfig.getName();
      String ldapId = ldapConfig.getId();
      // getLdapCount counts every entry, disabled ones included. So a nameless entry gets LDAP_ID
      // only when it is the sole LDAP entry in the configuration; otherwise it is dropped.
      if (ldapName.isEmpty() || ldapId.isEmpty()) {
        if (systemConfiguration.getLdapCount() > 1) {
          Logging.logMessage(
              Logging.LEVEL_WARN, this,
              "LDAP configuration has no name, " +
              "skipping, please fix configuration");
          continue;
        }
        ldapName = LDAP_ID;
        ldapId = LDAP_ID;
      }
      AuthModule module = createLdapModule(ldapConfig);
      // The modules are keyed by id, and a later entry with the same id replaces the earlier one.
      modules.put(ldapId, module);
      ldapModules.add(module);
    }
    // Only modules actually built count here. With two entries of which one is disabled, the
    // remaining one becomes singleLdapModule.
    if (ldapModules.size() == 1) {
      singleLdapModule = ldapModules.get(0);
    } else {
      singleLdapModule = null;
    }

    for (GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig oidcConfig:
        systemConfiguration.getOidcList()) {

      if (oidcConfig.getDisabled()) continue;

      String oidcId =  oidcConfig.getId();
      if (oidcId.isEmpty()) {
        Logging.logMessage(
            Logging.LEVEL_WARN, this,
            "OpenID Connect configuration has no id, " +
            "skipping, please fix configuration");
        continue;
      }
      // OpenID Connect modules share the map with LDAP, keyed by their own id.
      modules.put(oidcId, new OidcAuthenticator(oidcConfig, userDatabase));
    }

    if (systemConfiguration.hasKeystone()) {
      GLOBALCONFIGURATION.SystemConfiguration.KeystoneConfig keystoneConfig =
          systemConfiguration.getKeystone();
      if (!keystoneConfig.getDisabled()) {
        // The HTTP client is started before the Keystone client is built. Any failure is logged
        // and only the Keystone module is left out; the other modules still load.
        try {
          HttpClient httpClient = new HttpClient();
          httpClient.start();
          final KeystoneClient client = new KeystoneClient(httpClient,
              keystoneConfig.getHostname() + ":" + keystoneConfig.getPort(),
              keystoneConfig.getAdminUserId(),
              keystoneConfig.getAdminPassword(),
              keystoneConfig.getAdminProject(),
              false);
          modules.put(KEYSTONE_ID, new KeystoneModule(client, userDatabase));
        } catch (Exception e) {
          Logging.logMessage(
              Logging.LEVEL_WARN, this,
              "Keystone user authentication module could not be started: %s", e);
        }
      }
    }

    // The map is assigned before the hash, so a matching hash means this map is in place.
    this.modules = modules;
    this.configHash = systemConfiguration.hashCode();
  }

  /**
   * An IOException is wrapped as an IO_ERROR ErrorResponseException. SneakyThrows lets that
   * checked exception pass without a throws clause.
   */
  @SneakyThrows
  AuthModule createLdapModule(
      GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldapConfig) {
    try {
      return new LdapDirectory(ldapConfig, userDatabase);
    } catch (IOException e) {
      throw new ErrorResponseException(
          RPC.ErrorType.IO_ERROR, e.getMessage());
    }
  }

  /**
   * LDAP and OpenID Connect names share one upper-cased set together with DB and KEYSTONE. For
   * example, "Corp" and "CORP" collide, and an LDAP directory named "db" is rejected. Disabled
   * entries are not checked and do not reserve names.
   */
  public static void validateConfiguration(
      GLOBALCONFIGURATION.SystemConfiguration systemConfiguration) {
    // Builtin names that need to be unique
    Set<String> namesUsed = new HashSet<>();
    namesUsed.add(DB_ID);
    namesUsed.add(KEYSTONE_ID);

    if (systemConfiguration.getLdapCount() > 0) {
      for (GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig ldapConfig :
          systemConfiguration.getLdapList()) {

        if (ldapConfig.getDisabled()) continue;

        checkArgument(ldapConfig.hasId(), "LDAP configuration must have id");
        checkArgument(ldapConfig.hasName(), "LDAP configuration must have name");
        // Check the directory name, but also report the directory ID, so the directory can be
        // identified. Duplicate names would make fully qualified usernames ambiguous.
        checkArgument(!namesUsed.contains(ldapConfig.getName().toUpperCase()),
                      "User directory name \"%s\" (ID: %s) is already used for another user directory configuration. " +
                      "Please ensure, that the directory names are unique, since they are used for the fully-qualified username.",
                      ldapConfig.getName(), ldapConfig.getId());
        namesUsed.add(ldapConfig.getName().toUpperCase());
        checkArgument(!Strings.isNullOrEmpty(ldapConfig.getUrl()), "LDAP configuration must have URL");
        checkArgument(ldapConfig.hasBaseDn(), "LDAP configuration must have Base DN");

        if (ldapConfig.hasConnectionSecurity()) {
          checkArgument(
              ldapConfig.getConnectionSecurity() !=
              GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.ConnectionSecurity.START_TLS ||
              !ldapConfig.getUrl().contains("ldaps://"),
              "Specified URL " + ldapConfig.getUrl() +
              " with \"ldaps://\" scheme is in conflict with the chosen encryption mode " +
              "\"Start TLS\". Choose one of them to enable SSL encryption.");
          checkArgument(
              ldapConfig.getConnectionSecurity() !=
              GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.ConnectionSecurity.NONE ||
              !ldapConfig.getUrl().contains("ldaps://"),
              "Specified URL " + ldapConfig.getUrl() +
              " with \"ldaps://\" scheme is in conflict with the chosen non-encrypted mode of connection. " +
              "Choose one of them to enable or disable SSL encryption.");
        }
      }
    }

    if (systemConfiguration.getOidcCount() > 0) {
      for (GLOBALCONFIGURATION.SystemConfiguration.OpenIdConnectConfig oidcConfig :
          systemConfiguration.getOidcList()) {

        if (oidcConfig.getDisabled()) continue;

        checkArgument(oidcConfig.hasId(),
            "OpenID Connect configuration must have an id");
        checkArgument(oidcConfig.hasName(),
            "OpenID Connect configuration must have a name");
        // Check the directory name, but also report the directory ID, so the directory can be
        // identified. Duplicate names would make fully qualified usernames ambiguous.
        checkArgument(!namesUsed.contains(oidcConfig.getName().toUpperCase()),
                      "User directory name \"%s\" (ID: %s) is already used for another user directory configuration. " +
                      "Please ensure, that the directory names are unique, since they are used for the fully-qualified username.",
                      oidcConfig.getName(), oidcConfig.getId());
        namesUsed.add(oidcConfig.getName().toUpperCase());
        // Each OpenID Connect check requires both that the sub-message is present and that the
        // named field's bytes are non-empty.
        checkArgument(oidcConfig.hasClient() &&
            !oidcConfig.getClient().getClientIdBytes().isEmpty(),
            "OpenID Connect configuration must have a Client ID from the " +
            "provider.");
        checkArgument(oidcConfig.hasClient() &&
            !oidcConfig.getClient().getClientSecretBytes().isEmpty(),
            "OpenID Connect configuration must have a Client secret from the " +
            "provider.");
        checkArgument(oidcConfig.hasProvider() &&
            !oidcConfig.getProvider().getAuthorizationEndpointBytes().isEmpty(),
            "OpenID Connect configuration must have an authorization " +
            "endpoint of the provider.");
        checkArgument(oidcConfig.hasProvider() &&
            !oidcConfig.getProvider().getTokenEndpointBytes().isEmpty(),
            "OpenID Connect configuration must have a token endpoint " +
            "of the provider.");
        checkArgument(oidcConfig.hasProvider() &&
            !oidcConfig.getProvider().getUserinfoEndpointBytes().isEmpty(),
            "OpenID Connect configuration must have a resource endpoint " +
            "of the user data.");
        checkArgument(oidcConfig.hasProvider() &&
            !oidcConfig.getProvider().getIssuerBytes().isEmpty(),
            "OpenID Connect configuration must have an issuer identifier.");
        checkArgument(oidcConfig.hasClaimMapping() &&
            !oidcConfig.getClaimMapping().getUsernameBytes().isEmpty(),
            "OpenID Connect configuration must have a claim mapping at " +
            "least for the usernanme.");
      }
    }
  }

  /**
   * A user with no sources is mapped to the internal module if it has a password hash. Otherwise,
   * when exactly one module of any kind is configured, that module is used. In all other cases
   * control falls into the loop below, where no sources leaves only singleLdapModule or a denial.
   */
  @SneakyThrows
  private List<AuthModule> resolveModules(
      USERDATAMODEL.UserConfiguration user) {
    if (user.getUserSourceCount() == 0) {
      if (!user.getPasswordHashBytes().isEmpty()) {
        // Local user with a password hash but no external user source
        return Arrays.asList(internalModule);
      } else if (modules.size() == 1) {
        // Simple case with just one possible source, map to that
        return Arrays.asList(modules.values().iterator().next());
      }
    }

    AuthModule internal = null;
    AuthModule ldap = null;
    int ldapCount = 0;
    AuthModule keystone = null;
    for (USERDATAMODEL.UserSource userSource : user.getUserSourceList()) {
      if (userSource.getDirectoryType() ==
          USERDATAMODEL.UserSource.DirectoryType.INTERNAL_DATABASE) {
        internal = internalModule;
      } else if (userSource.getDirectoryType() ==
          USERDATAMODEL.UserSource.DirectoryType.KEYSTONE) {
        // This is null when Keystone is not configured, and then nothing is added for it.
        keystone = modules.get(KEYSTONE_ID);
      } else if (userSource.getDirectoryType() ==
          USERDATAMODEL.UserSource.DirectoryType.LDAP) {
        // Directory ids not in modules are skipped and not counted. With sources "A" and "B" and
        // only A configured, ldapCount is 1.
        AuthModule module = modules.get(userSource.getDirectoryId());
        if (module == null) {
          // Unknown LDAP
          continue;
        }
        ++ldapCount;
        if (ldap == null) ldap = module;
      }

    }
    // Several matching LDAP directories make the user ambiguous, so the request is refused rather
    // than tried against each one.
    if (ldapCount > 1) {
      // Found multiple directories that could contain the user so fail the authentication.
      throw new AccessDeniedException(String.format("User '%s' is assigned to multiple user directories. %s.",
                                                    user.getId(), FULLY_QUALIFIED_NAME_MESSAGE));
    } else {
      List<AuthModule> userModules = new ArrayList<>();

      // Prefer direct user assignment
      if (ldap != null) {
        userModules.add(ldap);
      } else if (singleLdapModule != null) {
        // If there is only one LDAP directory, also try this if the user is unassigned
        userModules.add(singleLdapModule);
      }
      if (keystone != null) {
        userModules.add(keystone);
      }
      if (internal != null) {
        userModules.add(internal);
      }
      // No usable module was found, so the user is asked for a qualified name.
      if (userModules.isEmpty()) {
        throw new AccessDeniedException(FULLY_QUALIFIED_NAME_MESSAGE);
      }

      return userModules;
    }
  }

  /**
   * The name is upper-cased first. DB and INTERNAL_DATABASE map to the internal module, and
   * KEYSTONE to its fixed key. Other names are tried as an id, which only matches ids stored in
   * upper case such as LDAP_ID, then matched against each module's name ignoring case: "corp"
   * finds a module named "Corp".
   */
  private AuthModule findModule(String directoryName) throws AccessDeniedException {
    AuthModule authModule = null;
    directoryName = directoryName.toUpperCase();
    switch (directoryName) {
      // hard-coded mapping of the internal user database
      case DB_ID:
      case INTERNAL_DATABASE_ID:
        authModule = internalModule;
        break;
      // We can do this for keystone, as it gets an explicit ID.
      case KEYSTONE_ID:
        authModule = modules.get(KEYSTONE_ID);
        break;
      default:
        // default lookup by module id (LDAP and OIDC)
        authModule = modules.get(directoryName);
        if (authModule == null) {
          // lookup user dir name (case-insensitive)
          for(AuthModule module: modules.values()) {
            if (directoryName.equals(module.getName().toUpperCase())) {
              authModule = module;
              break;
            }
          }
        }
    }
    if (authModule == null) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
                         "User tries to authenticate against non existing directory '%s'",
                         directoryName);
      // A generic message hides whether the directory or the credentials were wrong; the directory
      // name is only logged.
      throw new AccessDeniedException("Fully qualified username or password invalid");
    } else {
      return authModule;
    }
  }

  /**
   * "corp/alice" becomes qualifier "corp" and authId "alice". "a/b/c" gives three parts and is
   * rejected. "alice/" splits to one part, since trailing empties are dropped, and is rejected.
   * "/alice" gives an empty qualifier. A name without "/" is copied to authId unchanged.
   */
  static USERMGMT.AuthenticateRequest splitQualifiedUsername(
      USERMGMT.AuthenticateRequest request) throws AccessDeniedException {
    if (!request.hasUser()) {
      return request;
    }

    USERMGMT.AuthenticateRequest.Builder builder = request.toBuilder();
    if (request.getUser().contains("/")) {
      String[] userArray = request.getUser().split("/");
      if (userArray.length != 2) {
        // The name cannot be split into exactly one directory and one username.
        throw new AccessDeniedException(
            "Invalid format for fully qualified user name. " +
            "Use 'directory/username' format.");
      }
      builder.setDirectoryQualifier(userArray[0]).setAuthId(userArray[1]);
    } else {
      builder.setAuthId(request.getUser());
    }
    // The user field is cleared, so only authId and the qualifier carry the name afterwards.
    builder.clearUser();
    return builder.build();
  }
}

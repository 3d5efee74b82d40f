/*
 * Fetches the user directory configurations over RPC and flattens them into a map from directory
 * id to UserDirectory. The map records each directory's name, where its user metadata comes from,
 * and whether it is disabled. The inner model rebuilds that map each time the base model delivers
 * a response. The outer cache casts dataModel back to that model for each resolver call, so every
 * answer reflects the last response received. Until a non-null response arrives, the map is empty
 * and all lookups miss.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.ui.config.users.UserDirectory;
import com.peldavik.ui.webconsole.client.ui.config.users.UserDirectory.MetadataSource;
import com.peldavik.ui.webconsole.shared.configs.LdapServerConfig;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryConfigs;
import com.peldavik.ui.webconsole.shared.configs.UserSource;
import com.peldavik.ui.webconsole.shared.configs.oidc.OpenIdConnectConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides user repository metadata information.
 */
@Singleton
public class UserDirectoryDataCache extends DataModelCache<String,
    UserDirectoryConfigs>
    implements UserDirectoryResolver{

  /**
   * Holds the flattened directory map that every query method reads; onDataAvailable is the only
   * method that fills it.
   */
  private static class UserDirectoryModel extends AbstractDataModel<String,
      UserDirectoryConfigs> {

    private final Map<String, UserDirectory> userMetadataMap;
    private final XssuiServiceAsync rpcService;

    public UserDirectoryModel(XssuiServiceAsync rpcService) {
      this.rpcService = rpcService;
      this.userMetadataMap = Maps.newHashMap();
    }

    @Override
    public void sendInternalRequest(
        String request, AsyncCallback<UserDirectoryConfigs> callback) {
      // The request string only has to be non-null; it is not passed to the RPC, which always
      // fetches the complete configuration set.
      Preconditions.checkNotNull(request, "Error: (DirectoryServiceModel)" +
          " sendInternalRequest method got an EMPTY request");
      rpcService.getUserDirectoryConfigs(callback);
    }

    @Override
    public boolean keysAreEqual(String requestKey, String cacheKey) {
      // Differing keys are not reported as a cache miss: checkArgument throws
      // IllegalArgumentException, so every caller must use the same key string, and a null
      // requestKey throws NullPointerException.
      Preconditions.checkArgument(requestKey.equals(cacheKey));
      return true;
    }

    @Override
    protected void onDataAvailable(UserDirectoryConfigs userDirectoryConfigs,
        String requestKey) {
      // Clearing before the null check means a null response leaves an empty map rather than stale
      // entries.
      userMetadataMap.clear();

      if (userDirectoryConfigs == null) return;

      // Whenever a response is present, the internal database entry is added, always enabled and
      // always sourced from the local database.
      userMetadataMap.put("INTERNAL_DATABASE",
          new UserDirectory("INTERNAL_DATABASE", "DB",
          MetadataSource.LOCAL_DATABASE, false));

      if (userDirectoryConfigs.getKeystoneConfig() != null) {
        userMetadataMap.put("KEYSTONE",
            new UserDirectory("KEYSTONE", "KEYSTONE",
                MetadataSource.KEYSTONE,
                userDirectoryConfigs.getKeystoneConfig().isDisabled()));
      }

      if (userDirectoryConfigs.getLdapConfigs() != null) {
        for (LdapServerConfig config : userDirectoryConfigs.getLdapConfigs()) {
          // LDAP and OIDC configs share one map, so a null or empty id becomes the key "". Any
          // later config with the same key replaces the earlier one, and OIDC entries, added after
          // LDAP, win such clashes.
          String configId = Strings.isNullOrEmpty(config.getId()) ? "" :
              config.getId();

          // A null or unlisted attribute source falls back to LOCAL_DATABASE; only the two LDAP
          // cases mark the directory as externally sourced.
          MetadataSource source = MetadataSource.LOCAL_DATABASE;
          if (config.getUserAttributesSource() != null) {
            switch (config.getUserAttributesSource()) {
              case LDAP_ATTRIBUTE:
                source = MetadataSource.LDAP_EXTERNAL_SETUP;
                break;

              case LDAP_GROUP_MEMBERSHIP:
                source = MetadataSource.LDAP_PELDAVIK_SETUP;
                break;

              default:
                source = MetadataSource.LOCAL_DATABASE;
            }
          }
          userMetadataMap.put(configId,
              new UserDirectory(configId, config.getName(), source,
                  config.isDisabled()));
        }
      }

      if (userDirectoryConfigs.getOidcConfigs() != null) {
        for (OpenIdConnectConfig config : userDirectoryConfigs.getOidcConfigs()) {
          String configId = Strings.isNullOrEmpty(config.getId()) ? "" :
              config.getId();

          // OIDC defaults the other way: a null or unlisted data source counts as external claims,
          // and only LOCAL_DATABASE keeps metadata local.
          MetadataSource source = MetadataSource.OIDC_EXTERNAL_SETUP;
          if (config.getUserDataSource() != null) {
            switch (config.getUserDataSource()) {
              case OIDC_CLAIMS:
                source = MetadataSource.OIDC_EXTERNAL_SETUP;
                break;

              case OIDC_GROUP_MEMBERSHIP:
                source = MetadataSource.OIDC_PELDAVIK_SETUP;
                break;

              case LOCAL_DATABASE:
                source = MetadataSource.LOCAL_DATABASE;
                break;

              default:
                source = MetadataSource.OIDC_EXTERNAL_SETUP;
            }
          }
          userMetadataMap.put(configId,
              new UserDirectory(configId, config.getName(), source,
                  config.isDisabled()));
        }
      }
    }

    /**
     * Null or empty input is editable. The loop returns false at the first source whose directory
     * is known, enabled and not LOCAL_DATABASE; unknown ids and disabled directories never block.
     * For example, sources [INTERNAL_DATABASE, an enabled LDAP_ATTRIBUTE directory] give false.
     */
    public boolean isEditableWithinLocalDatabase(List<UserSource> userSources) {
      if (userSources == null || userSources.isEmpty()) {
        return true;
      }
      for (UserSource userSource : userSources) {
        UserDirectory userDirectory =
            userMetadataMap.get(userSource.getDirectoryIdOrMaybeLegacyId());
        if (userDirectory != null && !userDirectory.isDisabled() &&
            userDirectory.getSource() != MetadataSource.LOCAL_DATABASE) {
          return false;
        }
      }
      return true;
    }

    @Nullable
    public UserDirectory getMetadataSource(String externalId) {
      return userMetadataMap.get(externalId);
    }

    /**
     * Any Directory which isn't LOCAL_DATABASE but direct user
     * configuration is being edited by user, which should
     * cause configuration change to LOCAL_DATABASE.
     *
     * @return User Directories which had been configured locally
     * but are configured externally somewhere else...
     *
     * In case no conflicts are found an empty set is returned
     */
    public Set<String> extractDirectoriesConflictingWithLocalDbMetadataSetup(
        List<UserSource> userSources) {

      // The null or empty case returns this mutable HashSet, while the no-local-directory case
      // below returns the immutable Collections.emptySet().
      Set<String> directoryIds = new HashSet<>();
      if (userSources == null || userSources.isEmpty()) {
        return directoryIds;
      }
      int sourceState = 0;
      for (UserSource item : userSources) {

        // note: the LOCAL DB does not exist in the API, user API does not have a
        // concept of internal DB so we should skip convert
        if (item.getDirectoryIdOrMaybeLegacyId() != null &&
            !item.getDirectoryIdOrMaybeLegacyId().equals("INTERNAL_DATABASE")) {
          final UserDirectory userDirectory =
              userMetadataMap.get(item.getDirectoryId());
          // Ids with no map entry and disabled directories are skipped, so they neither conflict
          // nor count as local.
          if (userDirectory != null && !userDirectory.isDisabled()) {
            if (userDirectory.getSource() != MetadataSource.LOCAL_DATABASE) {
              // external directory and edited locally
              directoryIds.add(item.getDirectoryId());
            } else {
              // Only bit 1 is ever set; it marks that at least one enabled directory among the
              // sources keeps its metadata in the local database.
              sourceState |= 1;
            }
          }
        }
      }

      // if user source is edited and configuration will contain
      // local DB configuration, we need to clear out any
      // meta data source entries which doesn't fit with the
      // new state!
      if (sourceState != 0) {
        // Conflicts are reported only alongside a local-metadata directory. Sources {ldapA
        // external, ldapB local} give {ldapA}, while {ldapA} alone gives an empty set.
        return directoryIds;
      }

      // if LOCAL DB is not being touched by the source setup,
      // we have no conflicts at all !!
      return Collections.emptySet();
    }

    @Nullable
    public String getName(String directoryId) {
      // Returns null for an id that is absent from the last response.
      UserDirectory data= userMetadataMap.get(directoryId);
      return data == null ? null : data.getDirectoryName();
    }

  }

  @Inject
  public UserDirectoryDataCache(XssuiServiceAsync rpcService) {
    // The base class keeps this model as dataModel, which is what makes the casts in the
    // delegating methods below valid.
    super(new UserDirectoryModel(rpcService));
  }

  @Override
  public boolean isEditableWithinLocalDatabase(List<UserSource> userSources) {
    return ((UserDirectoryModel)dataModel).isEditableWithinLocalDatabase(userSources);
  }

  @Nullable
  @Override
  public UserDirectory getMetadataSource(String id) {
    return ((UserDirectoryModel)dataModel).getMetadataSource(id);
  }


  @Override
  public String getName(String directoryId) {
    return ((UserDirectoryModel)dataModel).getName(directoryId);
  }

  @Override
  public Set<String> extractDirectoriesConflictingWithLocalDbMetadataSetup(
      List<UserSource> userSources) {
    return ((UserDirectoryModel)dataModel).extractDirectoriesConflictingWithLocalDbMetadataSetup(userSources);
  }

}

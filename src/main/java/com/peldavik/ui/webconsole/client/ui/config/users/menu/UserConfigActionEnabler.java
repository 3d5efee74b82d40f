/*
 * Condenses a user selection into four flags used to decide which user actions are available:
 * whether any known user is selected and whether exactly one is. The other two flags are the same
 * pair, counted only over users whose sources the directory resolver reports as editable in the
 * local database. Instances are fixed once built and come from the static getEnabler factories.
 * The single-user factory wraps its arguments into a set and map and delegates to the set form.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.client.data.UserDirectoryResolver;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;

import java.util.Map;
import java.util.Set;

public class UserConfigActionEnabler {

  private boolean hasSelection;
  private boolean hasSingleSelection;
  private boolean hasBuiltInUserMetadataSelection;
  private boolean hasSingleBuiltInUserMetadataSelection;

  public UserConfigActionEnabler(boolean hasSelection,
                                 boolean hasSingleSelection,
                                 boolean hasBuiltInUserMetadataSelection,
                                 boolean hasSingleBuiltInUserMetadataSelection) {
    this.hasSelection = hasSelection;
    this.hasSingleSelection = hasSingleSelection;
    this.hasBuiltInUserMetadataSelection = hasBuiltInUserMetadataSelection;
    this.hasSingleBuiltInUserMetadataSelection = hasSingleBuiltInUserMetadataSelection;
  }

  public boolean hasSelection() {
    return hasSelection;
  }

  public boolean hasSingleSelection() {
    return hasSingleSelection;
  }

  public boolean hasBuiltInUserMetadataSelection() {
    return hasBuiltInUserMetadataSelection;
  }

  public boolean hasSingleBuiltInUserMetadataSelection() {
    return hasSingleBuiltInUserMetadataSelection;
  }

  public static UserConfigActionEnabler getEnabler(String userId, UserConfiguration userConfig,
      UserDirectoryResolver userDirectoryResolver) {
    Set<String> userIds = Sets.newHashSet();
    Map<String, UserConfiguration> userConfigurations = Maps.newHashMap();
    // A null or empty id leaves the set empty, which yields an enabler with every flag false.
    if (!Strings.isNullOrEmpty(userId)) {
      userIds.add(userId);
      userConfigurations.put(userId, userConfig);
    }
    return getEnabler(userIds, userConfigurations, userDirectoryResolver);
  }

  public static UserConfigActionEnabler getEnabler(Set<String> userIds, Map<String, UserConfiguration> userConfigMap,
      UserDirectoryResolver userDirectoryResolver) {

    boolean hasSelection = false;
    boolean hasSingleSelection = false;
    boolean hasBuiltInUserMetadataSelection = false;
    boolean hasSingleBuiltInUserMetadataSelection = false;

    if (userIds != null && !userIds.isEmpty()) {
      for (String userId : userIds) {
        // Ids with no configuration in the map are skipped, so they count toward none of the
        // flags.
        UserConfiguration userConfig = userConfigMap.get(userId);
        if (userConfig == null) {
          continue;
        }
        // Becomes true for the first counted user and false for any later one. For ids a and b,
        // both known, it is true after a and false after b.
        hasSingleSelection = !hasSelection;
        hasSelection = true;

        if (userDirectoryResolver.isEditableWithinLocalDatabase(userConfig.getUserSources())) {
          // Uses the same first-versus-later logic, counted only over local-database users. With
          // two users selected and one of them local, hasSingleSelection is false but this flag is
          // true.
          hasSingleBuiltInUserMetadataSelection =
              !hasBuiltInUserMetadataSelection;
          hasBuiltInUserMetadataSelection = true;
        }
      }
    }
    return new UserConfigActionEnabler(hasSelection,
                                                 hasSingleSelection,
                                                 hasBuiltInUserMetadataSelection,
                                                 hasSingleBuiltInUserMetadataSelection);
  }
}

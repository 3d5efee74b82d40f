package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.client.ui.config.users.UserDirectory;
import com.peldavik.ui.webconsole.shared.configs.UserSource;

import java.util.List;
import java.util.Set;

/**
 * Answers questions about where user metadata comes from, based on the loaded directory configs.
 */
public interface UserDirectoryResolver {

  /**
   * Check if the given user sources can be edited within the local database.
   */
  boolean isEditableWithinLocalDatabase(List<UserSource> userSources);

  /**
   * Null when the id is not a known directory.
   */
  UserDirectory getMetadataSource(String directoryId);

  String getName(String directoryId);

  Set<String> extractDirectoriesConflictingWithLocalDbMetadataSetup(
      List<UserSource> userSources);
}

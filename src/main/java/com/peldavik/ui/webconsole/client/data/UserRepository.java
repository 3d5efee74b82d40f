/*
 * Declares one lookup that returns string-keyed user configurations for a user group type.
 */
package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;

import java.util.Map;

public interface UserRepository {

  Map<String, UserConfiguration> getCompleteDataMap(UserConfiguration.UserGroupType userType);

}

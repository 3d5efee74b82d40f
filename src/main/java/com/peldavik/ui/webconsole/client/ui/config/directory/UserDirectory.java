package com.peldavik.ui.webconsole.client.ui.config.directory;

/**
 * The kinds of user directory the web console can configure.
 */
public enum UserDirectory {
  /**
   * Renaming a constant changes what name() returns and what valueOf() accepts.
   */
  LDAP,
  KEYSTONE,
  OIDC
}

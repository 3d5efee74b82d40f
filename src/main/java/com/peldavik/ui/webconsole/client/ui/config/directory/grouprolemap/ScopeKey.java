/*
 * Enum with a single constant, USER_ROLE.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory.grouprolemap;

public enum ScopeKey {
	USER_ROLE;
}

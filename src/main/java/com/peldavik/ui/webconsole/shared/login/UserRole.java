/*
 * Roles a console user can hold, sendable by Java serialization and GWT RPC; LoginResponse treats
 * UNPRIVILEGED_USER like a missing role.
 */
package com.peldavik.ui.webconsole.shared.login;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public enum UserRole implements Serializable, IsSerializable {
	SUPER_USER,
	SUPER_USER_READONLY,
	FILESYSTEM_ADMIN,
	FILESYSTEM_ADMIN_READONLY,
	HARDWARE_OPERATOR,
	UNPRIVILEGED_USER,
}

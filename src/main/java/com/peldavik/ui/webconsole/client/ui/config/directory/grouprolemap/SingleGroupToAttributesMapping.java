/*
 * Holder for one group-to-role mapping: a group name, a UI role and an optional tenant id, set
 * once in the constructor and read back through getters.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory.grouprolemap;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiRole;

public class SingleGroupToAttributesMapping {
	private String group;
	private UiRole role;
	private String tenantId;
	
	public SingleGroupToAttributesMapping(String group, UiRole role, String tenantId) {
		this.group = group;
		this.role = role;
		this.tenantId = tenantId;
	}

	public String getGroup() {
		return group;
	}

	public UiRole getRole() {
		return role;
	}

	public String getTenantId() {
		return tenantId;
	}
	
	/**
	 * Builds a role and tenant key that ignores the group. For example, TENANT_ADMIN with tenant
	 * "t1" gives "TENANT_ADMIN:t1", and a null role with an empty tenant gives ":".
	 */
	public String getIdentifier() {
	    StringBuilder builder = new StringBuilder();
	    if (role != null) {
	        builder.append(role.name());
	    }
	    builder.append(":");
	    if (!Strings.isNullOrEmpty(tenantId)) {
	        builder.append(tenantId);
	    }
	    return builder.toString();
	}
}

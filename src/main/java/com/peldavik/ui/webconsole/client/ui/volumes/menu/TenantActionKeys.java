/*
 * Menu keys for tenant-domain actions. getKey returns the constant name, so valueOf on a key
 * string gets the constant back.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class TenantActionKeys {

    public enum OperationTypeTenantDomain implements MenuKey {
        SET_TENANT_NETWORK,

        SET_PRIVILEGED_USERS,

        RENAME_TENANT,

        EDIT_LABEL,

        ADD_TENANT,

        EDIT_QUOTA,

        ANALYZE_TENANT_QUERY,
        ANALYZE_MY_TENANT_FILES_QUERY;

        @Override
        public String getKey() {
            return this.name();
        }
    }
}

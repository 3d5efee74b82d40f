/*
 * Defines the quota menu operations as menu keys whose key is the constant's name, so valueOf
 * turns a key back into its operation.
 */
package com.peldavik.ui.webconsole.client.ui.quotas.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class QuotaActionKeys {

    public enum OperationTypeQuota implements MenuKey {
        NEW,
        EDIT_TENANT,
        EDIT_NON_TENANT,
        DELETE_TENANT,
        DELETE_NON_TENANT,
        SET_GLOBAL_TENANT_DEFAULT,
        GO_TO_VOLUME,
        GO_TO_TENANT;

        @Override
        public String getKey() {
            return name();
        }
    }

}

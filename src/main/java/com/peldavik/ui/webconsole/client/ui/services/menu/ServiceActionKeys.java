/*
 * Menu keys for service actions; each constant's key is its own name, so
 * OperationTypeService.valueOf maps it back.
 */
package com.peldavik.ui.webconsole.client.ui.services.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class ServiceActionKeys {
    public enum OperationTypeService implements MenuKey {
        DEREGISTER, GO_TO_STATUS_SERVER, GO_TO_LOG, UPLOAD_DUMP;

        @Override
        public String getKey() {
            return name();
        }
    }
}

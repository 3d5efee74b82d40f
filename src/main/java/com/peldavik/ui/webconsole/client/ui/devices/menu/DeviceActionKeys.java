/*
 * Groups the menu keys for device actions by menu section: LED state, jumping to services,
 * per-device operations and status changes. In all four enums, getKey returns the constant's own
 * name(), so renaming a constant changes the key string the menu uses.
 */
package com.peldavik.ui.webconsole.client.ui.devices.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class DeviceActionKeys {
    
    public static enum OperationTypeLEDStatus implements MenuKey {
        OFF,
        LOCATE,
        FAIL;
        
        @Override
        public String getKey() {
            return name();
        }
    }
    
    /**
     * GO_TO_DATA_SERVICE, GO_TO_METADATA_SERVICE and GO_TO_DIR_SERVICE match the three service
     * flags that DeviceActionEnabler raises from content types.
     */
    public static enum OperationTypeDeviceService implements MenuKey {
        GO_TO_SERVICES,
        GO_TO_DATA_SERVICE,
        GO_TO_METADATA_SERVICE,
        GO_TO_DIR_SERVICE;
        
        @Override
        public String getKey() {
            return name();
        }
    }
    
    public static enum OperationTypeDevice implements MenuKey {
        SET_TYPE,
        CLEAR_HEALTH,
        MOUNT,
        UNMOUNT,
        EJECT_DRIVE,
        EDIT_TAG;

        @Override
        public String getKey() {
            return name();
        }
    }
    
    public static enum OperationTypeDeviceStatus implements MenuKey {
        ONLINE,
        OFFLINE,
        DECOMMISSIONED;

        @Override
        public String getKey() {
            return name();
        }
    }
}

/*
 * Groups the menu keys for volume, bucket, snapshot and copy-job operations into four enums. Each
 * enum implements MenuKey by returning its constant's name as the key.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class VolumeActionKeys {
    public enum OperationTypeVolume implements MenuKey {
        CREATE_VOLUME_FOR_TENANT,
        CREATE_VOLUME,
        DELETE_VOLUME,
        CANCEL_VOLUME_ERASURE,
        RENAME_VOLUME,
        ANALYZE_VOLUME_QUERY,
        ANALYZE_MY_VOLUME_FILES_QUERY,
        CREATE_MIRRORED_VOLUME,
        DISCONNECT_MIRRORED_VOLUME,
        EDIT_LABEL,
        EDIT_QUOTA,
        SET_VOLUME_ACCESS;

        @Override
        public String getKey() {
            // The key is the exact constant name, so EDIT_QUOTA yields "EDIT_QUOTA". Renaming a
            // constant changes the string it produces for anything that matches on that key.
            return this.name();
        }
    }

    public enum OperationTypeBucket implements MenuKey {
        PUBLISH,
        UNPUBLISH;

        @Override
        public String getKey() {
            return this.name();
        }
    }

    public enum OperationTypeSnapshot implements MenuKey {
        CREATE_SNAPSHOT,
        MANAGE_SNAPSHOT;

        @Override
        public String getKey() {
            return this.name();
        }
    }

    public enum OperationTypeCopyJob implements MenuKey {
        COPY,
        MOVE,
        RECODE,
        PUSH,
        PULL;

        @Override
        public String getKey() {
            return this.name();
        }
    }

}

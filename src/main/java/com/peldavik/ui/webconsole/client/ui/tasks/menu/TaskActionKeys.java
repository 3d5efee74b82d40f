/*
 * Menu keys for task menus, in three enums: operations that create a task, operations on an
 * existing task, and context actions. getKey returns the constant's name, so CANCEL has the key
 * "CANCEL", and renaming a constant changes its key.
 */
package com.peldavik.ui.webconsole.client.ui.tasks.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class TaskActionKeys {

    public enum OperationTypeTask implements MenuKey {
        CLEANUP, REBALANCE_DATA_DEVICES, ENFORCE_PLACEMENT, SCRUB, DRAIN, REGENERATE, MAKE_DEVICE, TIERING;

        @Override
        public String getKey() {
            return this.name();
        }
    };

    public enum OperationOnTask implements MenuKey {
        CANCEL, RESUME, RETRY;

        @Override
        public String getKey() {
            return this.name();
        }
    };

    public enum OperationTaskContext implements MenuKey {
        GO_TO_TARGET, DOWNLOAD_ERROR_FILE;

        @Override
        public String getKey() {
            return this.name();
        }
    };
}

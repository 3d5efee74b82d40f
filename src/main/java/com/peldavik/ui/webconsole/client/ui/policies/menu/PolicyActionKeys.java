package com.peldavik.ui.webconsole.client.ui.policies.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

/**
 * Menu keys of the policy actions, handled by {@link PolicyActionProcessor}
 */
public class PolicyActionKeys {
    /**
     * Constant names double as menu keys, so renaming one changes the key that processAction
     * parses back with valueOf.
     */
    public enum OperationTypePolicy implements MenuKey {
        NEW_PREDEFINED_POLICY, NEW_CUSTOMIZED_POLICY, EDIT_POLICY, DELETE, STEP_UP, STEP_DOWN;

        @Override
        public String getKey() {
            return name();
        }
    }
}

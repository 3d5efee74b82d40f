/*
 * Menu keys for key store operations. Each key's string is its constant name, so valueOf on that
 * string gets the constant back.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class EncryptionActionKeys {


    public enum OperationKeyStore implements MenuKey{
        CREATE_MASTER_KEY,

        UNLOCK,

        INIT_AND_UNLOCK,

        REMOVE_MASTER_KEY;

        @Override
        public String getKey() {
            return this.name();
        }
    }
}

/*
 * Menu keys for operations; each key string is the constant's name.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

public enum OperationType implements MenuKey {
    NEW, EDIT, DELETE, CANCEL;

    @Override
    public String getKey() {
        return name();
    }

}

package com.peldavik.ui.webconsole.client.ui.widgets.menu;

/**
 * Constants that are defined for all menu's in this project.
 */
public enum MenuConstantKey implements MenuKey {
    /**
     * Used by Menu to draw a divider line instead of a clickable entry.
     */
    SEPARATOR;

    @Override
    public String getKey() {
        return name();
    }

}

package com.peldavik.ui.webconsole.client.ui.widgets.menu;

/**
 * The key is fired as the value when an entry is chosen.
 */
public interface MenuKey {

    /**
     * Should be a unique key. For enums simply name().
     */
    public String getKey();
}

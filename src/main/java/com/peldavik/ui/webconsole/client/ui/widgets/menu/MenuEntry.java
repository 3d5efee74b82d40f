/*
 * Holds, in final fields, one drop-down entry: its key, label text and whether it can be clicked;
 * Menu also recognizes separators by key.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

public class MenuEntry {

    private final MenuKey key;
    private final String name;
    private final boolean enabled;

    public MenuEntry(MenuKey key, String name, boolean enabled) {
        this.key = key;
        this.name = name;
        this.enabled = enabled;
    }

    public MenuKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

/*
 * Groups the sidebar menu's keys into three enums for user, info and support entries. Each key
 * returns its constant name, so SidebarMenuProcessor can find which enum a key string belongs to
 * and turn it back into a constant with valueOf.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class SidebarMenuKeys {
    public enum UserMenuKeys implements MenuKey {
        LOGOUT,
        CHANGE_PASSWORD;

        @Override
        public String getKey() {
            return name();
        }
    }

    public enum InfoMenuKeys implements MenuKey {
        CLI_AND_API,
        NOTIFICATIONS;

        @Override
        public String getKey() {
            return name();
        }
    }

    public enum SupportMenuKeys implements MenuKey {
        CONTACT,
        SUPPORT_DUMP,
        DOCUMENTATION,
        GET_STARTED;

        @Override
        public String getKey() {
            return name();
        }
    }
}

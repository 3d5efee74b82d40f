/*
 * Contract for a group of sub-menu entries keyed by ModuleMenuView.SubModule: callers mark entries
 * active and observe which one was clicked.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.event.shared.HandlerRegistration;
import com.peldavik.ui.shared.utils.Observer;

public interface SubMenuGroup {
    void setActive(ModuleMenuView.SubModule entry, boolean active);

    HandlerRegistration addSubmenuClickedObserver(Observer<ModuleMenuView.SubModule> observer);
}

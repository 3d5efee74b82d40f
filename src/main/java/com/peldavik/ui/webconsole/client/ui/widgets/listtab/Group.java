/*
 * Describes a group whose selection state and expanded state can be set and read. Each add method
 * registers an observer for one kind of group event and returns a HandlerRegistration for removing
 * it later.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.event.shared.HandlerRegistration;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;

public interface Group {
  void setGroupSelected(CheckboxState selectionState);

  void setGroupExpanded(Boolean expand);


  boolean isGroupExpanded();

  String getGroupId();

  boolean isDefaultGroupExpanded();

  /**
   * Observers are told which target to go to. The returned registration is the handle for
   * unregistering that observer.
   */
  HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> registerObserver);

  HandlerRegistration addGroupSelectedObserver(Observer<Boolean> observer);

  HandlerRegistration addGroupMenuActionObserver(
      Observer<IdAndValue<MenuKey>> menuIdAndValueObserver);

  HandlerRegistration addMenuOpenObserver(Observer<Boolean> registerObserver);

  HandlerRegistration addExpandGroupPanelObserver(Observer<Boolean> groupSelected);

}

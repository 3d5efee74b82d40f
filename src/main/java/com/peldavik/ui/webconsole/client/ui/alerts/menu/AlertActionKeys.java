/*
 * Defines the alert menu keys. Each constant returns its own enum name as its key, and the
 * processor parses that name back with valueOf.
 */
package com.peldavik.ui.webconsole.client.ui.alerts.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class AlertActionKeys {

  public enum OperationTypeAlert implements MenuKey {
    ACKNOWLEDGE, ONE_HOUR, ONE_DAY, ONE_WEEK;

    @Override
    public String getKey() {
      return name();
    }
  }
}

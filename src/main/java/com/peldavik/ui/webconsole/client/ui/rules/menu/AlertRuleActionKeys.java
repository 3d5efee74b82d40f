/*
 * Holds the alert-rule menu keys; each constant's key is its own name, so valueOf recovers it.
 */
package com.peldavik.ui.webconsole.client.ui.rules.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class AlertRuleActionKeys {

  public enum OperationTypeAlertRule implements MenuKey {
    EDIT, ENABLE, DISABLE;

    @Override
    public String getKey() {
      return name();
    }
  }

}

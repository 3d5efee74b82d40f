/*
 * Defines the CA menu actions as enum constants whose key is the constant name, turned back into a
 * constant with valueOf.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class CaActionKeys {

  public enum OperationTypeCa implements MenuKey {

    GENERATE_CA, IMPORT_CA, DELETE;

    @Override
    public String getKey() {
      return name();
    }

  }

}

/*
 * Lists the user configuration actions as menu keys whose key string is the constant's own name,
 * so valueOf turns a key back into its constant.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class UserConfigActionKeys {

  public enum OperationTypeUserConfig implements MenuKey {
    NEW, EDIT, DELETE, CREATE_ACCESS_KEY, ACCESS_KEY_LIFIETIME, SET_BUILT_IN_USER_PASSWORD;

    @Override
    public String getKey() {
      return this.name();
    }
  }

}

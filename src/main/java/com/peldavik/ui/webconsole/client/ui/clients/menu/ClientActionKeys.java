package com.peldavik.ui.webconsole.client.ui.clients.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

/**
 * Specifies a list of supported operations on clients.
 *
 */
public class ClientActionKeys {

  public enum OperationTypeClient implements MenuKey {
    /**
     * The key string is the constant name, so renaming a constant changes the key that
     * processAction matches through valueOf.
     */
    DEREGISTER, // This operation is only supported for unavailable clients.

    GO_TO_STATUS_SERVER;

    @Override
    public String getKey() {
      return name();
    }
  }
}

/*
 * Defines the menu keys for external storage location actions, with each key string equal to the
 * constant name.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

/**
 * Keys for actions of external storage config objects
 */
public class ExternalStorageLocationActionKeys {

  public enum OperationTypeExternalStorage implements MenuKey {

    NEW_EXTERNAL_STORAGE,
    NEW_PELDAVIK_CLUSTER,
    EDIT,
    DELETE;

    /**
     * Because the key is the constant name, OperationTypeExternalStorage.valueOf(key.getKey())
     * maps a key back to its constant.
     */
    @Override
    public String getKey() {
      return this.name();
    }
  }
}

package com.peldavik.ui.webconsole.client.ui.config.nfs;

import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;

/**
 * Removable scope widget that represents a single NFS config entry.
 * See {@link ExportGroupWidget} as an example.
 */
public interface NfsConfigEntry extends RemovableScopeWidget {

  /**
   * Id under which this entry is saved or deleted.
   */
  public String getConfigId();

  /**
   * True when the entry differs from its loaded data.
   */
  public boolean hasChanges();

  public ValidationResult validateAndGetMessage();

}

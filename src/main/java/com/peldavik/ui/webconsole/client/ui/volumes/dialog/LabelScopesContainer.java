/*
 * Container of removable scope widgets keyed by ScopeKey, created with the base constructor flag
 * set to false.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;

public class LabelScopesContainer extends ScopesContainer<ScopeKey, RemovableScopeWidget> {
   public LabelScopesContainer() {
    super(false);
  }
}

package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

/**
 * Scope types used as keys of the label scopes container.
 */
public enum ScopeKey {
  /**
   * The only key, used for label scopes in LabelScopesContainer.
   */
  LABEL;
}

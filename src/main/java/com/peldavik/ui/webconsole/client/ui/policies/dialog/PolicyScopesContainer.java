package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.List;

/**
 * Specialized {@link ScopesContainer} to handle the {@link PolicyRule.PriorScope} entries in the right
 * cells of the container.
 */
public class PolicyScopesContainer
    extends ScopesContainer<PolicyRule.PriorScope, RemovableScopeWidget> {

  /** Standard constructor. */
  public PolicyScopesContainer() {
    // PolicyScopeEntryWidget.createValueWidget() is called from the constructor, so subclasses run
    // it before their own field initializers.
    super(true);
  }

  /**
   * Same as the parent method, but returns the entries cast to {@link PolicyScopeEntryWidget}.
   */
  public List<PolicyScopeEntryWidget> getCellEntriesAsWidgets(PolicyRule.PriorScope priorScope) {
    List<PolicyScopeEntryWidget> widgets = Lists.newArrayList();
    List<RemovableScopeWidget> entries = super.getCellEntries(priorScope);
    for (RemovableScopeWidget entry : entries) {
      // The cast only holds while every widget added to this container extends
      // PolicyScopeEntryWidget; any other RemovableScopeWidget throws ClassCastException here.
      widgets.add((PolicyScopeEntryWidget) entry);
    }

    return widgets;
  }
}

/*
 * Lets the user pick one policy preset from a drop-down and shows that preset's description and
 * policy details beneath it. The drop-down holds a prompt entry with an empty value, followed by
 * one entry per preset whose value is the preset identifier. Each change event, whether from the
 * user or from setData, runs switchDefinitions to update the description, the detail area and the
 * stored preset. It then notifies the registered observers, so getPreset reflects the new choice
 * by the time they run.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyDetails;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.List;

public class PolicyPresetsSelectionPanel extends Composite {

  /**
   * Width in pixels of the drop-down.
   */
  private static final int LIST_BOX_WIDTH = 723;
  private static final String SELECTION_PROMPT = "-- Select policy definition --";

  /**
   * Fired with a null payload after every change event of the drop-down, including the ones
   * setData triggers.
   */
  private final Observable<Void> removeOrAddEntryObservable = Observable.createObservable();

  private List<PolicyPreset> allPresets;
  private PolicyPreset preset;
  private FlowPanel presetDetails;
  private ListBoxExtended policyDefinitionListBox;
  private HTML policyDefinitionDescription;

  public PolicyPresetsSelectionPanel(List<PolicyPreset> allPresets) {
    this.allPresets = allPresets;

    FlowPanel contentPanel = new FlowPanel();

    // create policy definition list box
    policyDefinitionListBox = new ListBoxExtended();
    policyDefinitionListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    policyDefinitionListBox.setWidth(LIST_BOX_WIDTH + "px");
    // The prompt's empty value is what switchDefinitions treats as "no preset", clearing the
    // stored preset and the details.
    policyDefinitionListBox.addItem(SELECTION_PROMPT, "");
    if (allPresets != null) {
      for (PolicyPreset preset : allPresets) {
        // The identifier is the item value that switchDefinitions later compares against each
        // preset.
        policyDefinitionListBox.addItem(preset.getName(), preset.getIdentifier());
      }
    }
    policyDefinitionListBox.addChangeHandler(
        new ChangeHandler() {

          @Override
          public void onChange(ChangeEvent event) {
            // Switching before notifying ensures observers that call getPreset see the newly
            // selected preset.
            switchDefinitions(policyDefinitionListBox.getSelectedValueAsString());
            removeOrAddEntryObservable.notifyObservers(null);
          }
        });
    ConfigEntry entryPresets =
        new ConfigEntry("Policy definition name", policyDefinitionListBox, 0.0);
    contentPanel.add(entryPresets);

    // create label to show description in
    policyDefinitionDescription = new HTML();
    policyDefinitionDescription.addStyleName(APPStyle.getCss().label14_21_M());
    policyDefinitionDescription
        .getElement()
        .getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    contentPanel.add(policyDefinitionDescription);

    this.presetDetails = new FlowPanel();
    contentPanel.add(presetDetails);

    initWidget(contentPanel);
  }

  /**
   * Adds an observer to notify when the policy preset selection has changed.
   *
   * @param observer to notify when the policy preset changes
   * @return registered observer
   */
  public HandlerRegistration addRemoveOrAddEntryObserver(Observer<Void> observer) {
    return removeOrAddEntryObservable.registerObserver(observer);
  }

  /**
   * Sets the data into the composite.
   *
   * @param policyRule to set
   */
  public void setData(PolicyRule policyRule) {
    // An empty identifier selects the prompt entry when the rule or its preset is null.
    String identifier = "";
    if (policyRule != null && policyRule.getPolicyPreset() != null) {
      identifier = policyRule.getPolicyPreset().getIdentifier();
    }
    policyDefinitionListBox.setSelectedValue(identifier);
    // Firing the change event sends programmatic selection through the same handler as a user
    // choice, so the panel and observers update identically.
    policyDefinitionListBox.fireChangeEvent();
  }

  /** Returns the selected preset. */
  public PolicyPreset getPreset() {
    return preset;
  }

  private void switchDefinitions(String presetID) {
    // Cleared up front, so an identifier with no matching preset leaves the description empty
    // while the previous preset and details remain.
    policyDefinitionDescription.setText("");

    // Null or empty means the prompt is selected, so the stored preset becomes null and the detail
    // area is emptied.
    if (Strings.isNullOrEmpty(presetID)) {
      setDetails(null);
      return;
    }

    // Without a preset list there is nothing to match, so the stored preset and details keep their
    // previous state.
    if (allPresets == null) {
      return;
    }

    for (PolicyPreset preset : allPresets) {
      // The first preset with an equal identifier wins; the break stops the search there.
      if (preset.getIdentifier().equals(presetID)) {
        // set description
        SafeHtmlBuilder builder =
            new SafeHtmlBuilder()
                .append(SharedIcons.INFO_SQUARE_ICON)
                .appendHtmlConstant("&nbsp&nbsp")
                .appendEscaped(preset.getDescription());
        // Only the description is escaped; the icon and the two non-breaking spaces are inserted
        // as markup.
        policyDefinitionDescription.setHTML(builder.toSafeHtml());

        // set details
        setDetails(preset);
        break;
      }
    }
  }

  /**
   * Records the preset returned by getPreset and rebuilds the detail area; null leaves that area
   * empty.
   */
  private void setDetails(PolicyPreset preset) {
    this.preset = preset;
    // Clearing first keeps at most one detail view in the panel.
    presetDetails.clear();

    if (preset == null) {
      return;
    }

    PolicyDetails details = new PolicyDetails(preset.getPolicies(), true);
    details
        .getElement()
        .getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    presetDetails.add(details);
  }
}

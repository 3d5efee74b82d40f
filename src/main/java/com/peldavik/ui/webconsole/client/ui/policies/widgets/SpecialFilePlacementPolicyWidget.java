/*
 * Edits the special file placement policy with two yes/no toggles: one for preferring client-local
 * devices and one for trying to place stripes in the same machine. It always uses the titled block
 * layout. setDefaults and setData switch the toggles on or off, and getPolicy reads both back as
 * booleans, so the built policy always carries both values. A flag missing from a loaded policy
 * leaves that toggle in its previous state. createPolicyWidget creates both toggles and the delete
 * label, so it must run before the other methods.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ToggleListBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.SpecialFilePlacementPolicy;

public class SpecialFilePlacementPolicyWidget extends PolicyWidget
        implements PolicyGeneric<SpecialFilePlacementPolicy>{

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  // ----- Display elements
  // -- Available for all styles --
  private DeleteLabel deleteLabel;
  private ToggleListBox preferLocalListBox;
  private ToggleListBox tryToPlaceListBox;

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteLabel.registerObserver(observer);
  }

  @Override
  public void setDefaults() {
    // The primitive getters of the default policy give each toggle a definite true or false.
    preferLocalListBox.setTogglerOn(DefaultPolicies.SPECIAL_FILE_PLACEMENT.getPreferClientLocalDevicesAsPrimitive());

    tryToPlaceListBox.setTogglerOn(DefaultPolicies.SPECIAL_FILE_PLACEMENT.getTryToPlaceStripesInSameMachineAsPrimitive());
  }

  @Override
  public void setData(SpecialFilePlacementPolicy policy) {
    // The policy is dereferenced directly, so it must not be null; a null policy throws
    // NullPointerException.
    if (policy.getPreferClientLocalDevices() != null) {
      preferLocalListBox.setTogglerOn(policy.getPreferClientLocalDevices());
    }

    if (policy.getTryToPlaceStripesInSameMachine() != null) {
      tryToPlaceListBox.setTogglerOn(policy.getTryToPlaceStripesInSameMachine());
    }
  }

  @Override
  public String validate() {
    return null;
  }

  @Override
  public SpecialFilePlacementPolicy getPolicy() {
    SpecialFilePlacementPolicy.Builder builder = new SpecialFilePlacementPolicy.Builder();

    // Both flags are always set, including any the loaded policy left null, which take the
    // toggle's current state.
    builder.preferClientLocalDevices(preferLocalListBox.isTogglerOn());
    builder.tryToPlaceStripesInSameMachine(tryToPlaceListBox.isTogglerOn());

    return builder.build();
  }

  @Override
  public void showOperator(boolean show) {

  }

  @Override
  public void setOperatorValue(String value) {

  }

  @Override
  protected Widget createPolicyWidget(PolicyWidgetStyle style) {
    // The style argument is not read; the two toggles take rows 0 and 1 of the settings table,
    // each wrapped in a DialogBoxEntry with its caption.
    deleteLabel = new DeleteLabel();
    PolicyConfigBlockStyleEntryCell root = new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
            MESSAGES.policyDescription(), deleteLabel);

    FlexTableExtended settingsTable = new FlexTableExtended(0);

    root.addWidget(settingsTable);

    int row = settingsTable.getRowCount();

    // Built from the localized no and yes captions, the same pair used for both toggles.
    preferLocalListBox = new ToggleListBox(MESSAGES.no(), MESSAGES.yes());
    preferLocalListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    preferLocalListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());

    settingsTable.setWidget(row, 0, new DialogBoxEntry(MESSAGES.preferLocal(),
            preferLocalListBox, FIRST_COLUMN_WIDTH));

    row = settingsTable.getRowCount();

    tryToPlaceListBox = new ToggleListBox(MESSAGES.no(), MESSAGES.yes());
    tryToPlaceListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    tryToPlaceListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());

    settingsTable.setWidget(row, 0, new DialogBoxEntry(MESSAGES.tryToPlace(),
            tryToPlaceListBox, FIRST_COLUMN_WIDTH));

    return root;
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Special file placement")
    String policyTitle();

    @DefaultMessage("")
    String policyDescription();

    @DefaultMessage("Prefer local device(s)")
    String preferLocal();

    @DefaultMessage("no")
    String no();

    @DefaultMessage("yes")
    String yes();

    @DefaultMessage("Try to place the stripes in the same machine")
    String tryToPlace();
  }
}

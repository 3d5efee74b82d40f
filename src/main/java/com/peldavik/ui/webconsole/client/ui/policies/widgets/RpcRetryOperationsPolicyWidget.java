/*
 * Edits the RPC retry mode policy with one list box of retry modes, always in the titled block
 * layout whatever style is passed. Each list value is the enum constant's name, so setDefaults and
 * setData select by name() and getPolicy turns the selection back with Mode.valueOf. RETRY_NEVER
 * has no list item, so a policy holding it is shown, and saved again, as the default mode.
 * createPolicyWidget creates the list and the delete label, so it must run before the other
 * methods.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.RpcRetryOperationsPolicy;

public class RpcRetryOperationsPolicyWidget extends PolicyWidget
  implements PolicyGeneric<RpcRetryOperationsPolicy> {

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  // ----- Display elements
  // -- Available for all styles --
  private DeleteLabel deleteLabel;
  private ListBoxExtended retryModeListBox;

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteLabel.registerObserver(observer);
  }

  @Override
  public void setDefaults() {
    // Selects by enum name, matching the item values added in createPolicyWidget.
    retryModeListBox.setSelectedValue(DefaultPolicies.RPC_RETRY_OPERATIONS.getMode().name());
  }

  @Override
  public void setData(RpcRetryOperationsPolicy policy) {
    if (policy == null) {
      return;
    }

    if (policy.getMode() != null) {
      // RETRY_NEVER is swapped for the default mode because the list offers no item for it; a null
      // mode leaves the current selection.
      retryModeListBox.setSelectedValue(RpcRetryOperationsPolicy.Mode.RETRY_NEVER == policy.getMode()
              ? DefaultPolicies.RPC_RETRY_OPERATIONS.getMode().name() : policy.getMode().name());
    }
  }

  @Override
  public String validate() {
    return null;
  }

  @Override
  public RpcRetryOperationsPolicy getPolicy() {
    RpcRetryOperationsPolicy.Builder builder = new RpcRetryOperationsPolicy.Builder();

    // valueOf throws IllegalArgumentException for a string that names no constant; every item's
    // value is a name(), so any selection parses.
    builder.mode(RpcRetryOperationsPolicy.Mode.valueOf(retryModeListBox.getSelectedValueAsString()));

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
    // The style argument is not read; every instance gets the block layout with a single table
    // row.
    deleteLabel = new DeleteLabel();
    PolicyConfigBlockStyleEntryCell root = new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
            MESSAGES.policyDescription(), deleteLabel);

    FlexTableExtended settingsTable = new FlexTableExtended(0);

    root.addWidget(settingsTable);

    int row = settingsTable.getRowCount();

    retryModeListBox = new ListBoxExtended();
    retryModeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    retryModeListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
    retryModeListBox.addItem(PolicyUtils.convertRetryModeToMenuText(RpcRetryOperationsPolicy.Mode.RETRY_FOREVER), RpcRetryOperationsPolicy.Mode.RETRY_FOREVER.name());
    retryModeListBox.addItem(PolicyUtils.convertRetryModeToMenuText(RpcRetryOperationsPolicy.Mode.RETRY_FOREVER_UNLESS_FULL), RpcRetryOperationsPolicy.Mode.RETRY_FOREVER_UNLESS_FULL.name());
    retryModeListBox.addItem(PolicyUtils.convertRetryModeToMenuText(RpcRetryOperationsPolicy.Mode.RETRY_INTERACTIVE), RpcRetryOperationsPolicy.Mode.RETRY_INTERACTIVE.name());
    settingsTable.setWidget(row, 0, new DialogBoxEntry(MESSAGES.mode(),
            retryModeListBox, FIRST_COLUMN_WIDTH));

    return root;
  }

  public interface WidgetMessages extends Messages{
    @DefaultMessage("RPC retry operations")
    String policyTitle();

    @DefaultMessage("")
    String policyDescription();

    @LocalizableResource.Description("Item label")
    @DefaultMessage("Retry mode")
    String mode();
  }

}

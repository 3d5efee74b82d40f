/*
 * Builds a single list box for choosing how unmapped numeric user or group IDs are handled, and
 * converts between it and a UserAndGroupMappingSecurityPolicy. createPolicyWidget fills the box
 * with one item per MappingPolicy constant and must run before the other methods. The item values
 * are constant names, so setData and setDefaults select by name and getPolicy reads the selection
 * back with valueOf.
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
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.UserAndGroupMappingSecurityPolicy;

public class UserAndGroupMappingSecurityPolicyWidget extends PolicyWidget
        implements PolicyGeneric<UserAndGroupMappingSecurityPolicy> {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("User and group mapping policy")
    String policyTitle();

    @DefaultMessage("Default behavior for numerical UIDs or GIDs that cannot be mapped to a local account")
    String policyDescription();

    @DefaultMessage("Mapping")
    String mapping();

  }

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private DeleteLabel deleteLabel;
  /**
   * Holds one item per MappingPolicy constant. Each item's value is the constant's name, and its
   * display text comes from Tools.
   */
  private ListBoxExtended mappingPolicyListBox;

  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return deleteLabel.registerObserver(observer);
  }

  @Override
  public void setData(UserAndGroupMappingSecurityPolicy object) {
    // A null policy changes nothing, and a null mapping policy keeps the current selection.
    if (object == null) {
      return;
    }

    if (object.getMappingPolicy() != null) {
      mappingPolicyListBox.setSelectedValue(object.getMappingPolicy().name());
    }
  }

  @Override
  public void setDefaults() {
    // Requires createPolicyWidget to have filled the list box first.
    mappingPolicyListBox.setSelectedValue(
            DefaultPolicies.USER_AND_GROUP_MAPPING_SECURITY.getMappingPolicy().name());
  }

  @Override
  public String validate() {
    // not in use
    return null;
  }

  @Override
  public UserAndGroupMappingSecurityPolicy getPolicy() {
    // The selected value is always a MappingPolicy name added in createPolicyWidget, so valueOf
    // gets back the same constant.
    return new UserAndGroupMappingSecurityPolicy.Builder()
            .mappingPolicy(UserAndGroupMappingSecurityPolicy.MappingPolicy
                    .valueOf(mappingPolicyListBox.getSelectedValueAsString()))
            .build();
  }

  @Override
  public void showOperator(boolean show) {
    // not in use
  }

  @Override
  public void setOperatorValue(String op) {
    // not in use
  }

  @Override
  protected Widget createPolicyWidget(PolicyWidget.PolicyWidgetStyle policyWidgetStyle) {
    deleteLabel = new DeleteLabel();
    PolicyConfigBlockStyleEntryCell cell =
            new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
                    MESSAGES.policyDescription(), deleteLabel);
    FlexTableExtended tableExtended = new FlexTableExtended(0);
    cell.addWidget(tableExtended);
    mappingPolicyListBox = new ListBoxExtended();
    mappingPolicyListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    mappingPolicyListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
    // values() returns the constants in declaration order, so the list shows them in that order.
    for (UserAndGroupMappingSecurityPolicy.MappingPolicy authType
            : UserAndGroupMappingSecurityPolicy.MappingPolicy.values()) {
      mappingPolicyListBox.addItem(Tools.convertMappingPolicyToListBoxText(authType),
              authType.name());
    }
    // The table holds only this one entry, at row 0, column 0.
    tableExtended.setWidget(0, 0,
            new DialogBoxEntry(MESSAGES.mapping(), mappingPolicyListBox, FIRST_COLUMN_WIDTH));
    return cell;
  }

}

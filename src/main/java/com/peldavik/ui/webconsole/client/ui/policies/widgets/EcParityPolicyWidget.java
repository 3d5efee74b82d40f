/*
 * Edits an erasure coding parity policy in the policy rule dialog, using a single list box of
 * parity modes. createPolicyWidget builds the titled block, the delete label and one table row,
 * and it is the only place the fields are assigned, so it must run before the other methods. Items
 * store Mode constant names as values. setDefaults and setData select by name, and getPolicy maps
 * the selection back with valueOf. validate always returns null and the operator hooks do nothing.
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
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.EcParityPolicy;

public class EcParityPolicyWidget extends PolicyWidget implements PolicyGeneric<EcParityPolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Erasure Coding parity")
        String policyTitle();
        
        @DefaultMessage("")
        String policyDescription();
        
        @DefaultMessage("Parity mode")
        @Description("Item label")
        String itemTitle();
    }
    
    public final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private DeleteLabel deleteLabel;
    /**
     * Items display the lowercased mode name and store the exact name, which is what setDefaults,
     * setData and getPolicy all rely on.
     */
    private ListBoxExtended parityModeListBox;

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        // Preselects the mode from DefaultPolicies.EC_PARITY by name.
        parityModeListBox.setSelectedValue(DefaultPolicies.EC_PARITY.getMode().name());
    }

    @Override
    public void setData(EcParityPolicy data) {
        // A null policy, or one with a null mode, leaves the selection unchanged.
        if (data == null) {
            return;
        }

        if (data.getMode() != null) {
            parityModeListBox.setSelectedValue(data.getMode().name());
        } 
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public EcParityPolicy getPolicy() {
        EcParityPolicy.Builder policyBuilder = new EcParityPolicy.Builder();
        // valueOf works for every item here, because each item's value is a Mode constant's
        // name().
        policyBuilder.mode(EcParityPolicy.Mode.valueOf(parityModeListBox.getSelectedValueAsString()));

        return policyBuilder.build();
    }

    @Override
    public void showOperator(boolean show) { 
    }

    @Override
    public void setOperatorValue(String operator) {
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell policy = new PolicyConfigBlockStyleEntryCell(
                MESSAGES.policyTitle(),
                MESSAGES.policyDescription(),
                deleteLabel);
        
        FlexTableExtended policyTable = new FlexTableExtended(0);
        policy.addWidget(policyTable);

        parityModeListBox = new ListBoxExtended();
        parityModeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        parityModeListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        
        // Adds one item per Mode constant, in declaration order.
        for (EcParityPolicy.Mode newParityMode : EcParityPolicy.Mode.values()) {
            parityModeListBox.addItem(newParityMode.name().toLowerCase(), newParityMode.name());
        }
        DialogBoxEntry itemTitle = new DialogBoxEntry(MESSAGES.itemTitle(), parityModeListBox,
                FIRST_COLUMN_WIDTH);
        // Writes row 0 directly, because nothing in this method adds rows to the new table before
        // this call.
        policyTable.setWidget(0, 0, itemTitle);

        return policy; 
    }
}

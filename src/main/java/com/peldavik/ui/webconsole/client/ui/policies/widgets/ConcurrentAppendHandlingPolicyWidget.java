/*
 * Edits a concurrent-append-handling policy in the policy rule dialog, using a single list box of
 * behaviours. createPolicyWidget builds the block with a title, a delete label and one table row.
 * It is the only place the two fields are assigned, so it must run before any other method here
 * uses them. setData copies a policy's behaviour into the list box, and getPolicy reads the
 * selected value back through the policy builder. addRemoveClickObserver passes the delete label's
 * clicks to the caller, while validate, setDefaults and the operator hooks do nothing.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.ConcurrentAppendHandlingPolicy;

public class ConcurrentAppendHandlingPolicyWidget extends PolicyWidget implements PolicyGeneric<ConcurrentAppendHandlingPolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Concurrent append handling")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("Behaviour")
        @Description("Item label")
        String behaviour();
    }
    
    /**
     * Texts come from GWT.create over the interface above, with the annotated default messages;
     * the description text is empty.
     */
    public final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    
    private DeleteLabel deleteLabel;
    /**
     * Each item shows menu text from PolicyUtils, while its value is the Behavior constant's name;
     * setData selects by that name and getPolicy parses it.
     */
    private ListBoxExtended behaviourListBox;
    
    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
    }

    @Override
    public void setData(ConcurrentAppendHandlingPolicy data) {
        // A null policy leaves the list box unchanged, and so does a policy whose behaviour is
        // null.
        if (data == null) {
            return;
        }
        
        if (data.getBehavior() != null) {
            behaviourListBox.setSelectedValue(data.getBehavior().name());
        } 
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public ConcurrentAppendHandlingPolicy getPolicy() {
        ConcurrentAppendHandlingPolicy.Builder policyBuilder = new ConcurrentAppendHandlingPolicy.Builder();
        // valueOf turns the stored item value back into the constant; this works because
        // createPolicyWidget stored name() as each item's value.
        policyBuilder.behavior(ConcurrentAppendHandlingPolicy.Behavior.valueOf(behaviourListBox.getSelectedValueAsString()));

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
        // The entry goes into the row index equal to the table's current row count.
        int counter = policyTable.getRowCount();

        behaviourListBox = new ListBoxExtended();
        behaviourListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        behaviourListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        
        // Adds one item per Behavior constant, in declaration order.
        for (ConcurrentAppendHandlingPolicy.Behavior newBehavior : ConcurrentAppendHandlingPolicy.Behavior.values()) {
            behaviourListBox.addItem(PolicyUtils.convertConcurrentAppendHandlingBehaviourToMenuText(newBehavior), newBehavior.name());
        }
        DialogBoxEntry behaviour = new DialogBoxEntry(MESSAGES.behaviour(), behaviourListBox, FIRST_COLUMN_WIDTH);
        policyTable.setWidget(counter, 0, behaviour);
        
        return policy; 
    }
}

/*
 * Edits a deferred-close policy in the policy rule dialog, using one time box. createPolicyWidget
 * builds the block, the delete label and a single table row, and it is the only place the fields
 * are assigned. It must therefore run before setDefaults, setData, getPolicy or
 * addRemoveClickObserver. setDefaults and getPolicy both fall back to
 * DefaultPolicies.DEFERRED_CLOSE, so an emptied box yields the default value instead of no value.
 * validate always returns null and the operator hooks do nothing.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;
import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.SMALL_BOX_WIDTH;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.DeferredClosePolicy;

public class DeferredClosePolicyWidget extends PolicyWidget implements PolicyGeneric<DeferredClosePolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Deferred close")
        String policyTitle();
        
        @DefaultMessage("")
        String policyDescription();
        
        @DefaultMessage("Defer close up to")
        @Description("Item label")
        String deferCloseField();
    }
    
    public final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private DeleteLabel deleteLabel;
    /**
     * Holds the deferral as text; getPolicy reads it with getValue and parses it as a long.
     */
    private TimeBox deferCloseField;

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        // Expects the default value here.
        deferCloseField.setValue(DefaultPolicies.DEFERRED_CLOSE.getDeferCloseUpToS());  
    }

    @Override
    public void setData(DeferredClosePolicy data) {
        // Null data, or a null value inside it, leaves the box as it was, so a value placed
        // earlier by setDefaults stays visible.
        if (data == null) {
            return;
        }

        if (data.getDeferCloseUpToS() != null) {
            deferCloseField.setValue(data.getDeferCloseUpToS());
        } 
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public DeferredClosePolicy getPolicy() {
        DeferredClosePolicy.Builder policyBuilder = new DeferredClosePolicy.Builder();
        // Example: text 30 becomes deferCloseUpToS(30L); a null or empty value skips parsing and
        // takes the DefaultPolicies value.
        if (!Strings.isNullOrEmpty(deferCloseField.getValue())) {
            policyBuilder.deferCloseUpToS(Long.parseLong(deferCloseField.getValue()));
        } else {
            // Expects the default value here.
            policyBuilder.deferCloseUpToS(DefaultPolicies.DEFERRED_CLOSE.getDeferCloseUpToS());
        }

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
        
        // The entry goes into the row index equal to the table's current row count.
        FlexTableExtended policyTable = new FlexTableExtended(0);
        policy.addWidget(policyTable);
        int counter = policyTable.getRowCount();

        // The writeback widget builds its TimeBox with the same five flags.
        deferCloseField = new TimeBox(true, false, false, false, true);
        // The placeholder shows only while the box is empty, and getPolicy still sends the default
        // for an empty box.
        deferCloseField.getValueBoxElement().setPropertyString("placeholder", "off");
        deferCloseField.getValueBoxElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);
        DialogBoxEntry itemTitle = new DialogBoxEntry(MESSAGES.deferCloseField(), deferCloseField,
                FIRST_COLUMN_WIDTH);
        policyTable.setWidget(counter, 0, itemTitle);

        return policy; 
    }
}

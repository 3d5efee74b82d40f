/*
 * Edits a deferred-writeback policy in the policy rule dialog, using one time box.
 * createPolicyWidget builds the titled block, the delete label and a single table row, and it is
 * the only place the fields are assigned. It must therefore run before setDefaults, setData,
 * getPolicy or addRemoveClickObserver. Both setDefaults and the empty-box branch of getPolicy take
 * their value from DefaultPolicies.DEFERRED_WRITEBACK, so clearing the box never produces a policy
 * without a value. validate always returns null and the operator hooks do nothing.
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
import com.peldavik.ui.webconsole.shared.policies.DeferredWritebackPolicy;

public class DeferredWritebackPolicyWidget extends PolicyWidget implements PolicyGeneric<DeferredWritebackPolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Deferred writeback")
        String policyTitle();
        
        @DefaultMessage("")
        String policyDescription();
        
        @DefaultMessage("Defer file write back after close for")
        @Description("Item label")
        String deferWritebackField();
    }
    
    public final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private DeleteLabel deleteLabel;
    /**
     * Holds the writeback deferral as text; getPolicy parses it with Long.parseLong.
     */
    private TimeBox deferWritebackField;

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        // Expects the default value here.
        deferWritebackField.setValue(DefaultPolicies.DEFERRED_WRITEBACK.getDeferWritebackAfterCloseUpToS());
    }

    @Override
    public void setData(DeferredWritebackPolicy data) {
        // Null data, or a policy whose value is null, leaves the box unchanged, so any value
        // placed by setDefaults stays.
        if (data == null) {
            return;
        }

        if (data.getDeferWritebackAfterCloseUpToS() != null) {
            deferWritebackField.setValue(data.getDeferWritebackAfterCloseUpToS());
        } 
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public DeferredWritebackPolicy getPolicy() {
        DeferredWritebackPolicy.Builder policyBuilder = new DeferredWritebackPolicy.Builder();
        // Example: text 120 becomes deferWritebackAfterCloseUpToS(120L); a null or empty value
        // takes the DefaultPolicies value instead.
        if (!Strings.isNullOrEmpty(deferWritebackField.getValue())) {
            policyBuilder.deferWritebackAfterCloseUpToS(Long.parseLong(deferWritebackField.getValue()));
        } else {
            // Expects the default value here.
            policyBuilder.deferWritebackAfterCloseUpToS(DefaultPolicies.DEFERRED_WRITEBACK.getDeferWritebackAfterCloseUpToS());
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
        
        FlexTableExtended policyTable = new FlexTableExtended(0);
        policy.addWidget(policyTable);
        // The entry goes into the row index equal to the table's current row count.
        int counter = policyTable.getRowCount();

        // Uses the same TimeBox flags as the deferred-close widget.
        deferWritebackField = new TimeBox(true, false, false, false, true);
        // The placeholder shows only while the box is empty; getPolicy still sends the default for
        // that case.
        deferWritebackField.getValueBoxElement().setPropertyString("placeholder", "off");
        deferWritebackField.getValueBoxElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);
        // FIRST_COLUMN_WIDTH is passed as in the other policy editors, so labels line up across
        // them.
        DialogBoxEntry defaultItemCost = new DialogBoxEntry(MESSAGES.deferWritebackField(), deferWritebackField,
                FIRST_COLUMN_WIDTH);
        policyTable.setWidget(counter, 0, defaultItemCost);

        return policy; 
    }
}

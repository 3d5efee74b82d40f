/*
 * Edits a disk IO priority policy in the policy rule dialog, using one list box of priorities.
 * createPolicyWidget builds the titled block, the delete label and one table row, and it is the
 * only place the fields are assigned, so it must run first. Each item's value is a Priority
 * constant name. setDefaults and setData select by that name, and getPolicy converts the selected
 * value back with valueOf. validate always returns null and the operator hooks do nothing.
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
import com.peldavik.ui.webconsole.shared.policies.DiskIoPolicy;

public class DiskIoPolicyWidget extends PolicyWidget implements PolicyGeneric<DiskIoPolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Disk IO")
        String policyTitle();
        
        @DefaultMessage("")
        String policyDescription();
        
        @DefaultMessage("Priority")
        @Description("Item label")
        String priority();
    }
    
    public final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private DeleteLabel deleteLabel;
    /**
     * Items display the lowercased constant name and store the name itself; for example, a
     * constant named ABC shows as abc and is stored as ABC.
     */
    private ListBoxExtended priorityListBox;

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        // Selects the default priority by its name, which matches the item values added in
        // createPolicyWidget.
        priorityListBox.setSelectedValue(DefaultPolicies.DISK_IO.getPriority().name());
    }

    @Override
    public void setData(DiskIoPolicy data) {
        // A null policy, or one whose priority is null, leaves the current selection as it is.
        if (data == null) {
            return;
        }

        if (data.getPriority() != null) {
            priorityListBox.setSelectedValue(data.getPriority().name());
        }
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public DiskIoPolicy getPolicy() {
        DiskIoPolicy.Builder policyBuilder = new DiskIoPolicy.Builder();
        // valueOf succeeds for any item in the box, because each item's value is exactly a
        // constant's name().
        policyBuilder.priority(DiskIoPolicy.Priority.valueOf(priorityListBox.getSelectedValueAsString()));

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

        priorityListBox = new ListBoxExtended();
        priorityListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        priorityListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        
        // Adds one item per Priority constant, in declaration order.
        for (DiskIoPolicy.Priority newPriority : DiskIoPolicy.Priority.values()) {
            priorityListBox.addItem(newPriority.name().toLowerCase(), newPriority.name());
        }
        DialogBoxEntry itemTitle = new DialogBoxEntry(MESSAGES.priority(), priorityListBox,
                FIRST_COLUMN_WIDTH);
        policyTable.setWidget(counter, 0, itemTitle);

        return policy; 
    }
}

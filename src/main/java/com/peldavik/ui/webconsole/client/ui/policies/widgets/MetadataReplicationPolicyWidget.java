/*
 * Lets the user pick a metadata replication factor from a list box and converts between that list
 * box and a MetadataReplicationPolicy. createPolicyWidget builds the list box with two fixed
 * entries: value 1, shown as disabled, and value 3. setData selects one of these or appends a 2 or
 * 5 entry, setDefaults selects the default factor by its value, and getPolicy parses the selected
 * value back into an integer. The list box and the delete label are created in createPolicyWidget,
 * so every other method needs it to have run first.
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
import com.peldavik.ui.webconsole.shared.policies.MetadataReplicationPolicy;

public class MetadataReplicationPolicyWidget extends PolicyWidget implements
        PolicyGeneric<MetadataReplicationPolicy> {

    public static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    private ListBoxExtended metadataReplicationFactor;
    private DeleteLabel deleteLabel;

    @Override
    public HandlerRegistration addRemoveClickObserver(
            Observer<Void> clickObserver) {
        // Clicks on the delete label are passed to the observer, and the returned registration can
        // remove it again.
        return deleteLabel.registerObserver(clickObserver);
    }

    @Override
    public void setData(MetadataReplicationPolicy policy) {
        // A null policy or a null factor leaves the current selection unchanged.
        if (policy == null)
            return;
        if (policy.getReplicationFactor() == null)
            return;
        // Index 0 is the value 1 entry and index 1 is the value 3 entry, as built in
        // createPolicyWidget. A factor of 0 is shown as 3, so getPolicy then returns 3 for it.
        // Factors 2 and 5 have no fixed entry, so one is appended at index 2 and selected. Any
        // other factor, for example 4, throws.
        switch (policy.getReplicationFactorAsPrimitive()) {
        case 1:
            metadataReplicationFactor.setSelectedIndex(0);
            break;
        case 0:
        case 3:
            metadataReplicationFactor.setSelectedIndex(1);
            break;
        case 2:
            metadataReplicationFactor.addItem("2", "2");
            metadataReplicationFactor.setSelectedIndex(2);
            break;
        case 5:
            metadataReplicationFactor.addItem("5", "5");
            metadataReplicationFactor.setSelectedIndex(2);
            break;
        default:
            throw new IllegalArgumentException("Unsupported replication factor");
        }

    }

    @Override
    public void setDefaults() {
        // default metadata replication factor
        metadataReplicationFactor.setSelectedValue(String
                .valueOf(DefaultPolicies.METADATA_REPLICATION.getReplicationFactor()));
    }

    /**
     * Nothing is checked here, so this always returns null.
     */
    @Override
    public String validate() {
        return null;
    }

    @Override
    public MetadataReplicationPolicy getPolicy() {

        MetadataReplicationPolicy.Builder builder = new MetadataReplicationPolicy.Builder();
        final String replicationFactorString = metadataReplicationFactor
                .getSelectedValueAsString();
        // Parses the selected item's value, so "3" becomes 3. Every value added in this class is
        // numeric.
        int replicationFactor = Integer.valueOf(replicationFactorString);
        builder.replicationFactor(replicationFactor);

        return builder.build();

    }

    /**
     * There is no operator control in this widget, so this method and setOperatorValue do nothing.
     */
    @Override
    public void showOperator(boolean show) {

    }

    @Override
    public void setOperatorValue(String operatorValue) {

    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle configBlockStyle) {

        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell vpanel = new PolicyConfigBlockStyleEntryCell(
                MESSAGES.policyTitle(), MESSAGES.policyDescription(),
                deleteLabel);

        FlexTableExtended policyTable = new FlexTableExtended(0);
        vpanel.addWidget(policyTable);

        metadataReplicationFactor = new ListBoxExtended();
        metadataReplicationFactor.addStyleName(APPStyle.getCss()
                .formBoxListBox());
        metadataReplicationFactor.addStyleName(APPStyle.getCss()
                .dialogBoxPolicyListBox());
        // The order in which entries are added fixes the indices setData selects: 0 for value 1
        // and 1 for value 3.
        metadataReplicationFactor.addItem(MESSAGES.replicationDisabled(),
                String.valueOf(1));
        metadataReplicationFactor.addItem("3", "3");
        DialogBoxEntry replicationFactor = new DialogBoxEntry(MESSAGES.replicationFactor(),
                metadataReplicationFactor, FIRST_COLUMN_WIDTH);
        policyTable.setWidget(0, 0, replicationFactor);

        return vpanel;

    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Metadata replication")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("Replication factor")
        String replicationFactor();

        @DefaultMessage("disabled (1)")
        String replicationDisabled();
    }

}

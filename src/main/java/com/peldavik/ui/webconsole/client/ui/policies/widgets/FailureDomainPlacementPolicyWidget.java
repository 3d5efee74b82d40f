/*
 * Builds and drives the editor for a failure-domain placement policy, one list choosing which
 * domain type each replica must differ in, for either files or metadata. The type passed to the
 * constructor picks the header text and which default policy setDefaults selects. The constructor
 * fills the list with every placement type except power and metro ones; setData adds one of those
 * only when the loaded policy uses it, then selects the policy's type. getPolicy reads the
 * selected value back as a placement type.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.FailureDomainPlacementPolicy;

public class FailureDomainPlacementPolicyWidget extends PolicyWidget implements PolicyGeneric<FailureDomainPlacementPolicy> {
    /**
     * Selects which header text and which default policy the widget uses.
     */
    public static enum FailureDomainPlacementType {
        METADATA,
        FILE;
    }

    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Metadata failure domain placement")
        String metadataPolicyTitle();
        @DefaultMessage("File failure domain placement")
        String filePolicyTitle();
        @DefaultMessage("")
        String metadataPolicyDescription();
        @DefaultMessage("")
        String filePolicyDescription();
        @DefaultMessage("Place each replica in a different")
        String failureDomainItemLabel();
    }

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private FailureDomainPlacementType type;
    private DeleteLabel deleteLabel;
    private ListBoxExtended failureDomainTypeListBox;
    /**
     * Outer panel returned by createPolicyWidget; the constructor puts the header block inside it.
     */
    private FlowPanel container;

    /**
     * Expects container to have been created by createPolicyWidget before the entry is added to
     * it.
     */
    public FailureDomainPlacementPolicyWidget(FailureDomainPlacementType type) {
        this.type = type;
        String title = "";
        String description = "";
        // A type not listed here would keep the empty title and description.
        switch (type) {
        case FILE:
            title = MESSAGES.filePolicyTitle();
            description = MESSAGES.filePolicyDescription();
            break;
        case METADATA:
            title = MESSAGES.metadataPolicyTitle();
            description = MESSAGES.metadataPolicyDescription();
            break;
        }

        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell entry = new PolicyConfigBlockStyleEntryCell(title,
                description, deleteLabel);
        container.add(entry);

        FlexTableExtended children = new FlexTableExtended(0);
        entry.addWidget(children);

        failureDomainTypeListBox = new ListBoxExtended();
        failureDomainTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        failureDomainTypeListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());

        for (FailureDomainPlacementPolicy.Type placementType : FailureDomainPlacementPolicy.Type.values()) {
            // Power and metro domains are only listed when a policy already uses them
            if (placementType == FailureDomainPlacementPolicy.Type.POWER_1
                    || placementType == FailureDomainPlacementPolicy.Type.POWER_2
                    || placementType == FailureDomainPlacementPolicy.Type.METRO) {
                continue;
            }
            // The label is the lowercased constant name and the value the exact name, so getPolicy
            // can pass it to valueOf.
            failureDomainTypeListBox.addItem(placementType.name().toLowerCase(),
                    placementType.name());
        }

        children.setWidget(0, 0, new DialogBoxEntry(MESSAGES.failureDomainItemLabel(),
                failureDomainTypeListBox, FIRST_COLUMN_WIDTH));
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setData(FailureDomainPlacementPolicy policy) {
        if (policy == null) {
            return;
        }

        // A null type leaves the current selection unchanged.
        if (policy.getType() != null) {
            switch (policy.getType()) {
                case METRO:
                case POWER_1:
                case POWER_2:
                    // These types are not offered by the constructor, so an item is added first to
                    // let the selection below find it.
                    failureDomainTypeListBox.addItem(policy.getType().name().toLowerCase(),
                            policy.getType().name());
                    break;
            }
            failureDomainTypeListBox.setSelectedValue(policy.getType().name());
        }
    }

    @Override
    public void setDefaults() {
        // Selects the type from the file or metadata default policy matching this widget's type.
        switch (type) {
        case FILE:
            failureDomainTypeListBox.setSelectedValue(
                    DefaultPolicies.FILE_FAILURE_DOMAIN_PLACEMENT.getType().name());
            break;
        case METADATA:
            failureDomainTypeListBox.setSelectedValue(
                    DefaultPolicies.METADATA_FAILURE_DOMAIN_PLACEMENT.getType().name());
            break;
        }
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public FailureDomainPlacementPolicy getPolicy() {
        FailureDomainPlacementPolicy.Builder builder = new FailureDomainPlacementPolicy.Builder();

        // The selected value is always a constant name added by the constructor or setData, so
        // valueOf resolves it.
        builder.type(FailureDomainPlacementPolicy.Type.valueOf(
                failureDomainTypeListBox.getValue(failureDomainTypeListBox.getSelectedIndex())));

        return builder.build();
    }

    @Override
    public void showOperator(boolean isVisible) {
    }

    @Override
    public void setOperatorValue(String operatorValue) {
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle policyWidgetStyle) {
        // Left empty here; the constructor adds the header block into it.
        container = new FlowPanel();
        return container;
    }
}

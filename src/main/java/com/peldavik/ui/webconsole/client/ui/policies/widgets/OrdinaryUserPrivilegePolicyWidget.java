/*
 * Shows three on/off switches that say whether non-superusers may set SUID/SGID bits, chown and
 * chgrp, and maps them to and from an OrdinaryUserPrivilegePolicy. createPolicyWidget builds the
 * switches inside a nested table under one labeled entry. setDefaults sets all three from the
 * default policy, setData overrides only the flags the given policy carries, and getPolicy reads
 * each switch into a new policy. The switches and the delete label exist only after
 * createPolicyWidget has run, so the other methods need it called first.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.OrdinaryUserPrivilegePolicy;

public class OrdinaryUserPrivilegePolicyWidget extends PolicyWidget implements
        PolicyGeneric<OrdinaryUserPrivilegePolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Unprivileged user settings")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("set SUID / SGID")
        @LocalizableResource.Description("Item label")
        String unprivilegedUserCanSetSuid();

        @DefaultMessage("chown")
        @LocalizableResource.Description("Item label")
        String unprivilegedUserCanChown();

        @DefaultMessage("chgrp")
        @LocalizableResource.Description("Item label")
        String unprivilegedUserCanChgrp();

        @DefaultMessage("Allow settings for non-superuser")
        String itemLabel();
    }

    public static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    private DeleteLabel deleteLabel;

    private SwitchEntry canSetSuidCheckBox;
    private SwitchEntry canChownCheckBox;
    private SwitchEntry canChgrpCheckBox;

    @Override
    public HandlerRegistration addRemoveClickObserver(
            Observer<Void> clickObserver) {
        // Clicks on the delete label reach the observer, and the returned registration can detach
        // it.
        return deleteLabel.registerObserver(clickObserver);
    }

    @Override
    public void setData(OrdinaryUserPrivilegePolicy policy) {
        // A null policy leaves all three switches as they are.
        if (policy == null) {
            return;
        }
        // Each flag is a nullable Boolean, and a null flag leaves its switch unchanged. Calling
        // setDefaults and then setData with only canChown set therefore keeps the defaults for
        // SUID and chgrp.
        if (policy.getCanSetSuid() != null) {
            canSetSuidCheckBox.setSwitchOn(policy.getCanSetSuid());
        }
        if (policy.getCanChown() != null) {
            canChownCheckBox.setSwitchOn(policy.getCanChown());
        }
        if (policy.getCanChgrp() != null) {
            canChgrpCheckBox.setSwitchOn(policy.getCanChgrp());
        }
    }

    @Override
    public void setDefaults() {
        // Unlike setData, this overwrites all three switches unconditionally.
        canSetSuidCheckBox.setSwitchOn(DefaultPolicies.ORDINARY_USER_PRIVILEGE
                .getCanSetSuid());
        canChownCheckBox.setSwitchOn(DefaultPolicies.ORDINARY_USER_PRIVILEGE
                .getCanChown());
        canChgrpCheckBox.setSwitchOn(DefaultPolicies.ORDINARY_USER_PRIVILEGE
                .getCanChgrp());
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public OrdinaryUserPrivilegePolicy getPolicy() {
        OrdinaryUserPrivilegePolicy.Builder configBuilder = new OrdinaryUserPrivilegePolicy.Builder();
        // Each flag is written from its switch's current value, including flags that setData
        // skipped because they were null.
        configBuilder.canSetSuid(canSetSuidCheckBox.getValue());
        configBuilder.canChown(canChownCheckBox.getValue());
        configBuilder.canChgrp(canChgrpCheckBox.getValue());
        return configBuilder.build();
    }

    /**
     * This widget has no operator control, so this method and setOperatorValue do nothing.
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

        // The switches sit in their own table, one per row from 0 to 2, so that the whole column
        // appears as one entry beside the itemLabel text.
        FlexTableExtended switches = new FlexTableExtended(0);
        int row = 0;

        canSetSuidCheckBox = new SwitchEntry(MESSAGES
                .unprivilegedUserCanSetSuid());
        // Each switch gets the same 32 px height and 3 px top padding; a new switch added here
        // would need the same two settings to match.
        canSetSuidCheckBox.getElement().getStyle()
                .setHeight(32, Style.Unit.PX);
        canSetSuidCheckBox.getElement().getStyle()
                .setPaddingTop(3, Style.Unit.PX);
        switches.setWidget(row, 0, canSetSuidCheckBox);
        row++;
        canChownCheckBox = new SwitchEntry(MESSAGES
                .unprivilegedUserCanChown());
        canChownCheckBox.getElement().getStyle()
                .setHeight(32, Style.Unit.PX);
        canChownCheckBox.getElement().getStyle()
                .setPaddingTop(3, Style.Unit.PX);
        switches.setWidget(row, 0, canChownCheckBox);
        row++;
        canChgrpCheckBox = new SwitchEntry(MESSAGES
                .unprivilegedUserCanChgrp());
        canChgrpCheckBox.getElement().getStyle()
                .setHeight(32, Style.Unit.PX);
        canChgrpCheckBox.getElement().getStyle()
                .setPaddingTop(3, Style.Unit.PX);
        switches.setWidget(row, 0, canChgrpCheckBox);

        // The label and the switch table are passed with FIRST_COLUMN_WIDTH, the same width the
        // other policy widgets use for their entries.
        DialogBoxEntry enabled = new DialogBoxEntry(MESSAGES.itemLabel(),
                switches, FIRST_COLUMN_WIDTH);
        policyTable.setWidget(0, 0, enabled);
        return vpanel;
    }

}

/*
 * Builds the settings form for an EraseVolumePolicy, in which the maintenance-window switch is the
 * only value read or written. setData loads the switch from a stored policy, or from the default
 * for null, and keeps the policy in data. hasChanges compares the switch with that policy or with
 * the default, and getPolicy builds a policy from the switch alone. No enable checkbox value is
 * set, read or compared here.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.shared.healthmanager.EraseVolumePolicy;

public class EraseVolumePolicyTable extends Composite implements HasPolicyTable<EraseVolumePolicy> {

    public static interface WidgetMessages  extends Messages {
        @DefaultMessage("Erase Volume")
        @Description("Title")
        String eraseVolumePolicy();

        @DefaultMessage("Regularly ERASE volumes which have been scheduled for erasure so that their "
                                    + " files are removed from data devices before the volume is deleted.")
        @Description("Item notice")
        String eraseVolumePolicyNote();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final EraseVolumePolicy DEFAULT_CONFIG = EraseVolumePolicy.getDefault();

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    /**
     * Holds the policy last passed to setData; when it is null, hasChanges compares the switch
     * with DEFAULT_CONFIG instead.
     */
    private EraseVolumePolicy data;

    public EraseVolumePolicyTable(int valueBoxWidth, int policyTableWidth) {
        policyTable = new PolicyTable(
                MESSAGES.eraseVolumePolicy(),
                MESSAGES.eraseVolumePolicyNote(),
                policyTableWidth,
                null,
                false);

        restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

        initWidget(policyTable);
    }

    public void setDefaults() {
        // Only the switch is reset; the table's enable checkbox is left untouched.
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
    }

    public void setData(EraseVolumePolicy data) {
        this.data = data;
        if(data == null) {
            setDefaults();
            return;
        }
        restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
    }

    public void setReadOnly(boolean readOnly) {
        policyTable.setReadOnly(readOnly);
        restrictToMaintenanceWindow.setEnabled(!readOnly);
    }

    public boolean hasChanges() {
        if(data == null) {
            // With nothing stored, a change means the switch differs from the default.
            return restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow();
        }
        // The single comparison is seeded with false in the same | chain pattern as the sibling
        // tables.
        return false
                | (data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue());
    }

    public EraseVolumePolicy getPolicy() {
        // A policy is built on every call, even when nothing is stored, and no enable value is
        // passed to the builder.
        return new EraseVolumePolicy.Builder()
                .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                .build();
    }

}

/*
 * Builds the settings form for an EraseSnapshotPolicy: a PolicyTable with an enable checkbox and
 * one maintenance-window switch. setData loads a stored policy, or the defaults for null, and
 * keeps it in data. hasChanges compares the widgets with that policy, or with the defaults when
 * none is stored, and getPolicy builds a new policy from the two widget values.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.shared.healthmanager.EraseSnapshotPolicy;

public class EraseSnapshotsPolicyTable extends Composite implements HasPolicyTable<EraseSnapshotPolicy> {

    public static interface WidgetMessages  extends Messages {
        @DefaultMessage("Erase expired snapshots")
        @Description("Title")
        String eraseSnapshotsPolicy();

        @DefaultMessage("Erase snapshots which are expired according to their volume\'\'s snapshot retention policy.")
        @Description("Item notice")
        String eraseSnapshotsPolicyNote();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final EraseSnapshotPolicy DEFAULT_CONFIG = EraseSnapshotPolicy.getDefault();

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    /**
     * Holds the policy last passed to setData. Null switches hasChanges to a comparison with
     * DEFAULT_CONFIG and lets getPolicy return null while the table is disabled.
     */
    private EraseSnapshotPolicy data;

    public EraseSnapshotsPolicyTable(int valueBoxWidth, int policyTableWidth) {
        policyTable = new PolicyTable(
                MESSAGES.eraseSnapshotsPolicy(),
                MESSAGES.eraseSnapshotsPolicyNote(),
                policyTableWidth);

        restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

        initWidget(policyTable);
    }

    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
    }

    public void setData(EraseSnapshotPolicy data) {
        // data is stored before the null check, so setData(null) also forgets any earlier policy.
        this.data = data;
        if(data == null) {
            setDefaults();
            return;
        }
        policyTable.setEnableCheckBox(data.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
    }

    public void setReadOnly(boolean readOnly) {
        policyTable.setReadOnly(readOnly);
        restrictToMaintenanceWindow.setEnabled(!readOnly);
    }

    public boolean hasChanges() {
        if(data == null) {
            // With nothing stored, the form has changed when either widget has moved away from its
            // default.
            return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
                    || restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow();
        }
        // The non-short-circuit | evaluates both comparisons; the switch is compared with the
        // OrDefault value, which is the same value setData put into it.
        return false
                | (data.isEnable() != policyTable.getEnabled())
                | (data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue());
    }

    public EraseSnapshotPolicy getPolicy() {
        // With nothing stored and the checkbox off, no policy is returned.
        if(data == null && !policyTable.getEnabled()) {
            return null;
        }
        return new EraseSnapshotPolicy.Builder()
                .enable(policyTable.getEnabled())
                .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                .build();
    }

}

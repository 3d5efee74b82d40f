/*
 * Builds the settings form for an FstrimPolicy: a PolicyTable with an enable checkbox, a
 * maintenance-window switch and an interval time box. Its note shows the default interval. setData
 * fills the widgets from a stored policy, or from DEFAULT_CONFIG for null, and keeps the policy in
 * data. hasChanges compares the widgets with that policy or with the defaults. getPolicy builds a
 * new policy from the three widget values.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.healthmanager.FstrimPolicy;

import java.util.Objects;

public class FstrimPolicyTable extends Composite implements HasPolicyTable<FstrimPolicy> {

    public static interface WidgetMessages  extends Messages {
        @DefaultMessage("Fstrim")
        @Description("Title")
        String fstrimPolicy();

        @DefaultMessage("Regularly run FSTRIM on all SSD and NVMe drives.")
        @Description("Item notice")
        String fstrimPolicyNote();

        @DefaultMessage("Time between a successful FSTRIM and the scheduling of a new task (default: {0})")
        @Description("Item notice")
        String intervalInSecFstrimNote(String defaultInterval);
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final FstrimPolicy DEFAULT_CONFIG = FstrimPolicy.getDefault();

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    private TimeBox intervalInSecFstrim;
    /**
     * Holds the policy last passed to setData; null makes hasChanges compare against
     * DEFAULT_CONFIG and lets getPolicy return null when the table is disabled.
     */
    private FstrimPolicy data;

    public FstrimPolicyTable(int valueBoxWidth, int policyTableWidth) {
        policyTable = new PolicyTable(
                MESSAGES.fstrimPolicy(),
                MESSAGES.fstrimPolicyNote(),
                policyTableWidth);

        restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

        intervalInSecFstrim = new TimeBox(false, false, true, true, true);
        intervalInSecFstrim.getValueBoxElement().getStyle().setWidth(valueBoxWidth, Style.Unit.PX);
        // The default interval is formatted once, at construction, into the note text shown beside
        // the box.
        policyTable.addPolicyItem(
                new PolicyTable.PolicyItem(
                        MESSAGES.intervalInSecFstrimNote(Tools.formatSeconds(DEFAULT_CONFIG.getIntervalInSec(),
                                false)),
                        null,
                        null,
                        intervalInSecFstrim));

        initWidget(policyTable);
    }

    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
        // Unlike the placement table, the defaults put the default interval into the box rather
        // than clearing it.
        intervalInSecFstrim.setValue(DEFAULT_CONFIG.getIntervalInSec());
    }

    public void setData(FstrimPolicy data) {
        this.data = data;
        if(data == null) {
            setDefaults();
            return;
        }
        policyTable.setEnableCheckBox(data.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
        // A policy with no stored interval shows the default interval in the box.
        intervalInSecFstrim.setValue(data.getIntervalInSecOrDefault());
    }

    public void setReadOnly(boolean readOnly) {
        policyTable.setReadOnly(readOnly);
        restrictToMaintenanceWindow.setEnabled(!readOnly);
        intervalInSecFstrim.setEnabled(!readOnly);
    }

    public boolean hasChanges() {
        if(data == null) {
            // With nothing stored, any widget that differs from its default counts as a change;
            // Objects.equals compares the box's Long with the default interval and also handles a
            // null box value.
            return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
                    || restrictToMaintenanceWindow.getValue()
                        != DEFAULT_CONFIG.isRestrictToMaintenanceWindow()
                    || !Objects.equals(intervalInSecFstrim.getLongValue(), DEFAULT_CONFIG.getIntervalInSec());
        }
        // The stored interval is read through getIntervalInSecOrDefault, matching setData. For
        // example, a stored null interval with the box still showing the default counts as
        // unchanged.
        return false
                | (data.isEnable() != policyTable.getEnabled())
                | (data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue())
                | (!Objects.equals(data.getIntervalInSecOrDefault(), intervalInSecFstrim.getLongValue()));
    }

    public FstrimPolicy getPolicy() {
        // With nothing stored and the checkbox off, no policy is returned.
        if(data == null && !policyTable.getEnabled()) {
            return null;
        }
        return new FstrimPolicy.Builder()
                .enable(policyTable.getEnabled())
                .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                .intervalInSec(intervalInSecFstrim.getLongValue())
                .build();
    }

}

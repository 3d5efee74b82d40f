/*
 * Edits a ScrubPolicy through a PolicyTable that holds an enable checkbox, a maintenance-window
 * switch and an interval TimeBox. setData stores the loaded policy and fills the widgets from it,
 * or from the shared defaults when it is null. hasChanges compares the widgets against that stored
 * policy, or against the defaults if none was loaded, and getPolicy builds a new policy from the
 * current widget values. Before any setData call the stored policy is null, so the class behaves
 * as if nothing was configured.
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
import com.peldavik.ui.webconsole.shared.healthmanager.ScrubPolicy;

import java.util.Objects;

public class ScrubPolicyTable extends Composite implements HasPolicyTable<ScrubPolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Scrub")
        @Description("Title")
        String scrubPolicy();

        @DefaultMessage("Regularly SCRUB volumes to ensure data integrity.")
        @Description("Item notice")
        String scrubPolicyNote();

        @DefaultMessage("Time between a successful SCRUB and the scheduling of a new task (default: {0})")
        @Description("Item notice")
        String intervalInSecScrubNote(String param);
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Read once and used three ways: for the values setDefaults shows, as the baseline for
     * hasChanges when nothing was loaded, and for the default interval quoted in the interval
     * note.
     */
    private static final ScrubPolicy DEFAULT_CONFIG = ScrubPolicy.getDefault();

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    private TimeBox intervalInSec;
    /**
     * Policy last passed to setData, kept unchanged as the comparison baseline; null means nothing
     * was loaded and the defaults stand in for it.
     */
    private ScrubPolicy data;

    public ScrubPolicyTable(int valueBoxWidth, int policyTableWidth) {
        this.policyTable = new PolicyTable(
                MESSAGES.scrubPolicy(),
                MESSAGES.scrubPolicyNote(),
                policyTableWidth
        );

        this.restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

        this.intervalInSec = new TimeBox(false, false, true, true, true);
        intervalInSec.getValueBoxElement().getStyle().setWidth(valueBoxWidth, Style.Unit.PX);
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(
                MESSAGES.intervalInSecScrubNote(Tools.formatSeconds(DEFAULT_CONFIG.getIntervalInSec(), false)),
                null, null, intervalInSec)
        );

        // GWT requires initWidget to be called before the Composite is used; it makes the
        // PolicyTable this widget's root.
        this.initWidget(policyTable);
    }

    @Override
    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
        intervalInSec.setValue(DEFAULT_CONFIG.getIntervalInSec());
    }

    @Override
    public void setData(ScrubPolicy data) {
        this.data = data;

        // The widgets show the defaults, but data stays null so hasChanges keeps comparing against
        // the defaults and getPolicy can still return null.
        if (data == null) {
            setDefaults();
            return;
        }

        policyTable.setEnableCheckBox(data.isEnable());
        // These are the same OrDefault getters hasChanges compares against, so a policy that was
        // just loaded reports no changes.
        this.restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
        this.intervalInSec.setValue(data.getIntervalInSecOrDefault());
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        policyTable.setReadOnly(isReadOnly);
        restrictToMaintenanceWindow.setEnabled(!isReadOnly);
        // Every widget is set on each call, so read-only mode can be switched back off as well as
        // on.
        intervalInSec.setEnabled(!isReadOnly);
    }

    @Override
    public boolean hasChanges() {
        boolean change = false;

        if (data == null) {
            // With nothing loaded, any departure from the defaults counts as a change; for
            // example, if the default is disabled and the user ticks the box, true != false sets
            // change.
            change |= policyTable.getEnabled() != DEFAULT_CONFIG.isEnable();
            change |= restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow();
            // Objects.equals compares the boxed longs by value, and a null on either side does not
            // throw.
            change |= !Objects.equals(intervalInSec.getLongValue(), DEFAULT_CONFIG.getIntervalInSec());
        } else {
            change |= data.isEnable() != policyTable.getEnabled();
            change |= data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue();
            change |= !Objects.equals(data.getIntervalInSecOrDefault(), intervalInSec.getLongValue());
        }

        return change;
    }

    @Override
    public ScrubPolicy getPolicy() {
        // Nothing was loaded and the policy is left disabled, so there is nothing to save; once a
        // policy has been loaded, a disabled one is still returned so that the disable is kept.
        if (data == null && !policyTable.getEnabled()) {
            return null;
        }

        return new ScrubPolicy.Builder()
                .enable(policyTable.getEnabled())
                .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                .intervalInSec(intervalInSec.getLongValue())
                .build();
    }

}

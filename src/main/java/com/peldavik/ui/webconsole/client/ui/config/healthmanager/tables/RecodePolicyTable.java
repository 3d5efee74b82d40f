/*
 * Builds the settings form for the recode health policy: the shared PolicyTable supplies the title
 * and enable checkbox, and below it sit a maintenance-window switch and one interval. setData
 * stores the loaded policy, or null, and fills the widgets from it or from the defaults.
 * hasChanges compares the widgets against that baseline, and getPolicy builds a policy from them,
 * or returns null when no policy was loaded and the checkbox is off.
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
import com.peldavik.ui.webconsole.shared.healthmanager.RecodePolicy;

import java.util.Objects;

/*
 * UI Table Compound Widget for {@link RecodePolicy} Configuration
 */
public class RecodePolicyTable extends Composite implements HasPolicyTable<RecodePolicy> {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Shared default policy: it fills the widgets when none is loaded, is the comparison baseline
     * then, and supplies the interval quoted in the note.
     */
    private static final RecodePolicy DEFAULT_CONFIG = RecodePolicy.getDefault();
    /**
     * Contains the messages used in this UI component.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Recode")
        @Description("Title")
        String recodePolicy();

        @DefaultMessage("Periodically run RECODE tasks on volumes that have a file recode policy rule defined.")
        @Description("Item notice")
        String recodePolicyNote();

        @DefaultMessage("Time between a successful RECODE and the scheduling of the next task (default: {0})")
        @Description("Item notice")
        String intervalInSecTieringNote(String defaultValue);
    }

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    private TimeBox intervalInSecRecode;

    private RecodePolicy data;

    /**
     * Creates the table for {@link RecodePolicy}.
     * @param valueBoxWidth width of {@link TimeBox} item in pixel
     * @param width of the item in the PolicyTables
     */
    public RecodePolicyTable(int valueBoxWidth, int width) {
        // Rows appear in the order they are added below.
        policyTable = new PolicyTable(MESSAGES.recodePolicy(), MESSAGES.recodePolicyNote(), width);

        restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

        intervalInSecRecode = new TimeBox(false, true, true, true, true);
        intervalInSecRecode.getValueBoxElement().getStyle().setWidth(valueBoxWidth, Style.Unit.PX);
        // The note quotes the default interval formatted by Tools.formatSeconds.
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(
                MESSAGES.intervalInSecTieringNote(Tools.formatSeconds(DEFAULT_CONFIG.getIntervalInSec(), false)),
                null, null, intervalInSecRecode));

        // Composite needs its wrapped widget set before it is attached or shown.
        initWidget(policyTable);
    }

    /**
     * Resets the widgets to the default policy without clearing the stored data.
     */
    @Override
    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
        intervalInSecRecode.setValue(DEFAULT_CONFIG.getIntervalInSec());
    }

    @Override
    public void setData(RecodePolicy data) {
        // Stored first, because hasChanges and getPolicy use it to tell an unset policy (null)
        // from a loaded one.
        this.data = data;
        if (data == null) {
            setDefaults();
        } else {
            policyTable.setEnableCheckBox(data.isEnable());
            restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
            intervalInSecRecode.setValue(data.getIntervalInSecOrDefault());
        }
    }

    /**
     * Both inputs are disabled individually; the PolicyTable handles its own checkbox.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        policyTable.setReadOnly(readOnly);
        restrictToMaintenanceWindow.setEnabled(!readOnly);
        intervalInSecRecode.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        // With no loaded policy, any widget that differs from the default policy counts as a
        // change; Objects.equals compares the interval null-safely.
        if (data == null) {
            return (policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
                    || restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow()
                    || !Objects.equals(intervalInSecRecode.getLongValue(), DEFAULT_CONFIG.getIntervalInSec()));
        } else {
            // Non-short-circuit | evaluates every term; the leading false only lets each line
            // start with an operator.
            return  (false
                    | data.isEnable() != policyTable.getEnabled()
                    | data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue()
                    | !Objects.equals(data.getIntervalInSecOrDefault(), intervalInSecRecode.getLongValue()));
        }
    }

    @Override
    public RecodePolicy getPolicy() {
        // An unset policy left disabled yields null. Otherwise a policy is built from the widgets,
        // even if a loaded policy was switched off.
        if (data == null && !policyTable.getEnabled()) {
            return null;
        } else {
            return new RecodePolicy.Builder()
                    .enable(policyTable.getEnabled())
                    .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                    .intervalInSec(intervalInSecRecode.getLongValue())
                    .build();
        }
    }

}

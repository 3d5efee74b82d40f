/*
 * Builds the settings form for the metadata rebalance health policy: the shared PolicyTable
 * supplies the title and enable checkbox, and below it sit a maintenance-window switch and two
 * retry periods. setData stores the loaded policy, or null, and fills the widgets from it or from
 * the defaults. hasChanges compares the widgets against that same baseline, and getPolicy builds a
 * policy from the widgets. The stored data field decides both the baseline and whether an unset,
 * disabled table yields null.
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
import com.peldavik.ui.webconsole.shared.healthmanager.RebalanceMetadataPolicy;

import java.util.Objects;

/*
 * UI Table Compound Widget for {@link RebalanceMetadataPolicy} Configuration
 */
public class RebalanceMetadataPolicyTable extends Composite implements HasPolicyTable<RebalanceMetadataPolicy> {

    /**
     * GWT.create generates the message implementation from the annotated interface below.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Shared default policy: it fills the widgets when no policy is loaded, is the comparison
     * baseline in that case, and supplies the defaults quoted in the notes.
     */
    private static final RebalanceMetadataPolicy DEFAULT_CONFIG = RebalanceMetadataPolicy.getDefault();
    /**
     * Contains the messages used in this UI component.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Rebalance Metadata")
        @Description("Title")
        String metadataRebalancePolicy();

        @DefaultMessage("Regularly check all metadata devices for unbalanced fill and start REBALANCE tasks for the metadata devices.")
        @Description("Item notice")
        String metadataRebalancePolicyNote();

        @DefaultMessage("Minimum time between a successful REBALANCE task and the next try, if the device is still too full (default: {0})")
        @Description("Item notice")
        String rebalanceRetrySuccessfulPeriodNote(String defaultValue);

        @DefaultMessage("Minimum time between a REBALANCE task, which did not move any data, and the next try (default: {0})")
        @Description("Item notice")
        String rebalanceRetryFailedPeriodNote(String defaultValue);
    }

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    private TimeBox retrySuccessfulPeriodBox;
    private TimeBox retryFailedPeriodBox;

    private RebalanceMetadataPolicy data;

    /**
     * Creates the table for {@link RebalanceMetadataPolicy}.
     * @param valueBoxWidth width of {@link TimeBox} item in pixel
     * @param width of the item in the PolicyTables
     */
    public RebalanceMetadataPolicyTable(int valueBoxWidth, int width) {
        // Rows appear in the order they are added below.
        policyTable = new PolicyTable(MESSAGES.metadataRebalancePolicy(), MESSAGES.metadataRebalancePolicyNote(), width);

        restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        // The switch carries its own label, so its item has no note text.
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

        retrySuccessfulPeriodBox = new TimeBox(false, true, true, true, true);
        // Only the value box element gets the caller's pixel width.
        retrySuccessfulPeriodBox.getValueBoxElement().getStyle().setWidth(valueBoxWidth, Style.Unit.PX);
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(
                MESSAGES.rebalanceRetrySuccessfulPeriodNote(Tools.formatSeconds(DEFAULT_CONFIG.getRetrySuccessfulPeriodInSec(), false)),
                null, null, retrySuccessfulPeriodBox));

        retryFailedPeriodBox = new TimeBox(false, true, true, true, true);
        retryFailedPeriodBox.getValueBoxElement().getStyle().setWidth(valueBoxWidth, Style.Unit.PX);
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(
                MESSAGES.rebalanceRetryFailedPeriodNote(Tools.formatSeconds(DEFAULT_CONFIG.getRetryFailedPeriodInSec(), false)),
                null, null, retryFailedPeriodBox));

        // Composite needs its wrapped widget set before it is attached or shown.
        initWidget(policyTable);
    }

    /**
     * Resets the widgets to the default policy but keeps the stored data, so hasChanges still
     * compares against what setData last stored.
     */
    @Override
    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
        retrySuccessfulPeriodBox.setValue(DEFAULT_CONFIG.getRetrySuccessfulPeriodInSec());
        retryFailedPeriodBox.setValue(DEFAULT_CONFIG.getRetryFailedPeriodInSec());
    }

    @Override
    public void setData(RebalanceMetadataPolicy data) {
        // Stored first, because hasChanges and getPolicy use it to tell an unset policy (null)
        // from a loaded one.
        this.data = data;
        if (data == null) {
            setDefaults();
        } else {
            policyTable.setEnableCheckBox(data.isEnable());
            // Uses the same getters that hasChanges compares against, so freshly loaded values
            // match their baseline.
            restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
            retrySuccessfulPeriodBox.setValue(data.getRetrySuccessfulPeriodInSecOrDefault());
            retryFailedPeriodBox.setValue(data.getRetryFailedPeriodInSecOrDefault());
        }
    }

    /**
     * Each input is disabled individually; the PolicyTable handles its own checkbox.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        policyTable.setReadOnly(readOnly);
        restrictToMaintenanceWindow.setEnabled(!readOnly);
        retrySuccessfulPeriodBox.setEnabled(!readOnly);
        retryFailedPeriodBox.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        // With no loaded policy, any widget that differs from the default policy counts as a
        // change.
        if (data == null) {
            return (policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
                    || restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow()
                    || !Objects.equals(retrySuccessfulPeriodBox.getLongValue(), DEFAULT_CONFIG.getRetrySuccessfulPeriodInSec())
                    || !Objects.equals(retryFailedPeriodBox.getLongValue(), DEFAULT_CONFIG.getRetryFailedPeriodInSec()));
        } else {
            // Non-short-circuit | evaluates every term; the leading false only lets each line
            // start with an operator.
            return  (false
                    | data.isEnable() != policyTable.getEnabled()
                    | data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue()
                    | !Objects.equals(data.getRetrySuccessfulPeriodInSecOrDefault(), retrySuccessfulPeriodBox.getLongValue())
                    | !Objects.equals(data.getRetryFailedPeriodInSecOrDefault(), retryFailedPeriodBox.getLongValue()));
        }
    }

    @Override
    public RebalanceMetadataPolicy getPolicy() {
        // An unset policy left disabled yields null, so viewing the table creates nothing.
        // Otherwise every widget value goes into a new policy, including when the user turns a
        // loaded policy off.
        if (data == null && !policyTable.getEnabled()) {
            return null;
        } else {
            return new RebalanceMetadataPolicy.Builder()
                    .enable(policyTable.getEnabled())
                    .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                    .retrySuccessfulPeriodInSec(retrySuccessfulPeriodBox.getLongValue())
                    .retryFailedPeriodInSec(retryFailedPeriodBox.getLongValue())
                    .build();
        }
    }
}

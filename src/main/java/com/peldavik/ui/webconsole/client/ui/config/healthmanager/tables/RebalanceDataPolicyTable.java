/*
 * Builds the settings form for the data rebalance health policy: the shared PolicyTable supplies
 * the title and enable checkbox, and below it sit a maintenance-window switch, a fixed list of
 * usage-band fractions and two retry periods. setData stores the loaded policy, or null, and fills
 * the widgets from it or from the defaults. hasChanges compares the widgets against that same
 * baseline, and getPolicy turns the widgets back into a policy object. The stored data field is
 * the state these methods share: it picks the comparison baseline and decides whether an unset,
 * disabled table yields null.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ListBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.healthmanager.RebalanceDataPolicy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/*
 * UI Table Compound Widget for {@link RebalanceDataPolicy} Configuration
 */
public class RebalanceDataPolicyTable extends Composite implements HasPolicyTable<RebalanceDataPolicy> {

    /**
     * GWT.create generates the message implementation from the annotated interface below, so the
     * default texts are used where no translation exists.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Shared default policy: it fills the widgets when no policy is loaded, serves as the
     * comparison baseline in that case, and supplies the default values quoted in each item's
     * note.
     */
    private static final RebalanceDataPolicy DEFAULT_CONFIG = RebalanceDataPolicy.getDefault();
    /**
     * Formats a fraction to at most one decimal so a float can be compared as text with the list
     * box option values. Rounding hides float noise: 0.2f is stored as roughly 0.2000000030 but
     * compares on its one-decimal form.
     */
    private static final NumberFormat ONE_DEZIMAL_FORMAT = NumberFormat.getFormat("#.#");
    /**
     * Maps each display label to a fraction string. A LinkedHashMap keeps insertion order, so the
     * list box shows the options from 10% to 50% in the order they are put below.
     */
    private static final LinkedHashMap<String, String> KEEP_USAGE_WITHIN_BAND_VALUES;
    static {
        KEEP_USAGE_WITHIN_BAND_VALUES = new LinkedHashMap<String, String>();
        KEEP_USAGE_WITHIN_BAND_VALUES.put("Very balanced (10%)", "0.1");
        KEEP_USAGE_WITHIN_BAND_VALUES.put("Balanced (20%)", "0.2");
        KEEP_USAGE_WITHIN_BAND_VALUES.put("Balanced (30%)", "0.3");
        KEEP_USAGE_WITHIN_BAND_VALUES.put("Balanced (40%)", "0.4");
        KEEP_USAGE_WITHIN_BAND_VALUES.put("Unbalanced (50%)", "0.5");
    }
    /**
     * Contains the messages used in this UI component.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Rebalance Data")
        @Description("Title")
        String dataRebalancePolicy();

        @DefaultMessage("Data device fills can become unbalanced. Regularly check all data devices and start REBALANCE tasks for the data devices.")
        @Description("Item notice")
        String dataRebalancePolicyNote();

        @DefaultMessage("Max allowed difference between the emptiest and fullest device to trigger a REBALANCE task (default: {0})")
        @Description("Item notice")
        String keepUsageWithinBandFractionNote(String defaultValue);

        @DefaultMessage("Minimum time between a successful REBALANCE task and the next try, if the device is still too full (default: {0})")
        @Description("Item notice")
        String rebalanceRetrySuccessfulPeriodNote(String defaultValue);

        @DefaultMessage("Minimum time between a REBALANCE task, which did not move any data, and the next try (default: {0})")
        @Description("Item notice")
        String rebalanceRetryFailedPeriodNote(String defaultValue);
    }

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    private ListBox keepUsageWithinBandFractionListBox;
    private TimeBox retrySuccessfulPeriodBox;
    private TimeBox retryFailedPeriodBox;

    private RebalanceDataPolicy data;

    /**
     * Creates the table for {@link RebalanceDataPolicy}.
     * @param valueBoxWidth width of {@link TimeBox} item in pixel
     * @param width of the item in the PolicyTables
     */
    public RebalanceDataPolicyTable(int valueBoxWidth, int width) {
        // Rows appear in the order they are added below.
        policyTable = new PolicyTable(MESSAGES.dataRebalancePolicy(), MESSAGES.dataRebalancePolicyNote(), width);

        restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        // The switch carries its own label, so its item gets no note text.
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));


        keepUsageWithinBandFractionListBox = new ListBox();
        // Each option's value is the fraction string that getPolicy parses with Float.valueOf and
        // that the comparisons match against.
        for (Map.Entry<String, String> entry : KEEP_USAGE_WITHIN_BAND_VALUES.entrySet()) {
            keepUsageWithinBandFractionListBox.addItem(entry.getKey(), entry.getValue());
        }
        // The note shows the default fraction as a percentage; a default of 0.2, for example,
        // would read 20%.
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(
                MESSAGES.keepUsageWithinBandFractionNote(NumberFormat.getPercentFormat().format(DEFAULT_CONFIG.getKeepUsageWithinBandFraction())),
                null, null, keepUsageWithinBandFractionListBox));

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
     * Resets every widget to the default policy but leaves the stored data alone, so hasChanges
     * still measures against whatever setData last stored.
     */
    @Override
    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
        // If the default fraction matches no option, the list box keeps its current selection.
        setKeepUsageWithinBandFractionListBox(DEFAULT_CONFIG.getKeepUsageWithinBandFraction());
        retrySuccessfulPeriodBox.setValue(DEFAULT_CONFIG.getRetrySuccessfulPeriodInSec());
        retryFailedPeriodBox.setValue(DEFAULT_CONFIG.getRetryFailedPeriodInSec());
    }

    @Override
    public void setData(RebalanceDataPolicy data) {
        // Stored first, because hasChanges and getPolicy use it to tell an unset policy (null)
        // from a loaded one.
        this.data = data;
        if (data == null) {
            setDefaults();
        } else {
            policyTable.setEnableCheckBox(data.isEnable());
            // Reads the same getters that hasChanges compares against, so right after loading the
            // widgets match their baseline.
            restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
            setKeepUsageWithinBandFractionListBox(data.getKeepUsageWithinBandFractionOrDefault());
            retrySuccessfulPeriodBox.setValue(data.getRetrySuccessfulPeriodInSecOrDefault());
            retryFailedPeriodBox.setValue(data.getRetryFailedPeriodInSecOrDefault());
        }
    }

    /**
     * Disables each input individually; the PolicyTable handles read-only mode for its own
     * checkbox.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        policyTable.setReadOnly(readOnly);
        restrictToMaintenanceWindow.setEnabled(!readOnly);
        keepUsageWithinBandFractionListBox.setEnabled(!readOnly);
        retrySuccessfulPeriodBox.setEnabled(!readOnly);
        retryFailedPeriodBox.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        // With no loaded policy the baseline is the default policy. The list box selection is
        // compared with the default fraction in its one-decimal string form.
        if (data == null) {
            return (policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
                    || restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow()
                    || !keepUsageWithinBandFractionListBox.getSelectedValue().equals(ONE_DEZIMAL_FORMAT.format(DEFAULT_CONFIG.getKeepUsageWithinBandFraction()))
                    || !Objects.equals(retrySuccessfulPeriodBox.getLongValue(), DEFAULT_CONFIG.getRetrySuccessfulPeriodInSec())
                    || !Objects.equals(retryFailedPeriodBox.getLongValue(), DEFAULT_CONFIG.getRetryFailedPeriodInSec()));
        } else {
            // Non-short-circuit | evaluates every comparison; the leading false only lets each
            // term start with an operator.
            return  (false
                    | data.isEnable() != policyTable.getEnabled()
                    | data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue()
                    | !ONE_DEZIMAL_FORMAT.format(data.getKeepUsageWithinBandFractionOrDefault()).equals(keepUsageWithinBandFractionListBox.getSelectedValue())
                    | !Objects.equals(data.getRetrySuccessfulPeriodInSecOrDefault(), retrySuccessfulPeriodBox.getLongValue())
                    | !Objects.equals(data.getRetryFailedPeriodInSecOrDefault(), retryFailedPeriodBox.getLongValue()));
        }
    }

    @Override
    public RebalanceDataPolicy getPolicy() {
        // An unset policy that stays disabled is reported as null, so merely viewing the table
        // creates nothing. Once a policy is loaded, or the checkbox is ticked, a full policy is
        // built from the widgets.
        if (data == null && !policyTable.getEnabled()) {
            return null;
        } else {
            return new RebalanceDataPolicy.Builder()
                    .enable(policyTable.getEnabled())
                    .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                    .keepUsageWithinBandFraction(Float.valueOf(keepUsageWithinBandFractionListBox.getSelectedValue()))
                    .retrySuccessfulPeriodInSec(retrySuccessfulPeriodBox.getLongValue())
                    .retryFailedPeriodInSec(retryFailedPeriodBox.getLongValue())
                    .build();
        }
    }

    /**
     * Selects the first option whose value equals the fraction in one-decimal form, and the loop
     * stops at that match. With no match the selection is left as it was.
     */
    private void setKeepUsageWithinBandFractionListBox(float value) {
        for (int i = 0; i < keepUsageWithinBandFractionListBox.getItemCount(); i++) {
            if (keepUsageWithinBandFractionListBox.getValue(i).equals(ONE_DEZIMAL_FORMAT.format(value))) {
                keepUsageWithinBandFractionListBox.setSelectedIndex(i);
                break;
            }
        }
    }
}

/*
 * Edits a TieringPolicy with a PolicyTable that holds an enable checkbox, a maintenance-window
 * switch and an interval TimeBox, in the same way as the scrub table. setData keeps the loaded
 * policy as a baseline and fills the widgets from it, or from TieringPolicy defaults when it is
 * null. hasChanges diffs the widgets against that baseline, or against the defaults when it is
 * null, and getPolicy assembles a new policy from the widgets. The stored policy stays null until
 * setData receives a non-null value.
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
import com.peldavik.ui.webconsole.shared.healthmanager.TieringPolicy;

import java.util.Objects;

public class TieringPolicyTable extends Composite implements HasPolicyTable<TieringPolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Tiering")
        @Description("Title")
        String tieringPolicy();

        @DefaultMessage("Regularly run TIERING tasks. A TIERING task is an optimized ENFORCE_PLACEMENT task, which only enforces placement policy refinements that filter on last-access time.")
        @Description("Item notice")
        String tieringPolicyNote();

        @DefaultMessage("Time between a successful TIERING and the scheduling of a new task (default: {0})")
        @Description("Item notice")
        String intervalInSecTieringNote(String param);
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Supplies the values for setDefaults, the baseline for hasChanges when data is null, and the
     * default interval shown in the interval note.
     */
    private static final TieringPolicy DEFAULT_CONFIG = TieringPolicy.getDefault();

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    private TimeBox intervalInSecTiering;
    /**
     * Policy from the last setData call; it is never modified here, only read as the reference for
     * hasChanges and getPolicy.
     */
    private TieringPolicy data;

    public TieringPolicyTable(int valueBoxWidth, int policyTableWidth) {
        this.policyTable = new PolicyTable(
                MESSAGES.tieringPolicy(),
                MESSAGES.tieringPolicyNote(),
                policyTableWidth
        );

        this.restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));

        // The second TimeBox flag is true here, unlike the interval box in the scrub table; the
        // other flags match.
        this.intervalInSecTiering = new TimeBox(false, true, true, true, true);
        intervalInSecTiering.getValueBoxElement().getStyle().setWidth(valueBoxWidth, Style.Unit.PX);
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(
                MESSAGES.intervalInSecTieringNote(Tools.formatSeconds(DEFAULT_CONFIG.getIntervalInSec(), false)),
                null, null, intervalInSecTiering)
        );

        // initWidget must run before the Composite is used; it wraps the finished PolicyTable as
        // the root.
        this.initWidget(policyTable);
    }

    @Override
    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
        intervalInSecTiering.setValue(DEFAULT_CONFIG.getIntervalInSec());
    }

    @Override
    public void setData(TieringPolicy data) {
        this.data = data;

        // A null policy shows the defaults but leaves data null, so later hasChanges and getPolicy
        // calls still see that nothing was loaded.
        if (data == null) {
            setDefaults();
            return;
        }

        policyTable.setEnableCheckBox(data.isEnable());
        // The OrDefault getters here match those used in hasChanges, so reloading the same policy
        // yields no reported changes.
        this.restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
        this.intervalInSecTiering.setValue(data.getIntervalInSecOrDefault());
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        policyTable.setReadOnly(isReadOnly);
        restrictToMaintenanceWindow.setEnabled(!isReadOnly);
        // All three widgets are toggled on each call, which keeps them in step in both directions.
        intervalInSecTiering.setEnabled(!isReadOnly);
    }

    @Override
    public boolean hasChanges() {
        boolean changes = false;

        if (data == null) {
            // With no loaded policy, each widget is checked against its default; one difference,
            // such as a changed interval, is enough to make the result true.
            changes |= policyTable.getEnabled() != DEFAULT_CONFIG.isEnable();
            changes |= restrictToMaintenanceWindow.getValue() != DEFAULT_CONFIG.isRestrictToMaintenanceWindow();
            changes |= !Objects.equals(intervalInSecTiering.getLongValue(), DEFAULT_CONFIG.getIntervalInSec());
        } else {
            changes |= data.isEnable() != policyTable.getEnabled();
            changes |= data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue();
            // Objects.equals is used because the interval values are boxed; == would compare
            // references, and a null would not throw.
            changes |= !Objects.equals(data.getIntervalInSecOrDefault(), intervalInSecTiering.getLongValue());
        }

        return changes;
    }

    @Override
    public TieringPolicy getPolicy() {
        // Returns null only when nothing was loaded and the user leaves the policy disabled; a
        // loaded policy that is now disabled is still returned.
        if (data == null && !policyTable.getEnabled()) {
            return null;
        }

        return new TieringPolicy.Builder()
                .enable(policyTable.getEnabled())
                .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                .intervalInSec(intervalInSecTiering.getLongValue())
                .build();
    }

}

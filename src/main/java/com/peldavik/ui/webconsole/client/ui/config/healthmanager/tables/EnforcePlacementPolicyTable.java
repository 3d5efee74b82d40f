/*
 * Builds the settings form for an EnforcePlacementPolicy inside a PolicyTable. The form has an
 * enable checkbox, a maintenance-window switch, an on-demand switch with its own notice row, and
 * an interval switch that shows or hides a time box. setData loads a policy into the widgets, or
 * the defaults when given null, and keeps it in data. hasChanges compares the widgets with that
 * stored policy, or with the defaults when none is stored, and getPolicy builds a fresh policy
 * from the widgets. Calling setData or setDefaults first puts the widgets in the known state that
 * hasChanges measures against.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.healthmanager.EnforcePlacementPolicy;

import java.util.Objects;

public class EnforcePlacementPolicyTable extends Composite implements HasPolicyTable<EnforcePlacementPolicy> {

    /**
     * GWT.create generates the implementation of this Messages interface; each method returns its
     * DefaultMessage text unless a localized one is supplied.
     */
    public static interface WidgetMessages  extends Messages {
        @DefaultMessage("Placement")
        @Description("Title")
        String placementPolicy();

        @DefaultMessage("Regularly run ENFORCE_PLACEMENT tasks to ensure that files and volumes are placed according to their policies.")
        @Description("Item notice")
        String placementPolicyNote();

        @DefaultMessage("Run ENFORCE_PLACEMENT tasks on demand")
        String onDemand();

        @DefaultMessage("Run ENFORCE_PLACEMENT tasks when files are not conforming to their failure domain placement policy")
        String enableOnDemandNotice();

        @DefaultMessage("Run ENFORCE_PLACEMENT tasks periodically")
        String enableInterval();

        @DefaultMessage("Time between a successful ENFORCE_PLACEMENT and the scheduling of a new task")
        @Description("Item notice")
        String intervalInSecPlacementNote();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final EnforcePlacementPolicy DEFAULT_CONFIG = EnforcePlacementPolicy.getDefault();
    /**
     * The interval switch default is kept apart from DEFAULT_CONFIG. setDefaults and the null
     * branch of hasChanges both read this constant, so a freshly defaulted form reports no
     * changes.
     */
    private static final boolean DEFAULT_ENABLE_INTERVAL_SWITCH = false;

    private PolicyTable policyTable;
    private SwitchEntry restrictToMaintenanceWindow;
    private SwitchEntry enableOnDemandPlacementSwitch;
    private SwitchEntry enableIntervalPlacementSwitch;
    private TimeBox intervalInSecPlacement;
    /**
     * Holds the policy last passed to setData. Null means nothing is stored, which makes
     * hasChanges compare against defaults and lets getPolicy return null while the table is
     * disabled.
     */
    private EnforcePlacementPolicy data;

    public EnforcePlacementPolicyTable(int valueBoxWidth, int policyTableWidth) {
        policyTable = new PolicyTable(
                MESSAGES.placementPolicy(),
                MESSAGES.placementPolicyNote(),
                policyTableWidth);

        restrictToMaintenanceWindow = new SwitchEntry(SharedMessages.MESSAGES.scheduleTasks());
        restrictToMaintenanceWindow.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem(null, null, null, restrictToMaintenanceWindow));
        enableOnDemandPlacementSwitch = new SwitchEntry(MESSAGES.onDemand());
        enableOnDemandPlacementSwitch.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem("", null, "", enableOnDemandPlacementSwitch));
        // The notice is added as a separate row and its handle is kept so the on-demand switch can
        // toggle its visibility.
        FlexTableExtended enableOnDemandComment = policyTable.addPolicyItem(new PolicyTable.PolicyItem(
            MESSAGES.enableOnDemandNotice(), null, "", null));
        // Shows the notice row only while on-demand is switched on; the anonymous class can
        // capture the local row because it is never reassigned.
        enableOnDemandPlacementSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            public void update(Boolean enabled) {
                enableOnDemandComment.setVisible(enabled);
            }
        });
        enableIntervalPlacementSwitch = new SwitchEntry(MESSAGES.enableInterval());
        enableIntervalPlacementSwitch.getLabel().setStyleName(APPStyle.getCss().label14_16_R());
        policyTable.addPolicyItem(new PolicyTable.PolicyItem("", null, "", enableIntervalPlacementSwitch));
        intervalInSecPlacement = new TimeBox(false, false, true, true, true);
        // The box width comes from the constructor's valueBoxWidth argument.
        intervalInSecPlacement.getValueBoxElement().getStyle().setWidth(valueBoxWidth, Style.Unit.PX);
        FlexTableExtended intervalInSecPlacementItem = policyTable.addPolicyItem(
                new PolicyTable.PolicyItem(MESSAGES.intervalInSecPlacementNote(), null, null, intervalInSecPlacement));
        // Hides the whole interval row, box and note, while periodic runs are switched off.
        enableIntervalPlacementSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            public void update(Boolean enabled) {
                intervalInSecPlacementItem.setVisible(enabled);
            }
        });

        // Composite needs initWidget before it can be attached, so it runs only after every item
        // has been added.
        initWidget(policyTable);
    }

    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(DEFAULT_CONFIG.isRestrictToMaintenanceWindow());
        enableOnDemandPlacementSwitch.setSwitchOn(DEFAULT_CONFIG.isOnDemand(), true);
        enableIntervalPlacementSwitch.setSwitchOn(DEFAULT_ENABLE_INTERVAL_SWITCH, true);
        // Clears the interval box; the cast tells Java which setValue to call for a null.
        intervalInSecPlacement.setValue((Long) null);
    }

    public void setData(EnforcePlacementPolicy data) {
        // data is stored before the null check, so passing null also drops any policy that was
        // loaded earlier.
        this.data = data;
        if(data == null) {
            setDefaults();
            return;
        }
        policyTable.setEnableCheckBox(data.isEnable());
        restrictToMaintenanceWindow.setSwitchOn(data.isRestrictToMaintenanceWindowOrDefault());
        enableOnDemandPlacementSwitch.setSwitchOn(data.isOnDemandOrDefault(), true);
        // The switch is on only for a non-null, positive interval. For example, 3600 turns it on,
        // and 0 or null turns it off.
        enableIntervalPlacementSwitch.setSwitchOn(data.getIntervalInSec() != null
                && (data.getIntervalInSec() > 0),
            true);
        // The box is filled from getIntervalInSecOrDefault even when the switch is off, so a
        // hidden box can still hold a value.
        intervalInSecPlacement.setValue(data.getIntervalInSecOrDefault());
    }

    /**
     * Only the enabled state of the inputs changes; row visibility stays as the switches left it.
     */
    public void setReadOnly(boolean readOnly) {
        policyTable.setReadOnly(readOnly);
        restrictToMaintenanceWindow.setEnabled(!readOnly);
        enableOnDemandPlacementSwitch.setEnabled(!readOnly);
        enableIntervalPlacementSwitch.setEnabled(!readOnly);
        intervalInSecPlacement.setEnabled(!readOnly);
    }

    public boolean hasChanges() {
        if(data == null) {
            // Ternary binds after the && chain: if every switch still matches its default, a
            // change means the time box is no longer empty; otherwise any differing switch counts
            // as a change.
            return policyTable.getEnabled() == DEFAULT_CONFIG.isEnable()
                    && restrictToMaintenanceWindow.getValue() == DEFAULT_CONFIG.isRestrictToMaintenanceWindow()
                    && enableOnDemandPlacementSwitch.getValue() == DEFAULT_CONFIG.isOnDemand()
                    && enableIntervalPlacementSwitch.getValue() == DEFAULT_ENABLE_INTERVAL_SWITCH
                    ? !Objects.equals(intervalInSecPlacement.getLongValue(), (Long) null)
                    : true;
        }
        // The non-short-circuit | evaluates every comparison, and the leading false only seeds the
        // chain. With the switch on, the raw stored interval is compared with the box. For
        // example, stored null and box 600 counts as a change. With the switch off, only a stored
        // null interval counts as unchanged.
        return false
                | (data.isEnable() != policyTable.getEnabled())
                | (data.isRestrictToMaintenanceWindowOrDefault() != restrictToMaintenanceWindow.getValue())
                | (data.isOnDemandOrDefault() != enableOnDemandPlacementSwitch.getValue())
                | (enableIntervalPlacementSwitch.getValue() ?
                        !Objects.equals(data.getIntervalInSec(), intervalInSecPlacement.getLongValue())
                        : !Objects.equals(data.getIntervalInSec(), (Long) null));
    }

    public EnforcePlacementPolicy getPolicy() {
        // With nothing stored and the checkbox off, no policy is produced at all.
        if(data == null && !policyTable.getEnabled()) {
            return null;
        }
        return new EnforcePlacementPolicy.Builder()
                .enable(policyTable.getEnabled())
                .restrictToMaintenanceWindow(restrictToMaintenanceWindow.getValue())
                .onDemand(enableOnDemandPlacementSwitch.getValue())
                .intervalInSec(enableIntervalPlacementSwitch.getValue() ?
                    (Objects.equals(intervalInSecPlacement.getLongValue(), (long) 0) ?
                            null : intervalInSecPlacement.getLongValue())
                    : null)
                .build();
    }

}

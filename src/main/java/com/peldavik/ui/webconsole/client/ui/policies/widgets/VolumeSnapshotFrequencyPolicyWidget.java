/*
 * Edits a volume snapshot frequency policy as a titled block holding one time box for the
 * interval, plus a delete control. createPolicyWidget builds this block and assigns the
 * snapshotIntervalField and deleteLabel fields that setData, setDefaults, getPolicy and
 * addRemoveClickObserver use. Intervals go into the box as seconds and come back out by parsing
 * the box's string value. An empty box falls back to the shared default policy's interval.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;
import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.SMALL_BOX_WIDTH;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.VolumeSnapshotFrequencyPolicy;

import java.util.concurrent.TimeUnit;

public class VolumeSnapshotFrequencyPolicyWidget extends PolicyWidget implements PolicyGeneric<VolumeSnapshotFrequencyPolicy> {
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * One day, which TimeUnit converts to 86400 seconds; setDefaults puts this value in the box.
     */
    private static final long SNAPSHOT_INTERVAL_RECOMMENDED_SEC = TimeUnit.DAYS.toSeconds(1);
    private DeleteLabel deleteLabel;
    private TimeBox snapshotIntervalField;

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> visibilityObserver) {
        // Forwards delete-control clicks to the observer; deleteLabel is assigned in
        // createPolicyWidget.
        return deleteLabel.registerObserver(visibilityObserver);
    }

    @Override
    public void setData(VolumeSnapshotFrequencyPolicy data) {
        // A null policy or a null interval leaves the box unchanged.
        if (data == null) {
            return;
        }
        if (data.getIntervalInSec() != null) {
            snapshotIntervalField.setValue(data.getIntervalInSec());
        }
    }

    @Override
    public void setDefaults() {
        snapshotIntervalField.setValue(SNAPSHOT_INTERVAL_RECOMMENDED_SEC);
    }

    @Override
    public void showOperator(boolean visible) {
    }

    @Override
    public void setOperatorValue(String operator) {
    }

    @Override
    public String validate() {
        // No check is made here.
        return null;
    }

    @Override
    public VolumeSnapshotFrequencyPolicy getPolicy() {
        final VolumeSnapshotFrequencyPolicy.Builder builder = new VolumeSnapshotFrequencyPolicy.Builder();
        // A null or empty box string falls back to the default policy's interval; otherwise the
        // string is parsed as an int, so "3600" gives 3600 seconds.
        builder.intervalInSec(!Strings.isNullOrEmpty(snapshotIntervalField.getValue()) ?
                Integer.parseInt(snapshotIntervalField.getValue()) : DefaultPolicies
                .VOLUME_SNAPSHOT_FREQUENCY.getIntervalInSecAsPrimitive());
        return builder.build();
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        // The style argument is not consulted; every style gets this block layout.
        deleteLabel = new DeleteLabel();
        final PolicyConfigBlockStyleEntryCell entryCell = new PolicyConfigBlockStyleEntryCell(
                MESSAGES.policyTitle(), MESSAGES.policyDescription(), deleteLabel);
        final FlexTableExtended mainTable = new FlexTableExtended(0);
        entryCell.addWidget(mainTable);

        snapshotIntervalField = new TimeBox(false, false, true, true, false);
        // Narrows only the inner value box to the dialog's small box width in pixels.
        snapshotIntervalField.getValueBoxElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);

        // Pairs the item label with the time box, aligned to the dialog's first-column width.
        DialogBoxEntry entry = new DialogBoxEntry(MESSAGES.itemLabel(), snapshotIntervalField, FIRST_COLUMN_WIDTH);
        mainTable.setWidget(0, 0, entry);
        return entryCell;
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Volume metadata snapshot frequency")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("Create snapshot every")
        String itemLabel();
    }
}

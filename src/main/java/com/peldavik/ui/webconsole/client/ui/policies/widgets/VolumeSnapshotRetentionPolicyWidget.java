/*
 * Turns a VolumeSnapshotRetentionPolicy into a single TimeBox entry and back. createPolicyWidget
 * builds the delete label and the field, so it must run before the other methods, which
 * dereference both. setData and setDefaults write a lifetime in seconds into the field, and
 * getPolicy reads the text back through the policy builder. validate reports no error and the
 * operator methods do nothing.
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
import com.peldavik.ui.webconsole.shared.policies.VolumeSnapshotRetentionPolicy;

import java.util.concurrent.TimeUnit;

/**
 * Edits the snapshot lifetime of a VolumeSnapshotRetentionPolicy in seconds; the style argument is
 * ignored and the block layout is always used.
 */
public class VolumeSnapshotRetentionPolicyWidget extends PolicyWidget implements PolicyGeneric<VolumeSnapshotRetentionPolicy> {
    /**
     * GWT.create generates the WidgetMessages implementation, whose default texts supply the
     * title, the empty description and the row label.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Recommended lifetime of three days, 259200 seconds, used by setDefaults.
     */
    private static final long SNAPSHOT_LIFETIME_RECOMMENDED_SEC = TimeUnit.DAYS.toSeconds(3);
    /**
     * Set by createPolicyWidget; addRemoveClickObserver needs it to be non-null.
     */
    private DeleteLabel deleteLabel;
    private TimeBox snapshotLifetimeField;

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> visibilityObserver) {
        // Remove clicks on the delete label reach the caller through this observer; called before
        // createPolicyWidget, it throws NullPointerException.
        return deleteLabel.registerObserver(visibilityObserver);
    }

    @Override
    public void setData(VolumeSnapshotRetentionPolicy data) {
        if (data == null) {
            return;
        }
        // A policy without a lifetime keeps whatever the field shows.
        if (data.getLifetimeInSec() != null) {
            snapshotLifetimeField.setValue(data.getLifetimeInSec());
        }
    }

    @Override
    public void setDefaults() {
        // Writes 259200 into the field; this constant is separate from the DefaultPolicies
        // lifetime that getPolicy uses when the field is empty.
        snapshotLifetimeField.setValue(SNAPSHOT_LIFETIME_RECOMMENDED_SEC);
    }

    @Override
    public void showOperator(boolean visible) {
    }

    @Override
    public void setOperatorValue(String operator) {
    }

    @Override
    public String validate() {
        // Null means nothing to report, so the parse in getPolicy is the only check on the field's
        // text.
        return null;
    }

    @Override
    public VolumeSnapshotRetentionPolicy getPolicy() {
        // Only the lifetime is set on this builder.
        final VolumeSnapshotRetentionPolicy.Builder builder = new VolumeSnapshotRetentionPolicy.Builder();
        // An empty field falls back to the shared default lifetime; other text is parsed as a
        // decimal int and a non-number throws NumberFormatException.
        builder.lifetimeInSec(!Strings.isNullOrEmpty(snapshotLifetimeField.getValue()) ?
                Integer.parseInt(snapshotLifetimeField.getValue()) : DefaultPolicies
                .VOLUME_SNAPSHOT_RETENTION.getLifetimeInSecAsPrimitive());
        return builder.build();
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        deleteLabel = new DeleteLabel();
        final PolicyConfigBlockStyleEntryCell entryCell = new PolicyConfigBlockStyleEntryCell(
                MESSAGES.policyTitle(), MESSAGES.policyDescription(), deleteLabel);
        final FlexTableExtended mainTable = new FlexTableExtended(0);
        entryCell.addWidget(mainTable);

        // Built here, so the other methods need createPolicyWidget to have run first.
        snapshotLifetimeField = new TimeBox(false, false, true, true, false);
        // The width goes on the inner value box element, fixing the text input at SMALL_BOX_WIDTH
        // pixels.
        snapshotLifetimeField.getValueBoxElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);

        // Pairs the Lifetime label with the field, label column FIRST_COLUMN_WIDTH wide, as the
        // only entry in row 0 of mainTable.
        DialogBoxEntry entry = new DialogBoxEntry(MESSAGES.lifetime(), snapshotLifetimeField, FIRST_COLUMN_WIDTH);
        mainTable.setWidget(0, 0, entry);
        return entryCell;
    }

    /**
     * Default texts for this widget; policyDescription is deliberately empty.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Volume metadata snapshot lifetime")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("Lifetime")
        String lifetime();
    }
}

/*
 * Edits an fsync behavior policy with one list box whose items stand for the Mode constants.
 * createPolicyWidget creates the delete label and list box. It must run before
 * addRemoveClickObserver, setDefaults, setData or getPolicy, because each of those uses the fields
 * it sets. setDefaults and setData select an item by Mode name, and getPolicy turns the selected
 * item value back into a Mode with valueOf. validate always returns null, and the operator methods
 * do nothing.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.FsyncBehaviorPolicy;
import com.peldavik.ui.webconsole.shared.policies.FsyncBehaviorPolicy.Mode;

/**
 * Edits an FsyncBehaviorPolicy through a single list box of Mode values.
 */
public class FsyncBehaviorPolicyWidget extends PolicyWidget
        implements PolicyGeneric<FsyncBehaviorPolicy> {

    public static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    /**
     * Both fields stay null until createPolicyWidget assigns them.
     */
    private DeleteLabel deleteLabel;
    private ListBoxExtended fsyncBehaviorListBox;

    @Override
    public HandlerRegistration addRemoveClickObserver(
            Observer<Void> deleteLabelObserver) {
        // The returned registration lets the caller detach its observer from the delete label
        // later.
        return deleteLabel.registerObserver(deleteLabelObserver);
    }

    @Override
    public void setDefaults() {
        // The selection works because the default Mode's name() equals the value stored for that
        // item when the list box was filled.
        fsyncBehaviorListBox
                .setSelectedValue(DefaultPolicies.FSYNC_BEHAVIOR.getMode().name());
    }

    /**
     * A null policy or null mode leaves the current selection unchanged.
     */
    @Override
    public void setData(FsyncBehaviorPolicy policy) {
        if (policy == null) {
            return;
        }

        // A null mode is skipped, because calling name() on it would throw a NullPointerException.
        if (policy.getMode() != null) {
            fsyncBehaviorListBox.setSelectedValue(policy.getMode().name());
        }
    }

    @Override
    public String validate() {
        return null;
    }

    /**
     * The list box stores Mode.name() as each item's value, so valueOf gets back the enum
     * constant. This throws if nothing is selected.
     */
    @Override
    public FsyncBehaviorPolicy getPolicy() {
        return new FsyncBehaviorPolicy.Builder().mode(
                FsyncBehaviorPolicy.Mode.valueOf(fsyncBehaviorListBox.getSelectedValueAsString()))
                .build();
    }

    /**
     * There is no operator control in this widget, so showing or hiding one has no effect.
     */
    @Override
    public void showOperator(boolean show) {}

    /**
     * No operator is stored, so the id is ignored.
     */
    @Override
    public void setOperatorValue(String id) {}

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell horizontalNestedPanel =
                new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
                        MESSAGES.policyDescription(), deleteLabel);

        FlexTableExtended optionsFlexTable = new FlexTableExtended(0);
        horizontalNestedPanel.addWidget(optionsFlexTable);

        fsyncBehaviorListBox = new ListBoxExtended();
        // The form and policy list-box styles are both added, so the box gets the combined look of
        // both.
        fsyncBehaviorListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        fsyncBehaviorListBox
                .addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        // Each label is the lower-cased name with underscores turned into spaces, and the item
        // value is the exact enum name used by setSelectedValue and getPolicy.
        for (Mode mode : Mode.values()) {
            fsyncBehaviorListBox.addItem(
                    mode.name().toLowerCase().replaceAll("_", " "), mode.name());
        }

        // Only one row is added, holding the labelled mode selector in column zero.
        optionsFlexTable.setWidget(0, 0, new DialogBoxEntry(
                MESSAGES.behaviorMode(), fsyncBehaviorListBox, FIRST_COLUMN_WIDTH));

        return horizontalNestedPanel;
    }

    /**
     * GWT generates the implementation, and each method returns its DefaultMessage text unless a
     * translation replaces it.
     */
    public static interface WidgetMessages extends Messages {
        @Messages.DefaultMessage("Fsync behavior")
        public String policyTitle();

        @Messages.DefaultMessage("")
        public String policyDescription();

        @Messages.DefaultMessage("Behavior mode")
        public String behaviorMode();
    }
}

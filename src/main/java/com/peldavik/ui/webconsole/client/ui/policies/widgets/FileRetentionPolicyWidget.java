/*
 * Builds the editor for a file retention policy: one on/off switch per retention property and a
 * default duration box, inside a titled block with a delete label. The map and fields are created
 * in createPolicyWidget, so they are null until it has run. setDefaults and setData push values
 * into the switches and the box, then reapply the rule that RETAIN_UNTIL forces IMMUTABLE on and
 * locks it. getPolicy reads them back into a FileRetentionPolicy. initialImmutableValue is shared
 * between the RETAIN_UNTIL handler and handlePropertyWidgetChanges, so that IMMUTABLE's earlier
 * state can come back when RETAIN_UNTIL is turned off.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;
import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.SMALL_BOX_WIDTH;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.FileRetentionPolicy;
import com.peldavik.ui.webconsole.shared.policies.FileRetentionPolicy.RetentionProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nullable;

public class FileRetentionPolicyWidget extends PolicyWidget
        implements PolicyGeneric<FileRetentionPolicy> {

    public static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    /**
     * Holds one SwitchEntry for every RetentionProperty constant, filled by createSwitch.
     * handlePropertyWidgetChanges looks up the RETAIN_UNTIL and IMMUTABLE keys directly, so both
     * must be present.
     */
    Map<RetentionProperty, SwitchEntry> propertyMap;
    private DeleteLabel deleteLabel;
    private TimeBox defaultRetentionDurationInSField;

    // IMMUTABLE value from before RETAIN_UNTIL was switched on, restored when RETAIN_UNTIL is off
    private Boolean initialImmutableValue;

    @Override
    public HandlerRegistration addRemoveClickObserver(
            Observer<Void> deleteLabelObserver) {
        return deleteLabel.registerObserver(deleteLabelObserver);
    }

    @Override
    public void setDefaults() {
        List<RetentionProperty> defaultProperties =
                DefaultPolicies.FILE_RETENTION.getProperties();

        // A switch is on only when its property is in the default list; a null or empty list turns
        // every switch off.
        for (Entry<RetentionProperty, SwitchEntry> entry : propertyMap
                .entrySet()) {
            entry.getValue().setSwitchOn(defaultProperties != null
                    && !defaultProperties.isEmpty()
                    && defaultProperties
                            .contains(entry.getKey()));
        }

        // Clearing the saved value first means that, with RETAIN_UNTIL off, IMMUTABLE keeps the
        // state just set instead of a value remembered from earlier editing.
        initialImmutableValue = null;
        handlePropertyWidgetChanges();

        defaultRetentionDurationInSField
                .setValue(DefaultPolicies.FILE_RETENTION.getDefaultRetentionDurationInS());
    }

    @Override
    public void setData(FileRetentionPolicy policy) {
        if (policy == null) {
            return;
        }

        List<RetentionProperty> properties = policy.getProperties();

        // Same matching as setDefaults: a property absent from the policy, or a null property
        // list, leaves its switch off.
        for (Entry<RetentionProperty, SwitchEntry> entry : propertyMap
                .entrySet()) {
            entry.getValue()
                    .setSwitchOn(properties != null && !properties.isEmpty()
                            && properties.contains(entry.getKey()));
        }

        initialImmutableValue = null;
        handlePropertyWidgetChanges();

        // A null duration leaves the box untouched, so whatever it held before, such as a value
        // from setDefaults, stays.
        if (policy.getDefaultRetentionDurationInS() != null) {
            defaultRetentionDurationInSField
                    .setValue(policy.getDefaultRetentionDurationInS());
        }
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public FileRetentionPolicy getPolicy() {
        FileRetentionPolicy.Builder builder =
                new FileRetentionPolicy.Builder();
        List<RetentionProperty> properties = new ArrayList<>();
        for (Entry<RetentionProperty, SwitchEntry> entry : propertyMap
                .entrySet()) {
            // IMMUTABLE is forced on while RETAIN_UNTIL is on, so both end up in the list
            // together.
            if (entry.getValue().getValue()) {
                properties.add(entry.getKey());
            }
        }
        // With no switch on, the builder gets no properties call at all rather than an empty list.
        if (!properties.isEmpty()) {
            builder.properties(properties);
        }

        // The text is read with Long.parseLong, which throws NumberFormatException for anything
        // but a decimal integer. An empty box falls back to the default policy's duration.
        if (!Strings.isNullOrEmpty(defaultRetentionDurationInSField.getValue())) {
            builder.defaultRetentionDurationInS(Long
                    .parseLong(defaultRetentionDurationInSField.getValue()));
        } else {
            builder.defaultRetentionDurationInS(DefaultPolicies.FILE_RETENTION.getDefaultRetentionDurationInS());
        }

        return builder.build();
    }

    @Override
    public void showOperator(boolean show) {}

    @Override
    public void setOperatorValue(String id) {}

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        propertyMap = new HashMap<>();

        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell horizontalNestedPanel =
                new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
                        MESSAGES.policyDescription(), deleteLabel);

        FlexTableExtended optionsFlexTable = new FlexTableExtended(0);
        horizontalNestedPanel.addWidget(optionsFlexTable);

        // getRowCount is 0 on the new table, so the switches land in row 0 and the duration entry
        // in row 1.
        int row = optionsFlexTable.getRowCount();
        FlowPanel switchFlowPanel = new FlowPanel();
        // One switch per enum constant, in declaration order, each registered in propertyMap by
        // createSwitch.
        for (RetentionProperty property : RetentionProperty.values()) {
            switchFlowPanel.add(createSwitch(property));
        }

        optionsFlexTable.setWidget(row, 0, new DialogBoxEntry(
                MESSAGES.retentionProperties(), switchFlowPanel, FIRST_COLUMN_WIDTH));

        row = optionsFlexTable.getRowCount();
        FlexTableExtended retentionDurationFlexTable = new FlexTableExtended(0);
        defaultRetentionDurationInSField = new TimeBox(false, false, false, true, true);
        defaultRetentionDurationInSField.getValueBoxElement().getStyle().setWidth(SMALL_BOX_WIDTH, Unit.PX);
        retentionDurationFlexTable.setWidget(0, 0, defaultRetentionDurationInSField);

        retentionDurationFlexTable.setWidget(1, 0, new Label(MESSAGES.defaultRetentionDurationHelptext()));
        retentionDurationFlexTable.getCellFormatter().addStyleName(1, 0,
                APPStyle.getCss().label12_16_M_g());
        // The help text cell is fixed at 300px wide so the text wraps under the duration box.
        retentionDurationFlexTable.getCellFormatter().getElement(1, 0)
                .getStyle().setWidth(300, Unit.PX);

        optionsFlexTable.setWidget(row, 0,
                new DialogBoxEntry(MESSAGES.defaultRetentionDurationInS(),
                        retentionDurationFlexTable, FIRST_COLUMN_WIDTH));

        return horizontalNestedPanel;
    }

    private Widget createSwitch(RetentionProperty property) {
        // The label is the lower-cased constant name, so RETAIN_UNTIL shows as "retain_until".
        SwitchEntry switchEntry = new SwitchEntry(property.name().toLowerCase());
        switchEntry.getElement().getStyle().setPaddingTop(3, Unit.PX);
        switchEntry.getElement().getStyle().setHeight(32, Unit.PX);

        // Only RETAIN_UNTIL gets a change handler; toggling IMMUTABLE or any other switch triggers
        // no rule check.
        if (property == RetentionProperty.RETAIN_UNTIL) {
            switchEntry.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {

                @Override
                public void update(@Nullable Boolean data) {
                    // Turning RETAIN_UNTIL on captures IMMUTABLE's state before it is forced on.
                    // The lookup works even if IMMUTABLE is created after this switch, because the
                    // handler runs only on later user changes, once every switch is in the map.
                    if (data) {
                        // save the IMMUTABLE value before it gets forced on
                        initialImmutableValue = propertyMap
                                .get(RetentionProperty.IMMUTABLE).getValue();
                    }

                    handlePropertyWidgetChanges();
                }

            });
        }

        propertyMap.put(property, switchEntry);

        return switchEntry;
    }

    /**
     * Example: IMMUTABLE is off and the user turns RETAIN_UNTIL on. false is saved, and IMMUTABLE
     * is set on and disabled. When RETAIN_UNTIL is turned off, IMMUTABLE goes back to off and is
     * enabled again. If nothing was saved (null after setData or setDefaults), IMMUTABLE keeps its
     * current state.
     */
    private void handlePropertyWidgetChanges() {
        if (propertyMap.get(RetentionProperty.RETAIN_UNTIL).getValue()) {
            propertyMap.get(RetentionProperty.IMMUTABLE).setSwitchOn(true);
            propertyMap.get(RetentionProperty.IMMUTABLE).setEnabled(false);
        } else {
            if (initialImmutableValue != null) {
                propertyMap.get(RetentionProperty.IMMUTABLE).setSwitchOn(initialImmutableValue);
            }
            propertyMap.get(RetentionProperty.IMMUTABLE).setEnabled(true);
        }
    }

    public static interface WidgetMessages extends Messages {
        @Messages.DefaultMessage("File retention")
        public String policyTitle();

        @Messages.DefaultMessage("")
        public String policyDescription();

        @Messages.DefaultMessage("Retention properties")
        public String retentionProperties();

        @Messages.DefaultMessage("Default retention duration")
        public String defaultRetentionDurationInS();
        
        @Messages.DefaultMessage("if empty the value from xattr peldavik.retention_timestamp will be used")
        public String defaultRetentionDurationHelptext();

        @Messages.DefaultMessage("value from xattr peldavik.retention_timestamp will be used, if defined")
        public String defaultRetentionDurationHelptextForDetails();
    }
}

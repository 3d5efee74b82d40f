/*
 * Builds the editor for the defective-device handling policy on top of PolicyTable: an enable
 * switch plus one integer box for the limit on parallel regenerate tasks, with a danger warning as
 * the placeholder PolicyTable shows while the switch is off. setData records the loaded policy as
 * the baseline, or falls back to the defaults when given null. hasChanges compares the widgets
 * with that baseline, and getPolicy builds a fresh policy from the current widget values.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.IntegerBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.healthmanager.HandleDefectiveDevicesPolicy;

import java.util.Objects;

public class HandleDefectiveDevicesPolicyTable extends Composite implements HasPolicyTable<HandleDefectiveDevicesPolicy> {

    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Shared defaults used for the label text, by setDefaults, and as the comparison baseline
     * whenever no policy has been loaded.
     */
    private final static HandleDefectiveDevicesPolicy DEFAULT_CONFIG = HandleDefectiveDevicesPolicy.getDefault();

    private PolicyTable policyTable;

    private IntegerBox limitMaxTasksBox;
    private FlexTableExtended limitMaxTasksTableItem;

    private HandleDefectiveDevicesPolicy data;

    public HandleDefectiveDevicesPolicyTable() {

        SeverityMessage infoMessage = new SeverityMessage(MESSAGES.disabledHandleDefectiveDevicesWarning(), SeverityMessage.Level.DANGER);
        infoMessage.getElement().getStyle().setPaddingBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

        policyTable = new PolicyTable(MESSAGES.handleDefectiveDevicesPolicy(), MESSAGES.handleDefectiveDevicesPolicyNote(), null, infoMessage, true);

        limitMaxTasksBox = new IntegerBox();
        // The label embeds the default limit through the {0} placeholder; the returned item table
        // is kept so the whole limit row can be hidden while the policy is disabled.
        limitMaxTasksTableItem = policyTable.addPolicyItem(new PolicyTable.PolicyItem(MESSAGES.limitMaxRegenerateTasks(DEFAULT_CONFIG.getLimitMaxTasks()), null, null, limitMaxTasksBox));

        initWidget(policyTable);
    }

    @Override
    public void setDefaults() {
        policyTable.setEnableCheckBox(DEFAULT_CONFIG.isEnable());
        limitMaxTasksBox.setValue(DEFAULT_CONFIG.getLimitMaxTasksOrDefault());
        // Row visibility follows the default enable flag at load time; later toggles go through
        // PolicyTable's switch handler, which hides the whole item table.
        limitMaxTasksTableItem.setVisible(DEFAULT_CONFIG.isEnable());
    }

    @Override
    public void setData(HandleDefectiveDevicesPolicy data) {
        // Stored before the null check so that a null load also clears any earlier baseline;
        // hasChanges and getPolicy then treat the form as unconfigured.
        this.data = data;
        if (data == null) {
            setDefaults();
            return;
        }

        policyTable.setEnableCheckBox(data.isEnable());
        limitMaxTasksBox.setValue(data.getLimitMaxTasksOrDefault());
        limitMaxTasksTableItem.setVisible(data.isEnable());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        policyTable.setReadOnly(readOnly);
        // PolicyTable only records the flag here; its switch picks up the read-only state on the
        // next setEnableCheckBox call, so call this before setData or setDefaults.
        limitMaxTasksBox.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        if (data == null) {
            return policyTable.getEnabled() != DEFAULT_CONFIG.isEnable()
                    || !Objects.equals(limitMaxTasksBox.getValue(), DEFAULT_CONFIG.getLimitMaxTasks());
        }

        // The single | evaluates both comparisons; the result is the same as with ||.
        return data.isEnable() != policyTable.getEnabled()
                | !Objects.equals(data.getLimitMaxTasksOrDefault(), limitMaxTasksBox.getValue());
    }

    @Override
    public HandleDefectiveDevicesPolicy getPolicy() {

        // Returning null follows the HasPolicyTable contract: nothing was loaded and the switch is
        // off, so there is no policy to save.
        if(data == null && !policyTable.getEnabled()){
            return null;
        }

        // The limit is taken from the box as is, which can be null when its text is empty or not a
        // valid integer.
        return new HandleDefectiveDevicesPolicy.Builder().
                enable(policyTable.getEnabled()).
                limitMaxTasks(limitMaxTasksBox.getValue()).
                build();

    }

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Handle Defective Devices")
        @LocalizableResource.Description("Title")
        String handleDefectiveDevicesPolicy();

        @DefaultMessage("If devices are detected to be defective due to I/O errors or stalled I/O, automatically take action.")
        @LocalizableResource.Description("Item notice")
        String handleDefectiveDevicesPolicyNote();

        @DefaultMessage("To ensure that the redundancy of defective devices is regenerated, the \"Handle Defective Devices\" policy must be " +
                "enabled.")
        @LocalizableResource.Description("Item notice")
        String disabledHandleDefectiveDevicesWarning();

        /**
         * The int argument fills {0}, shown as the default limit.
         */
        @DefaultMessage("Limit total number of parallel REGENERATE tasks (default: {0})")
        @LocalizableResource.Description("Item label")
        String limitMaxRegenerateTasks(int maxTasks);


    }

}

/*
 * Shows a policy's file and directory create modes as octal text in two text boxes and turns that
 * text back into integers. createPolicyWidget builds the delete label, the grid and both boxes, so
 * it has to run before the other methods, which all use those fields. setData and setDefaults
 * write integers into the boxes as "0" plus their octal digits, and validate checks the same text
 * that getPolicy later parses in base 8. A blank box is accepted by validate and replaced in
 * getPolicy by the default policy's mode.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;
import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.SMALL_BOX_WIDTH;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.OverrideCreateModePolicy;

/**
 * Edits the file and directory create modes as octal text, for example 420 is shown as "0644".
 */
public class OverrideCreateModePolicyWidget extends PolicyWidget implements
        PolicyGeneric<OverrideCreateModePolicy> {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Override create mode")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("File create mode")
        String windowsCreateMode();

        @DefaultMessage("Directory create mode")
        String windowsDirectoryMode();

        /**
         * The field name fills {0}, so an invalid file mode reports "File create mode must be an
         * octal number".
         */
        @DefaultMessage("{0} must be an octal number")
        String invalidMode(String fieldName);
    }

    public static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    /**
     * Kept as a field because createPolicyWidget reads its row count while adding rows.
     */
    private FlexTableExtended grid;
    /**
     * Holds raw user text; nothing is parsed until validate or getPolicy runs.
     */
    private TextBox fileCreateModeField;
    private TextBox directoryModeField;

    private DeleteLabel deleteLabel;

    @Override
    public HandlerRegistration addRemoveClickObserver(
            Observer<Void> clickObserver) {
        // deleteLabel is assigned only in createPolicyWidget, so registering before the widget is
        // built fails.
        return deleteLabel.registerObserver(clickObserver);
    }

    /**
     * The leading "0" marks the text as octal; Integer.toOctalString adds no prefix, so 493
     * becomes "0755".
     */
    @Override
    public void setData(OverrideCreateModePolicy policy) {
        if (policy == null) {
            return;
        }

        // A null mode leaves the box's current text, so earlier data or defaults stay visible.
        if (policy.getOverrideFileCreateMode() != null) {
            fileCreateModeField.setText("0"
                    + Integer.toOctalString(policy.getOverrideFileCreateMode()));
        }

        // Same conversion as the file mode, for example 511 becomes "0777".
        if (policy.getOverrideDirectoryMode() != null) {
            directoryModeField.setText("0"
                    + Integer.toOctalString(policy.getOverrideDirectoryMode()));
        }
    }

    /**
     * Each field is filled only when the default defines that mode; otherwise the field keeps its
     * text.
     */
    @Override
    public void setDefaults() {
        if (DefaultPolicies.OVERRIDE_CREATE_MODE.getOverrideFileCreateMode() != null) {
            fileCreateModeField.setText("0"
                    + Integer.toOctalString(DefaultPolicies.OVERRIDE_CREATE_MODE
                            .getOverrideFileCreateMode()));
        }
        if (DefaultPolicies.OVERRIDE_CREATE_MODE.getOverrideDirectoryMode() != null) {
            directoryModeField.setText("0"
                    + Integer.toOctalString(DefaultPolicies.OVERRIDE_CREATE_MODE
                            .getOverrideDirectoryMode()));
        }
    }

    @Override
    public String validate() {
        // The file field is checked first, so when both boxes are bad only the file field's
        // message is returned.
        if (!isOctalOrEmpty(fileCreateModeField.getText())) {
            return MESSAGES.invalidMode(MESSAGES.windowsCreateMode());
        }
        if (!isOctalOrEmpty(directoryModeField.getText())) {
            return MESSAGES.invalidMode(MESSAGES.windowsDirectoryMode());
        }
        // Null means both boxes are blank or parse as octal.
        return null;
    }

    private static boolean isOctalOrEmpty(String text) {
        // Blank text counts as valid because getPolicy fills in the default mode for it.
        if (Strings.isNullOrEmpty(text)) {
            return true;
        }
        try {
            // Radix 8 rejects any digit 8 or 9 and text that overflows an int, so "0755" passes as
            // 493 while "0758" makes this return false.
            Integer.parseInt(text, 8);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Fields are parsed in base 8, so the leading "0" written by setData parses to the same value:
     * "0644" gives 420.
     */
    @Override
    public OverrideCreateModePolicy getPolicy() {
        OverrideCreateModePolicy.Builder configBuilder = new OverrideCreateModePolicy.Builder();
        // An empty field falls back to the default mode, which may itself be null.
        if (Strings.isNullOrEmpty(fileCreateModeField.getText())) {
            configBuilder
                    .overrideFileCreateMode(DefaultPolicies.OVERRIDE_CREATE_MODE
                            .getOverrideFileCreateMode());
        } else {
            // Non-octal text such as "0809" or "abc" is rejected by validate, so it does not
            // reach Integer.parseInt here.
            configBuilder.overrideFileCreateMode(Integer.parseInt(
                    fileCreateModeField.getText(), 8));
        }
        // Blank directory text takes the default directory mode, mirroring the file field above.
        if (Strings.isNullOrEmpty(directoryModeField.getText())) {
            configBuilder
                    .overrideDirectoryMode(DefaultPolicies.OVERRIDE_CREATE_MODE
                            .getOverrideDirectoryMode());
        } else {
            // Parsed the same way as the file field, so "0777" becomes 511.
            configBuilder.overrideDirectoryMode(Integer.parseInt(
                    directoryModeField.getText(), 8));
        }
        return configBuilder.build();
    }

    @Override
    public void showOperator(boolean show) {

    }

    @Override
    public void setOperatorValue(String operatorValue) {

    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle configBlockStyle) {
        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell vpanel = new PolicyConfigBlockStyleEntryCell(
                MESSAGES.policyTitle(), MESSAGES.policyDescription(),
                deleteLabel);
        // Starts empty, so the first getRowCount below returns 0.
        grid = new FlexTableExtended(0);
        vpanel.addWidget(grid);

        // Each row index is read from getRowCount just before the widget is placed, so the file
        // mode is put in row 0 and the directory mode in the next row.
        int row = grid.getRowCount();
        fileCreateModeField = new TextBox();
        fileCreateModeField.addStyleName(APPStyle.getCss().inputField());
        fileCreateModeField.addStyleName(APPStyle.getCss()
                .dialogBoxPolicyInputField());
        // Both boxes use the same fixed pixel width and centred text, so the two short mode
        // strings line up in their rows.
        fileCreateModeField.getElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);
        fileCreateModeField.getElement().getStyle()
                .setTextAlign(Style.TextAlign.CENTER);

        // The entry pairs the localized label with the box at the shared first-column width used
        // by the dialog.
        DialogBoxEntry cmField = new DialogBoxEntry(
                MESSAGES.windowsCreateMode(), fileCreateModeField, FIRST_COLUMN_WIDTH);
        grid.setWidget(row, 0, cmField);

        // Row 0 is now filled, so this returns 1 and the directory entry goes beneath the file
        // entry.
        row = grid.getRowCount();
        directoryModeField = new TextBox();
        directoryModeField.addStyleName(APPStyle.getCss().inputField());
        directoryModeField.addStyleName(APPStyle.getCss()
                .dialogBoxPolicyInputField());
        directoryModeField.getElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);
        directoryModeField.getElement().getStyle()
                .setTextAlign(Style.TextAlign.CENTER);

        DialogBoxEntry directoryEntryField = new DialogBoxEntry(
                MESSAGES.windowsDirectoryMode(), directoryModeField, FIRST_COLUMN_WIDTH);

        grid.setWidget(row, 0, directoryEntryField);

        // The returned panel holds the title, the delete label and the grid; the text boxes stay
        // reachable through the fields.
        return vpanel;
    }

}

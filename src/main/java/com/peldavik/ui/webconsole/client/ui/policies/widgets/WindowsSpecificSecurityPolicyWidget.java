/*
 * Maps a WindowsSpecificSecurityPolicy onto four rows of a grid inside a block entry cell: a group
 * selection list, a default group text box and two mode boxes. createPolicyWidget must run first,
 * since it builds every field the other methods use. setData and setDefaults write policy values
 * into the fields, and getPolicy reads them back, taking DefaultPolicies.WINDOWS_SPECIFIC_SECURITY
 * values for empty fields. The default group row is visible only while DEFAULT_GROUP is selected,
 * kept in step both by the list's change handler and by setData through
 * handleWindowsDefaultGroupFieldVisibility.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;
import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.SMALL_BOX_WIDTH;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.WindowsSpecificSecurityPolicy;

/**
 * Edits Windows group selection, default group and the file and directory create modes; the modes
 * are shown and read as octal text.
 */
public class WindowsSpecificSecurityPolicyWidget extends PolicyWidget implements PolicyGeneric<WindowsSpecificSecurityPolicy> {
    /**
     * GWT.create generates the WidgetMessages implementation from the default texts below.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private DeleteLabel deleteLabel;
    /**
     * Row index of the default group entry, kept so its visibility can be switched when the group
     * selection changes.
     */
    private int windowsDefaultGroupRow;
    /**
     * The row visibility follows the group selection, but this field's content is never cleared
     * when the row hides.
     */
    private TextBox windowsDefaultGroupField;
    /**
     * Holds the file mode as octal text; getPolicy parses it in base 8.
     */
    private TextBox windowsCreateModeField;
    /**
     * Holds the directory mode as octal text, handled the same way as the file mode.
     */
    private TextBox windowsDirectoryModeField;
    /**
     * Item values are GroupSelectionPolicy names, which getPolicy passes to valueOf.
     */
    private ListBoxExtended groupSelectionPolicyListBox;
    /**
     * Kept as a field so handleWindowsDefaultGroupFieldVisibility can switch a row's visibility
     * after construction.
     */
    private FlexTableExtended grid;

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> visibilityObserver) {
        // Before createPolicyWidget has run, deleteLabel is null and this throws
        // NullPointerException.
        return deleteLabel.registerObserver(visibilityObserver);
    }

    @Override
    public void setData(WindowsSpecificSecurityPolicy data) {
        if (data == null) {
            return;
        }
        // An empty default group in the policy leaves the field unchanged.
        if (!Strings.isNullOrEmpty(data.getDefaultGroup())) {
            // A non-empty group replaces the field text.
            windowsDefaultGroupField.setText(data.getDefaultGroup());
        }
        if (data.getCreateMode() != null) {
            // Shown as octal with a leading zero, for example 420 becomes "0644"; getPolicy reads
            // it back in base 8, where the leading zero is harmless.
            windowsCreateModeField.setText("0" + Integer.toOctalString(data
                    .getCreateMode()));
        }
        // Same octal format as the create mode, for example 493 becomes "0755".
        if (data.getDirectoryMode() != null) {
            windowsDirectoryModeField.setText("0" + Integer.toOctalString(data
                    .getDirectoryMode()));
        }
        if (data.getGroupSelection() != null) {
            groupSelectionPolicyListBox.setSelectedValue(data
                    .getGroupSelection().name());
            // Visibility is updated by hand because setting the selection in code does not go
            // through the change handler.
            handleWindowsDefaultGroupFieldVisibility(data.getGroupSelection()
                    .name());
        }
    }

    @Override
    public void setDefaults() {
        // Unlike setData, every field is overwritten here without any null checks.
        windowsDefaultGroupField.setText(DefaultPolicies.WINDOWS_SPECIFIC_SECURITY.getDefaultGroup());
        // getCreateMode and getDirectoryMode are unboxed to int here, so these defaults must be
        // non-null.
        windowsCreateModeField.setText("0" + Integer.toOctalString(DefaultPolicies
                .WINDOWS_SPECIFIC_SECURITY.getCreateMode()));
        windowsDirectoryModeField.setText("0" + Integer.toOctalString(DefaultPolicies
                .WINDOWS_SPECIFIC_SECURITY.getDirectoryMode()));
        // Unlike setData, this does not update the default group row's visibility.
        groupSelectionPolicyListBox.setSelectedValue(DefaultPolicies
                .WINDOWS_SPECIFIC_SECURITY.getGroupSelection().name());
    }

    @Override
    public void showOperator(boolean visible) {
    }

    @Override
    public void setOperatorValue(String operator) {
    }

    @Override
    public String validate() {
        // Null means nothing to report; malformed mode text only shows up as NumberFormatException
        // from getPolicy.
        return null;
    }

    @Override
    public WindowsSpecificSecurityPolicy getPolicy() {
        final WindowsSpecificSecurityPolicy.Builder builder = new WindowsSpecificSecurityPolicy.Builder();
        // Each empty field falls back to the shared default; mode text is parsed in base 8, so
        // "0755" gives 493, and digits 8 or 9 or other non-octal text throw NumberFormatException.
        builder.defaultGroup(Strings.isNullOrEmpty(windowsDefaultGroupField
                .getText()) ? DefaultPolicies.WINDOWS_SPECIFIC_SECURITY
                .getDefaultGroup() : windowsDefaultGroupField.getText())
                .createMode(
                        Strings.isNullOrEmpty(windowsCreateModeField.getText()) ? DefaultPolicies
                                .WINDOWS_SPECIFIC_SECURITY.getCreateMode()
                                .intValue()
                                : Integer.parseInt(
                                        windowsCreateModeField.getText(), 8))
                .directoryMode(
                        Strings.isNullOrEmpty(windowsDirectoryModeField
                                .getText()) ? DefaultPolicies
                                .WINDOWS_SPECIFIC_SECURITY.getDirectoryMode()
                                .intValue()
                                : Integer.parseInt(
                                        windowsDirectoryModeField.getText(), 8))
                .groupSelection(
                        WindowsSpecificSecurityPolicy.GroupSelectionPolicy
                                .valueOf(groupSelectionPolicyListBox
                                        .getSelectedValueAsString()));

        // The built policy carries all four values, each taken either from its field or from the
        // shared default.
        return builder.build();
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        deleteLabel = new DeleteLabel();
        final PolicyConfigBlockStyleEntryCell entryCell = new PolicyConfigBlockStyleEntryCell(MESSAGES
                .policyTitle(), MESSAGES.policyDescription(), deleteLabel);
        grid = new FlexTableExtended(0);
        entryCell.addWidget(grid);

        // The grid is new, so this is row 0.
        int row = grid.getRowCount();
        groupSelectionPolicyListBox = new ListBoxExtended();
        groupSelectionPolicyListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        groupSelectionPolicyListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        for (final WindowsSpecificSecurityPolicy.GroupSelectionPolicy groupPolicy :
                WindowsSpecificSecurityPolicy.GroupSelectionPolicy.values()) {
            // Display text comes from Tools, and the enum name is stored as the value, so valueOf
            // in getPolicy can map every item back.
            groupSelectionPolicyListBox.addItem(Tools.convertGroupSelectionPolicyToListBoxText(groupPolicy), groupPolicy.name());
        }
        // Starts on USERNAME, which matches the default group row starting hidden below.
        groupSelectionPolicyListBox
                .setSelectedValue(WindowsSpecificSecurityPolicy.GroupSelectionPolicy
                        .USERNAME.name());
        // User changes pass the newly selected enum name to the visibility helper, which shows or
        // hides the default group row.
        groupSelectionPolicyListBox.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                handleWindowsDefaultGroupFieldVisibility(groupSelectionPolicyListBox
                        .getSelectedValueAsString());
            }
        });
        // Group selection list with its label, placed in column 0 of row 0.
        final DialogBoxEntry entry = new DialogBoxEntry(MESSAGES.groupSelectionPolicy(), groupSelectionPolicyListBox, FIRST_COLUMN_WIDTH);
        grid.setWidget(row, 0, entry);

        // One row exists by now, so the default group entry lands in row 1.
        row = grid.getRowCount();
        windowsDefaultGroupField = new TextBox();
        windowsDefaultGroupField.addStyleName(APPStyle.getCss().inputField());
        windowsDefaultGroupField.addStyleName(APPStyle.getCss().dialogBoxPolicyInputField());

        final DialogBoxEntry windowsDefaultGroupEntry = new DialogBoxEntry(MESSAGES.windowsDefaultGroup(), windowsDefaultGroupField,
                FIRST_COLUMN_WIDTH);
        grid.setWidget(row, 0, windowsDefaultGroupEntry);
        // Hidden until DEFAULT_GROUP is chosen; its text still goes into the policy while hidden.
        grid.getRowFormatter().setVisible(row, false);
        // Holds 1 here, the index the visibility helper later toggles.
        windowsDefaultGroupRow = row;

        // Each row index is taken from the current row count, so rows are appended in this order.
        row = grid.getRowCount();
        // The create mode box is narrow and centred, sized for short octal text such as "0644".
        windowsCreateModeField = new TextBox();
        windowsCreateModeField.addStyleName(APPStyle.getCss().inputField());
        windowsCreateModeField.getElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);
        windowsCreateModeField.getElement().getStyle().setTextAlign(Style.TextAlign.CENTER);

        final DialogBoxEntry windowsCreateModeEntry = new DialogBoxEntry(MESSAGES.windowsCreateMode(), windowsCreateModeField,
                FIRST_COLUMN_WIDTH);
        grid.setWidget(row, 0, windowsCreateModeEntry);

        // Rows 0 to 2 are filled by now, so the directory mode entry lands in row 3.
        row = grid.getRowCount();
        windowsDirectoryModeField = new TextBox();
        windowsDirectoryModeField.addStyleName(APPStyle.getCss().inputField());
        windowsDirectoryModeField.getElement().getStyle().setWidth(SMALL_BOX_WIDTH, Style.Unit.PX);
        windowsDirectoryModeField.getElement().getStyle().setTextAlign(Style.TextAlign.CENTER);

        final DialogBoxEntry windowsDirectoryModeEntry = new DialogBoxEntry(MESSAGES.windowsDirectoryMode(), windowsDirectoryModeField,
                FIRST_COLUMN_WIDTH);
        grid.setWidget(row, 0, windowsDirectoryModeEntry);

        // Only the entry cell is returned; the grid stays reachable through the grid field.
        return entryCell;
    }

    /**
     * Needs grid built by createPolicyWidget and a non-null selection, since equals is called on
     * it.
     */
    private void handleWindowsDefaultGroupFieldVisibility(String selection) {
        // Only DEFAULT_GROUP shows the default group row; any other selection hides it.
        grid.getRowFormatter().setVisible(windowsDefaultGroupRow,
                selection.equals(WindowsSpecificSecurityPolicy
                        .GroupSelectionPolicy.DEFAULT_GROUP.name()));
    }

    /**
     * Default texts for the title, the empty description and the four row labels.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("Windows specific settings")
        String policyTitle();

        @DefaultMessage("Group selection policy")
        String groupSelectionPolicy();

        @DefaultMessage("Default group")
        String windowsDefaultGroup();

        @DefaultMessage("File create mode")
        String windowsCreateMode();

        @DefaultMessage("Directory create mode")
        String windowsDirectoryMode();
    }
}

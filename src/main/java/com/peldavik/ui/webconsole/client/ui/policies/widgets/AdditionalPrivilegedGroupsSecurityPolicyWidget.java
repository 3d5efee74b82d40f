/*
 * Edits the list of additional privileged groups as one comma-separated text box inside a policy
 * block with a delete link. createPolicyWidget creates the delete label and the text box, so it
 * must run before the other methods use them. setData and setDefaults fill the box, and getPolicy
 * parses the text back into a new policy. Remove clicks reach observers through the delete label,
 * and both operator methods do nothing.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.AdditionalPrivilegedGroupsSecurityPolicy;

public class AdditionalPrivilegedGroupsSecurityPolicyWidget extends PolicyWidget implements
        PolicyGeneric<AdditionalPrivilegedGroupsSecurityPolicy> {
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private DeleteLabel deleteLabel;
    private TextBox additionalPrivilegedGroupsField;

    @Override
    public HandlerRegistration addRemoveClickObserver(final Observer<Void> observer) {
        // Attaches to the label created in createPolicyWidget; before that call the field is null.
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setData(final AdditionalPrivilegedGroupsSecurityPolicy policy) {
        if (policy == null) {
            return;
        }
        // A null or empty group list leaves the current text untouched. Otherwise null entries are
        // dropped and the rest are joined with ", ", so [admins, ops] becomes "admins, ops".
        if (policy.getGroups() != null && !policy.getGroups().isEmpty()) {
            additionalPrivilegedGroupsField.setText(Joiner.on(", ").skipNulls().join(policy.getGroups()));
        }
    }

    @Override
    public void setDefaults() {
        additionalPrivilegedGroupsField.setText("");
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public AdditionalPrivilegedGroupsSecurityPolicy getPolicy() {
        AdditionalPrivilegedGroupsSecurityPolicy.Builder builder = new AdditionalPrivilegedGroupsSecurityPolicy.Builder();

        // Blank text leaves groups unset on the builder. Otherwise all whitespace is removed
        // before splitting on commas, and empty pieces are dropped: " admins, ops ,,dev " becomes
        // "admins,ops,,dev" and then [admins, ops, dev]. Whitespace inside a name is removed too,
        // so "power users" becomes "powerusers".
        if (!Strings.isNullOrEmpty(additionalPrivilegedGroupsField.getText().trim())) {
            builder.groups(Lists.newArrayList(Splitter.on(",").omitEmptyStrings()
                    .split(additionalPrivilegedGroupsField.getText().replaceAll("\\s+", ""))));
        }
        return builder.build();
    }

    @Override
    public void showOperator(boolean showOperator) {
    }

    @Override
    public void setOperatorValue(String value) {
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell entryCell = new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
                MESSAGES.policyDescription(), deleteLabel);

        FlexTableExtended entryFlexTable = new FlexTableExtended(0);
        entryCell.addWidget(entryFlexTable);

        int row = entryFlexTable.getRowCount();
        additionalPrivilegedGroupsField = new TextBox();
        additionalPrivilegedGroupsField.addStyleName(APPStyle.getCss().inputField());
        additionalPrivilegedGroupsField.addStyleName(APPStyle.getCss().dialogBoxPolicyInputField());
        entryFlexTable.setWidget(row, 0,
                new DialogBoxEntry(MESSAGES.itemLabel(), additionalPrivilegedGroupsField, FIRST_COLUMN_WIDTH));

        return entryCell;
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Additional privileged groups")
        String policyTitle();

        @DefaultMessage("Members of these groups have superuser (root) privileges")
        String policyDescription();

        @DefaultMessage("(comma-separated)")
        String itemLabel();
    }
}

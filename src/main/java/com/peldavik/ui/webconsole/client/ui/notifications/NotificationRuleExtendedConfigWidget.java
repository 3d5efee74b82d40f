/*
 * Edits a list of notification rules as removable entries under one scope cell of a
 * NotificationRuleScopeContainer, and offers a button that appends a blank, editable entry.
 * setData rebuilds the entries from the given rules using the flag stored by setReadOnly, so
 * setReadOnly must run before setData for loaded entries to pick it up. hasChanges compares the
 * last loaded list with the current entries by count, uuid membership and each entry's own change
 * check. validate and extractNotificationRules walk the same entries in container order.
 */
package com.peldavik.ui.webconsole.client.ui.notifications;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryButton;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationRuleExtendedConfigWidget extends Composite
        implements HasConfigurationForm<List<NotificationRule>> {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Notification Rule Configuration")
        @Description("Header")
        String configRuleTitle();

        @DefaultMessage("Add notification rule")
        @Description("Button label")
        String addNotificationRule();
    }

    private NotificationRuleScopeContainer configurationsContainer;
    private AddScopeEntryButton addRuleLabel;
    /**
     * Passed only to entries built in setData; entries added by the button are always created
     * editable.
     */
    private boolean readOnly;
    /**
     * The last list given to setData, used as the baseline in hasChanges; it is not copied here.
     */
    private List<NotificationRule> data;

    public NotificationRuleExtendedConfigWidget() {
        FlowPanel container = new FlowPanel();

        configurationsContainer = new NotificationRuleScopeContainer();
        container.add(configurationsContainer);
        // Registers the single cell that every rule entry lives under; all later adds and reads
        // use this same key.
        configurationsContainer.addScopeCell(ScopeKey.NOTIFICATION_RULE_CONFIG);

        configurationsContainer
                .addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<ScopeKey, RemovableScopeWidget>>() {

                    @Override
                    public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> value) {
                        // The switch has only an empty default branch, so a removal event for any
                        // key triggers no action in this widget.
                        switch (value.getKey()) {
                        default:
                        }
                    }
                });

        addRuleLabel = new AddScopeEntryButton(MESSAGES.addNotificationRule()) {

            @Override
            protected void processClick() {
                // A null rule gives an empty entry; it is switched to enabled and gets the
                // dialogBoxPolicyFlash style after it has been added to the cell.
                NotificationConfigWidget entry = createNotificationConfigWidget(null, false);
                configurationsContainer.addScopeCellEntry(ScopeKey.NOTIFICATION_RULE_CONFIG, entry);
                entry.setConfigEnabled(true);
                entry.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
            }
        };

        addRuleLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
        addRuleLabel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(),
                Style.Unit.PX);

        container.add(addRuleLabel);

        initWidget(container);
    }

    @Override
    public void setDefaults() {
        // Only the cell contents are cleared; the data field keeps its value, so a later
        // hasChanges still compares against the last loaded list.
        configurationsContainer.clearScopeCells();
    }

    @Override
    public void setData(List<NotificationRule> data) {
        this.data = data;
        if (data == null) {
            setDefaults();
            return;
        }

        configurationsContainer.clearScopeCells();
        for (NotificationRule rule : data) {
            // Null rules get no entry, so the entry count can be lower than data.size().
            if (rule == null) {
                continue;
            }

            configurationsContainer.addScopeCellEntry(ScopeKey.NOTIFICATION_RULE_CONFIG,
                    createNotificationConfigWidget(rule, readOnly));
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Only the add button reacts at once; entries already shown keep the flag they were built
        // with until the next setData.
        addRuleLabel.setVisible(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        if (data == null || data.isEmpty()) {
            // With no baseline, having any entry at all counts as a change.
            return configurationsContainer.hasCellEntries(ScopeKey.NOTIFICATION_RULE_CONFIG);
        }

        List<NotificationConfigWidget> widgets = configurationsContainer
                .getCellEntriesAsWidgets(ScopeKey.NOTIFICATION_RULE_CONFIG);
        // A different count means a change, e.g. three loaded rules but two entries shown returns
        // true.
        if (data.size() != widgets.size()) {
            return true;
        }

        Set<String> uuids = new HashSet<>();
        for (NotificationRule rule : data) {
            uuids.add(rule.getUuid());
        }

        // An entry whose rule uuid is not among the loaded ones, or that reports its own changes,
        // makes the result true; equal counts with every uuid found and nothing changed gives
        // false.
        for (NotificationConfigWidget widget : widgets) {
            if (uuids.contains(widget.getNotificationRule().getUuid()) && !widget.hasChanges()) {
                continue;
            }

            return true;
        }
        return false;

    }

    public ValidationResult validate() {
        // Returns the first failing entry's result in container order; with no entries the result
        // is valid.
        for (NotificationConfigWidget widget : configurationsContainer
                .getCellEntriesAsWidgets(ScopeKey.NOTIFICATION_RULE_CONFIG)) {
            ValidationResult result = widget.validateAndGetMessage();
            if (!result.isValid()) {
                return result;
            }
        }
        return ValidationResult.createValid();
    }

    public List<NotificationRule> extractNotificationRules() {
        List<NotificationRule> rules = new ArrayList<>();

        List<NotificationConfigWidget> widgets = configurationsContainer
                .getCellEntriesAsWidgets(ScopeKey.NOTIFICATION_RULE_CONFIG);
        // Every entry's rule is collected in container order, including those without a uuid.
        for (NotificationConfigWidget widget : widgets) {
            rules.add(widget.getNotificationRule());
        }

        return rules;
    }

    private NotificationConfigWidget createNotificationConfigWidget(NotificationRule rule, boolean readOnly) {
        NotificationConfigWidget entry = new NotificationConfigWidget();

        // The read-only flag is applied to the entry before its rule is loaded.
        entry.setReadOnly(readOnly);
        entry.setData(rule);

        return entry;
    }

}

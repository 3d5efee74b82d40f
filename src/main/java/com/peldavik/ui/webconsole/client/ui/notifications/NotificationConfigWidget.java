/*
 * Builds an editable form for one notification rule: a description box, a delete button, an on/off
 * switch, a filter section with a severity list and one checkbox per notification source, and a
 * target section whose add labels create email, email-domain, user-role and audit-log target rows.
 * setData, or setDefaults when no rule is given, copies a rule into the controls.
 * getNotificationRule reads the controls back into a rule built on top of the loaded one, and
 * hasChanges compares the controls with the loaded rule or with the shared default. The switch
 * shows or hides the filter and target section and toggles the description box. setReadOnly
 * disables the inputs and hides the add labels, and a shared flag keeps the switch from
 * re-enabling the description while read-only. Delete clicks are only passed on to observers
 * registered through addRemoveClickObserver.
 */
package com.peldavik.ui.webconsole.client.ui.notifications;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets.EmailDomainTargetEntryWidget;
import com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets.EmailTargetEntryWidget;
import com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets.NotificationTargetConfigPanel;
import com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets.UserRoleTargetEntryWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.CheckBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabelGrid;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notification config widget.
 */
public class NotificationConfigWidget extends Composite implements RemovableScopeWidget, HasConfigurationForm<NotificationRule> {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Read once when the class loads; setDefaults fills the form from it, and hasChanges compares
     * against it whenever no rule has been loaded.
     */
    private static final NotificationRule DEFAULT_CONFIG = NotificationRule.getDefault();

    /**
     * Notified with a null payload on each delete click; the widget removes nothing itself, so
     * registered observers decide what deleting means.
     */
    private final Observable<Void> deleteObservable = Observable.createObservable();

    private static final double DESCRIPTION_FIELD_WIDTH_PX = 571;

    private static final double FORM_PANEL_MARGIN_LEFT_PX = 41;

    private static final double FORM_PANEL_MARGIN_BOTTOM_PX = 71;

    /**
     * Filled by createFilterTable with one checkbox for every NotificationSource constant. As a
     * HashMap, its iteration order is not the enum or display order, so getSources and hasChanges
     * visit sources in hash order.
     */
    private Map<NotificationRule.NotificationSource, CheckBoxEntry> sourcesMap = new HashMap<>();

    private TextBox descriptionField;

    private Button deleteButton;

    private SwitchEntry enableSwitch;

    private FlowPanel formPanel;

    private ListBoxExtended severityListBox;

    private NotificationTargetConfigPanel targetConfigPanel;

    /**
     * Rule last passed to setData. Null means the form shows defaults and hasChanges compares with
     * DEFAULT_CONFIG; otherwise getNotificationRule starts from a builder of this rule.
     */
    private NotificationRule data;

    private AddScopeEntryLabelGrid addScopeGrid;

    /**
     * Kept so the enable switch handler leaves the description box disabled in read-only mode.
     */
    private boolean readOnly;

    public NotificationConfigWidget() {
        // Root panel stacking the header, the description/delete/switch grid and the collapsible
        // filter and target section.
        FlowPanel mainPanel = new FlowPanel();
        mainPanel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
        mainPanel.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);

        Label headerLabel = new Label(MESSAGES.configRuleTitle());
        headerLabel.addStyleName(APPStyle.getCss().tableBoxHeader());

        mainPanel.add(headerLabel);

        // This local variable shadows the formPanel field. It is a grid with the description label
        // in row 0, the description box and delete button in row 1 and the switch in row 2, while
        // the field is the FlowPanel created further down.
        FlexTableExtended formPanel = new FlexTableExtended(0);
        formPanel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        mainPanel.add(formPanel);

        Label descriptionLabel = new Label(MESSAGES.description());
        descriptionLabel.addStyleName(APPStyle.getCss().label12_18_M_g());
        descriptionLabel.getElement().getStyle().setPaddingBottom(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
        formPanel.setWidget(0, 0, descriptionLabel);

        descriptionField = new TextBox();
        descriptionField.addStyleName(APPStyle.getCss().inputField());
        descriptionField.getElement().getStyle().setWidth(DESCRIPTION_FIELD_WIDTH_PX, Style.Unit.PX);
        formPanel.setWidget(1, 0, descriptionField);

        deleteButton = new Button(MESSAGES.delete());
        deleteButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
        deleteButton.getElement().getStyle().setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
        deleteButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                deleteObservable.notifyObservers(null);
            }
        });
        formPanel.setWidget(1, 1, deleteButton);

        enableSwitch = new SwitchEntry(MESSAGES.enableConfig());
        enableSwitch.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        enableSwitch.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        // On each toggle the filter and target section follows the switch, and so does the
        // description box unless read-only. For example, readOnly true with value true still gives
        // setEnabled(false). The field formPanel is read when the handler runs, not when it is
        // registered.
        enableSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                NotificationConfigWidget.this.formPanel.setVisible(value);
                NotificationConfigWidget.this.descriptionField.setEnabled(!readOnly ? value : false);
            }
        });
        formPanel.setWidget(2, 0, enableSwitch);

        // Must be assigned before createFilterTable and createTargetTable are called, because both
        // add their tables to this field.
        this.formPanel = new FlowPanel();
        this.formPanel.getElement().getStyle().setMarginLeft(FORM_PANEL_MARGIN_LEFT_PX, Style.Unit.PX);
        this.formPanel.getElement().getStyle().setMarginBottom(FORM_PANEL_MARGIN_BOTTOM_PX, Style.Unit.PX);
        mainPanel.add(this.formPanel);

        this.formPanel.add(createFilterTable());
        this.formPanel.add(createTargetTable());

        initWidget(mainPanel);
        // DOM.createUniqueId gives the root element an id distinct from other ids produced the
        // same way in the page.
        this.getElement().setId(DOM.createUniqueId());
    }

    /**
     * Register a handler that's called when user clicks the delete button
     *
     * @param observer
     */
    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        // Removing the returned registration stops further delete notifications to that observer.
        return this.deleteObservable.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        // The enable state and description come from DEFAULT_CONFIG, but the severity is set
        // directly to INFO_WARN_ERROR rather than read from the default.
        enableSwitch.setSwitchOn(DEFAULT_CONFIG.getEnabledAsPrimitive(), true);
        this.severityListBox.setSelectedValue(NotificationRule.Severity.INFO_WARN_ERROR.name());
        this.descriptionField.setText(DEFAULT_CONFIG.getDescription());
        // Only ticks checkboxes for the default sources; boxes for other sources keep whatever
        // value they already had.
        if (DEFAULT_CONFIG.getFilterSources() != null && !DEFAULT_CONFIG.getFilterSources().isEmpty()) {
            for (NotificationRule.NotificationSource source : DEFAULT_CONFIG.getFilterSources()) {
                CheckBoxEntry checkboxField = this.sourcesMap.get(source);
                if (checkboxField != null) {
                    checkboxField.setValue(true);
                }
            }
        }
        // The target panel resets its own rows.
        this.targetConfigPanel.setDefaults();
    }

    @Override
    public void setData(NotificationRule data) {
        // Stored before the null check, so passing null also makes hasChanges and
        // getNotificationRule treat the form as holding defaults.
        this.data = data;

        if (data == null) {
            setDefaults();
            return;
        }
        // The OrDefault getters give values even when the rule leaves a field unset; hasChanges
        // uses the same getters, so an untouched form reports no change.
        this.descriptionField.setText(data.getDescriptionOrDefault());
        this.enableSwitch.setSwitchOn(data.getEnabledOrDefault(), true);
        this.severityListBox.setSelectedValue(data.getFilterSeverityOrDefault().name());
        // Source checkboxes listed in the rule are ticked; this loop never unticks a box whose
        // source is absent from the rule.
        if (data.getFilterSources() != null) {
            for (NotificationRule.NotificationSource source : data.getFilterSources()) {
                CheckBoxEntry checkboxField = this.sourcesMap.get(source);
                if (checkboxField != null) {
                    checkboxField.setValue(true);
                }
            }
        }
        // The target list is handed over unchanged; the target panel builds its own rows from it.
        this.targetConfigPanel.setData(data.getNotificationTargets());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Each input follows the flag, while the add-target labels are hidden rather than
        // disabled.
        this.readOnly = readOnly;
        this.descriptionField.setEnabled(!readOnly);
        this.deleteButton.setEnabled(!readOnly);
        this.enableSwitch.setEnabled(!readOnly);
        this.severityListBox.setEnabled(!readOnly);

        for (CheckBoxEntry entry : this.sourcesMap.values()) {
            entry.setEnabled(!readOnly);
        }

        this.targetConfigPanel.setReadOnly(readOnly);
        this.addScopeGrid.setVisible(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        // With no loaded rule the checks are chained with the short-circuit ||, so once one is
        // true the later ones, including targetConfigPanel.hasChanges, are skipped. The
        // loaded-rule branch uses |, which evaluates every check. The returned boolean is the same
        // either way.
        boolean hasChanges = false;
        if (this.data == null) {
            hasChanges = hasChanges || (this.enableSwitch.getValue() != DEFAULT_CONFIG.getEnabledAsPrimitive());
            hasChanges = hasChanges || !this.descriptionField.getText().equals(DEFAULT_CONFIG.getDescription());
            hasChanges = hasChanges || !this.severityListBox.getSelectedValue().equals(DEFAULT_CONFIG.getFilterSeverity().name());

            hasChanges = hasChanges || this.targetConfigPanel.hasChanges();

            // If the reference source list is non-empty, each checkbox must match whether its
            // source is in that list. For example, with the list [A], box A ticked and B unticked
            // means no change, but ticking B gives true != false, so the form has changed. If the
            // list is null or empty, any ticked box counts as a change.
            boolean meIsOnList = DEFAULT_CONFIG.getFilterSources() != null && !DEFAULT_CONFIG.getFilterSources().isEmpty();
            for (Map.Entry<NotificationRule.NotificationSource, CheckBoxEntry> entry : this.sourcesMap.entrySet()) {
                hasChanges = hasChanges | (meIsOnList ? entry.getValue().getValue() != DEFAULT_CONFIG.getFilterSources().contains(entry.getKey())
                        : entry.getValue().getValue());
            }
            return hasChanges;
        }

        // there is already a data object
        hasChanges = hasChanges | (this.data.getEnabledOrDefault() != this.enableSwitch.getValue());
        // Compared through the same OrDefault getters that setData used to fill the controls.
        hasChanges = hasChanges | (!this.data.getDescriptionOrDefault().equals(this.descriptionField.getText()));
        hasChanges = hasChanges | (!this.data.getFilterSeverityOrDefault().name().equals(this.severityListBox.getSelectedValue()));

        hasChanges = hasChanges | this.targetConfigPanel.hasChanges();

        // Same source comparison as above, but against the loaded rule's sources.
        boolean meIsOnList = this.data.getFilterSources() != null && !this.data.getFilterSources().isEmpty();
        for (Map.Entry<NotificationRule.NotificationSource, CheckBoxEntry> entry : this.sourcesMap.entrySet()) {
            hasChanges = hasChanges | (meIsOnList ? entry.getValue().getValue() != this.data.getFilterSources().contains(entry.getKey())
                    : entry.getValue().getValue());
        }

        return hasChanges;
    }

    @Override
    public void showOperator(boolean show) {
        // needed to fulfill the implemented interface
    }

    @Override
    public void setOperatorValue(String value) {
        // needed to fulfill the implemented interface
    }

    /**
     * Sets the switch with the same second argument that setData and setDefaults use.
     */
    public void setConfigEnabled(boolean enabled) {
        this.enableSwitch.setSwitchOn(enabled, true);
    }

    public NotificationRule getNotificationRule() {
        // Starting from toBuilder of the loaded rule keeps the fields this form does not edit; a
        // fresh builder is used when no rule is loaded.
        NotificationRule.Builder builder = (this.data == null ? new NotificationRule.Builder() : this.data.toBuilder());
        builder.enabled(this.enableSwitch.getValue()).
                description(this.descriptionField.getText()).
                filterSeverity(getSeverity());
        List<NotificationRule.NotificationSource> sourcesList = getSources();
        // Empty selections are stored as null rather than as empty lists. validateAndGetMessage
        // treats both null and empty as "no source selected".
        if (sourcesList != null && !sourcesList.isEmpty()) {
            builder.setFilterSources(sourcesList);
        } else {
            // The cast gives the null argument a List type.
            builder.setFilterSources((List) null);
        }

        // Targets get the same empty-to-null handling as sources.
        List<NotificationTarget> notificationTargets = this.targetConfigPanel.getTargets();
        if (notificationTargets != null && !notificationTargets.isEmpty()) {
            builder.setNotificationTargets(notificationTargets);
        } else {
            builder.setNotificationTargets((List) null);
        }
        return builder.build();
    }

    public ValidationResult validateAndGetMessage() {
        // Checks run only while the description box is enabled, which setReadOnly and the enable
        // switch control. A read-only or switched-off form therefore counts as valid. The
        // description is checked first and gets focus when empty; then a rule is built only to see
        // whether any source is ticked.
        if (this.descriptionField.isEnabled()) {
            if (Strings.isNullOrEmpty(this.descriptionField.getText())) {
                this.descriptionField.setFocus(true);
                return ValidationResult.createInvalid("Description field must not be empty");
            }
            NotificationRule notificationRule = getNotificationRule();
            if ((notificationRule.getFilterSources() == null || notificationRule.getFilterSources().isEmpty())) {
                return ValidationResult.createInvalid(
                        "At least one notification source must be selected in the filter for the rule \"" + this.descriptionField.getText() + "\"");
            }
        }
        return ValidationResult.createValid();
    }

    public NotificationRule.Severity getSeverity() {
        // List values are Severity names, added in createFilterTable, so valueOf maps them back.
        // An empty selection gives null, and any other string would make valueOf throw
        // IllegalArgumentException.
        String selectedText = this.severityListBox.getSelectedValueAsString();
        if (Strings.isNullOrEmpty(selectedText)) {
            return null;
        }
        return NotificationRule.Severity.valueOf(selectedText);
    }

    private List<NotificationRule.NotificationSource> getSources() {
        // Collects ticked sources in the map's iteration order; it returns an empty list, never
        // null, when nothing is ticked.
        List<NotificationRule.NotificationSource> selectedSources = new ArrayList<>();

        for (Map.Entry<NotificationRule.NotificationSource, CheckBoxEntry> entry : this.sourcesMap.entrySet()) {
            if (entry.getValue().getValue()) {
                selectedSources.add(entry.getKey());
            }
        }
        return selectedSources;
    }

    private Widget createFilterTable() {
        ConfigTable filterConfigTable = new ConfigTable(MESSAGES.filterTableTitle(), MESSAGES.filterDescription(), true);
        filterConfigTable.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
        this.formPanel.add(filterConfigTable);

        this.severityListBox = new ListBoxExtended();
        this.severityListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        // Items are added in enum order, with a label from convertSeverityToText and the enum name
        // as value. That value is what setSelectedValue(name) selects and what getSeverity parses.
        for (NotificationRule.Severity severity : NotificationRule.Severity.values()) {
            this.severityListBox.addItem(convertSeverityToText(severity), severity.name());
        }

        ConfigEntry selectTargetEntry = new ConfigEntry(MESSAGES.severity(), this.severityListBox, APPStyle.getCss().marginItemAndTopLabel());
        filterConfigTable.addRow(selectTargetEntry);

        FlowPanel sourcesPanel = new FlowPanel();
        // Each checkbox is registered in sourcesMap under its source. Inline-block display lets
        // the boxes sit side by side and wrap.
        for (NotificationRule.NotificationSource source : NotificationRule.NotificationSource.values()) {
            CheckBoxEntry entry = new CheckBoxEntry(Tools.capitalizeFirstLettersForEnums(source));
            sourcesPanel.add(entry);
            entry.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
            entry.getElement().getStyle().setMarginRight(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
            entry.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);

            this.sourcesMap.put(source, entry);
        }

        selectTargetEntry = new ConfigEntry(MESSAGES.sources(), sourcesPanel, APPStyle.getCss().marginItemAndTopLabel());
        filterConfigTable.addRow(selectTargetEntry);

        return filterConfigTable;
    }

    private Widget createTargetTable() {
        ConfigTable targetTable = new ConfigTable(MESSAGES.targetTableTitle(), MESSAGES.targetDescription(), true);
        targetTable.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
        targetTable.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        this.formPanel.add(targetTable);

        this.targetConfigPanel = new NotificationTargetConfigPanel();
        targetTable.addRow(this.targetConfigPanel);

        this.addScopeGrid = new AddScopeEntryLabelGrid(MESSAGES.addTarget());
        targetTable.addRow(addScopeGrid);
        this.addScopeGrid.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);

        // Each add label asks the target panel for a new row of its type with a null value and
        // focuses it. The cast must match the widget class the panel creates for that type, or a
        // ClassCastException is thrown.
        AddScopeEntryLabel addEmailScope = new AddScopeEntryLabel(MESSAGES.email()) {
            @Override
            protected void processClick() {
                EmailTargetEntryWidget widget = (EmailTargetEntryWidget) targetConfigPanel.addScopeEntryWidget(NotificationTarget.TargetType.EMAIL, null);
                widget.setFocus(true);
            }
        };
        addEmailScope.addStyleName(APPStyle.getCss().label14_16_R());
        this.addScopeGrid.addLabel(addEmailScope);

        final AddScopeEntryLabel addDomainScope = new AddScopeEntryLabel(MESSAGES.domain()) {
            @Override
            protected void processClick() {
                EmailDomainTargetEntryWidget widget = (EmailDomainTargetEntryWidget) targetConfigPanel.addScopeEntryWidget(NotificationTarget.TargetType.EMAIL_DOMAIN, null);
                widget.setFocus(true);
            }
        };
        addDomainScope.addStyleName(APPStyle.getCss().label14_16_R());
        this.addScopeGrid.addLabel(addDomainScope);

        final AddScopeEntryLabel addRoleScope = new AddScopeEntryLabel(MESSAGES.role()) {
            @Override
            protected void processClick() {
                UserRoleTargetEntryWidget widget = (UserRoleTargetEntryWidget) targetConfigPanel.addScopeEntryWidget(NotificationTarget.TargetType.EMAIL_ROLE, null);
                widget.setFocus(true);
            }
        };
        addRoleScope.addStyleName(APPStyle.getCss().label14_16_R());
        this.addScopeGrid.addLabel(addRoleScope);

        // Audit-log rows are added without a cast or focus call.
        final AddScopeEntryLabel addAuiditLogScope = new AddScopeEntryLabel(MESSAGES.auditLog()) {
            @Override
            protected void processClick() {
                targetConfigPanel.addScopeEntryWidget(NotificationTarget.TargetType.AUDIT_LOG, null);
            }
        };
        addAuiditLogScope.addStyleName(APPStyle.getCss().label14_16_R());
        this.addScopeGrid.addLabel(addAuiditLogScope);

        // The target panel reports, per target type, whether its limit is reached, and the
        // matching add label's click is disabled or re-enabled with that boolean. EMAIL has no
        // action, so the email label stays clickable. A type without a case throws
        // IllegalStateException.
        this.targetConfigPanel.addLimitIsReachedObserver(new Observer<EnumKeyAndValue<NotificationTarget.TargetType, Boolean>>() {
            @Override
            public void update(EnumKeyAndValue<NotificationTarget.TargetType, Boolean> input) {
                switch (input.getKey()) {
                    case AUDIT_LOG:
                        addAuiditLogScope.disableClick(input.getValue());
                        break;
                    case EMAIL:
                        break;
                    case EMAIL_DOMAIN:
                        addDomainScope.disableClick(input.getValue());
                        break;
                    case EMAIL_ROLE:
                        addRoleScope.disableClick(input.getValue());
                        break;
                    default:
                        throw new IllegalStateException("Unknown notification target type: " + input.getKey());
                }
            }
        });

        return targetTable;
    }

    /**
     * createFilterTable calls this for every Severity constant, so a constant without a case here
     * makes the constructor throw.
     */
    private static String convertSeverityToText(NotificationRule.Severity severity) {
        switch (severity) {
            case ERROR:
                return MESSAGES.error();
            case INFO_WARN_ERROR:
                return MESSAGES.infoWarnError();
            case WARN_ERROR:
                return MESSAGES.warnError();
            default:
                throw new IllegalStateException("Unknown severity: " + severity);
        }
    }

    public interface WidgetMessages extends Messages {

        @Description("Header")
        @DefaultMessage("Notification Rule Configuration")
        String configRuleTitle();

        @Description("Item")
        @DefaultMessage("Description")
        String description();

        @Description("Item")
        @DefaultMessage("Delete rule")
        String delete();

        @Description("Item")
        @DefaultMessage("Enable rule")
        String enableConfig();

        @Description("Header")
        @DefaultMessage("Filter")
        String filterTableTitle();

        @Description("Item")
        @DefaultMessage("Severity")
        String severity();

        @Description("Item")
        @DefaultMessage("Include notifications from")
        String sources();

        @Description("List box item name")
        @DefaultMessage("error")
        String error();

        @Description("List box item name")
        @DefaultMessage("info, warn, error")
        String infoWarnError();

        @Description("List box item name")
        @DefaultMessage("warn, error")
        String warnError();

        @Description("Description")
        @DefaultMessage("Specify the notifications by severity level and the notification sources.")
        String filterDescription();

        @Description("Header")
        @DefaultMessage("Targets")
        String targetTableTitle();

        @Description("Description")
        @DefaultMessage("Specify the targets to be notified.")
        String targetDescription();

        @Description("Item")
        @DefaultMessage("Add notification target")
        String addTarget();

        @Description("Item")
        @DefaultMessage("email")
        String email();

        @Description("Item")
        @DefaultMessage("email domain")
        String domain();

        @Description("Item")
        @DefaultMessage("user role")
        String role();

        @Description("Item")
        @DefaultMessage("audit log")
        String auditLog();
    }
}

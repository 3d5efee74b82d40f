/*
 * Builds a three-section form for notification targets and moves values between it and a
 * SimpleRuleConfiguration. The constructor lays out an alerts section and a Health Manager
 * section, each with a switch and an email box, and a quota section with an email-domain box
 * placed after a fixed prefix. setData stores the given configuration, or calls setDefaults when
 * it is null, and copies its values into the controls. hasChanges compares the controls with that
 * stored configuration, or with the defaults when none is stored. extractNotificationRules writes
 * the control values into a builder seeded from the stored configuration, so the data field at the
 * time of each call decides both the comparison baseline and the starting point of extraction.
 */
package com.peldavik.ui.webconsole.client.ui.notifications;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;

import java.util.List;

/**
 * Form widget whose five input controls are created once in the constructor and then read or
 * written by the HasConfigurationForm methods.
 */
public class NotificationRuleSimpleConfigWidget extends Composite implements 
        HasConfigurationForm<SimpleRuleConfiguration> {
    /**
     * Shared default configuration, read by setDefaults and by the null-data branch of hasChanges.
     */
    private static final SimpleRuleConfiguration DEFAULT_CONFIG = 
            SimpleRuleConfiguration.getDefault();

    /**
     * Declarations for GWT messages lookup.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Alerts")
        @Description("Header")
        String alertsTitle();        
        @DefaultMessage("Health Manager")
        @Description("Header")
        String healthManagerTitle();
        @DefaultMessage("Quota Notifications")
        @Description("Header")
        String quotaManagerTitle();
        
        @DefaultMessage("Defines the targets of the alert notifications. "
                + "Targets include email addresses of all users with the "
                + "SUPER_USER role as well as a specific email address.")
        @Description("Description")
        String descriptionAlerts();
        @DefaultMessage("Send all notifications to all users with role SUPER_USER")
        @Description("Item")
        String allAlertsToSuperUser();
        @DefaultMessage("Email address to send all notifications")
        @Description("Item")
        String alertsEmailAddress();
        
        @DefaultMessage("Defines the targets of the Health Manager notifications. "
                + "Targets include email addresses of all users with the "
                + "SUPER_USER role as well as a specific email address.")
        @Description("Description")
        String descriptionHealthManager();
        @DefaultMessage("Send Health Manager notifications to all users with role SUPER_USER")
        @Description("Item")
        String healthManagerToSuperUser();
        @DefaultMessage("Email address to send Health Manager notifications")
        @Description("Item")
        String healthManagerEmailAddress();
        
        @DefaultMessage("Defines the target of the quota notifications. "
                + "Target includes email addresses of all users belonging "
                + "to the specified email domain.")
        @Description("Description")
        String descriptionQuota();
        @DefaultMessage("Email domain to send quota notifications")
        @Description("Item")
        String quotaEmailDomain();
        /**
         * The text holds markup and is shown through an HTML widget in the constructor, so the
         * word user renders in italics.
         */
        @DefaultMessage("<i>user</i>&nbsp@&nbsp")
        @Description("Item")
        String domainPrefix();
    }
    
    private static final WidgetMessages MESSAGES = 
            GWT.create(WidgetMessages.class);
    /**
     * Width of the alert and Health Manager email boxes; the quota domain box subtracts 54 from
     * it.
     */
    private static final int EMAIL_BOX_WIDTH_PX = 600;
    
    private SwitchEntry allAlertsToSuperUsersSwitch;
    private TextBox alertEmailBox;
    
    private SwitchEntry healthManagerToSuperUsersSwitch;
    private TextBox healthManagerEmailBox;
    
    private TextBox quotaEmailDomainBox;
    
    /**
     * Configuration last passed to setData; null means nothing is loaded, and hasChanges and
     * extractNotificationRules then fall back to defaults or an empty builder.
     */
    private SimpleRuleConfiguration data;

    public NotificationRuleSimpleConfigWidget() {
        FlowPanel flowPanel = new FlowPanel();
        // Top margin for the whole form, which also spaces the first table; the later tables set
        // their own top margin.
        flowPanel.getElement().getStyle().setMarginTop(
                APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        
        ConfigTable alertsTable = new ConfigTable(
                MESSAGES.alertsTitle(),
                MESSAGES.descriptionAlerts(),
                false);
        
        allAlertsToSuperUsersSwitch = new SwitchEntry(
                MESSAGES.allAlertsToSuperUser());
        alertsTable.addRow(allAlertsToSuperUsersSwitch);
        // The margin is set on the switch after it has been added as a row, separating it from the
        // table's header and description.
        allAlertsToSuperUsersSwitch.getElement().getStyle().setMarginTop(
                APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        
        alertEmailBox = new TextBox();
        alertEmailBox.addStyleName(APPStyle.getCss().inputField());
        alertEmailBox.getElement().getStyle().setWidth(EMAIL_BOX_WIDTH_PX, 
                Unit.PX);
        ConfigEntry alertEmailEntry = new ConfigEntry(MESSAGES.alertsEmailAddress(), 
                alertEmailBox, /* hintWidth= */0.0);
        alertsTable.addRow(alertEmailEntry);
        
        flowPanel.add(alertsTable);
        
        ConfigTable healthManagerTable = new ConfigTable(
                MESSAGES.healthManagerTitle(),
                MESSAGES.descriptionHealthManager(),
                false);
        // Separates this table from the alerts table above it inside the flow panel.
        healthManagerTable.getElement().getStyle().setMarginTop(
                APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        
        healthManagerToSuperUsersSwitch = new SwitchEntry(
                MESSAGES.healthManagerToSuperUser());
        healthManagerTable.addRow(healthManagerToSuperUsersSwitch);
        healthManagerToSuperUsersSwitch.getElement().getStyle().setMarginTop(
                APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        
        healthManagerEmailBox = new TextBox();
        healthManagerEmailBox.addStyleName(APPStyle.getCss().inputField());
        healthManagerEmailBox.getElement().getStyle().setWidth(
                EMAIL_BOX_WIDTH_PX, Unit.PX);
        ConfigEntry healthManagerEmailEntry = new ConfigEntry(
                MESSAGES.healthManagerEmailAddress(),
                healthManagerEmailBox, /* hintWidth= */0.0);
        healthManagerTable.addRow(healthManagerEmailEntry);
        
        flowPanel.add(healthManagerTable);
        
        ConfigTable quotaTable = new ConfigTable(
                MESSAGES.quotaManagerTitle(),
                MESSAGES.descriptionQuota(),
                false);
        quotaTable.getElement().getStyle().setMarginTop(
                APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        
        // One-row table that puts the domain prefix in cell (0, 0) and the domain entry in cell
        // (0, 1), so both show on the same line.
        FlexTableExtended quotaEmailDomainTable = new FlexTableExtended(0);
        quotaEmailDomainTable.setWidget(0, 0, new HTML(MESSAGES.domainPrefix()));
        quotaEmailDomainTable.getCellFormatter().addStyleName(0, 0, 
                APPStyle.getCss().label14_16_R());
        // A 20 px top padding on the prefix cell lines the prefix text up with the entry in the
        // next cell.
        quotaEmailDomainTable.getCellFormatter().getElement(0, 0).getStyle().
                setPaddingTop(20, Unit.PX);
        
        quotaEmailDomainBox = new TextBox();
        quotaEmailDomainBox.addStyleName(APPStyle.getCss().inputField());
        // The box is 600 - 54 = 546 px wide, narrower than the other email boxes because it shares
        // its row with the prefix cell.
        quotaEmailDomainBox.getElement().getStyle().setWidth(
                EMAIL_BOX_WIDTH_PX - 54, Unit.PX);
        ConfigEntry quotaEmailDomainEntry = new ConfigEntry(
                MESSAGES.quotaEmailDomain(),
                quotaEmailDomainBox, /* hintWidth= */0.0);
        // The entry goes into the flex table, and the flex table, not the entry, becomes the quota
        // table's row.
        quotaEmailDomainTable.setWidget(0, 1, quotaEmailDomainEntry);
        
        quotaTable.addRow(quotaEmailDomainTable);
        
        flowPanel.add(quotaTable);

        // Makes the flow panel the root element of this Composite; all tables must be added to it
        // before this call.
        initWidget(flowPanel);
    }

    @Override
    public void setDefaults() {
        // Fills the four alert and Health Manager controls from DEFAULT_CONFIG; the quota domain
        // box does not take a value from DEFAULT_CONFIG here.
        allAlertsToSuperUsersSwitch.setSwitchOn(DEFAULT_CONFIG
                .getSendAlertNotificationsToSuperUsers());
        alertEmailBox.setText(DEFAULT_CONFIG.getAlertNotificationsEmail());
        
        healthManagerToSuperUsersSwitch.setSwitchOn(DEFAULT_CONFIG
                .getSendHealthManagerNotificationsToSuperUsers());
        healthManagerEmailBox.setText(DEFAULT_CONFIG
                .getHealthManagerNotificationsEmail());
        
        // null means no default is set
        quotaEmailDomainBox.setText(null);
    }
    
    @Override
    public void setData(SimpleRuleConfiguration data) {
        // data can be set to null
        this.data = data;
        // A null configuration is stored as null and the form shows defaults, so a later
        // hasChanges compares against DEFAULT_CONFIG.
        if (data == null) {
            setDefaults();
            return;
        }
        // The OrDefault getters supply a value for settings the stored configuration leaves unset,
        // so each control always receives something.
        allAlertsToSuperUsersSwitch.setSwitchOn(
                data.getSendAlertNotificationsToSuperUsersOrDefault());
        alertEmailBox.setText(data.getAlertNotificationsEmailOrDefault());

        healthManagerToSuperUsersSwitch.setSwitchOn(
                data.getSendHealthManagerNotificationsToSuperUsersOrDefault());
        healthManagerEmailBox.setText(
                data.getHealthManagerNotificationsEmailOrDefault());

        quotaEmailDomainBox.setText(
                data.getQuotaNotificationsEmailDomainOrDefault());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Each of the five input controls is enabled exactly when readOnly is false.
        allAlertsToSuperUsersSwitch.setEnabled(!readOnly);
        alertEmailBox.setEnabled(!readOnly);
        healthManagerToSuperUsersSwitch.setEnabled(!readOnly);
        healthManagerEmailBox.setEnabled(!readOnly);
        quotaEmailDomainBox.setEnabled(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        // No configuration loaded: the controls are compared with DEFAULT_CONFIG's plain getters,
        // and the || chain stops at the first difference found.
        if (data == null) {
            return 
                    allAlertsToSuperUsersSwitch.getValue() != 
                        DEFAULT_CONFIG.getSendAlertNotificationsToSuperUsers()
                    || !alertEmailBox.getText().equals(DEFAULT_CONFIG
                            .getAlertNotificationsEmail())
                    || 
                    healthManagerToSuperUsersSwitch.getValue() != 
                        DEFAULT_CONFIG.getSendHealthManagerNotificationsToSuperUsers()
                    || !healthManagerEmailBox.getText().equals(DEFAULT_CONFIG
                            .getHealthManagerNotificationsEmail())
                    || !quotaEmailDomainBox.getText().equals(DEFAULT_CONFIG
                            .getQuotaNotificationsEmailDomain());
        }
        // All five comparisons use the non-short-circuit |, so each one is evaluated; != binds
        // tighter than |, so each operand is a boolean. For example, a stored alert switch value
        // of false with the switch now on makes the first term true and the result true.
        return 
                data.getSendAlertNotificationsToSuperUsersOrDefault() != 
                    allAlertsToSuperUsersSwitch.getValue()
                | !data.getAlertNotificationsEmailOrDefault().equals(
                    alertEmailBox.getText())
                | data.getSendHealthManagerNotificationsToSuperUsersOrDefault() != 
                    healthManagerToSuperUsersSwitch.getValue()
                | !data.getHealthManagerNotificationsEmailOrDefault().equals(
                    healthManagerEmailBox.getText())
                | !data.getQuotaNotificationsEmailDomainOrDefault().equals(
                    quotaEmailDomainBox.getText());
    }
    
    /**
     * Reports the form as valid whatever the controls hold; no email or domain format is checked
     * here.
     */
    public ValidationResult validate() {
        // all values are OK
        return ValidationResult.createValid();
    }
    
    /**
     * Extracts the complete configuration and returns its corresponding notification rules.
     */
    public List<NotificationRule> extractNotificationRules() {
        // Starting from data.toBuilder() carries the stored configuration into the result, and
        // only the five values below are then set from the controls.
        SimpleRuleConfiguration.Builder builder = data == null ? 
                new SimpleRuleConfiguration.Builder() : data.toBuilder();
        // Every control value is passed with forceOverride set to false.
        builder.sendAlertNotificationsToSuperUsers(
                allAlertsToSuperUsersSwitch.getValue(), 
                /* forceOverride= */false);
        builder.alertNotificationsEmail(
                alertEmailBox.getText(), 
                /* forceOverride= */false);
        builder.sendHealthManagerNotificationsToSuperUsers(
                healthManagerToSuperUsersSwitch.getValue(), 
                /* forceOverride= */false);
        builder.healthManagerNotificationsEmail(
                healthManagerEmailBox.getText(), 
                /* forceOverride= */false);
        builder.quotaNotificationsEmailDomain(
                quotaEmailDomainBox.getText(), 
                /* forceOverride= */false);
        // The built configuration is turned into the notification rules that the caller receives.
        return builder.build().toNotificationRules();
    }

}

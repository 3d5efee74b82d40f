/*
 * Singleton configuration form that edits notification rules either in a simple widget or in the
 * per-rule extended widget, chosen by a switch. setData records the loaded rules by uuid, sets
 * read-only from the user's privileges and tries SimpleRuleConfiguration.createOrThrow; rules that
 * cannot be expressed that way hide the switch and force extended mode. saveConfiguration diffs
 * the active widget's rules against the loaded ones into a create/update/delete request for save
 * observers, while discardChanges only notifies refresh observers.
 */
package com.peldavik.ui.webconsole.client.ui.notifications;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRuleConfigRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationRuleListViewImpl extends ConfigurationForm implements NotificationRuleListView {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Notifications")
        @Description("Header")
        String configTitle();

        @DefaultMessage("Use extended role configuration")
        @Description("Switch label")
        String useExtendedConfiguration();
    }

    private final Observable<NotificationRuleConfigRequest> saveObservable = Observable.createObservable();
    private final Observable<Void> refreshObservable = Observable.createObservable();
    /**
     * Loaded rules keyed by uuid, the baseline for the diff in extractNotificationRules; setData
     * adds to it without clearing, so earlier entries stay until setDefaults or reset.
     */
    private Map<String, NotificationRule> dataMap;
    private UserPrivileges userPrivileges;
    private FlowPanel container;
    private SwitchEntry useExtendedConfigSwitch;
    private NotificationRuleSimpleConfigWidget simpleConfigurationContainer;
    private NotificationRuleExtendedConfigWidget extendedConfigurationContainer;
    private Label warningLabel;
    /**
     * The last list given to setData; hasChanges branches on whether it is null.
     */
    private List<NotificationRule> data;

    @Inject
    public NotificationRuleListViewImpl(UserPrivileges userPrivileges) {
        super();
        this.userPrivileges = userPrivileges;
        // Must exist before setDefaults runs at the end of the constructor, which clears it.
        dataMap = new HashMap<>();

        container = new FlowPanel();
        container.addStyleName(APPStyle.getCss().configBox());

        super.addConfigContainerEntry(container);

        useExtendedConfigSwitch = new SwitchEntry(MESSAGES.useExtendedConfiguration());
        useExtendedConfigSwitch.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        useExtendedConfigSwitch.getElement().getStyle().setMarginBottom(54, Style.Unit.PX);
        // Flipping the switch only swaps which widget is visible and clears the warning; the
        // contents of both widgets stay as they were.
        useExtendedConfigSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {

            @Override
            public void update(Boolean value) {
                simpleConfigurationContainer.setVisible(!value);
                extendedConfigurationContainer.setVisible(value);
                warningLabel.setText("");
            }
        });
        container.add(useExtendedConfigSwitch);

        simpleConfigurationContainer = new NotificationRuleSimpleConfigWidget();
        container.add(simpleConfigurationContainer);

        extendedConfigurationContainer = new NotificationRuleExtendedConfigWidget();
        container.add(extendedConfigurationContainer);

        warningLabel = new Label();
        warningLabel.addStyleName(APPStyle.getCss().label14_21_R_g());
        warningLabel.addStyleName(APPStyle.getCss().labelError());
        warningLabel.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigTableRows(),
                Style.Unit.PX);
        container.add(warningLabel);

        // Runs last because it touches the switch, both widgets and the warning label, which must
        // all be built first.
        setDefaults();
    }

    @Override
    public HandlerRegistration addRefreshObserver(Observer<Void> observer) {
        return refreshObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addSaveObserver(Observer<NotificationRuleConfigRequest> observer) {
        return saveObservable.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        dataMap.clear();
        super.setSaveButtonEnabled(true);
        useExtendedConfigSwitch.setVisible(true);
        // Off means the simple widget is the default mode.
        useExtendedConfigSwitch.setSwitchOn(false, true);
        simpleConfigurationContainer.setDefaults();
        extendedConfigurationContainer.setDefaults();
        warningLabel.setText("");
    }

    @Override
    public void setData(List<NotificationRule> data) {
        this.data = data;
        // Anything below FULL access to NOTIFICATION_RULES makes the form read-only; this runs
        // before the widgets receive data so the extended widget builds its entries with the right
        // flag.
        setReadOnly(!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.NOTIFICATION_RULES,
                UserPrivileges.AccessType.FULL));
        if (data == null) {
            setDefaults();
            return;
        }

        super.setSaveButtonEnabled(true);
        warningLabel.setText("");

        for (NotificationRule rule : data) {
            if (rule == null) {
                continue;
            }
            dataMap.put(rule.getUuid(), rule);
        }

        SimpleRuleConfiguration conf = null;
        boolean isSimpleRuleSet = true;
        // Any Throwable from createOrThrow is taken to mean the rules cannot be shown in the
        // simple form.
        try {
            conf = SimpleRuleConfiguration.createOrThrow(data);
        } catch (Throwable e) {
            isSimpleRuleSet = false;
        }

        if (isSimpleRuleSet) {
            useExtendedConfigSwitch.setVisible(true);
            simpleConfigurationContainer.setVisible(!useExtendedConfigSwitch.getValue());
            extendedConfigurationContainer.setVisible(useExtendedConfigSwitch.getValue());
            // Both widgets receive the rules, so toggling the switch later shows the same rules in
            // either mode.
            simpleConfigurationContainer.setData(conf);
            extendedConfigurationContainer.setData(data);
        } else {
            useExtendedConfigSwitch.setVisible(false); // switch back not supported
            // Extended mode is forced on and the simple widget is not given the rules.
            useExtendedConfigSwitch.setSwitchOn(true);

            extendedConfigurationContainer.setData(data);
        }
        // Visibility is recomputed after both branches; in the forced case the switch is on, so
        // only the extended widget shows.
        simpleConfigurationContainer.setVisible(!useExtendedConfigSwitch.getValue());
        extendedConfigurationContainer.setVisible(useExtendedConfigSwitch.getValue());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setButtonsVisible(!readOnly);
        simpleConfigurationContainer.setReadOnly(readOnly);
        extendedConfigurationContainer.setReadOnly(readOnly);
    }

    @Override
    public boolean hasChanges() {
        boolean hasChanges = false;
        if (data == null) {
            // Either widget reporting a change counts, including the one that is currently hidden.
            hasChanges = simpleConfigurationContainer.hasChanges() || extendedConfigurationContainer.hasChanges();
        } else {
            hasChanges |= simpleConfigurationContainer.hasChanges();
            hasChanges |= extendedConfigurationContainer.hasChanges();
        }
        return hasChanges;
    }

    @Override
    public void reset() {
        // Only the baseline is cleared; with an empty map a later save sends no deletes and
        // ignores every rule that has a uuid, since none can be matched.
        dataMap.clear();
    }

    @Override
    public void resetScroll() {
        Window.scrollTo(0, 0);
    }

    @Override
    public void clearAll() {
        container.clear();
    }

    @Override
    protected boolean isValid() {
        // Cleared first so a passing check leaves no stale message; only the widget for the
        // current mode is validated and its message is shown on failure.
        warningLabel.setText("");

        ValidationResult validationResult;
        if (useExtendedConfigSwitch.getValue()) {
            validationResult = extendedConfigurationContainer.validate();
        } else {
            validationResult = simpleConfigurationContainer.validate();
        }

        if (!validationResult.isValid()) {
            warningLabel.setText(validationResult.getInvalidMessage());
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void saveConfiguration() {
        saveObservable.notifyObservers(extractNotificationRules());
    }

    @Override
    protected void discardChanges() {
        refreshObservable.notifyObservers(null);
    }

    /**
     * Rules without a uuid become creates; a rule whose uuid is still a delete candidate is
     * removed from the candidates and becomes an update only if it differs from the loaded rule;
     * leftovers become deletes. Example: loaded A and B, editor holds a changed A plus a new rule,
     * so the request has update A, create new, delete B.
     */
    private NotificationRuleConfigRequest extractNotificationRules() {
        NotificationRuleConfigRequest request = new NotificationRuleConfigRequest();

        // A copy of the keys, so removing candidates leaves dataMap intact; a second rule with an
        // already removed uuid gets false from remove and is skipped.
        List<String> clusterDeviceUuidsForDelete = new ArrayList<>(dataMap.keySet());
        List<NotificationRule> collectedRules;
        if (useExtendedConfigSwitch.getValue()) {
            collectedRules = extendedConfigurationContainer.extractNotificationRules();
        } else {
            collectedRules = simpleConfigurationContainer.extractNotificationRules();
        }

        for (NotificationRule rule : collectedRules) {
            if (Strings.isNullOrEmpty(rule.getUuid())) {
                request.addCreateRule(rule);
            } else if (clusterDeviceUuidsForDelete.remove(rule.getUuid())) {
                NotificationRule loadedRule = dataMap.get(rule.getUuid());
                // Equality with the loaded rule decides whether an update is sent at all.
                if (!loadedRule.equals(rule)) {
                    request.addUpdateRule(rule);
                }
            }
        }
        request.addAllDeleteRuleUuid(clusterDeviceUuidsForDelete);
        return request;
    }
}

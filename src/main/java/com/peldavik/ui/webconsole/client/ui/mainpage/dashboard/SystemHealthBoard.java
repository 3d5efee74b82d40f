/*
 * Builds a dashboard panel that shows the system health text, a count of devices needing manual
 * intervention, a key store unlock notice and a collapsible alerts list. Its border colour is set
 * from the overall level of a SystemStateReporter. Outside code pushes data in through
 * setHealthStatus, setActionableDevices, setEncryptionStatus and setAlerts. Health, device count
 * and alert counters are all fed into the reporter, and updateIndicator then recolours the border.
 * User actions from the child widgets and popups are relayed through four Observables, so callers
 * register on the board alone. The last status is kept so the health label's click handler can
 * open a reasons popup.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.client.ui.config.encryption.ManageKeyStoreDialogBox;
import com.peldavik.ui.webconsole.client.ui.mainpage.SystemStateReporter;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.EncryptionActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.List;

import javax.annotation.Nullable;

public class SystemHealthBoard extends Composite {

    public interface WidgetMessages extends Messages {

        @DefaultMessage("System Health")
        String title();

        @DefaultMessage("Degraded fault-tolerance")
        String degraded();

        @DefaultMessage("System is healthy")
        String healthy();

        @DefaultMessage("Web console service unreachable")
        String webconsoleUnavailable();

        @DefaultMessage("Registry unreachable")
        String registryUnavailable();

        /**
         * The plural form picks the alternate text for a count of exactly 1; any other count fills
         * {0}, so 3 gives "3 devices require manual intervention".
         */
        @DefaultMessage("{0} devices require manual intervention")
        @AlternateMessage({"=1", "One device requires manual intervention"})
        String actionable(@PluralCount int actionableDevices);

        @DefaultMessage("System health can not be determined, or Health Manager is disabled")
        String disabled();

        @DefaultMessage("Key Store requires unlock")
        String unlockKeyStore();

    }

    /**
     * Created once per class through deferred binding; the DefaultMessage texts are used unless a
     * locale supplies its own.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    @SuppressWarnings("ripple")
    public interface Resources extends ClientBundle {

        @Source("css/SystemHealthBoard.css")
        Resources.Css css();

        public static interface Css extends CssResource {
            String systemBoardContainer();

            String headerContainer();

            String boardPanel();

            String alertsContainer();

        }

    }

    private static final Resources RES = GWT.create(Resources.class);

    private static final Resources.Css CSS = RES.css();

    static {
        // Runs once when the class loads, so the style names used by the constructor already
        // resolve to injected CSS.
        CSS.ensureInjected();
    }

    private Label healthyLabel;
    private Label actionableDeviceLabel;
    private Label encryptionStatus;
    private FlowPanel boardPanel;

    /**
     * Rebuilt on each qualifying click of the health label; the field only holds the most recent
     * popup.
     */
    protected SystemHealthReasonsPopupBox systemHealthReasonPopupBox;
    private DashboardAlerts alertsContainer;

    /**
     * These observables re-publish events from DashboardAlerts, the reasons popup and the key
     * store dialog, plus the board's own label clicks, so a caller registers once on the board
     * instead of on each child.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    private final Observable<List<SilenceAlertRequest>> silenceAlertObservable = Observable.createObservable();
    private final Observable<KeyStoreActionRequest> keyStoreActionObservable = Observable.createObservable();

    /**
     * Null until the first setHealthStatus call; the health label's click handler reads it at
     * click time, not at construction.
     */
    private HealthManagerStatus status;
    /**
     * Combines health, actionable device count and alert counters into the one overall level that
     * updateIndicator maps to a border colour.
     */
    private SystemStateReporter systemStateReporter;
    private UserPrivileges userPrivileges;

    public SystemHealthBoard(UserPrivileges userPrivileges, VolumeResolver volumeResolver, TenantResolver tenantResolver,
            ClientRepository clientRepository, ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver) {
        this.userPrivileges = userPrivileges;
        systemStateReporter = new SystemStateReporter();
        FlowPanel boardContainer = new FlowPanel();
        boardContainer.addStyleName(CSS.systemBoardContainer());

        FlowPanel headerPanel = new FlowPanel();
        headerPanel.addStyleName(CSS.headerContainer());
        boardContainer.add(headerPanel);

        Label label = new Label(MESSAGES.title());
        label.addStyleName(APPStyle.getCss().labelTableBoxHeader());
        headerPanel.add(label);

        boardPanel = new FlowPanel();
        boardPanel.addStyleName(CSS.boardPanel());
        boardContainer.add(boardPanel);

        
        // Row 0 of this table holds three cells: health text in column 0, actionable devices in
        // column 1 and the key store notice in column 2.
        FlexTableExtended flexTable = new FlexTableExtended(0);
        boardPanel.add(flexTable);
        
        healthyLabel = new Label();
        healthyLabel.addStyleName(APPStyle.getCss().label14_17_M());
        healthyLabel.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // This is the same condition setHealthStatus uses to give the label its clickable
                // style, so a popup only opens when there is at least one reason to list.
                if (status != null && !status.getSystemHealthReasons().isEmpty()) {
                    systemHealthReasonPopupBox = new SystemHealthReasonsPopupBox(status.getSystemHealthReasons());
                    systemHealthReasonPopupBox.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {

                        @Override
                        public void update(@Nullable GoToTargetObserver.Target arg) {
                            goToTargetObservable.notifyObservers(arg);
                        }

                    });
                }

            }

        });
        flexTable.setWidget(0, 0, healthyLabel);
        
        alertsContainer = new DashboardAlerts(userPrivileges, volumeResolver, tenantResolver, clientRepository, serviceRepository, externalStorageResolver);
        alertsContainer.addStyleName(CSS.alertsContainer());
        alertsContainer.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {

            @Override
            public void update(GoToTargetObserver.Target arg) {
                goToTargetObservable.notifyObservers(arg);
            }
        });
        alertsContainer.addMenuOpenObserver(new Observer<Boolean>() {

            @Override
            public void update(Boolean arg) {
                menuOpenObservable.notifyObservers(arg);
            }
        });
        alertsContainer.addSilenceAlertObserver(new Observer<List<SilenceAlertRequest>>() {

            @Override
            public void update(List<SilenceAlertRequest> arg) {
                silenceAlertObservable.notifyObservers(arg);

            }
        });
        // Each counter update feeds the reporter, recolours the border and shows the alerts list
        // only when active alerts exist; a count of 0 hides it again.
        alertsContainer.addReportCounterObserver(new Observer<AlertsCounter>() {

            @Override
            public void update(AlertsCounter arg) {
                systemStateReporter.setAlerts(arg);
                updateIndicator();
                alertsContainer.setVisible(arg.getAllActiveAlertsCount() != 0);
            }
        });
        // Stays hidden until DashboardAlerts reports its first counter with active alerts.
        alertsContainer.setVisible(false);
        boardPanel.add(alertsContainer);

        actionableDeviceLabel = new Label();
        // Hidden until setActionableDevices receives a positive count.
        actionableDeviceLabel.setVisible(false);
        actionableDeviceLabel.addStyleName(APPStyle.getCss().label14_17_R());
        actionableDeviceLabel.getElement().getStyle().setMarginLeft(20, Style.Unit.PX);
        actionableDeviceLabel.addStyleName(APPStyle.getCss().clickableLabel());
        actionableDeviceLabel.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // The target carries a null argument, so it names the device-by-status view
                // without pointing at any single device.
                goToTargetObservable
                        .notifyObservers(new GoToTargetObserver.Target(GoToTargetObserver.TargetType.DEVICE_BY_STATUS, null));

            }
        });
        flexTable.setWidget(0, 1, actionableDeviceLabel);


        encryptionStatus = new Label(MESSAGES.unlockKeyStore());
        encryptionStatus.setVisible(false);
        encryptionStatus.addStyleName(APPStyle.getCss().label14_17_R());
        encryptionStatus.getElement().getStyle().setMarginLeft(20, Style.Unit.PX);
        encryptionStatus.addStyleName(APPStyle.getCss().clickableLabel());
        encryptionStatus.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // Each click builds a new unlock dialog; the board does not act on its requests
                // itself but passes them on through keyStoreActionObservable.
                new ManageKeyStoreDialogBox(EncryptionActionKeys.OperationKeyStore.UNLOCK).addKeyStoreActionObserver(new Observer<KeyStoreActionRequest>() {

                    @Override
                    public void update(KeyStoreActionRequest arg) {
                        keyStoreActionObservable.notifyObservers(arg);

                    }

                });

            }
        });
        flexTable.setWidget(0, 2, encryptionStatus);


        // Called only after the whole widget tree is built, so the Composite wraps the finished
        // container.
        initWidget(boardContainer);
    }

    /**
     * Each of these four methods returns the registration so the caller can later remove its
     * observer.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return this.goToTargetObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return this.menuOpenObservable.registerObserver(observer);
    }

    public HandlerRegistration addSilenceAlertObserver(Observer<List<SilenceAlertRequest>> observer) {
        return this.silenceAlertObservable.registerObserver(observer);
    }

    public HandlerRegistration addKeyStoreActionObserver(Observer<KeyStoreActionRequest> observer) {
        return this.keyStoreActionObservable.registerObserver(observer);
    }

    /**
     * The two unavailability flags take precedence, web console first, then registry; only when
     * both are false does the status's own health choose the text. The status is stored in every
     * case.
     */
    public void setHealthStatus(HealthManagerStatus status, boolean registryUnavailable, boolean webconsoleUnavailable) {
        this.status = status;
        // Toggles the clickable style on or off each call, so a later status with no reasons
        // removes it again.
        this.healthyLabel.setStyleName(APPStyle.getCss().clickableLabel(), status != null && !status.getSystemHealthReasons().isEmpty());
        if (webconsoleUnavailable) {
            healthyLabel.setText(MESSAGES.webconsoleUnavailable());
            // An unreachable service leaves health unknown, so the reporter gets null, the same as
            // a missing status.
            this.systemStateReporter.setHealth(null);
        } else if (registryUnavailable) {
            healthyLabel.setText(MESSAGES.registryUnavailable());
            this.systemStateReporter.setHealth(null);
        } else {
            com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus.SystemHealth health = null;
            if (status != null && status.getSystemHealth() != null) {
                health = status.getSystemHealth();
            }
            if (health != null) {
                systemStateReporter.setHealth(health);
                switch (health) {
                case DEGRADED:
                    healthyLabel.setText(MESSAGES.degraded());
                    break;
                case HEALTHY:
                    healthyLabel.setText(MESSAGES.healthy());
                    break;
                default:
                    // Only DEGRADED and HEALTHY are handled; any other enum value stops the update
                    // with an exception before updateIndicator runs.
                    throw new IllegalStateException("Unknown system health: " + health);
                }
            } else {
                // The reporter's health is set to null on this path, so it is treated as unknown.
                this.systemStateReporter.setHealth(null);
                healthyLabel.setText(MESSAGES.disabled());

            }
        }
        // Runs on every path except that exception, including both unavailable cases.
        updateIndicator();
    }

    public void setActionableDevices(int actionableDevices) {
        // A count of zero or below hides the label, yet its text and the reporter are still
        // updated, so the border follows the count either way.
        actionableDeviceLabel.setVisible(actionableDevices > 0);
        actionableDeviceLabel.setText(MESSAGES.actionable(actionableDevices));
        systemStateReporter.setActionableDevices(actionableDevices);
        updateIndicator();
    }

    public void setEncryptionStatus(KeyStoreStatus status) {
        // The notice shows only when the user has FULL encryption access and the key store reports
        // it must be unlocked; status is dereferenced, so it must not be null. The reporter and
        // border are not touched here.
        encryptionStatus.setVisible(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ENCRYPTION,
                UserPrivileges.AccessType.FULL) && status.hasToBeUnlocked());
     }

    public void setAlerts(List<FiringRule> alerts) {
         // Visibility and border colour change only when DashboardAlerts reports a counter back
         // through the observer set up in the constructor.
         this.alertsContainer.setAlerts(alerts);
    }

    private void updateIndicator() {
        // A level outside these four cases leaves the previous border colour in place.
        switch (systemStateReporter.getOverallLevel()) {
        case GRAY:
            boardPanel.getElement().getStyle().setBorderColor(APPStyle.getCss().statePanelGray());
            break;
        case GREEN:
            boardPanel.getElement().getStyle().setBorderColor(APPStyle.getCss().green());
            break;
        case RED:
            boardPanel.getElement().getStyle().setBorderColor(APPStyle.getCss().red());
            break;
        case YELLOW:
            boardPanel.getElement().getStyle().setBorderColor(APPStyle.getCss().yellow());
            break;
        }
    }
}

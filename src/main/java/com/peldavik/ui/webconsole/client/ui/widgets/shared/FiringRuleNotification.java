/*
 * Builds the GWT widget for one firing monitoring rule: the alert message, optional details about
 * the affected service, device, volume, client, tenant, user or group as links, a severity icon
 * and, for users with full alert access, a menu to acknowledge or silence the alert. InfoMode
 * decides the layout: a compact dashboard line with a collapsible help text, or an expanded block
 * with suggested action and details. The constructor does all layout work. User actions leave the
 * widget only through four observables, which owners subscribe to with the add*Observer methods.
 * After construction, only showHelpText changes what is shown.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertMessage;
import com.peldavik.ui.webconsole.client.ui.alerts.menu.AlertActionKeys.OperationTypeAlert;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.CompositeSpan;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.TargetType;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.Units;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule.Severity;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Representation of an alert which can be expanded in two modes with further details.
 */
public class FiringRuleNotification extends Composite {

    /**
     * Labels used in alert notification menu.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Overall System State")
        @Description("Title for overall system state label")
        String overallStatePanelTitleLabel();

        @DefaultMessage("ERROR")
        @Description("Value of label in case of error in the system")
        String overallStateValueLabelError();

        @DefaultMessage("WARNING")
        @Description("Value of label in case of warning in the system")
        String overallStateValueLabelWarning();

        @DefaultMessage("HEALTHY")
        @Description("Value of label in case of warning in the system")
        String overallStateValueLabelGood();

        @DefaultMessage("Suggested action:")
        @Description("Title of label which shows the suggested user action.")
        String suggestedAction();

        @DefaultMessage("Affected volume:")
        @Description("Title of label which shows the affected volume.")
        String affectedVolume();

        @DefaultMessage("Affected client:")
        @Description("Title of label which shows the affected client.")
        String affectedClient();

        @DefaultMessage("Affected device id:")
        @Description("Title of label which shows the affected device id.")
        String affectedDevice();

        @DefaultMessage("Alert state:")
        @Description("Title of label which shows the alert state.")
        String alertState();

        @DefaultMessage("Affected tenant:")
        @Description("Title of label which shows the affected tenant.")
        String affectedTenant();

        @DefaultMessage("Affected user:")
        @Description("Title of label which shows the affected user.")
        String affectedUser();

        /**
         * Composes the text placed before a user or group link; the constructor passes the outer
         * id of the at-tenant pair, so the row reads "<id> at tenant " followed by the link.
         */
        @DefaultMessage("{0} at tenant ")
        @Description("Composed message.")
        String at(String name);

        @DefaultMessage("Affected group:")
        @Description("Title of label which shows the affected user.")
        String affectedGroup();

        @DefaultMessage("Affected service:")
        @Description("Title of label which shows the affected user.")
        String affectedService();

        /**
         * Formats a display name with its id, so a resolved service hostname "host-a" with id
         * "svc1" becomes "host-a (svc1)"; used for every affected-entity link that has a name.
         */
        @DefaultMessage("{0} ({1})")
        @Description("Affected details")
        String affectedText(String name, String id);

        @DefaultMessage("\"{0}\"")
        @Description("Affected details")
        String quotedText(String text);

        @DefaultMessage("Acknowledge")
        @Description("Alert action button label")
        String acknowledge();

        /**
         * Filled with one of hour(), day() or week() in createContextMenu, giving menu texts such
         * as "Silence for an hour".
         */
        @DefaultMessage("Silence {0}")
        @Description("Alert action button label")
        String silence(String duration);

        @DefaultMessage("for an hour")
        @Description("Alert action button label")
        String hour();

        @DefaultMessage("for a day")
        @Description("Alert action button label")
        String day();

        @DefaultMessage("for a week")
        @Description("Alert action button label")
        String week();

        @DefaultMessage("Active")
        @Description("Label")
        String active();

        @DefaultMessage("Acknowledged")
        @Description("Label")
        String acknowledged();

        /**
         * Filled by getState with the remaining silence time formatted by
         * Tools.formatMilliseconds.
         */
        @DefaultMessage("Silenced for {0}")
        @Description("Label")
        String silencedFor(String duration);
    }

    /**
     * Client bundle whose single stylesheet supplies the class names used by every part of this
     * widget.
     */
    public interface Resources extends ClientBundle {

        @Source("css/FiringRuleNotification.css")
        FiringRuleNotification.Resources.Css css();

        public static interface Css extends CssResource {

            String eventLabel();

            String event();


            String eventDetailsValue();

            String eventDetailsLabel();

            String menu();

            String severityIcon();

            String questionMark();

            String questionMarkHelpText();

        }
    }

    /**
     * Selects the layout. AS_DASHBOARD_LINE renders the rich message with a caret that toggles the
     * suggested action. SHORT renders plain message text, suggested action and affected details.
     * NORMAL renders the same as SHORT plus an alert state row placed before the suggested action.
     */
    public static enum InfoMode {
        /**
         * Shows alert as one line on the overview page.
         */
        AS_DASHBOARD_LINE,
        /**
         * Shows short version of alert.
         */
        SHORT,
        /**
         * Shows alerts normal.
         */
        NORMAL
    }

    /**
     * Created through deferred binding once per class and shared by all instances, so message
     * lookups and CSS class names cost nothing per widget.
     */
    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private final static Resources RES = GWT.create(Resources.class);

    private final static Resources.Css CSS = RES.css();

    static {
        // Runs once when the class loads, so the stylesheet is in the document before any instance
        // applies its class names.
        CSS.ensureInjected();
    }

    /**
     * Carries navigation requests from message links and affected-entity links. Each widget owns
     * its own observable, so subscribers hear only this alert.
     */
    private final Observable<Target> goToTargetObservable = Observable.createObservable();
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    /**
     * Receives one SilenceAlertRequest per context-menu selection; it only fires when the menu
     * exists, that is for users with full ALERTS access.
     */
    private final Observable<SilenceAlertRequest> silenceAlertObservable = Observable.createObservable();
    /**
     * Fires with the new visibility only when the user clicks the caret or message; showHelpText
     * does not fire it, so an observer can call showHelpText on other notifications without
     * triggering further notifications.
     */
    private final Observable<Boolean> showHelpObservable = Observable.createObservable();

    /**
     * Set only in AS_DASHBOARD_LINE mode, so it is null in the other modes; showHelpText relies on
     * that null check.
     */
    private Label questionMarkHelpText;
    private HTML moreInfoIcon;

    /**
     * Convenience form that shows the alert in NORMAL mode with a null limit.
     */
    public FiringRuleNotification(UserPrivileges userPrivileges, VolumeResolver volumeResolver, TenantResolver tenantResolver,
            ClientRepository clientRepository, ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver,
            FiringRule firingRule) {
        this(userPrivileges, volumeResolver, tenantResolver, clientRepository, serviceRepository, externalStorageResolver, firingRule, null,
                InfoMode.NORMAL);
    }


    /**
     * The limit and the dashboard-line flag are handed unchanged to AlertMessage, which builds the
     * message text and resolves the affected entities.
     */
    public FiringRuleNotification(UserPrivileges userPrivileges, VolumeResolver volumeResolver, TenantResolver tenantResolver,
            ClientRepository clientRepository, ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver,
            FiringRule firingRule, Integer limit, InfoMode infoMode) {
        // The boolean is true only for AS_DASHBOARD_LINE, which asks AlertMessage for its linked
        // message builder form.
        AlertMessage alertMessage = new AlertMessage(firingRule, tenantResolver, volumeResolver, externalStorageResolver,
                infoMode == InfoMode.AS_DASHBOARD_LINE, limit);
        FlowPanel eventPanel = new FlowPanel();
        FlexTableExtended tableExtended = new FlexTableExtended(0);

        // Row 0 of the table holds the message in column 0 and, in dashboard-line mode, the caret
        // in column 1; both are top-aligned so a wrapped message does not push the caret down.
        eventPanel.add(tableExtended);

        if (infoMode == InfoMode.AS_DASHBOARD_LINE) {
            // message
            CompositeSpan compositeSpan = new CompositeSpan();
            compositeSpan.addStyleName(APPStyle.getCss().label14_21_R());
            compositeSpan.addStyleName(CSS.eventLabel());
            // Links inside the built message report through alertMessage's own observer rather
            // than through this widget.
            compositeSpan.set(alertMessage.getMessageBuilder());
            tableExtended.setWidget(0, 0, compositeSpan);
            tableExtended.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
            // Forwards those link targets into this widget's observable, so subscribers register
            // once here for both the message links and the detail links.
            alertMessage.addGoToTargetObserver(new Observer<Target>() {
                @Override
                public void update(Target target) {
                    goToTargetObservable.notifyObservers(target);
                }
            });

            // question mark
            questionMarkHelpText = new Label(firingRule.getUserSuggestedAction());
            // Holds the suggested action and starts hidden; it sits below the table and is
            // revealed by the caret or by a click on the message.
            questionMarkHelpText.addStyleName(APPStyle.getCss().label12_16_M_g());
            questionMarkHelpText.addStyleName(CSS.questionMarkHelpText());
            questionMarkHelpText.setVisible(false);
            eventPanel.add(questionMarkHelpText);

            // The pointer cursor signals that the message text is clickable, because the DOM
            // handler below makes a click on it toggle the help.
            compositeSpan.getElement().getStyle().setCursor(Style.Cursor.POINTER);

            moreInfoIcon = new HTML();
            // A right caret means collapsed and a down caret means expanded; each toggle path
            // keeps that pairing.
            moreInfoIcon.setHTML(SharedIcons.CARET_RIGHT_ACTION_ICON);
            moreInfoIcon.setTitle(firingRule.getUserSuggestedAction());
            moreInfoIcon.addStyleName(CSS.questionMark());
            moreInfoIcon.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    // Reads the current visibility, publishes the opposite value, then swaps the
                    // caret and flips the label. For example, a hidden text publishes true, shows
                    // the down caret and becomes visible.
                    boolean visible = questionMarkHelpText.isVisible();
                    showHelpObservable.notifyObservers(!visible);
                    moreInfoIcon.setHTML(!visible ? SharedIcons.CARET_DOWN_ACTION_ICON : SharedIcons.CARET_RIGHT_ACTION_ICON);
                    questionMarkHelpText.setVisible(!visible);
                }
            });
            // Registered as a raw DOM click handler on the span. A click anywhere on the message
            // does exactly what a click on the caret does.
            compositeSpan.addDomHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    boolean visible = questionMarkHelpText.isVisible();
                    showHelpObservable.notifyObservers(!visible);
                    moreInfoIcon.setHTML(!visible ? SharedIcons.CARET_DOWN_ACTION_ICON : SharedIcons.CARET_RIGHT_ACTION_ICON);
                    questionMarkHelpText.setVisible(!visible);
                }
            }, ClickEvent.getType());
            tableExtended.setWidget(0, 1, moreInfoIcon);
            tableExtended.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);

        } else {
            // message
            Label messageLabel = new Label();
            messageLabel.addStyleName(APPStyle.getCss().label14_21_R());
            messageLabel.addStyleName(CSS.eventLabel());
            // Outside dashboard-line mode the message is plain text with no links, so navigation
            // is offered only through the detail rows.
            messageLabel.setText(alertMessage.getUserMessage());
            tableExtended.setWidget(0, 0, messageLabel);
            tableExtended.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
        }


        // detail alert info
        FlowPanel suggestedActionPanel = new FlowPanel();
        // Built in every mode but attached only outside dashboard-line mode; in dashboard-line
        // mode the same text appears in the collapsible help label instead.
        Label suggestedActionPanelLabel = new Label(MESSAGES.suggestedAction());
        suggestedActionPanelLabel.addStyleName(CSS.eventDetailsLabel());
        suggestedActionPanelLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
        suggestedActionPanel.add(suggestedActionPanelLabel);

        Label suggestedActionPanelValueLabel = new Label(firingRule.getUserSuggestedAction());
        suggestedActionPanelValueLabel.addStyleName(CSS.eventDetailsValue());
        suggestedActionPanelValueLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
        suggestedActionPanel.add(suggestedActionPanelValueLabel);

        // Collects one row per affected entity. The blocks below fill it in every mode, but it is
        // attached only outside dashboard-line mode, so in that mode the rows are built and not
        // shown.
        FlowPanel detailPanel = new FlowPanel();

        if(infoMode == InfoMode.NORMAL) {
            // Appended before the suggested action and detail panels, so in NORMAL mode the state
            // row comes first.
            eventPanel.add(createAlertStatePanel(firingRule));
        }

        if(infoMode != InfoMode.AS_DASHBOARD_LINE) {
            eventPanel.add(suggestedActionPanel);
            eventPanel.add(detailPanel);
            // Only the expanded modes get this inline bottom margin; the later setStyleName call
            // does not remove it, because that call changes class names, not inline style.
            eventPanel.getElement().getStyle().setMarginBottom(15, Style.Unit.PX);
        }

        if (alertMessage.getAffectedService() != null) {
            FlowPanel affectedServicePanel = new FlowPanel();
            Label titleServiceLabel = new Label(MESSAGES.affectedService());
            titleServiceLabel.addStyleName(CSS.eventDetailsLabel());
            titleServiceLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedServicePanel.add(titleServiceLabel);

            // The hostname lookup may return null. In that case the link shows the bare service
            // id; otherwise it shows "hostname (id)".
            String serviceHostname = serviceRepository.getHostname(alertMessage.getAffectedService());
            String identifierService = serviceHostname != null
                    ? MESSAGES.affectedText(serviceHostname, alertMessage.getAffectedService()) : alertMessage.getAffectedService();
            Anchor serviceLink = new Anchor(identifierService);
            serviceLink.addStyleName(CSS.eventDetailsValue());
            serviceLink.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedServicePanel.add(serviceLink);
            detailPanel.add(affectedServicePanel);
            serviceLink.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    // The target carries the raw service id, not the display text, whichever form
                    // the link shows.
                    goToTargetObservable.notifyObservers(new Target(TargetType.SERVICE, alertMessage.getAffectedService()));
                }
            });
        }

        if (alertMessage.getAffectedDevice() != null) {
            FlowPanel affectedDevicePanel = new FlowPanel();
            Label affectedDeviceLabel = new Label(MESSAGES.affectedDevice());
            affectedDeviceLabel.addStyleName(CSS.eventDetailsLabel());
            affectedDeviceLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedDevicePanel.add(affectedDeviceLabel);

            // Device ids are shown as they are, with no name lookup.
            Anchor deviceLink = new Anchor(alertMessage.getAffectedDevice());
            deviceLink.addStyleName(CSS.eventDetailsValue());
            deviceLink.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedDevicePanel.add(deviceLink);
            detailPanel.add(affectedDevicePanel);
            deviceLink.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    goToTargetObservable.notifyObservers(new Target(TargetType.DEVICE, alertMessage.getAffectedDevice()));
                }
            });
        }

        if (alertMessage.getAffectedVolume() != null) {
            FlowPanel affectedVolumePanel = new FlowPanel();
            Label affectedVolumeLabel = new Label(MESSAGES.affectedVolume());
            affectedVolumeLabel.addStyleName(CSS.eventDetailsLabel());
            affectedVolumeLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedVolumePanel.add(affectedVolumeLabel);

            // The affected volume is a pair whose value holds the name and whose id holds the
            // volume id. A null name falls back to showing the id alone.
            String volumeName = alertMessage.getAffectedVolume().getValue();
            String identifierVolume =
                    volumeName != null ? MESSAGES.affectedText(volumeName, alertMessage.getAffectedVolume().getId())
                            : alertMessage.getAffectedVolume().getId();
            Anchor volumeLink = new Anchor(identifierVolume);
            volumeLink.addStyleName(CSS.eventDetailsValue());
            volumeLink.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedVolumePanel.add(volumeLink);
            detailPanel.add(affectedVolumePanel);
            volumeLink.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    // Quota alerts send the volume id as a QUOTA target, so the click opens quota
                    // views instead of the volume page.
                    if (alertMessage.isQuotaAlert()) {
                        goToTargetObservable.notifyObservers(new Target(TargetType.QUOTA, alertMessage.getAffectedVolume().getId()));
                    } else {
                        goToTargetObservable.notifyObservers(new Target(TargetType.VOLUME, alertMessage.getAffectedVolume().getId()));
                    }
                }
            });
        }

        if (alertMessage.getAffectedClient() != null) {
            FlowPanel affectedClientPanel = new FlowPanel();
            Label affectedClientLabel = new Label(MESSAGES.affectedClient());
            affectedClientLabel.addStyleName(CSS.eventDetailsLabel());
            affectedClientLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedClientPanel.add(affectedClientLabel);

            // Same pattern as the service row, with the client repository resolving the hostname.
            String clientHostname = clientRepository.getHostname(alertMessage.getAffectedClient());
            String identifierClient = clientHostname != null ? MESSAGES.affectedText(clientHostname, alertMessage.getAffectedClient())
                    : alertMessage.getAffectedClient();
            Anchor clientLink = new Anchor(identifierClient);
            clientLink.addStyleName(CSS.eventDetailsValue());
            clientLink.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedClientPanel.add(clientLink);
            detailPanel.add(affectedClientPanel);
            clientLink.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    goToTargetObservable.notifyObservers(new Target(TargetType.CLIENT, alertMessage.getAffectedClient()));
                }
            });
        }

        // A second source of affected volume that uses the same "Affected volume:" title. When
        // both are present, two volume rows appear. This link always targets VOLUME, even for
        // quota alerts.
        if (alertMessage.getAffectDirDbVolume() != null) {
            FlowPanel affectedVolumePanel = new FlowPanel();
            Label affectedVolumeLabel = new Label(MESSAGES.affectedVolume());
            affectedVolumeLabel.addStyleName(CSS.eventDetailsLabel());
            affectedVolumeLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedVolumePanel.add(affectedVolumeLabel);

            String volumeName = alertMessage.getAffectDirDbVolume().getValue();
            String identifierVolume =
                    volumeName != null ? MESSAGES.affectedText(volumeName, alertMessage.getAffectDirDbVolume().getId())
                            : alertMessage.getAffectDirDbVolume().getId();
            Anchor volumeLink = new Anchor(identifierVolume);
            volumeLink.addStyleName(CSS.eventDetailsValue());
            volumeLink.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedVolumePanel.add(volumeLink);
            detailPanel.add(affectedVolumePanel);
            volumeLink.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    goToTargetObservable.notifyObservers(new Target(TargetType.VOLUME, alertMessage.getAffectDirDbVolume().getId()));
                }
            });
        }

        if (alertMessage.getAffectedTenant() != null) {
            FlowPanel affectedTenantPanel = new FlowPanel();
            Label affectedTenantLabel = new Label(MESSAGES.affectedTenant());
            affectedTenantLabel.addStyleName(CSS.eventDetailsLabel());
            affectedTenantLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedTenantPanel.add(affectedTenantLabel);

            // A null tenant name falls back to the bare tenant id in the link text.
            String tenantName = alertMessage.getAffectedTenant().getValue();
            String identifierTenant = tenantName != null ? MESSAGES.affectedText(tenantName, alertMessage.getAffectedTenant().getId())
                    : alertMessage.getAffectedTenant().getId();
            Anchor tenantLink = new Anchor(identifierTenant);
            tenantLink.addStyleName(CSS.eventDetailsValue());
            tenantLink.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedTenantPanel.add(tenantLink);
            detailPanel.add(affectedTenantPanel);
            tenantLink.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    // As with volumes, quota alerts navigate to QUOTA with the tenant id, and
                    // other alerts navigate to TENANT.
                    if (alertMessage.isQuotaAlert()) {
                        goToTargetObservable.notifyObservers(new Target(TargetType.QUOTA, alertMessage.getAffectedTenant().getId()));
                    } else {
                        goToTargetObservable.notifyObservers(new Target(TargetType.TENANT, alertMessage.getAffectedTenant().getId()));
                    }
                }
            });
        }

        if (alertMessage.getAffectedUserAtTenant() != null) {
            FlowPanel affectedUserPanel = new FlowPanel();
            Label affectedServiceLabel = new Label(MESSAGES.affectedUser());
            affectedServiceLabel.addStyleName(CSS.eventDetailsLabel());
            affectedServiceLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedUserPanel.add(affectedServiceLabel);
            detailPanel.add(affectedUserPanel);
            // The pair is nested: the inner value gives the user id and display name used for the
            // link text. The outer id is used both for the "at tenant" prefix and for the QUOTA
            // navigation target.
            String userId = alertMessage.getAffectedUserAtTenant().getValue().getId();
            String userName = alertMessage.getAffectedUserAtTenant().getId();
            String displayUserName = alertMessage.getAffectedUserAtTenant().getValue().getValue();
            String identifierUser = displayUserName != null ? MESSAGES.affectedText(displayUserName, userId) : userId;
            Anchor userLink = new Anchor(identifierUser);
            userLink.addStyleName(CSS.eventDetailsValue());
            userLink.addStyleName(APPStyle.getCss().label12_16_M_g());
            userLink.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    // Navigation uses the outer id, not the user id shown in the link.
                    goToTargetObservable.notifyObservers(new Target(TargetType.QUOTA, userName));
                }
            });
            // The row order is title, then "<outer id> at tenant ", then the link. The row is
            // attached to the detail panel before these children are added, which has no effect on
            // the result.
            affectedUserPanel.add(new InlineLabel(MESSAGES.at(userName)));
            affectedUserPanel.add(userLink);
        }

        if (alertMessage.getAffectedGroupAtTenant() != null) {
            FlowPanel affectedGroupPanel = new FlowPanel();
            Label affectedServiceLabel = new Label(MESSAGES.affectedGroup());
            affectedServiceLabel.addStyleName(CSS.eventDetailsLabel());
            affectedServiceLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
            affectedGroupPanel.add(affectedServiceLabel);
            detailPanel.add(affectedGroupPanel);
            // Mirrors the user row: the outer id feeds the prefix text and the QUOTA target, and
            // the inner pair gives the group id and display name for the link.
            String groupName = alertMessage.getAffectedGroupAtTenant().getId();
            String groupId = alertMessage.getAffectedGroupAtTenant().getValue().getId();
            String displayGroupName = alertMessage.getAffectedGroupAtTenant().getValue().getValue();
            String identifierGroup = displayGroupName != null ? MESSAGES.affectedText(displayGroupName, groupId) : groupId;
            Anchor groupLink = new Anchor(identifierGroup);
            groupLink.addStyleName(CSS.eventDetailsValue());
            groupLink.addStyleName(APPStyle.getCss().label12_16_M_g());
            groupLink.addClickHandler(new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    goToTargetObservable.notifyObservers(new Target(TargetType.QUOTA, groupName));
                }
            });
            affectedGroupPanel.add(new InlineLabel(MESSAGES.at(groupName)));
            affectedGroupPanel.add(groupLink);
        }

        HTML severityIcon = new HTML();
        severityIcon.addStyleName(CSS.severityIcon());
        // WARNING and ERROR get their own icons; any other severity, including null, shows the
        // info icon.
        if (firingRule.getSeverity() == Severity.WARNING) {
            severityIcon.setHTML(SharedIcons.WARNING_SQUARE_ICON);
        } else if (firingRule.getSeverity() == Severity.ERROR) {
            severityIcon.setHTML(SharedIcons.ERROR_SQUARE_ICON);
        } else {
            severityIcon.setHTML(SharedIcons.INFO_SQUARE_ICON);
        }

        // Appended after all content; its placement comes from the severityIcon CSS class.
        eventPanel.add(severityIcon);

        // Replaces every class name on the panel with the event class. The label-specific classes
        // on the children are unaffected.
        eventPanel.setStyleName(CSS.event());
        // Users without full access to the ALERTS feature get no menu, so silenceAlertObservable
        // and menuOpenObservable never fire for them.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.ALERTS, AccessType.FULL)) {
            BurgerContextMenu contextMenu = createContextMenu();
            contextMenu.addStyleName(APPStyle.getCss().rowContextMenu());
            contextMenu.addStyleName(CSS.menu());
            contextMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {

                @Override
                public void onValueChange(ValueChangeEvent<MenuKey> event) {
                    // Every selection starts a request carrying the alert identifier and the rule.
                    // Only the silence entries add a duration.
                    SilenceAlertRequest.Builder builder =
                            new SilenceAlertRequest.Builder().alertIdentifier(firingRule.getAlertIdentifier()).rule(firingRule);
                    // The menu keys are the OperationTypeAlert values set in createContextMenu.
                    // ACKNOWLEDGE matches no case, so its request is published with no silence
                    // duration set.
                    switch ((OperationTypeAlert) event.getValue()) {
                    case ONE_HOUR:
                        // One hour is 3,600 seconds.
                        builder.silenceForS(TimeUnit.HOURS.toSeconds(1));
                        break;
                    case ONE_DAY:
                        // One day is 86,400 seconds.
                        builder.silenceForS(TimeUnit.DAYS.toSeconds(1));
                        break;
                    case ONE_WEEK:
                        // Seven days is 604,800 seconds.
                        builder.silenceForS(TimeUnit.DAYS.toSeconds(7));
                        break;
                    }
                    // The request is only published here; sending it to the server is left to the
                    // subscribers.
                    silenceAlertObservable.notifyObservers(builder.build());
                }
            });
            contextMenu.addOpenHandler(new OpenHandler<Menu>() {

                @Override
                public void onOpen(OpenEvent<Menu> event) {
                    // Open and close publish true and false, which lets an owner track whether
                    // this alert's menu is showing.
                    menuOpenObservable.notifyObservers(true);
                }
            });
            contextMenu.addCloseHandler(new CloseHandler<Menu>() {

                @Override
                public void onClose(CloseEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(false);
                }
            });
            eventPanel.add(contextMenu);
        }

        // Called last so the fully built panel becomes this composite's widget; Composite requires
        // initWidget before the widget is used.
        initWidget(eventPanel);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
        // The returned registration comes from the observable and is the handle for removing this
        // observer.
        return goToTargetObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    public HandlerRegistration addSilenceAlertObserver(Observer<SilenceAlertRequest> observer) {
        return silenceAlertObservable.registerObserver(observer);
    }

    /**
     * Adds handler to observe if help text was shown.
     *
     * @return {@link HandlerRegistration} of added Handler.
     */
    public HandlerRegistration addShowHelpObserver(Observer<Boolean> observer) {
        return showHelpObservable.registerObserver(observer);
    }

    /**
     * Shows help text depending on given boolean.
     */
    public void showHelpText(boolean visible) {
        // Outside dashboard-line mode there is no help label, so the call does nothing.
        if (questionMarkHelpText == null) {
            return;
        }
        // Unlike the click handlers, this does not notify showHelpObservable. It applies the value
        // and then sets the caret from the resulting visibility.
        questionMarkHelpText.setVisible(visible);
        moreInfoIcon.setHTML(questionMarkHelpText.isVisible() ? SharedIcons.CARET_DOWN_ACTION_ICON : SharedIcons.CARET_RIGHT_ACTION_ICON);
    }

    /**
     * The four entries appear in this order, and their OperationTypeAlert keys are the values the
     * constructor's switch acts on.
     */
    private BurgerContextMenu createContextMenu() {
        return new BurgerContextMenu(false) {

            @Override
            protected List<MenuEntry> generateMenuEntries() {
                List<MenuEntry> entries = Lists.newArrayList();
                entries.add(new MenuEntry(OperationTypeAlert.ACKNOWLEDGE, MESSAGES.acknowledge(), true));
                entries.add(new MenuEntry(OperationTypeAlert.ONE_HOUR, MESSAGES.silence(MESSAGES.hour()), true));
                entries.add(new MenuEntry(OperationTypeAlert.ONE_DAY, MESSAGES.silence(MESSAGES.day()), true));
                entries.add(new MenuEntry(OperationTypeAlert.ONE_WEEK, MESSAGES.silence(MESSAGES.week()), true));

                return entries;
            }
        };
    }

    /**
     * Used only in NORMAL mode; shows the alert state followed by when firing started.
     */
    private static Panel createAlertStatePanel(FiringRule firingRule) {
        FlowPanel alertStatePanel = new FlowPanel();
        Label alertStateLabel = new Label(MESSAGES.alertState());
        alertStateLabel.addStyleName(CSS.eventDetailsLabel());
        alertStateLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
        alertStatePanel.add(alertStateLabel);
        Label alertStateValueLabel = new Label();
        alertStateValueLabel.addStyleName(CSS.eventDetailsValue());
        alertStateValueLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
        if (Strings.isNullOrEmpty(firingRule.getAlertState().name())) {
            alertStateValueLabel.setText("—");
        } else {
            // The firing-since timestamp is in seconds, so it is converted to milliseconds before
            // date formatting; for example, 1,000 s becomes 1,000,000 ms.
            alertStateValueLabel.setText(getState(firingRule) + ", firing since "
                    + Tools.formatToDateMedium(TimeUnit.SECONDS.toMillis(firingRule.getFiringSinceTimestampInS())));
        }

        alertStatePanel.add(alertStateValueLabel);
        return alertStatePanel;
    }

    private static String getState(FiringRule firingRule) {
        // Long.MAX_VALUE as the silenced-until time marks an acknowledged alert. It is tested
        // before any arithmetic on the timestamp.
        if (firingRule.getSilencedUntilTimestampInS() == Long.MAX_VALUE) {
            return MESSAGES.acknowledged();
        }
        // Converts the silence end from seconds to milliseconds and subtracts the current time,
        // which gives the silence time still remaining.
        long millis = firingRule.getSilencedUntilTimestampInS() * Units.SECONDS_IN_MILLISECONDS - System.currentTimeMillis();
        // A silence that has ended, or a timestamp of zero, gives a value at or below zero and
        // shows the alert as active.
        if (millis <= 0) {
            return MESSAGES.active();
        }
        return MESSAGES.silencedFor(Tools.formatMilliseconds(millis));
    }

}

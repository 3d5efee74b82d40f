/*
 * Renders one firing alert as a list row with an options box, a summary row and an expandable
 * details area, and passes the user's actions on to outside listeners. The overridden hooks
 * createOptionsBox, createEntryRow and createDetailsWidget build the widgets and keep them in
 * fields. setData then fills the summary row and setDetails fills the details from the same
 * FiringRule, both building their text through AlertMessage and the injected resolvers and
 * repositories. Checkbox, expand, context-menu and target-link actions are not handled here but
 * forwarded through five Observable channels that callers subscribe to with the add methods. Which
 * controls exist depends on the user's ALERTS privilege level.
 */
package com.peldavik.ui.webconsole.client.ui.alerts;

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
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.alerts.menu.AlertActionEnabler;
import com.peldavik.ui.webconsole.client.ui.alerts.menu.AlertActionKeys;
import com.peldavik.ui.webconsole.client.ui.alerts.menu.AlertActionsProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * List entry which shows all relevant alert information. Additionally it provides
 * an alert selection check box and alert action menu.
 */
public class AlertListEntry extends ListEntryContainer {
    /**
     * Localizable texts whose {0} and {1} placeholders are filled from the method arguments by
     * GWT's Messages mechanism.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Rule identifier")
        @Description("Title of label which shows the rule identifier of the alert.")
        String ruleIdLabel();

        @DefaultMessage("Suggested action")
        @Description("Title of label which shows the suggested user action.")
        String suggestedAction();

        @DefaultMessage("Volume")
        @Description("Title of label which shows the affected volume.")
        String affectedVolume();

        @DefaultMessage("Client")
        @Description("Title of label which shows the affected client.")
        String affectedClient();

        @DefaultMessage("Device ID")
        @Description("Title of label which shows the affected device id.")
        String affectedDevice();

        @DefaultMessage("Tenant")
        @Description("Title of label which shows the affected tenant.")
        String affectedTenant();

        @DefaultMessage("Service")
        @Description("Title of label which shows the affected service.")
        String affectedService();

        @DefaultMessage("External storage location")
        @Description("Title of label which shows the affected external location.")
        String affectedExternalStorageLocation();

        @DefaultMessage("User \"{0}\"")
        @Description("Title of label which shows the affected user.")
        String affectedUser(String userName);

        @DefaultMessage("Group \"{0}\"")
        @Description("Title of label which shows the affected group.")
        String affectedGroup(String groupName);

        /**
         * Adds a trailing " at tenant " to the given text; setDetails wraps the user and group
         * titles in it.
         */
        @DefaultMessage("{0} at tenant ")
        @Description("Composed message.")
        String atTenant(String myMessage);

        /**
         * Example: affectedText("data", "v1") yields "data (v1)"; setDetails uses it whenever an
         * entity has both a display name and an id.
         */
        @DefaultMessage("{0} ({1})")
        @Description("Affected details")
        String affectedText(String name, String id);

        @DefaultMessage("\"{0}\"")
        @Description("Affected details")
        String quotedText(String name);

        @DefaultMessage("Affected targets")
        @Description("Alert action button label")
        String affectedTargets();

        @DefaultMessage("Active")
        @Description("Label")
        String active();

        @DefaultMessage("Acknowledged")
        @Description("Label")
        String acknowledged();

        /**
         * Filled with the remaining silence duration that getState computes.
         */
        @DefaultMessage("Silenced for {0}")
        @Description("Label")
        String silencedFor(String timeoutString);

        @DefaultMessage("Alert message")
        @Description("Label")
        String alertMessage();
    }

    /**
     * Created once per class by GWT deferred binding and shared by every entry and by the static
     * getState.
     */
    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * CSS bundle for this entry's own classes; the generated class names are read through CSS
     * below.
     */
    public interface Resources extends ClientBundle {
        @Source("css/AlertListEntry.css")
        Css css();

        /**
         * Class names applied by the options box, severity icon and details-cell builders.
         */
        interface Css extends CssResource {
            String optionsBox();
            String severityIcon();
            String cellTitle();
            String cellValue();
        }
    }
    private static final Resources RES = GWT.create(Resources.class);

    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once when the class loads, so the class names applied in the
        // widget builders already have rules in the page.
        CSS.ensureInjected();
    }

    /**
     * Fires with the derived alert id and the new checkbox value each time the user toggles the
     * selection box.
     */
    private final Observable<IdAndBoolean> alertSelectedObservable = Observable.createObservable();
    /**
     * Fires with null on each expand-button toggle; the payload carries no data, and listeners
     * decide what expanding means.
     */
    private final Observable<Void> expandObservable = Observable.createObservable();
    /**
     * Fires with the service, device, volume, quota, client, tenant or storage-location target of
     * a clicked affected-entity link.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable =
            Observable.createObservable();
    /**
     * Carries the MenuKey of the context-menu action the user chose.
     */
    private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
    /**
     * Receives true when the context menu opens and false when it closes.
     */
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();

    /**
     * Resolvers handed to AlertMessage so it can turn ids in the alert into display data.
     */
    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;
    /**
     * Queried for a client hostname when the details show an affected client.
     */
    private ClientRepository clientRepository;
    /**
     * Fallback hostname source for an affected service when the alert itself carries none.
     */
    private ServiceRepository serviceRepository;
    private ExternalStorageResolver externalStorageResolver;

    /**
     * Alert last passed to setData; the selection observer and the context menu read it later, so
     * they need setData to have run first.
     */
    private FiringRule alert;

    /**
     * Summary-row widgets, created in createEntryRow and filled by setData, which therefore needs
     * createEntryRow to have run.
     */
    private Label eventLabel;
    /**
     * Created in createOptionsBox; setData checks it for null, while setExpanded and setSelected
     * use it directly and so need createOptionsBox to have run.
     */
    private OptionsBox optionsBox;
    private Label timeLabel;

    /**
     * Details widgets, created in createDetailsWidget and filled by setDetails.
     */
    private Label suggestActionLabel;
    private Label stateLabel;
    private HTML severityIcon;
    private FlowPanel affectedEntitiesPanel;
    private Label messageLabel;
    private Label ruleIdLabel;

    /**
     * Only stores the data sources; the widgets come from the overridden create hooks.
     */
    public AlertListEntry(VolumeResolver volumeResolver,
            TenantResolver tenantResolver,
            ClientRepository clientRepository,
            ServiceRepository serviceRepository,
            ExternalStorageResolver externalStorageResolver,
            UserPrivileges userPrivileges) {
        // The base container keeps userPrivileges, which the has...Access checks at the end read.
        super(userPrivileges);
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.clientRepository = clientRepository;
        this.serviceRepository = serviceRepository;
        this.externalStorageResolver = externalStorageResolver;
    }

    /**
     * Each add method returns the registration so the caller can detach its observer again.
     */
    public HandlerRegistration addAlertSelected(Observer<IdAndBoolean> alertIdSelectedObserver) {
        return alertSelectedObservable.registerObserver(alertIdSelectedObserver);
    }

    public HandlerRegistration addExpandObserver(Observer<Void> expandObserver) {
        return expandObservable.registerObserver(expandObserver);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuActionObserver(Observer<MenuKey> menuKeyObserver) {
        return menuActionObservable.registerObserver(menuKeyObserver);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> menuActionObserver) {
        return menuOpenObservable.registerObserver(menuActionObserver);
    }

    /**
     * Refreshes the summary row and the options box for an alert; the handlers wired in
     * createOptionsBox and the menu read the alert stored here.
     */
    public void setData(FiringRule alertRule) {
        alert = alertRule;

        // State.
        stateLabel.setText(getState(alertRule));

        // Severity.
        if (alert.getSeverity() == FiringRule.Severity.WARNING){
            severityIcon.setHTML(SharedIcons.WARNING_SQUARE_ICON);
        } else if (alert.getSeverity() == FiringRule.Severity.ERROR){
            severityIcon.setHTML(SharedIcons.ERROR_SQUARE_ICON);
        } else {
            // Any other severity, including a null one because the checks use ==, falls back to
            // the info icon.
            severityIcon.setHTML(SharedIcons.INFO_SQUARE_ICON);
        }
        // Time.
        String firedSince  = Tools.formatToDateMedium(
                TimeUnit.SECONDS.toMillis(alert.getFiringSinceTimestampInS()));
        // The alert timestamp is in seconds and is scaled to milliseconds before formatting, so 90
        // s becomes 90000 ms.
        timeLabel.setText(firedSince);

        // Event information.
        AlertMessage alertMessage = new AlertMessage(
                alert,
                tenantResolver,
                volumeResolver,
                externalStorageResolver,
                false,
                null);
        // The summary row shows the same user message that setDetails later puts in the details'
        // alert-message cell.
        eventLabel.setText(alertMessage.getUserMessage());

        // Reapplies privilege-based enabling and the inherited isSelected and isExpanded flags, so
        // the options box matches the entry state after each update.
        if (optionsBox != null) {
            optionsBox.enableSelectionBox(hasSelectionAccess());
            optionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));

            optionsBox.enableExpandButton(hasExpandAccess());
            optionsBox.setExpandButtonValue(isExpanded);
        }
    }

    /**
     * Fills the details area. It returns at once when the alert is null or the entry is collapsed,
     * so a call made while collapsed fills nothing and must be repeated after expanding.
     */
    public void setDetails(FiringRule alert) {
        if (alert == null || !isExpanded) {
            return;
        }

        // Rule id and suggested action are copied straight from the alert, with no resolving.
        ruleIdLabel.setText(alert.getRuleIdentifier());
        suggestActionLabel.setText(alert.getUserSuggestedAction());
        AlertMessage details = new AlertMessage(alert,
                tenantResolver,
                volumeResolver,
                externalStorageResolver,
                false,
                null);
        messageLabel.setText(details.getUserMessage());
        // Cleared first so that repeated calls rebuild the affected-target links instead of
        // appending duplicates.
        affectedEntitiesPanel.clear();
        // Affected service.
        if (details.getAffectedService() != null) {
            String hostname = details.getAffectedHostname();
            // Prefers the hostname carried by the alert and asks serviceRepository only when it is
            // missing. Hostname "node1" with service "s3" gives "node1 (s3)"; with no hostname
            // from either source, only "s3" is shown.
            if (details.getAffectedHostname() == null) {
                hostname = serviceRepository.getHostname(details.getAffectedService());
            }
            String value = hostname != null ? MESSAGES.affectedText(hostname,
                    details.getAffectedService()) :
                    details.getAffectedService();
            // Each affected entity becomes a title/value row whose value links to its target
            // through goToTargetObservable.
            affectedEntitiesPanel.add(createAffectedPanel(
                    MESSAGES.affectedService(),
                    value,
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.SERVICE,
                            details.getAffectedService())));
        }

        // Affected device.
        if (details.getAffectedDevice() != null) {
            affectedEntitiesPanel.add(createAffectedPanel(
                    MESSAGES.affectedDevice(),
                    details.getAffectedDevice(),
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.DEVICE,
                            details.getAffectedDevice())));
        }

        // Affected volume.
        if (details.getAffectedVolume() != null) {
            // Shows "name (id)" when a display name exists and only the id otherwise.
            String value = details.getAffectedVolume().getValue() != null ? MESSAGES.affectedText(
                    details.getAffectedVolume().getValue(), details.getAffectedVolume().getId()) :
                    details.getAffectedVolume().getId();
            // Quota alerts link the volume to the QUOTA target for that id instead of the VOLUME
            // target.
            GoToTargetObserver.Target goToTarget = details.isQuotaAlert() ?
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.QUOTA,
                            details.getAffectedVolume().getId()) :
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.VOLUME,
                            details.getAffectedVolume().getId());
            affectedEntitiesPanel.add(createAffectedPanel(
                    MESSAGES.affectedVolume(),
                    value,
                    goToTarget));
        }

        // Affected client.
        if (details.getAffectedClient() != null) {
            // The client hostname comes only from clientRepository; a null result leaves the bare
            // client id as the value.
            String hostname = clientRepository.getHostname(details.getAffectedClient());
            String value = hostname != null ? MESSAGES.affectedText(hostname,
                    details.getAffectedClient()) :
                    details.getAffectedClient();
            affectedEntitiesPanel.add(createAffectedPanel(
                    MESSAGES.affectedClient(),
                    value,
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.CLIENT,
                            details.getAffectedClient())));
        }

        // This is a DIR DB Volume.
        if (details.getAffectDirDbVolume() != null) {
            // Labelled as a volume and always linked to the VOLUME target, even for quota alerts,
            // unlike the affected-volume branch above.
            String volumeName = details.getAffectDirDbVolume().getValue() != null ?
                    MESSAGES.affectedText(details.getAffectDirDbVolume().getValue(),
                            details.getAffectDirDbVolume().getId()) :
                    details.getAffectDirDbVolume().getId();
            affectedEntitiesPanel.add(createAffectedPanel(
                    MESSAGES.affectedVolume(),
                    volumeName,
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.VOLUME,
                            details.getAffectDirDbVolume().getId())));
        }

        // Affected tenant.
        if (details.getAffectedTenant() != null) {
            String value = details.getAffectedTenant().getValue() != null ? MESSAGES.affectedText(
                    details.getAffectedTenant().getValue(), details.getAffectedTenant().getId()) :
                    details.getAffectedTenant().getId();
            // As with volumes, quota alerts link the tenant to QUOTA rather than TENANT.
            GoToTargetObserver.Target goToTarget = details.isQuotaAlert() ?
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.QUOTA,
                            details.getAffectedTenant().getId()) :
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.TENANT,
                            details.getAffectedTenant().getId());
            affectedEntitiesPanel.add(createAffectedPanel(
                    MESSAGES.affectedTenant(),
                    value,
                    goToTarget));
        }

        // Affected user.
        if (details.getAffectedUserAtTenant() != null) {
            // The user entry is nested: the outer id is the tenant, and the inner IdAndValue holds
            // the user id and an optional display name.
            String user = details.getAffectedUserAtTenant().getValue().getId();
            String tenant = details.getAffectedUserAtTenant().getId();
            String name = details.getAffectedUserAtTenant().getValue().getValue();
            // Example: display name "ops" with user id "u7" gives "ops (u7)"; without a name only
            // "u7" is shown. The link goes to the tenant's QUOTA target, not to the user.
            String value = name != null ? MESSAGES.affectedText(name, user) : user;
            affectedEntitiesPanel.add(createAffectedPanel(
                    MESSAGES.atTenant(MESSAGES.affectedUser(tenant)),
                    value,
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.QUOTA,
                            tenant)));
        }

        // Affected group.
        if (details.getAffectedGroupAtTenant() != null) {
            // Same nested layout as the user entry: the outer id is the tenant, and the inner
            // IdAndValue holds the group id and an optional name.
            String tenant = details.getAffectedGroupAtTenant().getId();
            String group = details.getAffectedGroupAtTenant().getValue().getId();
            String name = details.getAffectedGroupAtTenant().getValue().getValue();
            String value = name != null ? MESSAGES.affectedText(name, group) : group;
            // Links to the tenant's QUOTA target, like the user entry.
            affectedEntitiesPanel.add(createAffectedPanel(
                    MESSAGES.atTenant(MESSAGES.affectedGroup(tenant)),
                    value,
                    new GoToTargetObserver.Target(GoToTargetObserver.TargetType.QUOTA,
                            tenant)));
        }

        // Affected external storage location.
        if (details.getAffectedExternalStorageLocation() != null) {
            String value = details.getAffectedExternalStorageLocation().getValue() != null ?
                    MESSAGES.affectedText(
                            details.getAffectedExternalStorageLocation().getValue(),
                            details.getAffectedExternalStorageLocation().getId()) :
                    details.getAffectedExternalStorageLocation().getId();
            // Links through the EXTERNAL_STORAGE_LOCATIONS target with the location id.
            affectedEntitiesPanel.add(createAffectedPanel(
                    MESSAGES.affectedExternalStorageLocation(),
                    value,
                    new GoToTargetObserver.Target(
                            GoToTargetObserver.TargetType.EXTERNAL_STORAGE_LOCATIONS,
                            details.getAffectedExternalStorageLocation().getId())));
        }

        // When no affected-entity branch matched, a dash placeholder keeps the section from
        // rendering empty.
        if (affectedEntitiesPanel.getWidgetCount() == 0) {
            Label label = new Label("—");
            label.addStyleName(APPStyle.getCss().label12_16_M());
            affectedEntitiesPanel.add(label);
        }
    }

    /**
     * Keeps the expand button in step when expansion is set from code rather than by a click.
     */
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        optionsBox.setExpandButtonValue(expanded);
    }

    /**
     * Mirrors selection into the checkbox. The checkbox observer also calls it, so the base flag
     * and the box stay consistent either way.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        optionsBox.setSelectionBoxValue(CheckboxState.parse(selected));
    }

    /**
     * Builds the options box and wires only the controls the user's privileges allow; without menu
     * access no action widget is set at all.
     */
    @Override
    protected Widget createOptionsBox() {
        optionsBox = new OptionsBox();
        optionsBox.addStyleName(CSS.optionsBox());
        if (hasExpandAccess()) {
            Observer<Boolean> expandObserver = new Observer<Boolean>() {
                @Override
                public void update(Boolean expand) {
                    // The new button value is ignored; listeners get a bare notification.
                    expandObservable.notifyObservers(null);
                }
            };
            optionsBox.addExpandButtonValueObserver(expandObserver);
        }

        if (hasSelectionAccess()) {
            Observer<Boolean> selectedObserver = new Observer<Boolean>() {
                @Override
                public void update(Boolean selected) {
                    // Updates the inherited selected flag before notifying, so listeners that read
                    // the entry already see the new state.
                    setSelected(selected);
                    // Identifies the alert by its derived id, which needs setData to have stored
                    // an alert.
                    alertSelectedObservable.notifyObservers(
                            new IdAndBoolean(alert.getDerivedAlertId(), selected));
                }
            };
            optionsBox.addSelectBoxObserver(selectedObserver);
        }

        if (hasMenuAccess()) {
            BurgerContextMenu contextMenu = createContextMenu();
            contextMenu.addStyleName(APPStyle.getCss().rowContextMenu());
            contextMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                @Override
                public void onValueChange(ValueChangeEvent<MenuKey> event) {
                    // Forwards the chosen MenuKey, such as ACKNOWLEDGE or ONE_HOUR, without acting
                    // on it here.
                    menuActionObservable.notifyObservers(event.getValue());
                }
            });
            // Open and close are reported as true and false on one channel, so listeners can track
            // whether the menu is showing.
            contextMenu.addOpenHandler(new OpenHandler<Menu>() {
                @Override
                public void onOpen(OpenEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(true);
                }
            });
            contextMenu.addCloseHandler(new CloseHandler<Menu>() {
                @Override
                public void onClose(CloseEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(false);
                }
            });

            optionsBox.setActionWidget(contextMenu);
        }

        return optionsBox;
    }

    /**
     * Builds the collapsed summary row with state, time, severity icon and event text, in that
     * order.
     */
    @Override
    protected Widget createEntryRow() {
        EntryRow.Builder builder = new EntryRow.Builder();
        // A panel click simulates an expand-button click, so row clicks and button clicks take the
        // same expand path and notify expandObservable.
        addPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void data) {
                optionsBox.fireClickExpandButton();
            }
        });
        stateLabel = new Label();
        builder.addLabel(stateLabel, 122,
                0,
                16);

        timeLabel = new Label();
        builder.addLabel(timeLabel, 183,
                16,
                16);

        // An HTML widget because setData inserts the severity icons as markup through setHTML.
        severityIcon = new HTML();
        severityIcon.addStyleName(CSS.severityIcon());
        builder.addWidget(severityIcon,
                16,
                16,
                0);

        eventLabel = new Label();
        builder.addLabel(eventLabel,
                null,
                16,
                16);

        return builder.build();
    }

    /**
     * Builds the details table. Each row index is read from getRowCount just before use, so the
     * four rows stack as rule id, suggested action, message and affected targets.
     */
    @Override
    protected Widget createDetailsWidget() {
        DetailsContainer widget = new DetailsContainer();
        FlexTableExtended mainTable = new FlexTableExtended(0);
        widget.add(mainTable);

        int row = mainTable.getRowCount();
        ruleIdLabel = new Label();
        DetailsCell ruleId = new DetailsCell(
                DetailsCell.CellStyle.PLAIN,
                MESSAGES.ruleIdLabel(),
                ruleIdLabel,
                1500);
        mainTable.setWidget(row, 0, ruleId);

        row = mainTable.getRowCount();
        suggestActionLabel = new Label();
        DetailsCell suggestedAction = new DetailsCell(
                DetailsCell.CellStyle.PLAIN,
                MESSAGES.suggestedAction(),
                suggestActionLabel,
                1500);
        mainTable.setWidget(row, 0, suggestedAction);

        row = mainTable.getRowCount();
        messageLabel = new Label();
        DetailsCell alertMessage = new DetailsCell(
                DetailsCell.CellStyle.PLAIN,
                MESSAGES.alertMessage(),
                messageLabel,
                1500);
        mainTable.setWidget(row, 0, alertMessage);

        row = mainTable.getRowCount();
        affectedEntitiesPanel = new FlowPanel();
        // The affected-targets section uses its own title-over-content cell so that setDetails can
        // clear and refill the FlowPanel.
        FlexTableExtended affetedTableWithTitle =
                createNewCell(MESSAGES.affectedTargets(), affectedEntitiesPanel, 1500);
        mainTable.setWidget(row, 0, affetedTableWithTitle);

        return widget;
    }

    /**
     * Maps the silence timestamp to a status text: 0 means active, Long.MAX_VALUE means
     * acknowledged, and any other value is a silence end time in seconds.
     */
    private static String getState(FiringRule alert) {
        if (alert.getSilencedUntilTimestampInS() == 0) {
            return MESSAGES.active();
        } else if (alert.getSilencedUntilTimestampInS() == Long.MAX_VALUE ) {
            return MESSAGES.acknowledged();
        } else {
            // Remaining silence in milliseconds; an end time 3600 s after now gives about 3600000
            // ms, which is then formatted into the "Silenced for" text.
            long silenceForInMs =
                    (alert.getSilencedUntilTimestampInS() * 1000) - System.currentTimeMillis();

            // A silence that has already run out reads as active rather than as a zero or negative
            // duration.
            if (silenceForInMs <= 0) {
                return MESSAGES.active();
            }
            return MESSAGES.silencedFor(Tools.formatMilliseconds(silenceForInMs));
        }
    }

    /**
     * Builds one title/value pair whose value label acts as a link; the target is final so the
     * click handler can capture and emit it later.
     */
    private Widget createAffectedPanel(
            String targetType,
            String target,
            final GoToTargetObserver.Target goToTarget) {
        FlexTableExtended titleTarget = new FlexTableExtended(0);
        // 5px between title and value.
        titleTarget.setCellPaddingRightPx(5);

        // Title.
        Label title = new Label(targetType);
        title.addStyleName(APPStyle.getCss().label12_16_M());
        titleTarget.setWidget(0, 0, title);
        titleTarget.getRowFormatter().setVerticalAlign(0, HasVerticalAlignment.ALIGN_TOP);

        // Value.
        Label value = new Label(target);
        value.addStyleName(APPStyle.getCss().label12_16_M());
        value.addStyleName(APPStyle.getCss().clickableLabel());
        titleTarget.setWidget(0, 1, value);
        value.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                // Only the value label is clickable; a click on the title does nothing.
                goToTargetObservable.notifyObservers(goToTarget);
            }
        });

        return titleTarget;
    }

    /**
     * Wraps content in a two-row table, with the title above and the content below, indented by
     * the shared config-row margin.
     */
    private FlexTableExtended createNewCell(
            String title,
            FlowPanel content,
            int minWidth) {
        final FlexTableExtended flexTableCell = new FlexTableExtended(0);

        flexTableCell.getElement().
                getStyle().
                setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

        // Title.
        Label label = new Label(title);
        label.addStyleName(APPStyle.getCss().label12_16_R_g());
        label.addStyleName(CSS.cellTitle());

        flexTableCell.setWidget(0, 0, label);

        // Content.
        content.getElement().getStyle().setWidth(minWidth, Style.Unit.PX);
        // The content's width was fixed to minWidth pixels just above, which is 1500 px for the
        // affected-targets panel.
        content.addStyleName(CSS.cellValue());
        flexTableCell.setWidget(1, 0, content);
        return flexTableCell;
    }

    /**
     * Menu whose entries are generated from the alert field when generateMenuEntries runs, so they
     * reflect the alert last given to setData.
     */
    private BurgerContextMenu createContextMenu() {
        BurgerContextMenu burgerMenu =
                new BurgerContextMenu(false){
                    @Override
                    protected List<MenuEntry> generateMenuEntries() {
                        // The enabler is built for this single alert, and the boolean passed to
                        // each entry below comes from it.
                        AlertActionEnabler enabler =
                                AlertActionEnabler.getEnabler(alert.getDerivedAlertId(), alert);
                        List<MenuEntry> menuEntries = Lists.newArrayList();

                        menuEntries.add(new MenuEntry(
                                AlertActionKeys.OperationTypeAlert.ACKNOWLEDGE,
                                AlertActionsProcessor.MESSAGES.acknowledge(),
                                enabler.hasSingleAcknowledgedSelection()));

                        // The three silence durations share one enabler check, so they are on or
                        // off together.
                        menuEntries.add(new MenuEntry(
                                AlertActionKeys.OperationTypeAlert.ONE_HOUR,
                                AlertActionsProcessor.MESSAGES.silence(AlertActionsProcessor.MESSAGES.hour()),
                                enabler.hasSingleSilencedSelection()));
                        menuEntries.add(new MenuEntry(
                                AlertActionKeys.OperationTypeAlert.ONE_DAY,
                                AlertActionsProcessor.MESSAGES.silence(AlertActionsProcessor.MESSAGES.day()),
                                enabler.hasSingleSilencedSelection()));
                        menuEntries.add(new MenuEntry(
                                AlertActionKeys.OperationTypeAlert.ONE_WEEK,
                                AlertActionsProcessor.MESSAGES.silence(AlertActionsProcessor.MESSAGES.week()),
                                enabler.hasSingleSilencedSelection()));

                        return menuEntries;
                    }
                };

        return burgerMenu;
    }

    /**
     * Expanding accepts both FULL and READONLY access to the ALERTS feature.
     */
    private boolean hasExpandAccess() {
        return userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.ALERTS,
                UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY);
    }

    /**
     * Selection and the action menu, which offers acknowledge and silence, list only FULL access
     * to ALERTS.
     */
    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.ALERTS,
                UserPrivileges.AccessType.FULL);
    }

    private boolean hasMenuAccess() {
        return userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.ALERTS,
                UserPrivileges.AccessType.FULL);
    }
}

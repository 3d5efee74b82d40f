/*
 * Renders one client service as a row in a list, with an expandable details panel, and reports
 * user actions to listeners through five observables. The protected create methods override
 * ListEntryContainer hooks. They build the row, the options box and the details widget, and store
 * their labels and panels in fields. setData, setDetails and setDetailsMetrics later fill those
 * fields. setData redraws the row for a Client. setDetails and setDetailsMetrics return at once
 * while the entry is collapsed, so data passed to them then is dropped. Clicks on volume links,
 * top-consumer widgets, the expand button, the selection box and the context menu become
 * notifications carrying a client UUID, a menu key or a navigation target.
 */
package com.peldavik.ui.webconsole.client.ui.clients;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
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
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.clients.menu.ClientActionEnabler;
import com.peldavik.ui.webconsole.client.ui.clients.menu.ClientActionKeys;
import com.peldavik.ui.webconsole.client.ui.clients.menu.ClientActionProcessor;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.TopConsumerChartEntry;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.TopInfoEntry;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TopInfoMetaWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopInfo;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class ClientListEntry extends ListEntryContainer {
    /**
     * Localized strings are created through GWT deferred binding from the WidgetMesssages
     * interface below, and one instance is shared by every entry.
     */
    private static final WidgetMesssages MESSAGES = GWT.create(WidgetMesssages.class);
    /**
     * The image and CSS bundle is created once through deferred binding. Its CSS resource is held
     * in its own constant so class names can be read without going through RES each time.
     */
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    /**
     * Emits navigation targets from three sources: the row's volume label, the volume anchors in
     * the details, and targets forwarded from top-consumer widgets.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    /**
     * Emits the client UUID and the new expanded state after the expand button has toggled this
     * entry.
     */
    private final Observable<IdAndBoolean> expandObservable = Observable.createObservable();
    /**
     * Emits the client UUID and the checkbox value when the user ticks or clears the selection
     * box.
     */
    private final Observable<IdAndBoolean> clientSelectedObservable = Observable.createObservable();
    /**
     * Emits the MenuKey of the entry chosen in the context menu.
     */
    private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
    /**
     * Emits true when the context menu opens and false when it closes.
     */
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    /**
     * Width given to every DetailsCell in the left column of the details widget, so that all those
     * cells share one width.
     */
    private static final int FIRST_COLUMN_WIDTH = 543;
    private Label clientHostnameLabel;
    private Label clientMountUserLabel;
    private Label throughputLabel;
    private Label transferSumReadLabel;
    private Label mountPointLabel;
    private Label versionLabel;
    private Label startTimeLabel;
    private Label clientVolumeUuidLabel;
    /**
     * UUID of the client's only mounted volume, used by the row's volume label when clicked.
     * setData resets it to empty when there are zero or several volumes, and an empty value turns
     * that click into a no-op.
     */
    private String clientVolumeUuid;
    private FlowPanel mountedVolumesField;
    private VolumeResolver volumeResolver;
    private ClientRepository clientRepository;
    private Label clientUuidLabel;
    private HorizontalPanel serviceTypeCell;
    private Label iopsReadLabel;
    private OptionsBox clientOptionsBox;
    private FlowPanel topMetadataConsumers;
    private FlowPanel topThroughputConsumers;
    private FlowPanel topIopsConsumers;
    /**
     * Last client passed to setData. The options box observers and the context menu read its UUID
     * from here, so it is null until setData has run.
     */
    private Client client;
    private Label rdmaLabel;
    private Label certLabel;
    private Label osLabel;
    private Label kernelLabel;
    private Label fingerprint;
    /**
     * Held in a field so setDetails can hide the whole fingerprint row, not just empty its text.
     */
    private DetailsCell fingerprintCell;

    static {
        // Injects the stylesheet once, when the class is initialized, so the CSS class names used
        // below have rules in the page before any entry is drawn.
        CSS.ensureInjected();
    }

    /**
     * Privileges go to the base class and decide expand, selection and menu access. The volume
     * resolver turns UUIDs into names, and the repository is handed on to the top-consumer
     * widgets.
     */
    @Inject
    public ClientListEntry(UserPrivileges userPrivileges,
                           VolumeResolver volumeResolver,
                           ClientRepository clientRepository) {
        super(userPrivileges);
        this.volumeResolver = volumeResolver;
        this.clientRepository = clientRepository;
    }

    /**
     * The returned registration lets the caller remove the observer again; the other add methods
     * below work the same way on their own observables.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    public HandlerRegistration addExpandObserver(Observer<IdAndBoolean> observer) {
        return expandObservable.registerObserver(observer);
    }

    public HandlerRegistration addClientSelected(Observer<IdAndBoolean> observer) {
        return clientSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
        return menuActionObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    /**
     * Redraws the row from a client. It sets the service icon and tooltip, the badges, the
     * hostname, the volume label and the formatted counters. It also syncs the options box with
     * the base class's state. Finally it schedules an overflow check that decides which labels get
     * the reveal style.
     */
    public void setData(Client client) {
        this.client = client;

        // Clearing first means repeated calls replace the icon rather than stacking a new one
        // beside the old.
        serviceTypeCell.clear();
        Image serviceTypeIcon = new Image();
        serviceTypeCell.add(serviceTypeIcon);
        ServiceDescriptor.ServiceType serviceType = client.getService().getServiceType();
        // canBeDeleted picks the icon set. When it is false, the normal icon and the "available"
        // tooltip are used; when it is true, the unavailable icon and the "unavailable" tooltip
        // are used. A service type other than these three leaves the image without a resource but
        // still sets the tooltip.
        if (!client.getService().canBeDeleted()) {
            if (serviceType == ServiceDescriptor.ServiceType.CLIENT) {
                serviceTypeIcon.setResource(RES.clientIcon());
            } else if (serviceType == ServiceDescriptor.ServiceType.NFS_PROXY) {
                serviceTypeIcon.setResource(RES.nfsIcon());
            } else if (serviceType == ServiceDescriptor.ServiceType.S3_PROXY) {
                serviceTypeIcon.setResource(RES.s3Icon());
            }
            // The tooltip's placeholder is filled with the time span
            // Tools.evaluateServiceLastSeenTime derives from the last-seen timestamp in
            // milliseconds.
            serviceTypeIcon.setTitle(MESSAGES.statusAvailable(Tools.evaluateServiceLastSeenTime(client.getService().getLastSeenTimestampMs())));
        } else {
            if (serviceType == ServiceDescriptor.ServiceType.CLIENT) {
                serviceTypeIcon.setResource(RES.clientIconUnavail());
            } else if (serviceType == ServiceDescriptor.ServiceType.NFS_PROXY) {
                serviceTypeIcon.setResource(RES.nfsIconUnavail());
            } else if (serviceType == ServiceDescriptor.ServiceType.S3_PROXY) {
                serviceTypeIcon.setResource(RES.s3IconUnavail());
            }
            serviceTypeIcon.setTitle(MESSAGES.statusUnavailable(Tools.evaluateServiceLastSeenTime(client.getService().getLastSeenTimestampMs())));
        }
        // The tooltip carries the same text so a value cut off in the narrow badge can still be
        // read on hover.
        osLabel.setText(Tools.getNonEmptyStringOrPlaceholder(client.getClientOs()));
        osLabel.setTitle(Tools.getNonEmptyStringOrPlaceholder(client.getClientOs()));
        // The RDMA badge follows the service flag. The X509 badge shows only for a non-empty
        // fingerprint, so null and "" both hide it.
        rdmaLabel.setVisible(client.getService().isRdmaEnabled());
        certLabel.setVisible(!Strings.isNullOrEmpty(client.getService().getX509CertificateFingerprint()));
        clientHostnameLabel.setText(Tools.handleEmptyString(client.getHostname()));
        clientHostnameLabel.setTitle(Tools.handleEmptyString(client.getHostname()));
        // Reset before branching, so a volume from an earlier client cannot stay clickable after
        // the client changes to zero or several volumes.
        clientVolumeUuid = "";
        List<String> clientVolumeList = client.getMountedVolumeUuidList();
        if (clientVolumeList != null && !clientVolumeList.isEmpty()) {
            // For example, two UUIDs show "multiple volumes" and nothing happens on click. One
            // UUID shows its resolved name and clicking navigates to it. A null or empty list
            // shows a dash.
            if (clientVolumeList.size() > 1) {
                clientVolumeUuidLabel.setText(MESSAGES.multipleVolumes());
                clientVolumeUuidLabel.addStyleName(APPStyle.getCss().nonclickableLabel());
            } else {
                clientVolumeUuid = Tools.handleEmptyString(clientVolumeList.get(0));
                clientVolumeUuidLabel.addStyleName(APPStyle.getCss().clickableLabel());
                clientVolumeUuidLabel.setText(Tools.handleEmptyString(volumeResolver.getVolumeName(clientVolumeUuid)));
            }
        } else {
            clientVolumeUuidLabel.setText("—");
            clientVolumeUuidLabel.addStyleName(APPStyle.getCss().nonclickableLabel());
        }
        // Negative counters are clamped to zero before formatting, so an IOPS value of -1 is shown
        // as the formatted 0.
        iopsReadLabel.setText(NumberUnitFormatter.getNumberFormat().format(client.getIops() < 0 ? 0 : client.getIops()));
        // Throughput is formatted in short decimal byte units with "/s" appended; the transferred
        // total below gets the same format without the suffix.
        throughputLabel.setText(NumberUnitFormatter.getDecimalBytesShortFormat()
                .format(client.getThroughput() < 0 ? 0 : client.getThroughput()) + "/s");
        transferSumReadLabel.setText(NumberUnitFormatter.getDecimalBytesShortFormat()
                .format(client.getBytesTransferred() < 0 ? 0 : client.getBytesTransferred()));
        versionLabel.setText(Tools.handleEmptyString(client.getVersion()));
        versionLabel.setTitle(Tools.handleEmptyString(client.getVersion()));
        // clientOptionsBox is assigned only in createOptionsBox, so this sync is skipped while the
        // field is still null. The controls are enabled by access rights and set from the base
        // class's isSelected and isExpanded.
        if (clientOptionsBox != null) {
            clientOptionsBox.enableSelectionBox(hasSelectionAccess());
            clientOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
            clientOptionsBox.enableExpandButton(hasExpandAccess());
            clientOptionsBox.setExpandButtonValue(isExpanded);
        }
        // Removes the reveal style from all three labels first, so the check below starts from the
        // plain labels and not from last time's result.
        clientHostnameLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
        clientVolumeUuidLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
        versionLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
        // The deferred command runs after the current event finishes and the browser has laid out
        // the new text. Only then does the ellipsis check see the real widths. Each label gets the
        // reveal style back only if Tools.isEllipsisActive reports true for its element.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                clientHostnameLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), Tools.isEllipsisActive(clientHostnameLabel.getElement()));
                clientVolumeUuidLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), Tools.isEllipsisActive(clientVolumeUuidLabel.getElement()));
                versionLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), Tools.isEllipsisActive(versionLabel.getElement()));
            }
        });
    }

    /**
     * Fills the details fields from a client, but only while the entry is expanded. It sets the
     * mount point, UUID, mount user, kernel and fingerprint, and rebuilds the list of
     * mounted-volume links.
     */
    public void setDetails(Client client) {
        if (!isExpanded) {
            // Details are only filled in while the entry is expanded.
            return;
        }
        String mountPoint = Tools.handleEmptyString(client.getMountPoint());
        // A mount point equal to the enum name "S3_PROXY" is shown as the localized gateway label;
        // any other value is shown as it is.
        mountPointLabel.setText(mountPoint.equals(ServiceDescriptor.ServiceType.S3_PROXY.name()) ? MESSAGES.s3Proxy() : mountPoint);
        clientUuidLabel.setText(Tools.handleEmptyString(client.getClientUuid()));
        clientMountUserLabel.setText(Tools.handleEmptyString(client.getMountUser()));
        kernelLabel.setText(Tools.handleEmptyString(client.getClientKernel()));
        // Cleared so a repeated call replaces the anchors instead of appending a second set.
        mountedVolumesField.clear();
        List<String> mountedVolumeList = client.getMountedVolumeUuidList();
        if (mountedVolumeList != null && !mountedVolumeList.isEmpty()) {
            // i counts every list entry, including the empty ones skipped below. Comparing it with
            // listSize therefore marks the last entry of the list, not the last anchor added.
            int i = 0, listSize = mountedVolumeList.size();
            for (String volumeUuid : mountedVolumeList) {
                i++;
                // Null or empty UUIDs get no anchor, but they still advance i.
                if (Strings.isNullOrEmpty(volumeUuid)) {
                    continue;
                }
                // The anchor is built with the UUID as its text, which is then replaced by the
                // resolved name plus a ", " separator.
                Anchor anchor = new Anchor(volumeUuid);
                anchor.addStyleName(APPStyle.getCss().label12_16_M());
                anchor.addStyleName(APPStyle.getCss().clickableLabel());
                anchor.setText(Tools.handleEmptyString(volumeResolver.getVolumeName(volumeUuid)) + ", ");
                // For example, ["u1","u2"] resolving to A and B gives anchors "A, " and "B". Only
                // the anchor for the final list entry loses its separator.
                if (i == listSize)
                    anchor.setText(anchor.getText().replace(", ", ""));
                anchor.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        // volumeUuid is the loop variable, fresh and effectively final on each
                        // pass, so every anchor navigates to its own volume.
                        goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(GoToTargetObserver.TargetType.VOLUME, volumeUuid));
                    }
                });
                mountedVolumesField.add(anchor);
            }
        } else {
            // With no list or an empty one, a dash is shown in the same text style as the anchors.
            Label naLabel = new Label("—");
            naLabel.addStyleName(APPStyle.getCss().label12_16_M());
            mountedVolumesField.add(naLabel);
        }
        // An empty fingerprint hides the row and clears the old text. Otherwise the full
        // fingerprint is shown and the row is made visible again.
        if (Strings.isNullOrEmpty(client.getService().getX509CertificateFingerprint())) {
            fingerprintCell.setVisible(false);
            fingerprint.setText("");
        } else {
            fingerprint.setText(client.getService().getX509CertificateFingerprint());
            fingerprintCell.setVisible(true);
        }
    }

    /**
     * Rebuilds the start time and the three top-consumer panels, but only while expanded. Every
     * widget's navigation events are forwarded to goToTargetObservable. A panel that ends up empty
     * gets a "No activity" label.
     */
    public void setDetailsMetrics(@Nullable ClientDetailsMetrics metrics) {
        if (!isExpanded) {
            // Details are only filled in while the entry is expanded.
            return;
        }
        if (metrics == null) {
            // A null argument is replaced by a new ClientDetailsMetrics, so the code below reads
            // that object's defaults instead of failing on null.
            metrics = new ClientDetailsMetrics();
        }
        startTimeLabel.setText(Tools.formatToDateMedium(metrics.getStartTimestampMs()));
        // The metadata panel is cleared once and then fed five lists in this order: creates,
        // opens, deletes, stats, readdirs. Each item is wrapped in a TopInfoEntry tagged with its
        // metric type.
        topMetadataConsumers.clear();
        // A null list is skipped, and an empty list adds nothing; both count toward the "No
        // activity" check at the end.
        if (metrics.getTopCreatesPerSecList() != null) {
            for (TopInfo item : metrics.getTopCreatesPerSecList()) {
                TopInfoMetaWidget elem = new TopInfoMetaWidget(new TopInfoEntry(
                        TopConsumerChartEntry.TopMetricType.CREATES, item), volumeResolver, clientRepository);
                topMetadataConsumers.add(elem);
                // Each widget's navigation target is re-emitted unchanged, so listeners of this
                // entry see clicks inside the details too.
                elem.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                    @Override
                    public void update(GoToTargetObserver.Target item) {
                        goToTargetObservable.notifyObservers(item);
                    }
                });
            }
        }
        if (metrics.getTopOpensPerSecList() != null) {
            for (TopInfo item : metrics.getTopOpensPerSecList()) {
                TopInfoMetaWidget elem = new TopInfoMetaWidget(new TopInfoEntry(
                        TopConsumerChartEntry.TopMetricType.OPENS, item), volumeResolver, clientRepository);
                topMetadataConsumers.add(elem);
                elem.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                    @Override
                    public void update(GoToTargetObserver.Target item) {
                        goToTargetObservable.notifyObservers(item);
                    }
                });
            }
        }
        if (metrics.getTopDeletesPerSecList() != null) {
            for (TopInfo item : metrics.getTopDeletesPerSecList()) {
                TopInfoMetaWidget elem = new TopInfoMetaWidget(new TopInfoEntry(
                        TopConsumerChartEntry.TopMetricType.DELETES, item), volumeResolver, clientRepository);
                topMetadataConsumers.add(elem);
                elem.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                    @Override
                    public void update(GoToTargetObserver.Target item) {
                        goToTargetObservable.notifyObservers(item);
                    }
                });
            }
        }
        if (metrics.getTopStatsPerSecList() != null) {
            for (TopInfo item : metrics.getTopStatsPerSecList()) {
                TopInfoMetaWidget elem = new TopInfoMetaWidget(new TopInfoEntry(
                        TopConsumerChartEntry.TopMetricType.STATS, item), volumeResolver, clientRepository);
                topMetadataConsumers.add(elem);
                elem.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                    @Override
                    public void update(GoToTargetObserver.Target item) {
                        goToTargetObservable.notifyObservers(item);
                    }
                });
            }
        }
        if (metrics.getTopReaddirsPerSecList() != null) {
            for (TopInfo item : metrics.getTopReaddirsPerSecList()) {
                TopInfoMetaWidget elem = new TopInfoMetaWidget(new TopInfoEntry(
                        TopConsumerChartEntry.TopMetricType.READDIRS, item), volumeResolver, clientRepository);
                topMetadataConsumers.add(elem);
                elem.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                    @Override
                    public void update(GoToTargetObserver.Target item) {
                        goToTargetObservable.notifyObservers(item);
                    }
                });
            }
        }
        // The throughput panel is cleared and fed only from the throughput list.
        topThroughputConsumers.clear();
        if (metrics.getTopThroughputBytesPerSecList() != null) {
            for (TopInfo item : metrics.getTopThroughputBytesPerSecList()) {
                TopInfoMetaWidget elem = new TopInfoMetaWidget(new TopInfoEntry(
                        TopConsumerChartEntry.TopMetricType.THROUGHPUT, item), volumeResolver, clientRepository);
                topThroughputConsumers.add(elem);
                elem.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                    @Override
                    public void update(GoToTargetObserver.Target item) {
                        goToTargetObservable.notifyObservers(item);
                    }
                });
            }
        }
        // The IOPS panel is cleared and fed only from the IOPS list.
        topIopsConsumers.clear();
        if (metrics.getTopIopsList() != null) {
            for (TopInfo item : metrics.getTopIopsList()) {
                TopInfoMetaWidget elem = new TopInfoMetaWidget(new TopInfoEntry(
                        TopConsumerChartEntry.TopMetricType.IOPS, item), volumeResolver, clientRepository);
                topIopsConsumers.add(elem);
                elem.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                    @Override
                    public void update(GoToTargetObserver.Target item) {
                        goToTargetObservable.notifyObservers(item);
                    }
                });
            }
        }
        // These checks run after all loops. So the metadata panel shows "No activity" only when
        // all five of its lists were null or empty, and each of the other panels only when its
        // single list was.
        if (topMetadataConsumers.getWidgetCount() == 0) {
            topMetadataConsumers.add(new Label(MESSAGES.noActivity()));
        }
        if (topThroughputConsumers.getWidgetCount() == 0) {
            topThroughputConsumers.add(new Label(MESSAGES.noActivity()));
        }
        if (topIopsConsumers.getWidgetCount() == 0) {
            topIopsConsumers.add(new Label(MESSAGES.noActivity()));
        }
    }

    /**
     * Keeps the expand button in step with the base class's state. It has no null check, so
     * createOptionsBox must have run before this is called.
     */
    @Override
    public void setExpanded(boolean isExpanded) {
        super.setExpanded(isExpanded);
        clientOptionsBox.setExpandButtonValue(isExpanded);
    }

    /**
     * Keeps the selection checkbox in step with the base class's state; like setExpanded, it needs
     * clientOptionsBox to exist already.
     */
    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        clientOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
    }

    /**
     * Builds the per-row controls. The expand observer is wired only with FULL or READONLY access,
     * and the selection observer only with FULL. The context menu is added only with FULL or
     * READONLY access, and its choices and open state are forwarded to observers.
     */
    @Override
    protected Widget createOptionsBox() {
        clientOptionsBox = new OptionsBox();
        clientOptionsBox.addStyleName(APPStyle.getCss().rowOptionsBox());
        if (hasExpandAccess()) {
            clientOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean isExpand) {
                    // The handler toggles the current state instead of using isExpand. The
                    // notification reads isExpanded after setExpanded, so it carries the new
                    // state. client must already be set, because its UUID is read here.
                    setExpanded(!isExpanded);
                    expandObservable.notifyObservers(new IdAndBoolean(client.getClientUuid(), isExpanded));
                }
            });
        }
        if (hasSelectionAccess()) {
            clientOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean isChecked) {
                    // Selection uses the checkbox value directly, then tells listeners which
                    // client changed.
                    setSelected(isChecked);
                    clientSelectedObservable.notifyObservers(new IdAndBoolean(client.getClientUuid(), isChecked));
                }
            });
        }
        // The menu needs at least read-only access; which entries it shows is decided again in
        // createContextMenu.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CLIENTS,
                                              UserPrivileges.AccessType.FULL,
                                              UserPrivileges.AccessType.READONLY)) {
            BurgerContextMenu menu = createContextMenu();
            menu.addStyleName(APPStyle.getCss().rowContextMenu());
            menu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                @Override
                public void onValueChange(ValueChangeEvent<MenuKey> event) {
                    // Passes on the chosen key; acting on it is left to the registered observers.
                    menuActionObservable.notifyObservers(event.getValue());
                }
            });
            menu.addOpenHandler(new OpenHandler<Menu>() {
                @Override
                public void onOpen(OpenEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(true);
                }
            });
            menu.addCloseHandler(new CloseHandler<Menu>() {
                @Override
                public void onClose(CloseEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(false);
                }
            });
            clientOptionsBox.setActionWidget(menu);
        }
        return clientOptionsBox;
    }

    /**
     * Builds the row's columns. It creates the service icon cell, hostname, RDMA and X509 badges,
     * OS badge, volume label, IOPS, throughput, transferred total and version. The labels are
     * stored in fields that setData later fills.
     */
    @Override
    protected Widget createEntryRow() {
        EntryRow.Builder rowBuilder = new EntryRow.Builder();

        // Clicking the row panel fires the options box's expand button. A row click therefore goes
        // through the same expand path as clicking the button.
        addPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void aVoid) {
                clientOptionsBox.fireClickExpandButton();
            }
        });

        serviceTypeCell = new HorizontalPanel();
        serviceTypeCell.addStyleName(CSS.serviceTypeCell());
        // Left empty here; setData puts the service icon into this cell.
        rowBuilder.addWidget(serviceTypeCell, 40, 0, 0);

        clientHostnameLabel = new Label();
        rowBuilder.addLabel(clientHostnameLabel, 186, 16, 8);

        // The RDMA and X509 badges have fixed text and start hidden; setData decides their
        // visibility for each client.
        rdmaLabel = new Label("RDMA");
        rdmaLabel.addStyleName(APPStyle.getCss().labelAsIcon());
        rdmaLabel.setVisible(false);
        rowBuilder.addWidget(rdmaLabel, 50, 4, 4);
        rdmaLabel.getElement().getStyle().setDisplay(Style.Display.BLOCK);

        certLabel = new Label("X509");
        certLabel.addStyleName(APPStyle.getCss().badgeSecondary());
        certLabel.setVisible(false);
        rowBuilder.addWidget(certLabel, 43, 0, 4);
        certLabel.getElement().getStyle().setDisplay(Style.Display.BLOCK);

        osLabel = new Label();
        osLabel.addStyleName(APPStyle.getCss().badgeSecondary());
        rowBuilder.addWidget(osLabel, 120, 0, 8);
        osLabel.getElement().getStyle().setDisplay(Style.Display.BLOCK);

        clientVolumeUuidLabel = new Label();
        clientVolumeUuidLabel.addStyleName(APPStyle.getCss().clickableLabel());
        clientVolumeUuidLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Navigation happens only when clientVolumeUuid is non-empty, which setData
                // arranges only when exactly one volume is mounted.
                if (!Strings.isNullOrEmpty(clientVolumeUuid)) {
                    goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(
                            GoToTargetObserver.TargetType.VOLUME, clientVolumeUuid));
                }
            }
        });
        rowBuilder.addLabel(clientVolumeUuidLabel, 242, 16, 16);

        iopsReadLabel = new Label();
        iopsReadLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        rowBuilder.addLabel(iopsReadLabel, 47, 16, 16);

        throughputLabel = new Label();
        throughputLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        rowBuilder.addLabel(throughputLabel, 97, 16, 16);

        transferSumReadLabel = new Label();
        transferSumReadLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        rowBuilder.addLabel(transferSumReadLabel, 58, 16, 16);

        versionLabel = new Label();
        // The version column is the only one added with null in place of a width value.
        rowBuilder.addLabel(versionLabel, null, 16, 16);

        return rowBuilder.build();
    }

    /**
     * Builds the details as a two-cell table. The left cell is a column of labelled fields; the
     * right cell holds the top-consumer sections. All fields and panels are stored in fields that
     * setDetails and setDetailsMetrics fill.
     */
    @Override
    protected Widget createDetailsWidget() {
        // Both outer cells are aligned to the top so the two columns start level even though their
        // heights differ.
        final DetailsContainer container = new DetailsContainer();
        final FlexTableExtended table = new FlexTableExtended(0);
        container.add(table);

        final FlexTableExtended fieldsTable = new FlexTableExtended(0);
        table.setWidget(0, 0, fieldsTable);
        table.getCellFormatter().setVerticalAlignment(0, 0, HasAlignment.ALIGN_TOP);
        final FlexTableExtended metricsTable = new FlexTableExtended(0);
        table.setWidget(0, 1, metricsTable);
        table.getCellFormatter().setVerticalAlignment(0, 1, HasAlignment.ALIGN_TOP);

        clientUuidLabel = new Label();
        clientUuidLabel.addStyleName(APPStyle.getCss().label12_16_M());
        HorizontalPanel clientUuidPanel = new HorizontalPanel();
        clientUuidPanel.add(clientUuidLabel);

        // Each cell is placed at the current row count, which appends a new row. The order of
        // these calls is therefore the top-to-bottom order of the fields.
        fieldsTable.setWidget(fieldsTable.getRowCount(), 0,
                              new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.clientUuid(),
                                              clientUuidPanel, FIRST_COLUMN_WIDTH));

        int row = fieldsTable.getRowCount();
        mountPointLabel = new Label();
        fieldsTable.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.mountPointCellTitle(),
                                                      mountPointLabel, FIRST_COLUMN_WIDTH));
        row = fieldsTable.getRowCount();
        mountedVolumesField = new FlowPanel();
        fieldsTable.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.mountedVolumes(),
                                                      mountedVolumesField,
                                                      FIRST_COLUMN_WIDTH));
        row = fieldsTable.getRowCount();
        clientMountUserLabel = new Label();
        fieldsTable.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.mountedByUserTitle(),
                                                      clientMountUserLabel, FIRST_COLUMN_WIDTH));
        row = fieldsTable.getRowCount();
        startTimeLabel = new Label();
        fieldsTable.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.startTimeCellTitle(), startTimeLabel,
                                                      FIRST_COLUMN_WIDTH));
        row = fieldsTable.getRowCount();
        kernelLabel = new Label();
        fieldsTable.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.kernelCellTitle(), kernelLabel,
                                                      FIRST_COLUMN_WIDTH));
        row = fieldsTable.getRowCount();
        fingerprint = new Label();
        // Built before being placed so the field keeps a reference that setDetails uses to toggle
        // the row's visibility.
        fingerprintCell = new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.certificateFingerprint(), fingerprint,
                                          FIRST_COLUMN_WIDTH);
        fieldsTable.setWidget(row, 0, fingerprintCell);

        // The right column is a titled DetailsTable holding three sections: metadata, throughput
        // and IOPS. Each section is a gray title followed by the panel setDetailsMetrics fills.
        DetailsTable detailsTable = new DetailsTable.Builder()
                .title(MESSAGES.topConsumersTitle())
                .build();
        detailsTable.addStyleName(CSS.topConsumersTable());
        metricsTable.setWidget(0, 0, detailsTable);
        final FlowPanel topConsumersContainer = new FlowPanel();
        detailsTable.setWidget(topConsumersContainer);
        Label title = new Label(MESSAGES.metadataTitle());
        title.addStyleName(APPStyle.getCss().label12_16_R_g());
        title.addStyleName(APPStyle.getCss().label12_16_R_g());
        topConsumersContainer.add(title);
        topMetadataConsumers = new FlowPanel();
        topMetadataConsumers.addStyleName(CSS.topConsumerCell());
        topMetadataConsumers.addStyleName(APPStyle.getCss().label12_16_M());
        topConsumersContainer.add(topMetadataConsumers);
        title = new Label(MESSAGES.throughputTitle());
        title.addStyleName(CSS.topItemTitle());
        title.addStyleName(APPStyle.getCss().label12_16_R_g());
        topConsumersContainer.add(title);
        topThroughputConsumers = new FlowPanel();
        topThroughputConsumers.addStyleName(CSS.topConsumerCell());
        topThroughputConsumers.addStyleName(APPStyle.getCss().label12_16_M());
        topConsumersContainer.add(topThroughputConsumers);
        title = new Label(MESSAGES.iopsTitle());
        title.addStyleName(CSS.topItemTitle());
        title.addStyleName(APPStyle.getCss().label12_16_R_g());
        topConsumersContainer.add(title);
        topIopsConsumers = new FlowPanel();
        topIopsConsumers.addStyleName(CSS.topConsumerCell());
        topIopsConsumers.addStyleName(APPStyle.getCss().label12_16_M());
        topConsumersContainer.add(topIopsConsumers);

        return container;
    }

    /**
     * Returns a menu whose entries are built by generateMenuEntries rather than fixed here.
     */
    private BurgerContextMenu createContextMenu() {
        BurgerContextMenu menu = new BurgerContextMenu(false) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                // The enabler is computed from the current client each time entries are generated,
                // so the enabled flags follow the latest client passed to setData.
                ClientActionEnabler enabler = ClientActionEnabler.getEnabler(client.getClientUuid(), client);
                List<MenuEntry> menuEntries = Lists.newArrayList();
                // The status page entry is listed for every user who gets the menu, enabled or not
                // as the enabler says.
                menuEntries.add(new MenuEntry(ClientActionKeys.OperationTypeClient.GO_TO_STATUS_SERVER,
                                              ClientActionProcessor.MESSAGES.openStatusPage(),
                                              enabler.hasStatusPageSelection()));
                // Deregistering needs FULL access; its label gets a shared ellipsis suffix.
                if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CLIENTS,
                                                      UserPrivileges.AccessType.FULL)) {
                    menuEntries.add(new MenuEntry(ClientActionKeys.OperationTypeClient.DEREGISTER,
                                                  ClientActionProcessor.MESSAGES.deregisterClient() + SharedMessages.MESSAGES.elipsis(),
                                                  enabler.hasDeletableSelection()));
                }
                return menuEntries;
            }
        };
        return menu;
    }

    /**
     * Expanding needs FULL or READONLY access to the clients feature; this also decides whether
     * the expand button is enabled in setData.
     */
    private boolean hasExpandAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CLIENTS,
                                                 UserPrivileges.AccessType.FULL,
                                                 UserPrivileges.AccessType.READONLY);
    }

    /**
     * Selecting needs FULL access to the clients feature; this also decides whether the selection
     * box is enabled in setData.
     */
    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CLIENTS,
                                                 UserPrivileges.AccessType.FULL);
    }

    public interface WidgetMesssages extends Messages {
        @DefaultMessage("Status Page")
        @Description("Label for a status URL cell title.")
        String statusUrlCellTitle();

        @DefaultMessage("Mount point (on local machine)")
        @Description("Label for mount point cell title.")
        String mountPointCellTitle();

        @DefaultMessage("Client version")
        @Description("Label for software version cell title.")
        String versionCellTitle();

        @DefaultMessage("Running since")
        @Description("Label for client start time cell title.")
        String startTimeCellTitle();

        @DefaultMessage("Link to volume: {0}")
        @Description("Tooltip for the external link icon showing UUID of the mounted volume")
        String volumeLinkPanelTooltip(String volumeUuid);

        @DefaultMessage("multiple volumes")
        @Description("Label in case of multiple mounted volumes")
        String multipleVolumes();

        @DefaultMessage("Mounted by user")
        @Description("Label for mounted volumes cell title")
        String mountedByUserTitle();

        @DefaultMessage("Mounted volumes")
        @Description("Label for mounted volumes cell title")
        String mountedVolumes();

        @DefaultMessage("Client UUID")
        @Description("Label for client uuid cell title")
        String clientUuid();

        @DefaultMessage("client status page")
        @Description("Label for client status page anchor")
        String clientStatusPage();

        /**
         * The timespan argument is the text from Tools.evaluateServiceLastSeenTime, shown in
         * setData's tooltip for an unavailable service.
         */
        @DefaultMessage("Client service is unavailable / {0}")
        @Description("Status label for a service that is not available (crashed, offline).")
        String statusUnavailable(@Example("5m") String timespan);

        @DefaultMessage("Client service is available / {0}")
        @Description("Status label for a service that is available.")
        String statusAvailable(@Example("5m") String timespan);

        @DefaultMessage("Top application activity")
        @Description("Title for details item")
        String topConsumersTitle();

        @DefaultMessage("No activity")
        @Description("message for empty list")
        String noActivity();

        @DefaultMessage("Metadata")
        @Description("Item title")
        String metadataTitle();

        @DefaultMessage("Throughput")
        @Description("Item title")
        String throughputTitle();

        @DefaultMessage("IOPS")
        @Description("Item title")
        String iopsTitle();

        /**
         * Shown in place of the mount point when the mount point equals "S3_PROXY".
         */
        @DefaultMessage("S3 Gateway")
        @Description("Human readable label")
        String s3Proxy();

        @DefaultMessage("Kernel version")
        @Description("Human readable label")
        String kernelCellTitle();

        @DefaultMessage("Certificate fingerprint")
        @Description("Title for details.")
        String certificateFingerprint();
    }

    public interface Resources extends ClientBundle {
        @Source("css/ClientListEntry.css")
        Css css();

        @Source("../shareresources/images/srv_icon_client.png")
        ImageResource clientIcon();

        @Source("../shareresources/images/srv_icon_client_unavail.png")
        ImageResource clientIconUnavail();

        @Source("../shareresources/images/srv_icon_nfs.png")
        ImageResource nfsIcon();

        @Source("../shareresources/images/srv_icon_nfs_unavail.png")
        ImageResource nfsIconUnavail();

        @Source("../shareresources/images/srv_icon_s3.png")
        ImageResource s3Icon();

        @Source("../shareresources/images/srv_icon_s3_unavail.png")
        ImageResource s3IconUnavail();

        /**
         * Each method returns the CSS class name for the matching rule in ClientListEntry.css, for
         * use with addStyleName.
         */
        interface Css extends CssResource {
            String serviceTypeCell();

            String topItemTitle();

            String topConsumerCell();

            String topConsumersTable();
        }
    }
}

/*
 * Renders one volume as a row in a volume list, with a compact summary row, an options box
 * (expand, select, context menu) and an expandable details panel. The parent container obtains
 * these three parts through the overridden create methods, and the widgets they build are the
 * fields that later setters write into. Callers push data with setData and the per-topic setters,
 * each of which caches its value and forwards it to the details widget once that exists.
 * setDetails refills the details from those caches. User actions in the row, menu and details are
 * republished through observables that outside code subscribes to via the add methods.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.common.base.Joiner;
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
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.LabelResolver;
import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys.OperationTypeTask;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionEnabler;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeBucket;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeCopyJob;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeSnapshot;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeVolume;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionProcessor;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuConstantKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TaskMonitorWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopConsumer;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.AsyncReplicationProgress;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptorDetails;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class VolumeListEntry extends ListEntryContainer {
    /**
     * GWT.create binds the Messages interface below, so each call returns the default text with
     * any placeholder filled in.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    /**
     * Shared by every instance; the static block injects its stylesheet once, before any row uses
     * the class names.
     */
    private static final Resources.Css CSS = RES.css();

    /**
     * Republishes the new checkbox value whenever the user toggles this row's selection box.
     */
    private final Observable<Boolean> volumeSelectedObservable = Observable.createObservable();
    /**
     * Fires with a null payload after each user-driven expand toggle; observers must read the new
     * state from the entry itself.
     */
    private final Observable<Void> expandObservable = Observable.createObservable();
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    /**
     * Carries mirror unregistration requests raised inside the details widget out to subscribers
     * of this entry.
     */
    private final Observable<List<UnregisterVolumeMirrorRequest>> unregisterVolumeMirrorsObservable =
            Observable.createObservable();

    private Label scheduledForErasureMarker;
    private Label volumeNameLabel;
    private Label metadataOpsLabel;
    private Label publishedIconPanel;
    private HTML warningLabel;
    private Label networkRestrictionsLabel;

    private HTML contentLabelBytes;
    private Label contentLabelFiles;
    private HTML mirroredIcon;

    private StatusBarWidget usageBarWidget;
    private TaskMonitorWidget taskMonitorWidget;
    /**
     * Null until createOptionsBox runs; setData checks for that, but setExpanded and setSelected
     * dereference it directly, so they need the options box built first.
     */
    @Nullable private OptionsBox volumeOptionsBox;
    /**
     * Created by createDetailsWidget; the data setters skip it while it is still null and only
     * cache their values.
     */
    private VolumeDetails volumeDetailsWidget;

    /**
     * Last descriptor passed to setData; setDetails and the context menu read it, so setData must
     * run before either.
     */
    private VolumeDescriptor volume;
    private EntryRow entryRow;
    /**
     * Together with tenantId, the key used to look up this volume's quota for the usage bar.
     */
    private String volumeUuid;
    private String tenantId;
    /**
     * These cached values exist so setDetails can push them into the details widget again each
     * time it is refreshed.
     */
    private Collection<EntityUsage> volumeUsages;
    private List<Client> clients;
    private List<TopConsumer> topConsumers;
    private List<VolumeSnapshot> snapshots;
    private List<VolumeMirror> mirrors;
    private AuditEvent event;
    /**
     * Directory service address kept for building the mount command whenever details are set
     * later.
     */
    private String serviceAddress;
    private VolumeResolver volumeResolver;
    private QuotaRepository quotaRepository;
    private ExternalStorageResolver externalStorageResolver;
    private LabelResolver labelResolver;

    static {
        // Must run before any widget uses a class name from CSS, otherwise the names would match
        // no injected rules.
        CSS.ensureInjected();
    }

    /**
     * Injected constructor; the stored resolvers and repository are handed to the details widget
     * and used for labels, names and quotas.
     */
    @Inject
    public VolumeListEntry(UserPrivileges userPrivileges, VolumeResolver volumeResolver,
                           QuotaRepository quotaRepository, ExternalStorageResolver externalStorageResolver, LabelResolver labelResolver) {
        super(userPrivileges);

        this.volumeResolver = volumeResolver;
        this.quotaRepository = quotaRepository;
        this.externalStorageResolver = externalStorageResolver;
        this.labelResolver = labelResolver;
    }

    /**
     * ClientBundle whose Css methods each return the class name to use for the matching selector
     * in the stylesheet.
     */
    public interface Resources extends ClientBundle {
        @Source("css/VolumeListEntry.css")
        Css css();

        interface Css extends CssResource {
            String volumeNameLabel();

            String volumeNameLabelDisabled();

            String taskMonitorPanel();
        }
    }

    /**
     * Each add method returns a registration that the caller removes to stop receiving events from
     * this entry.
     */
    public HandlerRegistration addVolumeSelected(Observer<Boolean> observer) {
        return volumeSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addExpandObserver(Observer<Void> observer) {
        return expandObservable.registerObserver(observer);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
        return menuActionObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    public HandlerRegistration addUnregisterVolumeMirrorsObserver(Observer<List<UnregisterVolumeMirrorRequest>> observer) {
        return unregisterVolumeMirrorsObservable.registerObserver(observer);
    }

    /**
     * Does nothing while collapsed, so label changes for a collapsed row are only picked up by the
     * next setDetails after expanding.
     */
    public void refreshLabels() {
        if (!isExpanded) {
            return;
        }
        volumeDetailsWidget.setVolumeLabelNames(labelResolver.getLabelsByEntityIdAsString(volumeUuid));
    }

    /**
     * Updates the summary row from a descriptor; needs the row widgets built by createEntryRow
     * first, since it writes into them without null checks.
     */
    public void setData(VolumeDescriptor volume) {
        this.volume = volume;
        this.volumeUuid = volume.getUuid();
        this.tenantId = volume.getTenantId();

        // Task monitor is shown only to users with full or read-only access to tasks.
        taskMonitorWidget.setVisible(userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.FULL, AccessType.READONLY));
        volumeNameLabel.setText(volume.getVolumeName());
        setVolumeNameLabelOnHover();
        // The disabled name style and the erasure marker both follow isScheduledForDeletion, so a
        // volume that is no longer scheduled loses both on the next call.
        volumeNameLabel.setStyleName(CSS.volumeNameLabelDisabled(), volume.isScheduledForDeletion());
        scheduledForErasureMarker.setVisible(volume.isScheduledForDeletion());
        mirroredIcon.setVisible(volume.isMirroredVolume());
        // The status is evaluated even when the mirror icon is hidden; a null status makes the
        // enum switch throw a NullPointerException.
        AsyncReplicationProgress.Status asyncReplicationStatus = volume.getAsyncReplicationStatus();
        // Connecting or initializing shows a gray unlink icon, either in-sync state shows a green
        // link, not-in-sync shows a yellow link, and any other value throws.
        switch (asyncReplicationStatus) {
            case CONNECTING:
            case INITIALIZING:
                mirroredIcon.setHTML(SharedIcons.UNLINK_SOLID);
                mirroredIcon.getElement().getStyle().setColor(APPStyle.getCss().gray0());
                break;
            case IN_SYNC:
            case IN_SYNC_UP_TO:
                mirroredIcon.setHTML(SharedIcons.LINK_SOLID);
                mirroredIcon.getElement().getStyle().setColor(APPStyle.getCss().green());
                break;
            case NOT_IN_SYNC:
                mirroredIcon.setHTML(SharedIcons.LINK_SOLID);
                mirroredIcon.getElement().getStyle().setColor(APPStyle.getCss().yellow());
                break;
            default:
                throw new IllegalStateException("Unknown async replication status: " + asyncReplicationStatus);
        }
        // The S3 marker shows for the default bucket or any non-empty bucket list; a null list
        // counts as no buckets.
        publishedIconPanel.setVisible(volume.isDefaultBucket() ||
                (volume.getBucketNames() != null && !volume.getBucketNames().isEmpty()));

        // Cleared first so a volume whose error count has dropped to zero does not keep the icon
        // and tooltip from an earlier call.
        warningLabel.setHTML("");
        warningLabel.setTitle("");

        if(volume.getFileWithErrorCount() > 0) {
            warningLabel.setHTML(SharedIcons.WARNING_SQUARE_ICON_FREE_SIZE);
            warningLabel.setTitle(MESSAGES.warningFileErrors());
        }

        warningLabel.getElement().getStyle().setFontSize(18, Style.Unit.PX);

        setQuotaUsageBar();

        contentLabelBytes.setHTML(MESSAGES.contentBytes(
                NumberUnitFormatter.getDecimalBytesFormat().format(volume.getUsedLogicalSpaceInBytes())));
        contentLabelFiles.setText(MESSAGES.contentFiles(
                NumberUnitFormatter.getNumberJoinedFormat().format(volume.getFileCount())));
        // Options box state is reapplied here because privileges, selection and expansion may
        // differ from when the box was built.
        if (volumeOptionsBox != null) {
            volumeOptionsBox.enableSelectionBox(hasSelectionAccess());
            volumeOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
            volumeOptionsBox.enableExpandButton(hasExpandAccess());
            volumeOptionsBox.setExpandButtonValue(isExpanded);
        }
    }

    /**
     * Ignored while collapsed; otherwise fills the details panel and refreshes the row, pulling
     * mounts, consumers, accounting, snapshots, mirrors and the latest log from the values cached
     * by earlier setter calls.
     */
    public void setDetails(VolumeDescriptorDetails details) {
        if (!isExpanded) {
            return;
        }
        volumeDetailsWidget.setVolumeDetails(details);
        volumeDetailsWidget.setVolumeLabelNames(labelResolver.getLabelsByEntityIdAsString(details.getVolumeUuid()));
        // Unlike setDirectoryServiceAddress, the volume name for the mount command comes from the
        // resolver rather than from the label text.
        volumeDetailsWidget.setMountCommand(serviceAddress, volumeResolver.getVolumeName(details.getVolumeUuid()));
        volumeNameLabel.setText(details.getVolumeName());
        setVolumeNameLabelOnHover();
        setQuotaUsageBar();
        // Bytes and file counts still come from the descriptor stored by setData, not from the
        // details object.
        contentLabelBytes.setHTML(MESSAGES.contentBytes(
                NumberUnitFormatter.getDecimalBytesFormat().format(volume.getUsedLogicalSpaceInBytes())));
        contentLabelFiles.setText(MESSAGES.contentFiles(
                NumberUnitFormatter.getNumberJoinedFormat().format(volume.getFileCount())));
        volumeDetailsWidget.setVolumeMountPoints(clients);
        volumeDetailsWidget.setVolumeConsumption(topConsumers);
        volumeDetailsWidget.setVolumeAccounting(volumeUsages);
        volumeDetailsWidget.setSnapshotsForVolume(snapshots);
        volumeDetailsWidget.setMirrorsForVolume(mirrors);
        volumeDetailsWidget.setLatestLog(event);
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Keeps the expand button in step when expansion is changed from outside, for example by
        // the panel-click path.
        super.setExpanded(expanded);
        volumeOptionsBox.setExpandButtonValue(expanded);
    }

    /**
     * Stores the address for later setDetails calls and, if details exist, rebuilds the mount
     * command from the label's current text.
     */
    public void setDirectoryServiceAddress(String address) {
        this.serviceAddress = address;
        if (volumeDetailsWidget != null) {
            volumeDetailsWidget.setMountCommand(address, volumeNameLabel.getText());
        }
    }

    /**
     * Each of these setters caches its value and forwards it only once the details widget has been
     * created.
     */
    public void setVolumeMountPoints(List<Client> clients) {
        this.clients = clients;
        if (volumeDetailsWidget != null) { volumeDetailsWidget.setVolumeMountPoints(clients); }
    }

    public void setSnapshotsForVolume(List<VolumeSnapshot> snapshots) {
        this.snapshots = snapshots;
        if (volumeDetailsWidget != null) {
            volumeDetailsWidget.setSnapshotsForVolume(snapshots);
        }
    }

    public void setMirrorsForVolume(List<VolumeMirror> mirrors) {
        this.mirrors = mirrors;
        if (volumeDetailsWidget != null) {
            volumeDetailsWidget.setMirrorsForVolume(mirrors);
        }
    }

    public void setVolumeConsumption(List<TopConsumer> volumeUsers) {
        this.topConsumers = volumeUsers;
        if (volumeDetailsWidget != null) {
            volumeDetailsWidget.setVolumeConsumption(volumeUsers);
        }
    }

    public void setVolumeAccounting(Collection<EntityUsage> volumeUsages) {
        this.volumeUsages = volumeUsages;
        if (volumeDetailsWidget != null) {
            volumeDetailsWidget.setVolumeAccounting(volumeUsages);
        }
    }

    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        // Mirrors programmatic selection into the checkbox so that the row and the box agree.
        volumeOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
    }

    /**
     * The right margin is applied only while the monitor actually holds widgets, so an idle
     * monitor takes no extra space next to the restrictions label.
     */
    public void setTaskMonitor(TaskInfo info) {
        taskMonitorWidget.setTaskMonitor(info);
        taskMonitorWidget.getElement().getStyle().setMarginRight(taskMonitorWidget.hasWidgets() ?
                APPStyle.getCss().marginItemAndRightLabel() : .0, Style.Unit.PX);
    }

    /**
     * Null clears the row label and leaves the details widget unchanged, whereas an empty list
     * shows the dash in both places.
     */
    public void setRestrictsToNetworks(List<TenantConfig.VolumeAccess> volumeAccesses) {
        if (volumeAccesses == null) {
            networkRestrictionsLabel.setText("");
            return;
        }
        List<String> restrictions = Lists.newArrayList();
        for (TenantConfig.VolumeAccess access : volumeAccesses) {
            // Null entries are skipped, so a list made only of nulls also ends up as the dash.
            if (access == null) {
                continue;}
            // For example, an access restricted to netA with readOnly true yields "netA
            // {read-only}"; two entries are joined as "netA, netB {read-only}".
            String str = access.getRestrictToNetwork() + (access.getReadOnly() ? " {read-only}" : "");
            restrictions.add(str);
        }
        String restrictionsLabel = restrictions == null || restrictions.isEmpty() ? "—" :
                Joiner.on(", ").join(restrictions);
        networkRestrictionsLabel.setText(restrictionsLabel);
        if (volumeDetailsWidget != null) { volumeDetailsWidget.setRestrictsToNetworks(restrictionsLabel); }
    }

    public void setLatestLog(AuditEvent auditEvent) {
        this.event = auditEvent;
        if (volumeDetailsWidget != null) {
            volumeDetailsWidget.setLatestLog(auditEvent);
        }
    }

    /**
     * Only the metadata-operations metric is handled; any other name throws.
     */
    public void setVolumeMetrics(SystemMetric metric, MetricContants.VolumeMetric name) {
        switch (name) {
            case METADATA_OPERATIONS:
                // Blank when there are no values or the first value is zero or negative; otherwise
                // the first value is truncated to a long, so 1234.7 is formatted as 1234
                // operations per second.
                metadataOpsLabel.setText(metric.getValuesList() == null || metric.getValuesList().isEmpty() ||
                        metric.getValuesList().get(0) <= 0 ? "" :
                        MESSAGES.ops(NumberUnitFormatter.getNumberJoinedFormat().format(metric.getValuesList().get(0).longValue())));
                // The row label is always updated, but the details only receive the metric while
                // expanded and built.
                if (!isExpanded || volumeDetailsWidget == null) {
                    return;
                }
                volumeDetailsWidget.setVolumeMetrics(metric, name);
                break;
            default:
                throw new IllegalStateException("Unknown metric name: " + name);
        }
    }

    @Override
    protected Widget createOptionsBox() {
        volumeOptionsBox = new OptionsBox();
        volumeOptionsBox.addStyleName(APPStyle.getCss().rowOptionsBox());

        if (hasExpandAccess()) {
            // The reported value is ignored and the current state is flipped instead, then expand
            // observers are told that a toggle happened.
            volumeOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean obj) {
                    setExpanded(!isExpanded);
                    expandObservable.notifyObservers(null);
                }
            });
        }
        if (hasSelectionAccess()) {
            // Applies the checkbox value locally before republishing it, so observers see an entry
            // whose selection is already updated.
            volumeOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean obj) {
                    setSelected(obj);
                    volumeSelectedObservable.notifyObservers(obj);
                }
            });
        }
        if (hasMenuAccess()) {
            // Menu choices are forwarded as their key, and opening or closing the menu as true or
            // false.
            BurgerContextMenu burgerMenu = createContextMenu();
            burgerMenu.addStyleName(APPStyle.getCss().rowContextMenu());
            burgerMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                public void onValueChange(ValueChangeEvent<MenuKey> event) {
                    menuActionObservable.notifyObservers(event.getValue());
                }
            });
            burgerMenu.addOpenHandler(new OpenHandler<Menu>() {
                @Override
                public void onOpen(OpenEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(true);
                }
            });
            burgerMenu.addCloseHandler(new CloseHandler<Menu>() {
                @Override
                public void onClose(CloseEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(false);
                }
            });
            volumeOptionsBox.setActionWidget(burgerMenu);
        }

        return volumeOptionsBox;
    }

    @Override
    protected Widget createEntryRow() {
        EntryRow.Builder rowBuilder = new EntryRow.Builder();
        // A click on the row panel is routed to the expand button, so it follows the same toggle
        // path as a click on the button itself.
        addPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void obj) {
                volumeOptionsBox.fireClickExpandButton();
            }
        });

        FlexTableExtended flexTable = new FlexTableExtended(0);
        scheduledForErasureMarker = new Label(MESSAGES.scheduledForErasure());
        scheduledForErasureMarker.addStyleName(APPStyle.getCss().disabledMarker());
        scheduledForErasureMarker.setVisible(false);
        flexTable.setWidget(0, 0, scheduledForErasureMarker);
        volumeNameLabel = new Label();
        EntryRow.decorateAsListEntryLabel(volumeNameLabel);
        volumeNameLabel.addStyleName(CSS.volumeNameLabel());
        // Clicking the name selects its text instead of toggling the row.
        volumeNameLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                Tools.selectText(volumeNameLabel.getElement());
            }
        });
        flexTable.setWidget(0, 1, volumeNameLabel);
        rowBuilder.addWidget(flexTable , 272, 0, 0);

        mirroredIcon = new HTML();
        mirroredIcon.setVisible(false);
        rowBuilder.addHtml(mirroredIcon, 14, 0, 4);

        publishedIconPanel = new Label("S3");
        publishedIconPanel.addStyleName(APPStyle.getCss().labelAsIcon());
        rowBuilder.addWidget(publishedIconPanel, 22, 4, 0);

        warningLabel = new HTML();
        warningLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        rowBuilder.addLabel(warningLabel, 20, 4, 0);

        usageBarWidget = new StatusBarWidget(200.0,
        16.0);
        rowBuilder.addWidget(usageBarWidget, 200, 16, 16);

        contentLabelBytes = new HTML();
        contentLabelBytes.addStyleName(APPStyle.getCss().labelAlignRight());
        rowBuilder.addHtml(contentLabelBytes, 84, 16, 0);

        contentLabelFiles = new Label();
        contentLabelFiles.addStyleName(APPStyle.getCss().labelAlignRight());
        rowBuilder.addLabel(contentLabelFiles, 84, 0, 16);

        metadataOpsLabel = new Label();
        metadataOpsLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        rowBuilder.addLabel(metadataOpsLabel, 118, 16, 16);

        HorizontalPanel taskMonitorAndRestrictionsPanel = new HorizontalPanel();
        rowBuilder.addWidget(taskMonitorAndRestrictionsPanel, null, 16, 16);
        HorizontalPanel taskMonitorPanel = new HorizontalPanel();
        taskMonitorPanel.addStyleName(CSS.taskMonitorPanel());
        taskMonitorAndRestrictionsPanel.add(taskMonitorPanel);
        taskMonitorWidget = new TaskMonitorWidget(0);
        taskMonitorPanel.add(taskMonitorWidget);
        // Navigation requests from the task monitor are republished unchanged to this entry's
        // go-to subscribers.
        taskMonitorWidget.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });
        // Sits in the same horizontal panel as the task monitor, after it, which is why
        // setTaskMonitor adjusts the monitor's right margin.
        networkRestrictionsLabel = new Label();
        EntryRow.decorateAsListEntryLabel(networkRestrictionsLabel);
        networkRestrictionsLabel.getElement().getStyle().setLineHeight(21.0,Style.Unit.PX);
        taskMonitorAndRestrictionsPanel.add(networkRestrictionsLabel);

        entryRow = rowBuilder.build();
        return entryRow;
    }

    @Override
    protected Widget createDetailsWidget() {
        DetailsContainer detailsContainer = new DetailsContainer();

        volumeDetailsWidget = new VolumeDetails(userPrivileges, quotaRepository,
                externalStorageResolver, volumeResolver);
        volumeDetailsWidget.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });
        volumeDetailsWidget.addUnregisterVolumeMirrorsObserver(new Observer<List<UnregisterVolumeMirrorRequest>>() {
            @Override
            public void update(@Nullable List<UnregisterVolumeMirrorRequest> mirrors) {
                // The mirror list is forwarded as received, including null.
                unregisterVolumeMirrorsObservable.notifyObservers(mirrors);
            }
        });

        detailsContainer.add(volumeDetailsWidget);
        return detailsContainer;
    }

    /**
     * Entries are regenerated from the current volume each time the menu builds them, so they
     * reflect the latest setData rather than the state at creation.
     */
    private BurgerContextMenu createContextMenu() {
        return new BurgerContextMenu(false) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                // The enabler decides, from this single volume, which entries are enabled; entries
                // for unavailable actions are still listed, only disabled.
                VolumeActionEnabler volumeActionEnabler = VolumeActionEnabler.getEnabler(volume.getUuid(), volume);
                List<MenuEntry> entries = Lists.newArrayList();
                entries.add(new MenuEntry(OperationTypeVolume.RENAME_VOLUME, VolumeActionProcessor.MESSAGES.renameVolumeItem()
                        + SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                if (userPrivileges.hasAccessToFeature(UiFeature.FEATURE_QUERY_ENGINE)) {
                    entries.add(new MenuEntry(OperationTypeVolume.ANALYZE_VOLUME_QUERY, VolumeActionProcessor.MESSAGES.analyzeVolume()
                            + SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                }
                entries.add(new MenuEntry(OperationTypeVolume.EDIT_LABEL, VolumeActionProcessor.MESSAGES.editVolumeLabelsItem()
                        + SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                entries.add(new MenuEntry(OperationTypeVolume.EDIT_QUOTA, VolumeActionProcessor.MESSAGES.editVolumeQuotaItem()
                        + SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                entries.add(new MenuEntry(OperationTypeVolume.DELETE_VOLUME, VolumeActionProcessor.MESSAGES.eraseVolumeItem()
                        + SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                // Cancel erasure is enabled by a scheduled-for-erasure selection, while the other
                // volume actions require an active selection.
                entries.add(new MenuEntry(OperationTypeVolume.CANCEL_VOLUME_ERASURE, VolumeActionProcessor.MESSAGES.cancelEraseVolumeItem()
                        + SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleScheduledForErasureVolumeSelection()));
                entries.add(new MenuEntry(OperationTypeVolume.SET_VOLUME_ACCESS, VolumeActionProcessor.MESSAGES.addVolumeRestriction()
                        + SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                // Key and label switch together: when the volume can be unpublished the entry
                // offers unpublish, otherwise publish; it is enabled only for a single active
                // volume that allows either action.
                entries.add(new MenuEntry(!volumeActionEnabler.hasUnpublishVolumeSelection() ?
                        OperationTypeBucket.PUBLISH : OperationTypeBucket.UNPUBLISH,
                        !volumeActionEnabler.hasUnpublishVolumeSelection() ?
                                VolumeActionProcessor.MESSAGES.publishVolumeItem() + SharedMessages.MESSAGES.elipsis() :
                                VolumeActionProcessor.MESSAGES.unpublishVolumeItem() + SharedMessages.MESSAGES.elipsis(),
                        (volumeActionEnabler.hasSinglePublishVolumeSelection() || volumeActionEnabler.hasSingleUnpublishVolumeSelection()) &&
                                volumeActionEnabler.hasSingleActiveSelection()));

                // Snapshot actions need full snapshot access and are enabled only for an active
                // volume that is not mirrored.
                if (userPrivileges.hasAccessToFeature(UiFeature.FEATURE_SNAPSHOTS, AccessType.FULL)) {
                    // Separators are added as disabled entries that cannot be chosen.
                    entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
                    entries.add(new MenuEntry(OperationTypeSnapshot.CREATE_SNAPSHOT, VolumeActionProcessor.MESSAGES.createSnapshot() +
                            SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleUnmirroredVolumeSelection() &&
                            volumeActionEnabler.hasSingleActiveSelection()));
                    entries.add(new MenuEntry(OperationTypeSnapshot.MANAGE_SNAPSHOT, VolumeActionProcessor.MESSAGES.manageSnapshot() +
                            SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleUnmirroredVolumeSelection() &&
                            volumeActionEnabler.hasSingleActiveSelection()));
                }

                // Full task access adds scrub and placement enforcement, plus all five copy-job
                // kinds when copy-worker access is also full; with only limited actions on both,
                // just copy and move are offered.
                if (userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.FULL)) {
                    entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
                    entries.add(new MenuEntry(OperationTypeTask.SCRUB, VolumeActionProcessor.MESSAGES.scrubVolume() +
                            SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                    entries.add(new MenuEntry(TaskActionKeys.OperationTypeTask.ENFORCE_PLACEMENT,
                            VolumeActionProcessor.MESSAGES.enforceVolumePlacement() +
                                    SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));

                    if (userPrivileges.hasAccessToFeature(UiFeature.FEATURE_COPY_WORKER, AccessType.FULL)) {
                        entries.add(new MenuEntry(OperationTypeCopyJob.COPY, VolumeActionProcessor.MESSAGES.copyTask() +
                                SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                        entries.add(new MenuEntry(OperationTypeCopyJob.MOVE, VolumeActionProcessor.MESSAGES.moveTask() +
                                SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                        entries.add(new MenuEntry(OperationTypeCopyJob.RECODE, VolumeActionProcessor.MESSAGES.recodeTask() +
                                SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                        entries.add(new MenuEntry(OperationTypeCopyJob.PUSH, VolumeActionProcessor.MESSAGES.pushTask() +
                                SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                        entries.add(new MenuEntry(OperationTypeCopyJob.PULL, VolumeActionProcessor.MESSAGES.pullTask() +
                                SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                    }
                } else if (userPrivileges.hasAccessToFeature(UiFeature.TASKS, AccessType.LIMITED_ACTIONS) &&
                        userPrivileges.hasAccessToFeature(UiFeature.FEATURE_COPY_WORKER, AccessType.LIMITED_ACTIONS)) {
                    entries.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
                    entries.add(new MenuEntry(OperationTypeCopyJob.COPY, VolumeActionProcessor.MESSAGES.copyTask() +
                            SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                    entries.add(new MenuEntry(OperationTypeCopyJob.MOVE, VolumeActionProcessor.MESSAGES.moveTask() +
                            SharedMessages.MESSAGES.elipsis(), volumeActionEnabler.hasSingleActiveSelection()));
                }

                return entries;
            }
        };
    }

    /**
     * Looks up the quota by the uuid and tenant stored by setData and lets the utility derive the
     * bar from the largest usage.
     */
    private void setQuotaUsageBar() {
        MaxQuotaUsage maxQuotaUsage;
        maxQuotaUsage = VolumeUtils.getMaxQuotaUsage(quotaRepository.getQuotaForVolume(volumeUuid, tenantId));
        VolumeUtils.setQuotaUsageBarByMaxQuotaUsage(usageBarWidget, maxQuotaUsage);
    }

    private void setVolumeNameLabelOnHover() {
        // Cleared immediately so that a reveal style left over from a previously longer name does
        // not linger until the deferred check runs.
        volumeNameLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
        // Truncation can only be measured after layout, so the reveal style is decided deferred.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                volumeNameLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), Tools.isEllipsisActive(volumeNameLabel.getElement()));
            }
        });
    }

    /**
     * Expanding needs full or read-only volume access, while selecting and the menu both need full
     * access.
     */
    private boolean hasExpandAccess() {
        return userPrivileges.hasAccessToFeature(UiFeature.VOLUMES, AccessType.FULL, AccessType.READONLY);
    }

    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(UiFeature.VOLUMES, AccessType.FULL);
    }

    private boolean hasMenuAccess() {
        return userPrivileges.hasAccessToFeature(UiFeature.VOLUMES, AccessType.FULL);
    }

    /**
     * GWT i18n messages; each placeholder like {0} is replaced by the method's argument.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Volume usage")
        @Description("Tooltip for volume usage")
        String volumeUsageTooltip();

        @DefaultMessage("Usage for this volume is unlimited")
        @Description("Tooltip for volume usage")
        String unlimitedUsage();

        @DefaultMessage("—")
        @Description("Label for quota, which is not set, or is 0")
        String quotaNotSetLabel();

        @DefaultMessage("{0} operations/s")
        @Description("Unit")
        String ops(String numberTxt);

        @DefaultMessage("scheduled for erasure")
        @Description("Unit")
        String scheduledForErasure();

        /**
         * Used with setHTML in setData and setDetails, so any markup in this text is rendered
         * rather than shown literally.
         */
        @DefaultMessage("{0} &nbspin")
        @Description("Unit")
        String contentBytes(String s);

        @DefaultMessage("{0} files")
        @Description("Unit")
        String contentFiles(String s);

        @DefaultMessage("Recode volume files")
        @Description("Unit")
        String recode();

        /**
         * Shown as the warning icon's tooltip whenever the volume reports at least one file with
         * an error.
         */
        @DefaultMessage("Volume contains files with error, see list in details")
        @Description("Tooltip")
        String warningFileErrors();
    }
}

/*
 * Shows one tenant as a collapsible group row in the volume list, with a header of tenant name,
 * ID, quota bar, usage, metadata rate, network reach and privileged access, a tenant context menu,
 * an optional tenant details panel, and one VolumeListEntry per rendered volume. The
 * GroupingContainer hooks build the widgets first: createOptionsBox, createGroupRow and
 * createDetailsWidget assign the label, box and details fields that the setters later fill, and
 * renderEntry creates each volume entry and records it in entryMap. Callers register volume
 * descriptors with addVolume and push data through the setters, which only act on volumes whose
 * entry exists. User actions in the row, menus and child entries are re-emitted through the
 * Observable fields, tagged with the volume UUID or the group ID so that one listener can tell
 * sources apart.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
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
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.LabelResolver;
import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionEnabler;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionKeys;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionProcessor;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionProcessor;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuConstantKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.OperationType;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Pair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopConsumer;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.TenantDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptorDetails;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Listentry for tenant table with context menu, grouping the volumes of one
 * tenant.
 */
public class VolumeListGroupEntry extends GroupingContainer<VolumeDescriptor> {
    /**
     * GWT generates the implementation of this interface through GWT.create, and each {0} in a
     * default message is replaced by the method's single argument. contentBytes is later passed to
     * setHTML rather than setText, so the markup in its pattern is interpreted by the browser.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Tenant-ID: ")
        @Description("Tenant ID label")
        String tenantIdLabel();

        @DefaultMessage("This tenant has no volumes yet")
        @Description("Message if no volumes available")
        String noVolumes();

        @DefaultMessage("Accessible for Peldavik and NFS clients from anywhere (0.0.0.0/0, ::0/0)")
        @Description("Message for network setup")
        String allNetwork();

        @DefaultMessage("Not directly accessible (no networks configured)")
        @Description("Message for network setup")
        String notAccessible();

        @DefaultMessage("Accessible for Peldavik and NFS clients from {0}")
        @Description("Message for network setup")
        String accessibleFrom(String networks);

        @DefaultMessage("{0} operations/s")
        @Description("Unit")
        String ops(String value);

        @DefaultMessage("{0}&nbspin")
        @Description("Unit")
        String contentBytes(String bytes);

        @DefaultMessage("{0} files")
        @Description("Unit")
        String contentFiles(String files);

        @DefaultMessage("More tenant details ")
        @Description("Label")
        String moreDetails();

        @DefaultMessage("Fewer tenant details ")
        @Description("Label")
        String lessDetails();

        @DefaultMessage("users of the group \"{0}\"")
        @Description("Label")
        String usersOfGroup(String group);

        @DefaultMessage("users: {0}")
        @Description("Label")
        String users(String users);

        @DefaultMessage(" and users: {0}")
        @Description("Label")
        String andUsers(String users);

        @DefaultMessage("Privileged access for {0}.")
        @Description("Label")
        String privAccess(String privAccess);

        @DefaultMessage("root is a privileged user")
        @Description("Label")
        String rootIsPrivileged();
    }

    /**
     * The message and resource instances are static, so every group entry shares one generated
     * implementation of each.
     */
    private static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * Client bundle for the stylesheet that holds the class applied to the pre-details panel of an
     * empty tenant.
     */
    public interface Resources extends ClientBundle {
        @Source("css/VolumeListGroupEntry.css")
        Css css();

        interface Css extends CssResource {
            String  preDetailsContainer();
        }
    }

    static {
        // Injecting at class load puts the stylesheet into the document before any instance adds
        // CSS.preDetailsContainer() to a panel. ensureInjected does nothing on repeated calls.
        CSS.ensureInjected();
    }

    /**
     * Each Observable fans one kind of event out to the observers registered through the matching
     * add method. menuOpenObservable is fed by both the tenant context menu and every volume
     * entry's menu, so listeners cannot tell which menu opened or closed.
     */
    private final Observable<Boolean> menuOpenObservable = Observable
            .createObservable();
    private final Observable<Void> showGroupDetailsObservable = Observable
            .createObservable();
    private final Observable<Boolean> groupSelectedObservable = Observable
            .createObservable();
    /**
     * Carries the volume UUID paired with the new checkbox value, as forwarded from each
     * VolumeListEntry in renderEntry.
     */
    private final Observable<Pair<String, Boolean>> volumeSelectedObservable = Observable
            .createObservable();
    private final Observable<String> expandDetailsObservable = Observable
            .createObservable();
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable
            .createObservable();
    /**
     * The two menu-action observables carry different IDs. Volume actions carry the volume UUID,
     * while tenant actions carry groupId.
     */
    private final Observable<IdAndValue<MenuKey>> volumeMenuActionObservable = Observable
            .createObservable();
    private final Observable<IdAndValue<MenuKey>> tenantMenuActionObservable = Observable
            .createObservable();
    private final Observable<List<UnregisterVolumeMirrorRequest>> unregisterVolumeMirrorsObservable = Observable
            .createObservable();

    // volume entries
    private Map<String, VolumeListEntry> entryMap;

    // volume descriptors
    private Map<String, VolumeDescriptor> volumeMap;
    // whether the group details are expanded
    // at the moment
    private boolean isGroupDetailsExpanded;
    // defines how many volume entries are
    // shown by default
    private int defaultLinesNumberToShow;

    /**
     * Assigned in createOptionsBox. setGroupPanelExpanded and setGroupSelected dereference it, so
     * they must not run before the options box has been created.
     */
    private OptionsBox volumeOptionsBox;
    /**
     * These label and widget fields are assigned only in createGroupRow. setTenant,
     * setGroupDetailsExpanded and setTenantMetrics write to them without null checks, so the group
     * row must be built before any of those is called.
     */
    private Label tenantNameLabel;
    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;
    private QuotaRepository quotaRepository;
    private ExternalStorageResolver externalStorageResolver;
    private LabelResolver labelResolver;
    /**
     * Stays null until setTenant runs. setTenantDetails and setTenantConsumption read tenant usage
     * from this field, not from their own argument.
     */
    private TenantDescriptor tenant;
    private Label tenantIdLabel;
    private Label restrictedToNetworksLabel;
    /**
     * Created only in createDetailsWidget, which is why refreshLabels, setTenantConsumption and
     * setTenantMetrics check it for null first.
     */
    private TenantDetails tenantDetailsWidget;
    /**
     * Cached so that setTenantDetails can pass the latest consumers to a details widget that is
     * created or refreshed after setTenantConsumption arrived.
     */
    private List<TopConsumer> topTenantConsumers;
    private Label tenantMetadataOpsLabel;
    private StatusBarWidget usageBarWidget;
    private Label contentLabelFiles;
    private HTML contentLabelBytes;
    private GroupRow groupRow;
    private HTML fsAccessPrivilegesLabel;
    private HTML showDetailsLabel;
    /**
     * Used as the tenant key in several places: the quota lookup in setQuotaUsageBar, the
     * TenantActionEnabler, the TenantDetails widget, and the ID attached to tenant menu actions.
     */
    private String groupId;

    /**
     * Stores the collaborators and creates both maps empty. No widget fields are set here; they
     * appear once the base-class creation hooks run.
     */
    public VolumeListGroupEntry(String groupId, int defaultLinesNumberToShow,
            UserPrivileges userPrivileges, VolumeResolver volumeResolver,
            TenantResolver tenantResolver, QuotaRepository quotaRepository,
            ExternalStorageResolver externalStorageResolver,
            LabelResolver labelResolver) {
        super(GroupingContainer.Pagination.SOFT, userPrivileges);
        this.groupId = groupId;
        this.defaultLinesNumberToShow = defaultLinesNumberToShow;
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.quotaRepository = quotaRepository;
        this.externalStorageResolver = externalStorageResolver;
        this.labelResolver = labelResolver;
        // Both maps are keyed by volume UUID. volumeMap holds every descriptor added to the group,
        // while entryMap holds only the descriptors that have been rendered as entries, so
        // entryMap may hold fewer keys than volumeMap.
        entryMap = new HashMap<>();
        volumeMap = new HashMap<>();
    }

    /**
     * Each registration method returns the HandlerRegistration from the underlying Observable,
     * which the caller keeps in order to detach its observer later.
     */
    public HandlerRegistration addShowGroupDetailsObserver(
            Observer<Void> detailsObserver) {
        return showGroupDetailsObservable.registerObserver(detailsObserver);
    }

    public HandlerRegistration addExpandDetailsObserver(
            Observer<String> detailsObserver) {
        return expandDetailsObservable.registerObserver(detailsObserver);
    }

    public HandlerRegistration addGroupSelectedObserver(
            Observer<Boolean> selectedObserver) {
        return groupSelectedObservable.registerObserver(selectedObserver);
    }

    /**
     * Observers receive one notification per checkbox change on any volume entry in this group,
     * carrying that volume's UUID and the new value.
     */
    public HandlerRegistration addVolumeSelected(
            Observer<Pair<String, Boolean>> selectedObserver) {
        return volumeSelectedObservable.registerObserver(selectedObserver);
    }

    public HandlerRegistration addGoToTargetObserver(
            Observer<GoToTargetObserver.Target> targetObserver) {
        return goToTargetObservable.registerObserver(targetObserver);
    }

    public HandlerRegistration addVolumeMenuActionObserver(
            Observer<IdAndValue<MenuKey>> menuObserver) {
        return volumeMenuActionObservable.registerObserver(menuObserver);
    }

    public HandlerRegistration addTenantMenuActionObserver(
            Observer<IdAndValue<MenuKey>> menuObserver) {
        return tenantMenuActionObservable.registerObserver(menuObserver);
    }

    public HandlerRegistration addMenuOpenObserver(
            Observer<Boolean> menuOpenObserver) {
        return menuOpenObservable.registerObserver(menuOpenObserver);
    }

    public HandlerRegistration addUnregisterVolumeMirrorsObserver(
            Observer<List<UnregisterVolumeMirrorRequest>> unregisterVolumeMirrorsObserver) {
        return unregisterVolumeMirrorsObservable
                .registerObserver(unregisterVolumeMirrorsObserver);
    }

    /**
     * Attaches a volume to the current volume group
     */
    public void addVolume(UiVolume uiVolume) {
        // A placeholder marks a tenant with no volumes. It adds nothing to volumeMap and instead
        // shows a "no volumes" message in the pre-details panel inherited from GroupingContainer.
        if (uiVolume.isPlaceholder()) {
            // The placeholder is only valid for an empty group. If any real volume was added
            // earlier, this throws IllegalArgumentException before the panel is touched.
            Preconditions.checkArgument(volumeMap.isEmpty(),
                    "Unexepected error: empty tenant placeholder is used for non-empty tenant");
           // Each placeholder call appends another label to the same panel, so repeated
           // placeholder calls on an empty group show the message more than once.
           FlowPanel panel = getPreDetailsContainer();
           panel.addStyleName(CSS.preDetailsContainer());
           Label label = new Label(MESSAGES.noVolumes());
           label.addStyleName(APPStyle.getCss().label14_17_M_g());
           panel.add(label);
           panel.setVisible(true);
        } else {
            // Only records the descriptor; no entry widget is created here. A second volume with
            // the same UUID replaces the earlier descriptor.
            volumeMap.put(uiVolume.getVolume().getUuid(), uiVolume.getVolume());
        }
    }

    /**
     * Triggers ui update to refresh the labels
     */
    public void refreshLabels() {
        // Tenant labels are refreshed only while the details panel is expanded and a tenant with
        // an inner tenant object is set. The tenant ID is used as the label-resolver key.
        if (isGroupDetailsExpanded && tenantDetailsWidget != null
                && tenant != null && tenant.getTenant() != null) {
            tenantDetailsWidget.setTenantLabelNames(
                    labelResolver.getLabelsByEntityIdAsString(tenant.getTenant().getTenantId()));
        }
        // Every rendered volume entry re-reads its own labels. Null values are skipped, although
        // renderEntry never stores null.
        for (VolumeListEntry volumeListEntry : entryMap.values()) {
            if (volumeListEntry == null) {
                continue;
            }
            volumeListEntry.refreshLabels();
        }
    }

    /**
     * Updates an already rendered entry. A null descriptor, a null or empty UUID, or an unrendered
     * volume is silently ignored, and volumeMap is not updated here.
     */
    public void setData(VolumeDescriptor volumeDescriptor) {
        if (volumeDescriptor == null) {
            return;
        }
        String volumeUuid = volumeDescriptor.getUuid();
        if (Strings.isNullOrEmpty(volumeUuid)) {
            return;
        }
        // Network access is fetched again from tenantResolver on every data update, so a change in
        // tenant network settings reaches the entry along with its new data.
        VolumeListEntry entry = entryMap.get(volumeUuid);
        if (entry != null) {
            entry.setData(volumeDescriptor);
            entry.setRestrictsToNetworks(
                    tenantResolver.getVolumeAccessByUuid(volumeUuid));
        }
    }

    /**
     * Unknown UUIDs are ignored, so selection state set for an unrendered volume is lost rather
     * than stored.
     */
    public void setItemSelected(String uuid, boolean selected) {
        VolumeListEntry entry = entryMap.get(uuid);
        if (entry != null) {
            entry.setSelected(selected);
        }
    }

    /**
     * Passing null collapses every rendered volume entry. This lets the caller close whichever
     * volume was expanded without knowing its UUID.
     */
    public void setDetails(VolumeDescriptorDetails volumeDetails) {
        if (volumeDetails == null) {
            for (VolumeListEntry entry : entryMap.values()) {
                entry.setExpanded(false);
            }
            return;
        }
        String volumeUuid = volumeDetails.getVolumeUuid();
        if (Strings.isNullOrEmpty(volumeUuid)) {
            return;
        }
        VolumeListEntry entry = entryMap.get(volumeUuid);
        if (entry == null) {
            return;
        }
        // The entry is expanded before its details are set, and network access is refreshed last,
        // the same way as in setData.
        entry.setExpanded(true);
        entry.setDetails(volumeDetails);
        entry.setRestrictsToNetworks(
                tenantResolver.getVolumeAccessByUuid(volumeUuid));
    }

    /**
     * A null descriptor collapses the tenant details panel. Any other value expands it and fills
     * it with tenant details, consumption, accounting and labels.
     */
    public void setTenantDetails(TenantDescriptor tenantDescriptor) {
        if (tenantDescriptor == null) {
            setGroupDetailsExpanded(false);
            return;
        }
        setGroupDetailsExpanded(true);
        if(isGroupDetailsExpanded) {
            // The details widget is added through the base class only when the container is still
            // empty, so repeated calls reuse the existing TenantDetails instead of stacking new
            // ones.
            if (detailsContainerIsEmpty()) {
                super.addDetailsIfExpandedOrRemove(isGroupDetailsExpanded);
            }
            // Consumption uses usage from the tenant field stored by setTenant plus the cached
            // topTenantConsumers, while accounting combines the argument's usage with the stored
            // tenant's external storage usages.
            tenantDetailsWidget.setTenantDetails(tenantDescriptor);
            tenantDetailsWidget.setTenantConsumption(tenant.getTenantUsage(),
                    topTenantConsumers);
            tenantDetailsWidget.setTenantAccounting(
                    tenantDescriptor.getTenantUsage(),
                    tenant.getExternalStorageUsages());
            tenantDetailsWidget.setTenantLabelNames(labelResolver.getLabelsByEntityIdAsString(
                    tenantDescriptor.getTenant().getTenantId()));
        }
    }

    /**
     * Fills the group row header from the descriptor and keeps it in the tenant field for later
     * calls. It reads tenant.getTenant() without a null check, so the descriptor must carry an
     * inner tenant.
     */
    public void setTenant(TenantDescriptor tenantDescriptor) {
        this.tenant = tenantDescriptor;
        // The display name is built from both name and ID by
        // Tools.convertTenantNameToHumanReadable, while the ID label always shows the raw ID.
        tenantNameLabel.setText(Tools.convertTenantNameToHumanReadable(
                tenant.getTenant().getName(), tenant.getTenant().getTenantId()));
        tenantIdLabel.setText(tenant.getTenant().getTenantId());
        setQuotaUsageBar();
        // pre-fill tenant accounting
        List<AccountingResource> usage = tenant.getTenantUsage();
        // Both totals start at zero, so a null usage list or one lacking a type shows 0. If a type
        // appears twice, the later value overwrites the earlier one.
        long logicalDiskSpace = 0;
        long fileCount = 0;
        if (usage != null) {
            for (AccountingResource accountingResource : usage) {
                // The continue skips the file-count check once an item has matched disk space, as
                // one item has only one type.
                if (accountingResource.getType()== AccountingResource.Type.LOGICAL_DISK_SPACE){
                    logicalDiskSpace = accountingResource.getValue();
                   continue;
                }
                if (accountingResource.getType() == AccountingResource.Type.FILE_COUNT){
                    fileCount = accountingResource.getValue();
                }
            }
        }
        // For example, a usage list with only a FILE_COUNT of 1500 shows 0 for bytes and 1500
        // formatted with the joined-number format for files.
        contentLabelBytes.setHTML(
                MESSAGES.contentBytes(NumberUnitFormatter.getDecimalBytesFormat()
                        .format(logicalDiskSpace)));
        contentLabelFiles.setText(MESSAGES.contentFiles(NumberUnitFormatter
                .getNumberJoinedFormat().format(fileCount)));

        // The networks are joined with ", " and the result is matched as text. Two entries A and B
        // become "A, B", and an empty list becomes "".
        String joinedNetworks = Joiner.on(", ")
                .join(tenantDescriptor.getTenant().getRestrictToNetwork());
        // The "all networks" message is used only for exactly the two wildcard entries in that
        // order. An empty string means no network configured, and anything else is listed in the
        // accessibleFrom message.
        restrictedToNetworksLabel.setText(
                joinedNetworks.equals("0.0.0.0/0, ::0/0") ? MESSAGES.allNetwork()
                        : Strings.isNullOrEmpty(joinedNetworks)
                                ? MESSAGES.notAccessible()
                                : MESSAGES.accessibleFrom(joinedNetworks));
        // The reveal style is removed first, and the deferred command below may add it again once
        // truncation can be measured.
        restrictedToNetworksLabel
                .setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);

        // Builds the privileged-access text. A group of g with users u1 and u2 gives the group
        // phrase followed by the andUsers phrase with "u1, u2". Users without a group give only
        // the users phrase.
        String fsAccess = "";
        if (!Strings.isNullOrEmpty(tenant.getTenant().getPrivilegedGroup())) {
            fsAccess = MESSAGES.usersOfGroup(tenant.getTenant().getPrivilegedGroup());
        }
        if (tenant.getTenant().getPrivilegedUsers() != null
                && !tenant.getTenant().getPrivilegedUsers().isEmpty()) {
            String usersJoined = Joiner.on(", ")
                    .join(tenant.getTenant().getPrivilegedUsers());
            // The joining wording depends on whether a group phrase already exists, so the two
            // messages never start with a stray " and".
            fsAccess += fsAccess.isEmpty() ? MESSAGES.users(usersJoined)
                    : MESSAGES.andUsers(usersJoined);
        }

        // The access text includes tenant-supplied group and user names, so it is escaped before
        // being set as HTML. When both are absent, the fixed root message is shown.
        if (!fsAccess.isEmpty()) {
            fsAccessPrivilegesLabel.setHTML(new SafeHtmlBuilder().appendEscaped(MESSAGES.privAccess(fsAccess)).toSafeHtml());
        } else {
            fsAccessPrivilegesLabel.setHTML(new SafeHtmlBuilder().appendHtmlConstant(MESSAGES.rootIsPrivileged()).toSafeHtml());
        }

        // A deferred command runs after the current event handling returns and the browser has
        // laid out the new text. Only then can Tools.isEllipsisActive judge whether the network
        // label is truncated, which decides the reveal style.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                restrictedToNetworksLabel.setStyleName(
                        APPStyle.getCss().rowElementLabelReveal(),
                        Tools.isEllipsisActive(
                                restrictedToNetworksLabel.getElement()));
            }
        });
    }

    /**
     * This and the similar setters that follow forward per-volume data to the matching entry by
     * ID. They do nothing when no entry has been rendered for that ID.
     */
    public void setSnapshotsForVolume(List<VolumeSnapshot> snapshots,
            String entryId) {
        if (entryMap.containsKey(entryId)) {
            entryMap.get(entryId).setSnapshotsForVolume(snapshots);
        }
    }

    public void setMirrorsForVolume(List<VolumeMirror> volumeMirror,
            String entryId) {
        if (entryMap.containsKey(entryId)) {
            entryMap.get(entryId).setMirrorsForVolume(volumeMirror);
        }
    }

    public void setVolumeMountPoints(List<Client> mountPoints, String entryId) {
        if (entryMap.containsKey(entryId)) {
            entryMap.get(entryId).setVolumeMountPoints(mountPoints);
        }
    }

    public void setVolumeConsumption(List<TopConsumer> topConsumers,
            String entryId) {
        if (entryMap.containsKey(entryId)) {
            entryMap.get(entryId).setVolumeConsumption(topConsumers);
        }
    }

    public void setVolumeAccounting(String volumeUuid,
            Collection<EntityUsage> usages) {
        if (entryMap.containsKey(volumeUuid)) {
            entryMap.get(volumeUuid).setVolumeAccounting(usages);
        }
    }

    /**
     * The consumers are always cached, even before the details widget exists. When the widget
     * exists, it needs the tenant field to have been set by setTenant.
     */
    public void setTenantConsumption(List<TopConsumer> topConsumers) {
        topTenantConsumers = topConsumers;
        if (tenantDetailsWidget != null) {
            tenantDetailsWidget.setTenantConsumption(tenant.getTenantUsage(),
                    topTenantConsumers);
        }
    }

    public void setTaskMonitor(TaskInfo taskInfo, String entryId) {
        if (entryMap.containsKey(entryId)) {
            entryMap.get(entryId).setTaskMonitor(taskInfo);
        }
    }

    /**
     * Null or empty addresses are dropped before the lookup, so an entry never has its address
     * cleared through this method.
     */
    public void setDirectoryServiceAddress(String dirServiceAddress,
            String volumeUuid) {
        if (dirServiceAddress == null || dirServiceAddress.isEmpty()) {
            return;
        }
        VolumeListEntry entry = entryMap.get(volumeUuid);
        if (entry != null) {
            entry.setDirectoryServiceAddress(dirServiceAddress);
        }
    }

    /**
     * Shows linesToShow volume entries, or the default count when it is null. For example, a
     * default of 5 with three volumes renders with 5 and returns true, while an empty group forces
     * 0 and returns false.
     */
    public boolean setGroupPanelExpanded(@Nullable Integer linesToShow) {
        int expandValue = defaultLinesNumberToShow;
        if (linesToShow != null) {
            expandValue = linesToShow;
        }
        Collection<VolumeDescriptor> descriptorList = volumeMap.values();
        // An empty group always collapses to zero entries, whatever count was requested.
        if (descriptorList == null || descriptorList.isEmpty()) {
            expandValue = 0;
        }
        // The count is stored in the base class before rendering, so later reads of
        // getNumberOfEntriesToShow match what was rendered.
        super.setNumberOfEntriesToShow(expandValue);
        super.renderDefinedNumberOfEntries(new ArrayList<>(descriptorList),
                expandValue, true);
        // The expand button is enabled only with volume or tenant read access and at least one
        // volume. Its state is set from the final count, so a requested count of 0 shows it
        // collapsed.
        volumeOptionsBox.enableExpandButton(hasExpandAccess()
                && descriptorList != null && !descriptorList.isEmpty());
        volumeOptionsBox.setExpandButtonValue(expandValue > 0);
        return expandValue > 0;
    }

    /**
     * The box is re-enabled from current privileges on every call, so a selection state pushed to
     * a user without full access still appears disabled.
     */
    public void setGroupSelected(CheckboxState state) {
        volumeOptionsBox.enableSelectionBox(hasSelectionAccess());
        volumeOptionsBox.setSelectionBoxValue(state);
    }

    /**
     * Collapsing removes the details widget through the base class, whereas expanding only sets
     * the flag; setTenantDetails adds the widget. The toggle label is updated in both cases.
     */
    public void setGroupDetailsExpanded(boolean isExpanded) {
        isGroupDetailsExpanded = isExpanded;
        if(!isGroupDetailsExpanded) {
            super.addDetailsIfExpandedOrRemove(false);
        }
        showDetailsLabel.setHTML(getShowDetailsLabelText(isGroupDetailsExpanded));
    }

    public void setLatestLog(AuditEvent auditEvent, String volumeUuid) {
        VolumeListEntry entry = entryMap.get(volumeUuid);
        if (entry != null) {
            entry.setLatestLog(auditEvent);
        }
    }

    /**
     * Unlike setTenantMetrics, unknown volumes are ignored instead of raising an error.
     */
    public void setVolumeMetrics(SystemMetric metric,
            MetricContants.VolumeMetric volumeMetric, String volumeUuid) {
        VolumeListEntry entry = entryMap.get(volumeUuid);
        if (entry == null) {
            return;
        }
        entry.setVolumeMetrics(metric, volumeMetric);
    }

    /**
     * Only METADATA_OPERATIONS is handled. Any other TenantMetric throws IllegalStateException, so
     * adding a new tenant metric requires a new case here.
     */
    public void setTenantMetrics(SystemMetric metric,MetricContants.TenantMetric tenantMetric){
        switch (tenantMetric) {
            case METADATA_OPERATIONS:
                // Only the first sample is shown, truncated to a whole number. A first value of
                // 1234.7 shows 1234 operations/s, while an empty list, a null list, or a value of
                // zero or below clears the label.
                tenantMetadataOpsLabel
                        .setText(metric.getValuesList() != null
                                && !metric.getValuesList().isEmpty()
                                && !(metric.getValuesList().get(0) <= 0.0)
                                ? MESSAGES.ops(NumberUnitFormatter.getNumberJoinedFormat().format(metric.getValuesList().get(0).longValue()))
                                : "");
                // The details widget gets the metric only while expanded. A later expand does not
                // replay the metric, so the panel waits for the next push.
                if (isGroupDetailsExpanded && tenantDetailsWidget != null) {
                    tenantDetailsWidget.setTenantMetrics(metric,tenantMetric);
                }
                break;
            default:
                throw new IllegalStateException(
                        "Unknown metric name: " + tenantMetric);
        }
    }

    /**
     * @return default number of lines shown when not the whole list of lines
     *         are rendered.
     */
    public int getDefaultLinesNumber() {
        return defaultLinesNumberToShow;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Returns HashMap.values(), a live view rather than a copy. Later addVolume calls show through
     * it, and removing from it removes from volumeMap.
     */
    public Collection<VolumeDescriptor> getVolumes() {
        return volumeMap.values();
    }

    /**
     * Returns the live keySet of entryMap, which holds the UUIDs of rendered entries only, not
     * every added volume.
     */
    public Set<String> getGroupEntryIds() {
        return entryMap.keySet();
    }

    /**
     * Builds the right-hand controls of the group row. Each control is wired up only when the
     * user's privileges allow it, so missing controls simply never emit their events.
     */
    @Override
    protected Widget createOptionsBox() {
        volumeOptionsBox = new OptionsBox();
        if (hasExpandAccess()) {
            // The expand button toggles between zero and the default number of entries and then
            // reports the new count through the inherited expandGroupPanelObservable. Any count
            // passed earlier to setGroupPanelExpanded is not restored here.
            volumeOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean value) {
                    if (!value) {
                        setNumberOfEntriesToShow(0);
                    } else {
                        setNumberOfEntriesToShow(defaultLinesNumberToShow);
                    }
                    expandGroupPanelObservable.notifyObservers(getNumberOfEntriesToShow());
                }
            });
        }
        if (hasSelectionAccess()) {
            // Forwards the group checkbox value unchanged. Selecting the individual volumes is
            // left to the observers.
            volumeOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean value) {
                    groupSelectedObservable.notifyObservers(value);
                }
            });
        }
        // The tenant menu needs full or limited-action access to tenants or to multi-tenancy. Its
        // actions carry groupId so observers know which tenant they apply to.
        if (hasMenuAcces()) {
            BurgerContextMenu contextMenu = createTenantContextMenu();
            contextMenu.addStyleName(APPStyle.getCss().rowContextMenu());
            contextMenu.addValueChangeHandler(
                    new ValueChangeHandler<MenuKey>() {
                        @Override
                        public void onValueChange(
                                ValueChangeEvent<MenuKey> menuKeyValueChangeEvent) {
                            tenantMenuActionObservable.notifyObservers(
                                    new IdAndValue<>(groupId,
                                            menuKeyValueChangeEvent.getValue()));
                        }
                    });
            // Open and close events become true and false on menuOpenObservable, the same channel
            // the volume entries use.
            contextMenu.addOpenHandler(new OpenHandler<Menu>() {
                @Override
                public void onOpen(OpenEvent<Menu> openEvent) {
                    menuOpenObservable.notifyObservers(true);
                }
            });
            contextMenu.addCloseHandler(new CloseHandler<Menu>() {
                @Override
                public void onClose(CloseEvent<Menu> closeEvent) {
                    menuOpenObservable.notifyObservers(false);
                }
            });
            volumeOptionsBox.setActionWidget(contextMenu);
        }
        return volumeOptionsBox;
    }

    /**
     * Builds the two-row group header and stores in fields every label that setTenant and the
     * metric setters fill later. Widget sizes are passed straight to the builders.
     */
    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder groupRowBuilder = new GroupRow.Builder();
        // A click on the group panel is routed through the expand button, so both trigger the same
        // expand-button observer.
        addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void unused) {
                volumeOptionsBox.fireClickExpandButton();
            }
        });
        tenantNameLabel = new Label();
        groupRowBuilder.addHeaderLabel(tenantNameLabel, 324, 0, 16);
        // tenant-id
        groupRowBuilder.addDataContextLabel(new Label(MESSAGES.tenantIdLabel()),
                67, 0, 0);
        tenantIdLabel = new Label();
        // Clicking the tenant ID selects its text in the page, ready for copying.
        tenantIdLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                Tools.selectText(tenantIdLabel.getElement());
            }
        });
        groupRowBuilder.addDataContextLabel(tenantIdLabel, 273, 0, 16);
        showDetailsLabel = new HTML();
        showDetailsLabel.setHTML(getShowDetailsLabelText(isGroupDetailsExpanded));
        showDetailsLabel.addStyleName(APPStyle.getCss().label10_16_M());
        showDetailsLabel.addStyleName(APPStyle.getCss().clickableLabel());
        // The details toggle stops propagation so that enclosing widgets do not also receive the
        // click. It then flips the flag and notifies observers with a null payload.
        showDetailsLabel.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                clickEvent.stopPropagation();
                setGroupDetailsExpanded(!isGroupDetailsExpanded);
                showGroupDetailsObservable.notifyObservers(null);
            }
        }, ClickEvent.getType());
        groupRowBuilder.getDataRowBuilder().addWidget(showDetailsLabel, 120, 0, 0);
        groupRowBuilder.getDataRowBuilder().addWidget(new Label(), 463, 0, 8);

        // accessible and privileged available
        fsAccessPrivilegesLabel = new HTML();
        // Left empty here and filled with the escaped privileged-access text by setTenant.
        fsAccessPrivilegesLabel.addStyleName(APPStyle.getCss().label14_17_M_g());
        fsAccessPrivilegesLabel.addStyleName(APPStyle.getCss().rowElementLabel());
        groupRowBuilder.getDataRowBuilder().addWidget(fsAccessPrivilegesLabel,
                null, 16, 0);

        // disk space
        usageBarWidget = new StatusBarWidget(200, 16);
        // The quota bar is created here and filled by setQuotaUsageBar during setTenant.
        groupRowBuilder.getHeaderRowBuilder().addWidget(usageBarWidget, 200, 16, 16);
        contentLabelBytes = new HTML();
        contentLabelBytes
                .addStyleName(APPStyle.getCss().labelAlignRight());
        groupRowBuilder.getHeaderRowBuilder().addHtml(contentLabelBytes, 84, 16, 0);

        contentLabelFiles = new Label();
        contentLabelFiles.addStyleName(APPStyle.getCss().labelAlignRight());
        groupRowBuilder.getHeaderRowBuilder().addLabel(contentLabelFiles, 84, 0, 16);
        // metadata operations
        tenantMetadataOpsLabel = new Label();
        tenantMetadataOpsLabel
                .addStyleName(APPStyle.getCss().labelAlignRight());
        groupRowBuilder.getHeaderRowBuilder().addLabel(tenantMetadataOpsLabel, 118, 16, 16);
        // restricted to networks
        restrictedToNetworksLabel = new Label();
        groupRowBuilder.getHeaderRowBuilder().addLabel(restrictedToNetworksLabel, null, 16, 16);

        // The built row is kept in the groupRow field as well as returned to the base class.
        groupRow = groupRowBuilder.build();
        return groupRow;
    }

    /**
     * Creates the widget for one volume and wires every child event to this group's observables,
     * attaching the volume UUID where the child event lacks it. This is the only place entryMap
     * gains entries.
     */
    @Override
    protected Widget renderEntry(final VolumeDescriptor volume) {
        final VolumeListEntry entry = new VolumeListEntry(userPrivileges,
                volumeResolver, quotaRepository, externalStorageResolver, labelResolver);
        // Each anonymous observer captures the final volume parameter, so its UUID is fixed for
        // the lifetime of the entry.
        entry.addVolumeSelected(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                volumeSelectedObservable.notifyObservers(
                        new Pair<>(volume.getUuid(), value));
            }
        });
        entry.addExpandObserver(new Observer<Void>() {
            @Override
            public void update(Void unused) {
                expandDetailsObservable
                        .notifyObservers(volume.getUuid());
            }
        });
        entry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });
        entry.addMenuActionObserver(new Observer<MenuKey>() {
            @Override
            public void update(MenuKey key) {
                volumeMenuActionObservable.notifyObservers(
                        new IdAndValue<>(volume.getUuid(), key));
            }
        });
        entry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                // Volume menu open and close states share menuOpenObservable with the tenant menu.
                menuOpenObservable.notifyObservers(value);
            }
        });

        entry.addUnregisterVolumeMirrorsObserver(
                new Observer<List<UnregisterVolumeMirrorRequest>>() {
                    @Override public void update(
                            @Nullable
                                    List<UnregisterVolumeMirrorRequest> value) {
                        unregisterVolumeMirrorsObservable.notifyObservers(value);
                    }
                });

        // Rendering the same UUID again replaces the map entry, so the setters reach only the
        // newest widget for that volume.
        entryMap.put(volume.getUuid(), entry);
        return entry;
    }

    /**
     * Each call creates a new TenantDetails and overwrites tenantDetailsWidget. setTenantDetails
     * calls the base-class helper only when the details container is empty, so repeated expansion
     * keeps a single panel.
     */
    @Override
    protected Widget createDetailsWidget() {
        DetailsContainer detailsContainer = new DetailsContainer();
        tenantDetailsWidget = new TenantDetails(userPrivileges,
                quotaRepository, externalStorageResolver, groupId);
        tenantDetailsWidget.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });
        detailsContainer.add(tenantDetailsWidget);
        return detailsContainer;
    }


    /**
     * The menu entries are produced in generateMenuEntries, so the privilege checks and the
     * TenantActionEnabler results are evaluated when the menu builds its list, not when the menu
     * object is created.
     */
    private BurgerContextMenu createTenantContextMenu() {
        return new BurgerContextMenu(false) {
            @Override protected List<MenuEntry> generateMenuEntries() {
                // The enabler is looked up per menu build for this groupId, so enablement follows
                // the current volume and tenant data.
                TenantActionEnabler tenantActionEnabler = TenantActionEnabler
                        .getEnabler(groupId, volumeResolver, tenantResolver);
                List<MenuEntry> entries = Lists.newArrayList();
                // Tenant
                entries.add(new MenuEntry(
                        TenantActionKeys.OperationTypeTenantDomain.RENAME_TENANT,
                        TenantActionProcessor.MESSAGES.renameTenant()
                                + SharedMessages.MESSAGES.elipsis(),
                        true));
                // Tenant analysis appears only when the query-engine feature is available to the
                // user.
                if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_QUERY_ENGINE)) {
                    entries.add(new MenuEntry(
                            TenantActionKeys.OperationTypeTenantDomain.ANALYZE_TENANT_QUERY,
                            TenantActionProcessor.MESSAGES.analyzeTenant()
                                    + SharedMessages.MESSAGES.elipsis(),
                            true));
                }

                entries.add(new MenuEntry(
                        TenantActionKeys.OperationTypeTenantDomain.EDIT_LABEL,
                        TenantActionProcessor.MESSAGES.editLabels()
                                + SharedMessages.MESSAGES.elipsis(),
                        true));

                // Quota editing needs full QUOTAS access, and its last constructor argument is the
                // enabler's single-selection result instead of a fixed true.
                if (userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.QUOTAS,
                        UserPrivileges.AccessType.FULL)) {
                    entries.add(new MenuEntry(
                            TenantActionKeys.OperationTypeTenantDomain.EDIT_QUOTA,
                            TenantActionProcessor.MESSAGES.editTenantQuotaItem()
                                    + SharedMessages.MESSAGES.elipsis(),
                            tenantActionEnabler.hasSingleSelection()));
                }

                if (userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.TENANTS,
                        UserPrivileges.AccessType.FULL)) {
                    // Delete uses the generic DELETE key rather than a tenant-specific key, and
                    // its last constructor argument is the enabler's empty-tenant result.
                    entries.add(new MenuEntry(OperationType.DELETE,
                            TenantActionProcessor.MESSAGES.deleteConfigItem()
                                    + SharedMessages.MESSAGES.elipsis(),
                            tenantActionEnabler.hasEmptyTenantSelection()));
                }

                entries.add(new MenuEntry(
                        TenantActionKeys.OperationTypeTenantDomain.SET_TENANT_NETWORK,
                        TenantActionProcessor.MESSAGES.setupRestrictToNetworkItem()
                                + SharedMessages.MESSAGES.elipsis(),
                        true));

                entries.add(new MenuEntry(
                        TenantActionKeys.OperationTypeTenantDomain.SET_PRIVILEGED_USERS,
                        TenantActionProcessor.MESSAGES.configurePrivilegedUsers()
                                + SharedMessages.MESSAGES.elipsis(),
                        true));

                // create volume
                if (userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.TENANTS,
                        UserPrivileges.AccessType.FULL,
                        UserPrivileges.AccessType.LIMITED_ACTIONS))
                {
                    // Volume creation accepts full or limited-action tenant access and uses the
                    // volume action key meant for creating a volume inside a tenant.
                    entries.add(new MenuEntry(
                            VolumeActionKeys.OperationTypeVolume.CREATE_VOLUME_FOR_TENANT,
                            TenantActionProcessor.MESSAGES.createVolume()
                                    + SharedMessages.MESSAGES.elipsis(),
                            tenantActionEnabler.hasSingleSelection()));
                }


                // tools
                if (userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.TASKS,
                        UserPrivileges.AccessType.FULL)
                        && userPrivileges.hasAccessToFeature(
                                UserPrivileges.UiFeature.FEATURE_COPY_WORKER,
                                UserPrivileges.AccessType.FULL))
                {
                    // The separator and the three copy-job actions appear only when the user has
                    // full access to both tasks and the copy-worker feature.
                    entries.add(new MenuEntry(MenuConstantKey.SEPARATOR,
                            MenuConstantKey.SEPARATOR.name(), false));
                    // Recode, push and pull share one condition: a single selection that is not an
                    // empty tenant.
                    entries.add(new MenuEntry(
                            VolumeActionKeys.OperationTypeCopyJob.RECODE,
                            VolumeActionProcessor.MESSAGES.recodeTask()
                                    + SharedMessages.MESSAGES.elipsis(),
                            tenantActionEnabler.hasSingleSelection()
                                    && !tenantActionEnabler
                                            .hasEmptyTenantSelection()));
                    entries.add(new MenuEntry(
                            VolumeActionKeys.OperationTypeCopyJob.PUSH,
                            VolumeActionProcessor.MESSAGES.pushTask()
                                    + SharedMessages.MESSAGES.elipsis(),
                            tenantActionEnabler.hasSingleSelection()
                                    && !tenantActionEnabler
                                            .hasEmptyTenantSelection()));
                    entries.add(new MenuEntry(
                            VolumeActionKeys.OperationTypeCopyJob.PULL,
                            VolumeActionProcessor.MESSAGES.pullTask()
                                    + SharedMessages.MESSAGES.elipsis(),
                            tenantActionEnabler.hasSingleSelection()
                                    && !tenantActionEnabler
                                            .hasEmptyTenantSelection()));
                }
                return entries;
            }
        };
    }

    /**
     * Looks up the quota by groupId and derives the highest usage from it with VolumeUtils, which
     * then sets the header bar.
     */
    private void setQuotaUsageBar() {
        MaxQuotaUsage maxQuotaUsage = VolumeUtils
                .getMaxQuotaUsage(quotaRepository.getQuotaForTenant(groupId));
        VolumeUtils.setQuotaUsageBarByMaxQuotaUsage(usageBarWidget,
                maxQuotaUsage);
    }

    /**
     * Expanding needs full or read-only access to either volumes or tenants, so read-only users
     * can still browse a tenant's volumes.
     */
    private boolean hasExpandAccess() {
        return userPrivileges
                .hasAccessToFeature(UserPrivileges.UiFeature.VOLUMES,
                        UserPrivileges.AccessType.FULL,
                        UserPrivileges.AccessType.READONLY)
                || userPrivileges
                        .hasAccessToFeature(UserPrivileges.UiFeature.TENANTS,
                                UserPrivileges.AccessType.FULL,
                                UserPrivileges.AccessType.READONLY);
    }

    /**
     * Selection needs full access to volumes or tenants; read-only access is not enough.
     */
    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.VOLUMES, UserPrivileges.AccessType.FULL)
                || userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.TENANTS,
                        UserPrivileges.AccessType.FULL);
    }

    private boolean hasMenuAcces() {
        return userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.TENANTS,
                UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.LIMITED_ACTIONS)
                || userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.FEATURE_MULTI_TENANCY,
                        UserPrivileges.AccessType.FULL,
                        UserPrivileges.AccessType.LIMITED_ACTIONS);
    }

    /**
     * Builds the toggle text followed by a small caret. An expanded panel shows the "fewer" text
     * with a left caret, and a collapsed one shows the "more" text with a right caret. The text is
     * escaped before the icon HTML is appended.
     */
    private static SafeHtml getShowDetailsLabelText(final boolean expanded) {
        return new SafeHtmlBuilder()
                .appendEscaped(
                        expanded ? MESSAGES.lessDetails()
                                : MESSAGES.moreDetails())
                .append(new FontAwesome5.Builder()
                        .icon(expanded ? FontAwesome5.Icon.CARET_LEFT
                                : FontAwesome5.Icon.CARET_RIGHT)
                        .size(FontAwesome5.Size.FA_SM).build().toSafeHtml())
                .toSafeHtml();
    }
}

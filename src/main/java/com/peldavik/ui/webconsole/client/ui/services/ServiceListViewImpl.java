/*
 * Renders a list of services in the web console, either as flat rows or as groups by server,
 * service type or failure domain, and turns widget events into notifications on its own
 * observables. Callers push data in through setData, then setDetails and the two metric setters;
 * these find the widgets to update in renderedGroupMap or servicListEntriesMap, which are filled
 * when the list container is first rendered. Selection and expansion live in ListSelection and
 * ListExpansion and are copied into the group widgets, the rows and the top options box after
 * every change. serviceMap collects descriptors by UUID for the action processor, the menu enabler
 * and metric lookup. handleViewReset clears all three maps so that the next render builds fresh
 * widgets.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.ServiceListState;
import com.peldavik.ui.webconsole.client.ui.services.group.ServiceGroup;
import com.peldavik.ui.webconsole.client.ui.services.group.ServiceGroupSwitch;
import com.peldavik.ui.webconsole.client.ui.services.group.ServiceListGroup;
import com.peldavik.ui.webconsole.client.ui.services.group.ServiceListGroupByFailureDomain;
import com.peldavik.ui.webconsole.client.ui.services.group.ServiceListGroupByServer;
import com.peldavik.ui.webconsole.client.ui.services.group.ServiceListGroupByServiceType;
import com.peldavik.ui.webconsole.client.ui.services.menu.ServiceActionEnabler;
import com.peldavik.ui.webconsole.client.ui.services.menu.ServiceActionKeys.OperationTypeService;
import com.peldavik.ui.webconsole.client.ui.services.menu.ServiceActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListExpansion;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.ServiceHostMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.ServiceMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor.ServiceGroupType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Default ServiceListView implementation.
 */
public class ServiceListViewImpl extends GenericListViewImpl implements ServiceListView {
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Type")
        @Description("Header label for service type")
        String serviceTypeHeaderLabel();

        @DefaultMessage("UUID")
        @Description("Header label for service uuid")
        String serviceUuidHeaderLabel();

        /**
         * The same call gives the title of the server header cell in generateListHeader and the
         * key setData passes to setCellVisibility, so the two always match.
         */
        @DefaultMessage("Server")
        @Description("Header label for service uuid")
        String serverHeaderLabel();

        @DefaultMessage("Log file")
        @Description("Header label for the log file")
        String serviceLogHeaderLabel();

        @DefaultMessage("No services")
        @Description("Message shown in case no services are available")
        String noServices();

        @DefaultMessage("Memory")
        @Description("Header label for the memory")
        String memory();

        @DefaultMessage("CPU")
        @Description("Header label for the CPU usage")
        String cpu();

        @DefaultMessage("Version")
        @Description("Header label for the service version")
        String version();

        @DefaultMessage("Service")
        @Description("Title for menu")
        String service();
    }

    /**
     * Client bundle for this view's stylesheet; each Css method returns the class name GWT assigns
     * to the CSS rule of the same name.
     */
    public interface Resources extends ClientBundle {
        @Source("css/ServiceListViewImpl.css")
        Css css();

        interface Css extends CssResource {
            String qmgmtLabel();

            String groupSwitch();
        }

    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * Passed to every group widget's constructor in renderGroups as its default number of lines.
     */
    private static final int DEFAULT_LINES_NUMBER = 10;

    /**
     * Each observable below is fed by one kind of widget or processor event and exposed to callers
     * through a matching add*Observer method.
     */
    private final Observable<String > groupByObservable = Observable.createObservable();
    private final Observable<String > selectedEndpointObservable = Observable.createObservable();
    private final Observable<String > selectedLogObservable = Observable.createObservable();
    /**
     * Carries the UUID of one service whose details should be expanded, whether it was clicked in
     * a group or in a flat row.
     */
    private final Observable<String > expandDetailsObservable = Observable.createObservable();
    /**
     * Carries serviceExpansion's list of groups that are not in their default state, republished
     * in full after each group panel change.
     */
    private final Observable<List<String>> expandGroupObservable = Observable.createObservable();
    /**
     * Carries the group ids collapsed in grouped mode, or null when flat rows were collapsed.
     */
    private final Observable<List<String >> collapseAllObservable = Observable.createObservable();
    private final Observable<List<String >> deregisterServiceObservable = Observable.createObservable();
    private final Observable<IdAndValue<Integer>> uploadDumpObservable = Observable.createObservable();

    /**
     * Maps service UUID to the latest descriptor seen; entries are added in setData and removed
     * only in handleViewReset, so it can hold services no longer in the current data.
     */
    private final Map<String, ServiceDescriptor> serviceMap;
    /**
     * Flat-mode rows by service UUID, filled only by renderServices.
     */
    private Map<String, ServiceListEntry> servicListEntriesMap;
    /**
     * Group widgets keyed by the group id that extractGroupIdByGroupType returned for the grouping
     * in use when renderGroups ran.
     */
    private Map<String, ServiceGroup> renderedGroupMap;

    /**
     * Assigned only in createAllServicesOptionBox, which runs from generateListHeader; setData and
     * the privilege handler use it, so the header must be built before either runs.
     */
    private OptionsBox allServicesOptionsBox;
    private final ListSelection serviceSelection;
    private final ListExpansion serviceExpansion;
    private ServiceRepository serviceRepository;
    private ServiceGroupSwitch groupSwitch;
    private ListTabHeaderBuilder header;

    private ServiceActionProcessor serviceActionProcessor;

    private UserPrivileges userPrivileges;

    static {
        // Injected once, when the class loads, so the rules exist before any instance styles
        // groupSwitch with CSS.groupSwitch().
        CSS.ensureInjected();
    }

    @Inject
    public ServiceListViewImpl(EventBus eventBus, ServiceRepository serviceRepository,
                           final UserPrivileges userPrivileges) {
        super(eventBus);

        this.serviceRepository = serviceRepository;
        this.userPrivileges = userPrivileges;

        serviceSelection = new ListSelection();
        serviceExpansion = new ListExpansion();
        servicListEntriesMap = new HashMap<>();
        renderedGroupMap = new HashMap<>();
        serviceMap = new HashMap<>();

        // Changing the grouping only publishes the new value; the view is redrawn when a caller
        // responds with setData.
        groupSwitch = new ServiceGroupSwitch();
        groupSwitch.addStyleName(APPStyle.getCss().groupSwitch());
        groupSwitch.addStyleName(CSS.groupSwitch());
        groupSwitch.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                groupByObservable.notifyObservers(groupSwitch.getSelectedValueAsString());
                // Removing focus after the change keeps the select box from holding keyboard
                // focus.
                groupSwitch.setFocus(false);
            }
        });
        super.addToolsWidget(groupSwitch);

        final ActionMenu serviceMenu = createServiceActionMenu();
        // The menu action applies to the whole current selection. serviceActionProcessor is read
        // when the event fires, so assigning it after this handler is registered is fine because
        // no menu event can arrive before the constructor returns.
        serviceMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
            public void onValueChange(final ValueChangeEvent<MenuKey> event) {
                serviceActionProcessor.processAction(event.getValue(), serviceSelection.getSelection());
            }
        });
        super.addToolsWidget(serviceMenu);
        serviceActionProcessor =  new ServiceActionProcessor();
        // After forwarding the UUIDs to deregister, the selection model is cleared with
        // selectAll(false).
        serviceActionProcessor.addDeregisterServiceObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> arg) {
                deregisterServiceObservable.notifyObservers(arg);
                serviceSelection.selectAll(false);
            }
        });
        serviceActionProcessor.addLogObserver(new Observer<String>() {
            @Override
            public void update(String arg) {
                selectedLogObservable.notifyObservers(arg);
            }
        });
        serviceActionProcessor.addStatusPageObserver(new Observer<String>() {
            @Override
            public void update(String arg) {
                selectedEndpointObservable.notifyObservers(arg);
            }
        });
        serviceActionProcessor.addUploadDumpObserver(new Observer<IdAndValue<Integer>>() {
            @Override
            public void update(IdAndValue<Integer> arg) {
                uploadDumpObservable.notifyObservers(arg);
            }
        });
        // Access rules: FULL access enables the select-all box and shows the service menu, while
        // FULL or READONLY enables the expand button. For example, a READONLY user can collapse
        // the list but cannot select services or open the menu.
        eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
            @Override
            public void onSet(UserPrivilegesSetEvent event) {
                allServicesOptionsBox.enableSelectionBox(
                        userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SERVICES,
                                UserPrivileges.AccessType.FULL));
                allServicesOptionsBox.enableExpandButton(
                        userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SERVICES,
                                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY));
                serviceMenu.setVisible(userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.SERVICES, UserPrivileges.AccessType.FULL));
            }
        });
    }

    // Observers
    @Override
    public HandlerRegistration addGroupByObserver(Observer<String> observer) {
        // Each add*Observer method registers on one observable and returns the registration so the
        // caller can remove the observer later.
        return groupByObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addSelectedEndpointObserver(Observer<String> observer) {
        return selectedEndpointObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addSelectedLogObserver(Observer<String> observer) {
        return selectedLogObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandDetailsObserver(Observer<String> observer) {
        return expandDetailsObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandGroupObserver(Observer<List <String>> observer) {
        return expandGroupObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer) {
        return collapseAllObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addDeregisterServiceObserver(Observer<List<String>> observer) {
        return deregisterServiceObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addUploadDumpObserver(Observer<IdAndValue<Integer>> observer) {
        return uploadDumpObservable.registerObserver(observer);
    }

    // Rendering data and details
    @Override
    public void setData(final List<ServiceDescriptor> serviceDescriptors, String groupBy,
                        Map<String, Integer> linesByGroup, Set<String> expandedItems) {
        // The grouping is applied first because groupType decides the header columns, how group
        // ids are taken from descriptors and which update branch runs below. Depends on header and
        // allServicesOptionsBox, which are created in generateListHeader.
        groupSwitch.setSelectedValue(groupBy);
        final ServiceGroupType groupType = groupSwitch.getSelectedServiceGroupType();

        // The server column is shown for every grouping except SERVER; updateHeader applies the
        // change.
        header.setCellVisibility(MESSAGES.serverHeaderLabel(), groupType != ServiceGroupType.SERVER);
        header.updateHeader();

        // Builds group id to service UUIDs for the selection model. Example: u1 and u2 on host a
        // and u3 on host b, grouped by SERVER, give {a:{u1,u2}, b:{u3}} and groupIds {a,b}. A null
        // group id is kept as a key here, but renderGroups skips it.
        Map<String, Set<String>> groupToItems = new HashMap<>();
        Set<String> groupIds = new HashSet<>();
        for (ServiceDescriptor s: serviceDescriptors) {
            String groupId = s.extractGroupIdByGroupType(groupType);
            groupIds.add(groupId);
            Set<String> items = groupToItems.get(groupId);
            if (items == null) {
                items = new HashSet<>();
                groupToItems.put(groupId, items);
            }
            items.add(s.getServiceUuid());
        }
        // Both models are given fresh unmodifiable views on every call, so their group structure
        // always follows the latest data. The select-all box is then recomputed from the new
        // selection state.
        serviceSelection.setData(Collections.unmodifiableMap(groupToItems));
        serviceExpansion.setData(Collections.unmodifiableSet(groupIds), linesByGroup);
        allServicesOptionsBox.setSelectionBoxValue(serviceSelection.getAllState());

        // Widgets are only created while the list container is empty, usually the first call after
        // a reset. Later calls only update widgets that already exist, so a service whose group or
        // row was never rendered is stored in serviceMap but not shown. An empty list shows the
        // "No services" label and returns before serviceMap and the processor are updated.
        if (super.listContainerIsEmpty()) {
            if (serviceDescriptors.isEmpty()) {
                super.addListWidget(new Label(MESSAGES.noServices()));
                return;
            }
            if (groupSwitch.isGrouped()) {
                renderGroups(groupType, serviceDescriptors);
            } else {
                renderServices(serviceDescriptors);
            }
        }

        switch (groupType) {
        case SERVER:
        case SERVICE_TYPE:
        case FAILURE_DOMAIN:
            // For each group, the number of lines from serviceExpansion sets the panel's
            // expansion; the widget's answer is stored back in the model, and the group checkbox
            // follows the selection model. The expand button is recomputed from the whole model on
            // each pass, so the value after the last group accounts for every group.
            for (Map.Entry<String, ServiceGroup> groupEntry : renderedGroupMap.entrySet()) {
                int numberOfLines = serviceExpansion.determineNumberOfEntriesToShowInGroup(groupEntry.getKey());
                boolean expanded = groupEntry.getValue().setGroupPanelExpanded(numberOfLines);
                serviceExpansion.setExpandedGroup(groupType.name(), groupEntry.getKey(), expanded);
                allServicesOptionsBox.setExpandButtonValue(
                        serviceExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));
                groupEntry.getValue().setGroupSelected(serviceSelection.getGroupState(groupEntry.getKey()));
            }

            // Null descriptors are skipped. A descriptor whose group widget is missing still goes
            // into serviceMap, so actions and metrics can find it by UUID.
            for (ServiceDescriptor descriptor: serviceDescriptors) {
                if (descriptor == null) {
                    continue;
                }

                final ServiceGroup group = renderedGroupMap.get(
                            descriptor.extractGroupIdByGroupType(groupType));
                if (group != null) {
                    group.setItemVisibilitiesByGroupType(descriptor.getServiceUuid(), groupType);
                    group.setData(descriptor, expandedItems);
                    group.setItemSelected(descriptor.getServiceUuid(),
                            serviceSelection.isItemSelected(descriptor.getServiceUuid()));
                    // The group summary is read from the repository by group id each time, not
                    // taken from the descriptor.
                    group.setGroupSummary(
                            serviceRepository.getGroupSummaryById(descriptor.extractGroupIdByGroupType(groupType)));
                }

                serviceMap.put(descriptor.getServiceUuid(), descriptor);
            }
            break;
        // Flat mode: a row shows details only when its UUID is in expandedItems, and its checkbox
        // is taken from the selection model.
        case NONE:
            for (ServiceDescriptor descriptor: serviceDescriptors) {
                if (descriptor == null) {
                    continue;
                }

                if (servicListEntriesMap.containsKey(descriptor.getServiceUuid())) {
                    final ServiceListEntry entry =
                            servicListEntriesMap.get(descriptor.getServiceUuid());
                    entry.setVisibilitiesByGroupType(groupType);
                    entry.setData(descriptor, expandedItems.contains(
                            descriptor.getServiceUuid()));
                    entry.setSelected(serviceSelection.isItemSelected(descriptor.getServiceUuid()));
                }
                serviceMap.put(descriptor.getServiceUuid(), descriptor);
            }
            break;
        // Fails fast if ServiceGroupType gains a constant this method does not handle.
        default:
            throw new IllegalStateException("Unknown service group type: " + groupType);
        }

        // The processor gets every descriptor seen since the last reset, keyed by UUID, so actions
        // can resolve the ids they are given.
        serviceActionProcessor.setProcessor(serviceMap);
    }

    @Override
    public void setDetails(final List<ServiceDescriptor> detailDescriptors, final Set<String> items) {
        // Expansion state is stored before the widgets are updated so the expand button computed
        // below reflects the new item set.
        serviceExpansion.setExpandedItems(items);
        final ServiceGroupType groupType = groupSwitch.getSelectedServiceGroupType();
        switch (groupType) {
        case SERVER:
        case SERVICE_TYPE:
        case FAILURE_DOMAIN:
            // Each group widget gets the descriptor plus the full set of expanded UUIDs, and works
            // out whether that service is among them.
            for (ServiceDescriptor d: detailDescriptors) {
                if (d == null) {
                    continue;
                }
                String groupId = d.extractGroupIdByGroupType(groupType);
                renderedGroupMap.get(groupId).setDetails(d, items);
            }
            allServicesOptionsBox.setExpandButtonValue(
                    serviceExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));
            break;
        case NONE:
            // Rows whose UUID is in items are expanded and filled with details; the rest are
            // collapsed. Descriptors without a rendered row are skipped.
            for (ServiceDescriptor d: detailDescriptors) {
                if (d == null || !servicListEntriesMap.containsKey(d.getServiceUuid())) {
                    continue;
                }

                if (items.contains(d.getServiceUuid())) {
                    servicListEntriesMap.get(d.getServiceUuid()).setExpanded(true);
                    servicListEntriesMap.get(d.getServiceUuid()).setDetails(d);
                } else {
                    servicListEntriesMap.get(d.getServiceUuid()).setExpanded(false);
                }
            }
            // In flat mode only expanded items matter, since no group panels exist.
            allServicesOptionsBox.setExpandButtonValue(serviceExpansion.isAnyItemExpanded());
            break;
        default:
            throw new IllegalStateException("Unknown service group type: " + groupType);
        }
    }

    @Override
    public void setHostMetrics(List<SystemMetricResponse> metrics) {
        // Host metrics are shown only on server groups, so nothing is done under any other
        // grouping.
        if (groupSwitch.getSelectedServiceGroupType() != ServiceGroupType.SERVER) {
            return;
        }

        // Each response's qualifier value is used as the server group id. Responses with no
        // metric, or with a metric name ServiceHostMetric does not recognise, are ignored.
        for (SystemMetricResponse response: metrics) {
            if (response.getMetric() == null) {
                continue;
            }
            ServiceHostMetric reportedMetric = ServiceHostMetric.fromString(
                    response.getMetric().getMetricName());
            if (reportedMetric == null) {
                continue;
            }

            // In SERVER mode renderGroups only creates ServiceListGroupByServer widgets, so the
            // cast matches what that branch put in the map.
            ServiceListGroupByServer groupEntry =
                    (ServiceListGroupByServer) renderedGroupMap.get(response.getQualifierValue());
            if (groupEntry != null) {
                groupEntry.setHostMetrics(response.getMetric(), reportedMetric);
            }
        }
    }

    @Override
    public void setServiceMetrics(List<SystemMetricResponse> metrics) {
        ServiceGroupType groupType = groupSwitch.getSelectedServiceGroupType();
        for (SystemMetricResponse response: metrics) {
            // The qualifier value is a service UUID resolved through serviceMap; metrics for
            // unknown services, missing metrics and unrecognised metric names are dropped.
            ServiceDescriptor descriptor = serviceMap.get(response.getQualifierValue());
            if (response.getMetric() == null || descriptor == null) {
                continue;
            }
            ServiceMetric reportedMetric = ServiceMetric.fromString(
                    response.getMetric().getMetricName());
            if (reportedMetric == null) {
                continue;
            }

            switch (groupType) {
            case SERVER:
            case SERVICE_TYPE:
            case FAILURE_DOMAIN:
                // Grouped modes find the widget through the service's group id, and the UUID tells
                // the group which of its services to update.
                ServiceGroup group = renderedGroupMap.get(descriptor.extractGroupIdByGroupType(groupType));
                if (group != null) {
                    group.setServiceMetrics(response.getMetric(), reportedMetric, descriptor.getServiceUuid());
                }
                break;
            case NONE:
                // This continue moves to the next response in the loop, skipping services that
                // have no flat row.
                if (!servicListEntriesMap.containsKey(descriptor.getServiceUuid())) {
                    continue;
                }
                servicListEntriesMap.get(descriptor.getServiceUuid())
                    .setServiceMetrics(response.getMetric(), reportedMetric);
                break;
            default:
                throw new IllegalStateException("Unknown service group type: " + groupType);
            }
        }
    }

    @Override
    protected ListTabHeader generateListHeader() {
        // Also stores the builder in header, which setData later uses to toggle the server column.
        // The first cell holds the select-all options box, which is created as a side effect here.
        header = new ListTabHeaderBuilder();
        header.addCell("", 91, createAllServicesOptionBox())
                .addCell(MESSAGES.serviceTypeHeaderLabel(), 60,
                        new HeaderSortState.Builder()
                        .sortKey(ServiceListState.SORTBY_TYPE.getSortKey())
                        .isActive(ServiceListState.SORTBY_TYPE == ServiceListState.DEFAULT_SORT)
                        .isAscending(ServiceListState.SORTBY_TYPE.isAscending())
                        .build())
                .addCell(MESSAGES.serviceUuidHeaderLabel(), 434,
                        new HeaderSortState.Builder()
                        .sortKey(ServiceListState.SORTBY_UUID.getSortKey())
                        .isActive(ServiceListState.SORTBY_UUID == ServiceListState.DEFAULT_SORT)
                        .isAscending(ServiceListState.SORTBY_UUID.isAscending())
                        .build())
                .addCell(MESSAGES.serverHeaderLabel(), 232,
                        new HeaderSortState.Builder()
                        .sortKey(ServiceListState.SORTBY_SERVER.getSortKey())
                        .isActive(ServiceListState.SORTBY_SERVER == ServiceListState.DEFAULT_SORT)
                        .isAscending(ServiceListState.SORTBY_SERVER.isAscending())
                        .build())
                .addCell(MESSAGES.memory(), 110)
                .addCell(MESSAGES.cpu(), 120)
                .addCell(MESSAGES.version(), 438);
        return header.createTableHeader();
    }

    @Override
    protected void handleViewReset() {
        // Clearing the widget maps means the next setData on an empty container builds new
        // widgets. The selection and expansion models are rebuilt by that same setData call.
        serviceMap.clear();
        servicListEntriesMap.clear();
        renderedGroupMap.clear();
    }

    @Override
    protected void setAllSelected(boolean isSelected) {
        // The model is updated first; the widgets then read their state back from it, so group
        // checkboxes, item checkboxes and rows all match.
        serviceSelection.selectAll(isSelected);

        if (groupSwitch.isGrouped()) {
            for (ServiceGroup group: renderedGroupMap.values()) {
                group.setGroupSelected(CheckboxState.parse(isSelected));
                for (ServiceDescriptor descriptor: group.getServices()) {
                    group.setItemSelected(descriptor.getServiceUuid(),
                            serviceSelection.isItemSelected(descriptor.getServiceUuid()));
                }
            }
        }
        for (Map.Entry<String, ServiceListEntry> entry: servicListEntriesMap.entrySet()) {
            entry.getValue().setSelected(isSelected);
        }

        allServicesOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
    }

    @Override
    protected String filterHelpText() {
        return ServiceFilter.MESSAGES.filterHelpText();
    }

    /**
     * Creates one widget per group id, the first time a service with that id appears, and adds
     * each service to its group. Services with a null group id are skipped. Only called when
     * groupSwitch.isGrouped() is true.
     */
    private void renderGroups(final ServiceGroupType groupType, List<ServiceDescriptor> serviceDescriptors) {
        for (ServiceDescriptor service: serviceDescriptors) {
            String groupId = service.extractGroupIdByGroupType(groupType);
            if (groupId == null) {
                continue;
            }

            ServiceGroup groupEntry = renderedGroupMap.get(groupId);
            if (groupEntry == null) {
                switch (groupType) {
                case SERVER: {
                    // The widget's label argument comes from the first descriptor found for the
                    // group: service name for SERVER, service type for SERVICE_TYPE and prior
                    // failure domain type for FAILURE_DOMAIN.
                    ServiceListGroupByServer serverGroup = new ServiceListGroupByServer(groupId, service.getServiceName(), DEFAULT_LINES_NUMBER, userPrivileges);
                    addGroupObservers(groupType, serverGroup);
                    super.addListWidget(serverGroup);
                    groupEntry = serverGroup;
                    break;
                }
                case SERVICE_TYPE: {
                    ServiceListGroupByServiceType serviceTypeGroup = new ServiceListGroupByServiceType(groupId, service.getServiceType(), DEFAULT_LINES_NUMBER, userPrivileges);
                    addGroupObservers(groupType, serviceTypeGroup);
                    super.addListWidget(serviceTypeGroup);
                    groupEntry = serviceTypeGroup;
                    break;
                }
                case FAILURE_DOMAIN: {
                    ServiceListGroupByFailureDomain failureDomainGroup = new ServiceListGroupByFailureDomain(groupId, service.determinePriorFailureDomainType(), DEFAULT_LINES_NUMBER, userPrivileges);
                    addGroupObservers(groupType, failureDomainGroup);
                    super.addListWidget(failureDomainGroup);
                    groupEntry = failureDomainGroup;
                    break;
                }
                case NONE:
                    break;
                default:
                    throw new IllegalStateException ("Unknown user group type: " + groupType.name());
                }
                // Registering the widget here means later services with the same id reuse it
                // instead of creating a second widget.
                renderedGroupMap.put(groupId, groupEntry);
            }
            groupEntry.addService(service);
        }
    }

    /**
     * Connects one group widget's events to this view's observables and to the shared selection
     * and expansion models.
     */
    private void addGroupObservers(final ServiceGroupType groupType, final ServiceListGroup groupEntry) {
        groupEntry.addExpandDetailsObserver(new Observer<String>() {
            @Override
            public void update(String arg) {
                expandDetailsObservable.notifyObservers(arg);
            }
        });
        // A height above zero counts as expanded. The group's non-default entry is updated from
        // its default line count and the new height, and the full list of non-default groups is
        // republished so callers can keep their state.
        groupEntry.addExpandGroupPanelObserver(new Observer<Integer> () {
            @Override
            public void update(Integer viewHeight) {
                serviceExpansion.setExpandedGroup(groupType.name(), groupEntry.getGroupId(),
                                               viewHeight > 0);
                serviceExpansion.updateNonDefaultStateGroupMapEntry(groupType.name(), groupEntry.getGroupId(),
                        groupEntry.getDefaultLinesNumber(), viewHeight);
                expandGroupObservable.notifyObservers(serviceExpansion.getNonDefaultStateGroups());
            }
        });
        // After the model selects or clears the group, the checkbox is set from the model's group
        // state, which can differ from the clicked value. The select-all box and every item in the
        // group are then refreshed.
        groupEntry.addGroupSelectedObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean arg) {
                serviceSelection.selectGroup(groupEntry.getGroupId(), arg);
                groupEntry.setGroupSelected(serviceSelection.getGroupState(groupEntry.getGroupId()));
                allServicesOptionsBox.setSelectionBoxValue(serviceSelection.getAllState());

                for (ServiceDescriptor descriptor: groupEntry.getServices()) {
                    groupEntry.setItemSelected(descriptor.getServiceUuid(),
                            serviceSelection.isItemSelected(descriptor.getServiceUuid()));
                }
            }
        });
        // A single item change can leave the group partly selected, so the group checkbox and the
        // select-all box are both recomputed from the model rather than set directly.
        groupEntry.addServiceSelected(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean arg) {
                serviceSelection.selectItem(arg.getId(), arg.getValue());
                renderedGroupMap.get(groupEntry.getGroupId())
                    .setGroupSelected(serviceSelection.getGroupState(groupEntry.getGroupId()));
                allServicesOptionsBox.setSelectionBoxValue(serviceSelection.getAllState());
            }
        });
        // Per-service menu actions apply to that one UUID, unlike the toolbar menu, which applies
        // to the whole selection.
        groupEntry.addServiceMenuActionObserver(new Observer<IdAndValue<MenuKey>>() {
            @Override
            public void update(IdAndValue<MenuKey> arg) {
                serviceActionProcessor.processAction(arg.getValue(), arg.getId());
            }
        });
        // Forwards the menu's open flag to the inherited holdRefreshListObservable so callers can
        // hold list refreshes while a menu is open.
        groupEntry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean arg) {
                holdRefreshListObservable.notifyObservers(arg);
            }
        });
    }

    /**
     * All rows go into one container. Background styles alternate starting with odd: rows 0, 1, 2
     * get odd, even, odd.
     */
    private void renderServices(List<ServiceDescriptor> serviceDescriptors) {
        FlowPanel servicesContainer = new FlowPanel();
        servicesContainer.addStyleName(APPStyle.getCss().ungroupedContainer());
        super.addListWidget(servicesContainer);
        boolean altColor = false;
        for (int i = 0; i < serviceDescriptors.size(); i++) {
            final ServiceDescriptor service = serviceDescriptors.get(i);
            ServiceListEntry serviceEntry = new ServiceListEntry(userPrivileges);
            servicListEntriesMap.put(service.getServiceUuid(), serviceEntry);
            servicesContainer.add(serviceEntry);
            serviceEntry.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(), !altColor);
            serviceEntry.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(), altColor);
            altColor = !altColor;

            serviceEntry.addServiceSelected(new Observer<IdAndBoolean>() {
                @Override
                public void update(IdAndBoolean arg) {
                    serviceSelection.selectItem(arg.getId(), arg.getValue());
                    allServicesOptionsBox.setSelectionBoxValue(serviceSelection.getAllState());
                }
            });
            // The expand and menu observers capture this row's descriptor, so they act on its UUID
            // without reading one from the event.
            serviceEntry.addExpandObserver(new Observer<Void>() {
                @Override
                public void update(Void arg) {
                    expandDetailsObservable.notifyObservers(service.getServiceUuid());
                }
            });
            serviceEntry.addMenuActionObserver(new Observer<MenuKey>() {
                @Override
                public void update(MenuKey arg) {
                    serviceActionProcessor.processAction(arg, service.getServiceUuid());
                }
            });
            serviceEntry.addMenuOpenObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean arg) {
                    holdRefreshListObservable.notifyObservers(arg);
                }
            });
        }
    }

    /**
     * Entries are rebuilt from the current selection and serviceMap each time the menu produces
     * them; the single deregister entry is enabled only when the enabler reports a deletable
     * selection.
     */
    private ActionMenu createServiceActionMenu() {
        return new ActionMenu(MESSAGES.service(), true) {

            @Override
            protected List<MenuEntry> generateMenuEntries() {
                ServiceActionEnabler enabler = ServiceActionEnabler.getEnabler(
                        serviceSelection.getSelection(), serviceMap);
                List<MenuEntry> entries = Lists.newArrayList();
                entries.add(
                        new MenuEntry(OperationTypeService.DEREGISTER,
                                ServiceActionProcessor.MESSAGES.deregisterService()
                                    + SharedMessages.MESSAGES.elipsis(),
                                enabler.hasDeletableSelection()));
                return entries;
            }
        };
    }

    private Widget createAllServicesOptionBox() {
        // Also assigns the allServicesOptionsBox field, which the constructor's privilege handler
        // and setData use.
        allServicesOptionsBox = new OptionsBox(ExpandPlusButton.Extention.COLLAPSE);
        allServicesOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());
        // The select-all checkbox runs setAllSelected, which updates both the model and every
        // widget.
        allServicesOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean arg) {
                setAllSelected(arg);
            }
        });
        allServicesOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean arg) {
                // Only collapse requests are handled. The button is set back to false, the models
                // collapse, and collapseAllObservable gets the collapsed group ids in grouped mode
                // or null in flat mode.
                if (!arg) {
                    final ServiceGroupType groupType = groupSwitch.getSelectedServiceGroupType();

                    allServicesOptionsBox.setExpandButtonValue(false);

                    if (groupSwitch.isGrouped()) {
                        List<String> groupIds = (serviceExpansion.collapseGroupWithItems(groupType.name()));
                        collapseAllObservable.notifyObservers(groupIds);
                    } else {
                        serviceExpansion.collapseItems();
                        collapseAllObservable.notifyObservers(null);
                    }
                }
            }
        });
        return allServicesOptionsBox;
    }
}

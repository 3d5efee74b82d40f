/*
 * A paginated group of service rows that also implements ServiceGroup. Descriptors are stored by
 * UUID in serviceMap. Rows are built by renderEntry when the base container renders, and each row
 * is recorded in entryMap. The per-row setters skip any UUID that has no rendered row. Events from
 * the options box and from each row are forwarded to this class's observables, which outside code
 * registers on. The expand and select controls depend on the user's privileges for the services
 * feature.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

import com.google.common.collect.Lists;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.services.ServiceListEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class ServiceListGroup extends GroupingContainer<ServiceDescriptor> implements ServiceGroup {
    /**
     * Relays for events from the options box and the rows. Each one is exposed through a matching
     * add...Observer method.
     */
    private final Observable<Boolean> groupSelectedObservable = Observable.createObservable();
    private final Observable<String> expandDetailsObservable = Observable.createObservable();
    private final Observable<IdAndBoolean> serviceSelectedObservable = Observable.createObservable();
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    private final Observable<IdAndValue<MenuKey>> serviceMenuActionObservable =
            Observable.createObservable();

    /**
     * entryMap holds the rendered rows and serviceMap holds every added descriptor, both keyed by
     * service UUID.
     */
    private Map<String, ServiceListEntry> entryMap;
    private Map<String, ServiceDescriptor> serviceMap;
    private String groupId;
    /**
     * When null, getDefaultLinesNumber falls back to the number of stored services.
     */
    private Integer defaultNumberOfEntriesToShowForGroup;
    /**
     * Assigned in createOptionsBox. setGroupPanelExpanded and setGroupSelected dereference it, so
     * they need createOptionsBox to have run first.
     */
    protected OptionsBox optionsBox;

    public ServiceListGroup(String groupId, @Nullable Integer defaultNumberOfEntriesToShowForGroup,
            UserPrivileges userPrivileges) {
        super(GroupingContainer.Pagination.SOFT, userPrivileges);
        this.groupId = groupId;
        this.defaultNumberOfEntriesToShowForGroup = defaultNumberOfEntriesToShowForGroup;
        entryMap = new HashMap<>();
        serviceMap = new HashMap<>();
    }

    public HandlerRegistration addGroupSelectedObserver(Observer<Boolean> observer) {
        return groupSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addExpandDetailsObserver(Observer<String> observer) {
        return expandDetailsObservable.registerObserver(observer);
    }

    public HandlerRegistration addServiceSelected(Observer<IdAndBoolean> observer) {
        return serviceSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addServiceMenuActionObserver(Observer<IdAndValue<MenuKey>> observer) {
        return serviceMenuActionObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    @Override
    public void addService(ServiceDescriptor serviceDescriptor) {
        // Adding a descriptor whose UUID is already stored replaces the previous one.
        serviceMap.put(serviceDescriptor.getServiceUuid(), serviceDescriptor);
    }

    @Override
    public void setData(ServiceDescriptor serviceDescriptor, Set<String> selectedServices) {
        if (serviceDescriptor == null) {
            return;
        }

        // Only services that already have a row are updated. A descriptor without a row is also
        // not stored in serviceMap.
        ServiceListEntry serviceListEntry = entryMap.get(serviceDescriptor.getServiceUuid());
        if (serviceListEntry != null) {
            // The row's selected state is true exactly when its UUID is in selectedServices.
            serviceListEntry.setData(serviceDescriptor,
                    selectedServices.contains(serviceDescriptor.getServiceUuid()));
            serviceMap.put(serviceDescriptor.getServiceUuid(), serviceDescriptor);
        }
    }

    @Override
    public void setItemSelected(String serviceUuid, boolean selected) {
        ServiceListEntry serviceListEntry = entryMap.get(serviceUuid);
        if (serviceListEntry != null) {
            serviceListEntry.setSelected(selected);
        }
    }

    @Override
    public void setItemVisibilitiesByGroupType(String serviceUuid,
            ServiceDescriptor.ServiceGroupType serviceGroupType) {
        ServiceListEntry serviceListEntry = entryMap.get(serviceUuid);
        if (serviceListEntry != null) {
            serviceListEntry.setVisibilitiesByGroupType(serviceGroupType);
        }
    }

    @Override
    public void setDetails(ServiceDescriptor serviceDescriptor, Set<String> expandedServices) {
        if (serviceDescriptor == null) {
            return;
        }

        String serviceUuid = serviceDescriptor.getServiceUuid();
        ServiceListEntry serviceListEntry = entryMap.get(serviceUuid);
        if (serviceListEntry == null) {
            return;
        }

        // Expanded rows are refreshed with the new descriptor's details. Collapsed rows are only
        // marked collapsed, and their details are left as they were.
        if (expandedServices.contains(serviceUuid)) {
            serviceListEntry.setExpanded(true);
            serviceListEntry.setDetails(serviceDescriptor);
        } else {
            serviceListEntry.setExpanded(false);
        }
    }

    @Override
    public void setGroupSummary(GroupSummary summary) {
        // Do nothing
    }

    @Override
    public void setServiceMetrics(SystemMetric config, MetricContants.ServiceMetric metric, String serviceUuid) {
        ServiceListEntry serviceListEntry = entryMap.get(serviceUuid);
        if (serviceListEntry == null) {
            return;
        }

        serviceListEntry.setServiceMetrics(config, metric);
    }

    @Override
    public boolean setGroupPanelExpanded(Integer defaultNumberOfEntriesToShowForGroup) {
        // The parameter shadows the field of the same name. If it is null, getDefaultLinesNumber
        // is used: with the field null and 7 services stored, 7 entries are shown.
        int numberOfEntriesToShow = getDefaultLinesNumber();
        if (defaultNumberOfEntriesToShowForGroup != null) {
            numberOfEntriesToShow = defaultNumberOfEntriesToShowForGroup;
        }

        super.setNumberOfEntriesToShow(numberOfEntriesToShow);
        // Renders from all descriptors in serviceMap, not only those that already have rows.
        super.renderDefinedNumberOfEntries(Lists.newArrayList(serviceMap.values()),
                numberOfEntriesToShow, true);
        optionsBox.enableExpandButton(hasExpandAccess());
        // The expand button's value and the returned result both mean that at least one entry is
        // shown.
        optionsBox.setExpandButtonValue(numberOfEntriesToShow > 0);
        return numberOfEntriesToShow > 0;
    }

    @Override
    public void setGroupSelected(CheckboxState checkboxState) {
        // The selection box is enabled only for full access, while the expand button also allows
        // read-only access.
        optionsBox.enableSelectionBox(hasSelectionAccess());
        optionsBox.setSelectionBoxValue(checkboxState);
    }

    public String getGroupId() {
        return groupId;
    }

    public Collection<ServiceDescriptor> getServices() {
        // Returns the HashMap's live values view, whose iteration order is not defined.
        return serviceMap.values();
    }

    public int getDefaultLinesNumber() {
        return defaultNumberOfEntriesToShowForGroup == null
                ? serviceMap.size()
                : defaultNumberOfEntriesToShowForGroup;
    }

    @Override
    protected Widget createOptionsBox() {
        optionsBox = new OptionsBox();
        // The expand observer is registered only when the user has full or read-only access to
        // services.
        if (hasExpandAccess()) {
            optionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean value) {
                    // Collapsing shows zero entries. Expanding restores the default count given to
                    // the constructor.
                    if (!value) {
                        setNumberOfEntriesToShow(0);
                    } else {
                        setNumberOfEntriesToShow(defaultNumberOfEntriesToShowForGroup);
                    }
                    // Notifies the base container's expand observable with the resulting entry
                    // count.
                    expandGroupPanelObservable.notifyObservers(
                            getNumberOfEntriesToShow());
                }
            });
        }
        if (hasSelectionAccess()) {
            optionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean value) {
                    groupSelectedObservable.notifyObservers(value);
                }
            });
        }
        return optionsBox;
    }

    @Override
    protected Widget createGroupRow() {
        return new FlowPanel();
    }

    @Override
    protected Widget renderEntry(ServiceDescriptor service) {
        // Each new row forwards four kinds of events. Expand and menu-action events are tagged
        // with this service's UUID.
        ServiceListEntry entry = new ServiceListEntry(userPrivileges);
        entry.addServiceSelected(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean idAndBoolean) {
                serviceSelectedObservable.notifyObservers(idAndBoolean);
            }
        });
        entry.addExpandObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                expandDetailsObservable.notifyObservers(service.getServiceUuid());
            }
        });
        entry.addMenuActionObserver(new Observer<MenuKey>() {
            @Override
            public void update(MenuKey menuKey) {
                serviceMenuActionObservable.notifyObservers(
                        new IdAndValue<>(service.getServiceUuid(), menuKey));
            }
        });
        entry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                menuOpenObservable.notifyObservers(value);
            }
        });
        // Registers the row so that later setters can find it. Rendering the same UUID again
        // replaces the earlier row.
        entryMap.put(service.getServiceUuid(), entry);
        return entry;
    }

    @Override
    protected Widget createDetailsWidget() {
        // This group has no details widget.
        return null;
    }

    private boolean hasExpandAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SERVICES,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
    }

    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SERVICES, UserPrivileges.AccessType.FULL);
    }

}

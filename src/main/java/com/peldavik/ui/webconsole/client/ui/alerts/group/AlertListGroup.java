/*
 * Shows one collapsible group of firing alerts in the web console, on top of a grouping container
 * that uses soft pagination. Alerts are collected with addAlert, and setGroupPanelExpanded then
 * hands a chosen number of them to the container for rendering. renderEntry builds each row and
 * records it by alert id, so the later setData, setItemSelected and setDetails calls reach only
 * rows that already exist. Events from rows and from the options box are passed on through
 * observables to whoever registered for them. The user's privileges decide whether the expand and
 * selection controls get observers.
 */
package com.peldavik.ui.webconsole.client.ui.alerts.group;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertListEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Keeps two maps keyed by derived alert id: alertMap holds every added alert, alertEntriesMap only
 * the rows actually rendered, so with soft pagination an alert may have data but no row yet.
 */
public class AlertListGroup extends
        GroupingContainer<FiringRule>
        implements AlertGroup {
    /**
     * The bundle is created through GWT deferred binding, and the static block injects the
     * stylesheet once, when the class loads, before any group is built.
     */
    private static final Resources RES = GWT.create(Resources.class);
    protected static final Resources.Css CSS = RES.css();
    static {
        CSS.ensureInjected();
    }
    /**
     * Each observable passes one kind of row or group event on to the observers registered below;
     * the menu observables are protected so subclasses can fire them too.
     */
    private final Observable<Boolean> groupSelectedObservable = Observable
            .createObservable();
    private final Observable<IdAndBoolean> alertSelectedObservable = Observable
            .createObservable();
    private final Observable<String> alertExpandedObservable = Observable.createObservable();
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    protected final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    protected final Observable<IdAndValue<MenuKey>> menuActionObservable = Observable.createObservable();
    private Map<String, AlertListEntry> alertEntriesMap;
    private Map<String, FiringRule> alertMap;
    private String groupId;
    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;
    private ClientRepository clientRepository;
    private ServiceRepository serviceRepository;
    private ExternalStorageResolver externalStorageResolver;
    /**
     * May be null, which getDefaultLinesNumber reads as "show every alert".
     */
    private Integer defaultNumberOfAlertsToShowForGroup;
    protected OptionsBox optionsBox;

    public AlertListGroup(String groupId, @Nullable Integer numberOfAlertsToShowForGroup, VolumeResolver volumeResolver,
                          TenantResolver tenantResolver, ClientRepository clientRepository,
                          ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver,
                          UserPrivileges userPrivileges) {
        super(Pagination.SOFT, userPrivileges);
        this.groupId = groupId;
        this.defaultNumberOfAlertsToShowForGroup = numberOfAlertsToShowForGroup;
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.clientRepository = clientRepository;
        this.serviceRepository = serviceRepository;
        this.externalStorageResolver = externalStorageResolver;
        this.userPrivileges = userPrivileges;
        alertEntriesMap = Maps.newHashMap();
        alertMap = Maps.newHashMap();
    }

    /**
     * Each add method returns the registration, so the caller can detach its observer later.
     */
    public HandlerRegistration addGroupSelectedObserver(Observer<Boolean> o) {
        return groupSelectedObservable.registerObserver(o);
    }

    public HandlerRegistration addAlertSelected(Observer<IdAndBoolean> o) {
        return alertSelectedObservable.registerObserver(o);
    }

    public HandlerRegistration addAlertExpandObserver(Observer<String> o) {
        return alertExpandedObservable.registerObserver(o);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> o) {
        return goToTargetObservable.registerObserver(o);
    }

    public HandlerRegistration addAlertMenuActionObserver(Observer<IdAndValue<MenuKey>> o) {
        return menuActionObservable.registerObserver(o);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> o) {
        return menuOpenObservable.registerObserver(o);
    }

    @Override
    public void addAlert(FiringRule firingRule){
        // A second alert with the same derived id replaces the first, so the group never counts
        // duplicates.
        alertMap.put(firingRule.getDerivedAlertId(), firingRule);
    }

    @Override
    public void setData(final FiringRule alert) {
        // A null alert is ignored without error.
        if (alert == null) {
            return;
        }

        // An alert with no rendered row is skipped, and because setData never writes alertMap, the
        // new data is also not kept for later details or rendering.
        final AlertListEntry listEntry = alertEntriesMap.get(alert.getDerivedAlertId());
        if(listEntry != null) {
            listEntry.setData(alert);
        }
    }

    @Override
    public void setItemSelected(String alertId, boolean selected) {
        // Ids that are unknown or not yet rendered are silently ignored.
        AlertListEntry listEntry = alertEntriesMap.get(alertId);
        if(listEntry != null) {
            listEntry.setSelected(selected);
        }
    }

    @Override
    public void setDetails(Set<String> alertIds) {
        // Only rendered rows are visited: with rows a and b and alertIds {a, c}, a is expanded, b
        // is collapsed and c has no effect.
        for(Map.Entry<String, AlertListEntry> entry: alertEntriesMap.entrySet()){
            AlertListEntry alertListEntry = entry.getValue();
            // Skips a row entry stored as null rather than failing on it.
            if(alertListEntry == null) {
                continue;
            }
            if(alertIds.contains(entry.getKey())){
                alertListEntry.setExpanded(true);
                // Details come from alertMap, so they reflect the last addAlert call rather than
                // the last setData call.
                alertListEntry.setDetails(alertMap.get(entry.getKey()));
            } else {
                alertListEntry.setExpanded(false);
            }
        }
    }

    @Override
    public boolean setGroupPanelExpanded(Integer numberOfAlertsToShowForGroup) {
        // With no argument the default applies: no default and 7 alerts gives 7, a default of 3
        // gives 3, while an explicit 0 collapses the group and makes the method return false.
        int i = getDefaultLinesNumber();
        if(numberOfAlertsToShowForGroup != null) {
            i = numberOfAlertsToShowForGroup;
        }
        // The count must be stored before rendering so the container's soft pagination uses the
        // same limit that is rendered here.
        super.setNumberOfEntriesToShow(i);
        // Rows are built from a fresh list of the map's values, and because HashMap order is
        // unspecified, the row order need not match the order in which alerts were added.
        super.renderDefinedNumberOfEntries(Lists.newArrayList(alertMap.values()), i, true);
        // optionsBox is created in createOptionsBox, so this must run only after the container has
        // built its options box.
        optionsBox.enableExpandButton(hasExpandAccess());
        // The expand button shows expanded exactly when at least one row is requested.
        optionsBox.setExpandButtonValue(i > 0);
        return i > 0;
    }

    @Override
    public void setGroupSelected(CheckboxState selected) {
        // The enabled state is set again on every call, so it follows the privileges held at that
        // moment.
        optionsBox.enableSelectionBox(hasSelectionAccess());
        optionsBox.setSelectionBoxValue(selected);
    }

    @Override
    public String getGroupId(){
        return groupId;
    }

    @Override
    public Collection<FiringRule> getAlerts() {
        // Returns the live map view, so its size changes as alerts are added.
        return alertMap.values();
    }

    /**
     * The expand observer in createOptionsBox also uses this value, so a change here alters both
     * the initial render and the expand button.
     */
    public int getDefaultLinesNumber() {
        // A null default means show every alert, e.g. 7 alerts and no default give 7 lines.
        return defaultNumberOfAlertsToShowForGroup == null? alertMap.size(): defaultNumberOfAlertsToShowForGroup;
    }

    @Override
    protected Widget createOptionsBox() {
        // Kept in a field because setGroupPanelExpanded and setGroupSelected act on this same box
        // later.
        optionsBox = new OptionsBox();
        // Without read access no expand observer is attached, so the button does nothing even if
        // shown.
        if (hasExpandAccess()) {
            optionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(final Boolean newValue) {
                    // Expanding a group whose default is 0 would show nothing, so it opens with 10
                    // rows instead.
                    if(!newValue) {
                        setNumberOfEntriesToShow(0);
                    } else if(getDefaultLinesNumber() == 0) {
                        setNumberOfEntriesToShow(GLOBAL_DEFAULT_NUMBER_OF_ENTRIES_BY_EXPANDING);
                    } else {
                        setNumberOfEntriesToShow(getDefaultLinesNumber());
                    }
                    // Reports the resulting row count so the owner can remember the expanded state
                    // per group.
                    expandGroupPanelObservable.notifyObservers(getNumberOfEntriesToShow());
                }
            });
        }
        // Without FULL or LIMITED_ACTIONS access no observer is attached, so clicks on the
        // selection box are never passed on to group-selection observers.
        if (hasSelectionAccess()) {
            optionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(final Boolean groupSelected) {
                    // Only the Boolean from the box is passed on; setGroupSelected is the separate
                    // way back in that sets the displayed CheckboxState.
                    groupSelectedObservable.notifyObservers(groupSelected);
                }
            });
        }
        return optionsBox;
    }

    @Override
    protected Widget createGroupRow() {
        // The group row is just an empty FlowPanel here.
        return new FlowPanel();
    }

    @Override
    protected Widget renderEntry(final FiringRule alert) {
        // A new row is built on every call, and the put at the end replaces any earlier row
        // registered under the same alert id.
        AlertListEntry alertListEntry = new AlertListEntry(volumeResolver,
                tenantResolver,
                clientRepository,
                serviceRepository,
                externalStorageResolver,
                userPrivileges);
        // The row's id and flag are passed on unchanged, unlike menu actions, which get the id
        // attached here.
        alertListEntry.addAlertSelected(new Observer<IdAndBoolean>() {
            public void update(final IdAndBoolean newValue) {
                alertSelectedObservable.notifyObservers(newValue);
            }
        });
        alertListEntry.addExpandObserver(new Observer<Void>() {
            @Override
            public void update(Void newValue) {
                // The id is captured from the alert the row was built for, not from later data
                // pushed by setData.
                alertExpandedObservable.notifyObservers(alert.getDerivedAlertId());
            }
        });
        alertListEntry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target newValue) {
                goToTargetObservable.notifyObservers(newValue);
            }
        });
        alertListEntry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean newValue) {
                menuOpenObservable.notifyObservers(newValue);
            }
        });
        alertListEntry.addMenuActionObserver(new Observer<MenuKey>() {
            @Override
            public void update(MenuKey newValue) {
                // Pairs the menu key with the row's alert id, so a single observer for the whole
                // group can tell which alert the action was for.
                menuActionObservable.notifyObservers(new IdAndValue<MenuKey>(alert.getDerivedAlertId(), newValue));
            }
        });
        // Registered under the alert's id so later setData, setItemSelected and setDetails calls
        // can reach this row.
        alertEntriesMap.put(alert.getDerivedAlertId(), alertListEntry);
        return alertListEntry;
    }

    @Override
    protected Widget createDetailsWidget() {
        // This group supplies no details widget.
        return null;
    }

    private boolean hasExpandAccess() {
        // Expanding needs FULL or READONLY access to alerts, so read-only users can expand groups
        // but, with the check below, cannot select them.
        return userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.ALERTS, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY);
    }

    private boolean hasSelectionAccess() {
        // Selection needs FULL or LIMITED_ACTIONS access, so limited users can select but cannot
        // expand.
        return userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.ALERTS, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.LIMITED_ACTIONS);
    }

    public interface Resources extends ClientBundle {
        /**
         * The stylesheet path is resolved relative to this class's package.
         */
        @Source("../css/AlertListGroup.css")
        Css css();

        /**
         * Declares no accessors, so it exists only to let the stylesheet be injected.
         */
        public interface Css extends CssResource {
        }
    }
}

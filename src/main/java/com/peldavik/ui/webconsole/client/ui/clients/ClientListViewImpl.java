/*
 * Shows the client list as a GWT view, with optional grouping by client type, and turns user
 * actions into observer notifications for whoever registers through the add methods. setData
 * stores the client list, rebuilds the selection and expansion models for every client, and passes
 * the list to an InfiniteScrollEngine. The engine then calls back into renderAndSetGroupEntry and
 * renderAndSetItemEntry, which build row and group widgets and record them in
 * renderedClientListEntryMap and renderedGroupMap. setDetails, setDetailsMetrics, setAllSelected
 * and the event handlers push state only into those rendered widgets, while the models and
 * clientViewCacheMap hold state for rows that are off screen. setData has to run before
 * manageScrollEvent or any expand or collapse event, because those re-render from the list stored
 * by the last setData.
 */
package com.peldavik.ui.webconsole.client.ui.clients;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.ClientListState;
import com.peldavik.ui.webconsole.client.ui.clients.group.ClientGroupSwitch;
import com.peldavik.ui.webconsole.client.ui.clients.group.ClientListGroupByClientType;
import com.peldavik.ui.webconsole.client.ui.clients.menu.ClientActionEnabler;
import com.peldavik.ui.webconsole.client.ui.clients.menu.ClientActionKeys;
import com.peldavik.ui.webconsole.client.ui.clients.menu.ClientActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.Group;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.InfiniteScrollEngine;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListExpansion;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.UngroupedListPage;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.shared.clients.Client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 *         Legenda: >> get/set-method; >* render really new top-list >** render only new data and
 *         the summary values; >*** just render all the currently cached items which are inside the
 *         viewport; >**** the details metrics is not known >+ LOG: call logger.log() >A] if an item
 *         is being added to the rendered set -/- no items are being removed from the rendered set
 */
public class ClientListViewImpl extends GenericListViewImpl implements ClientListView {

    /**
     * Built through GWT deferred binding and shared by all instances: each DefaultMessage below is
     * what the accessor returns when no localized text overrides it.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    /**
     * The CSS is injected into the page once, by the static block when the class loads, before any
     * widget uses these class names.
     */
    private static final Resources.Css CSS = RES.css();

    /**
     * Passed to the scroll engine and joined with a group id to name one group's pageable
     * placements. A group's collapse removes placements by this prefix plus the group id, so both
     * uses must stay in step.
     */
    private static final String CLIENT_PAGEABLE_PREFIX = "client_pageable:::-";

    /**
     * Each Observable below is fired from a widget handler in this class and exposed through a
     * matching add method, so a caller can react to list actions without seeing the widgets.
     */
    private final Observable<List<String>> expandGroupObservable = Observable.createObservable();
    private final Observable<String> expandedClientObservable = Observable.createObservable();
    private final Observable<List<String>> collapseAllObservable = Observable.createObservable();
    private final Observable<List<String>> deregisterClientObservable = Observable.createObservable();
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    private final Observable<String> groupByObservable = Observable.createObservable();

    private VolumeResolver volumeResolver;
    private ClientRepository clientRepository;
    private UserPrivileges userPrivileges;
    private OptionsBox allClientsOptionsBox;

    /**
     * The selection and expansion models cover every client in the last setData call, rendered or
     * not. That is how off-screen rows get the right state once the engine renders them.
     */
    private final ListSelection clientSelection;
    private final ListExpansion clientExpansion;

    private ClientActionProcessor clientActionProcessor;

    /**
     * Holds only the row widgets now in the container, keyed by client uuid. It is cleared before
     * each scroll-position render and on view reset, and trimmed as rows leave either end of the
     * page.
     */
    private Map<String, ClientListEntry> renderedClientListEntryMap;
    /**
     * Holds rendered group headers keyed by group id, filled by createClientTypeGroup and cleared
     * alongside the row map.
     */
    private Map<String, Group> renderedGroupMap;
    /**
     * Keeps details metrics per client uuid so a row rebuilt after scrolling can show them again
     * without waiting for new data.
     */
    private final ClientViewCacheMap clientViewCacheMap;

    private ClientGroupSwitch groupSwitch;
    private InfiniteScrollEngine<Client> infiniteScrollEngine;
    /**
     * This is the list from the last setData call, re-rendered on scroll and on group expand or
     * collapse. It stays null until setData runs.
     */
    private List<Client> clientsToRender;

    static {
        CSS.ensureInjected();
    }

    @Inject
    public ClientListViewImpl(EventBus eventBus, VolumeResolver volumeResolver,
            ClientRepository clientRepository, UserPrivileges userPrivileges) {
        // The superclass gets the event bus before anything else, and getListContainer, used when
        // the engine is built below, comes from it.
        super(eventBus);

        this.volumeResolver = volumeResolver;
        this.clientRepository = clientRepository;
        this.userPrivileges = userPrivileges;

        // Both models and the widget maps are created before the scroll engine, because the
        // engine's callbacks read them during rendering.
        clientSelection = new ListSelection();
        clientExpansion = new ListExpansion();

        renderedClientListEntryMap = new HashMap<>();
        renderedGroupMap = new HashMap<>();
        clientViewCacheMap = new ClientViewCacheMap();

        infiniteScrollEngine = createInfiniteScrollEngine();

        // create the group-by row
        groupSwitch = new ClientGroupSwitch();
        groupSwitch.addStyleName(APPStyle.getCss().groupSwitch());
        groupSwitch.addStyleName(CSS.groupSwitch());
        // A change of grouping only publishes the selected value as a string. The list is not
        // re-rendered here, so the new grouping takes effect through the next setData call.
        groupSwitch.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                groupByObservable.notifyObservers(groupSwitch.getSelectedValueAsString());
                // Focus is dropped from the switch after each change.
                groupSwitch.setFocus(false);
            }
        });
        super.addToolsWidget(groupSwitch);

        // The menu builds its entries through generateMenuEntries in createClientActionMenu, so
        // what is enabled follows the selection at the moment the menu opens.
        ActionMenu clientMenu = createClientActionMenu();
        clientMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> event) {
                // clientActionProcessor is assigned a few lines below. The handler reads the field
                // only when a menu value changes, after construction has finished, so it sees the
                // assigned processor.
                clientActionProcessor.processAction(event.getValue(),
                        clientSelection.getSelection());
            }
        });
        super.addToolsWidget(clientMenu);

        clientActionProcessor = new ClientActionProcessor();
        clientActionProcessor.addDeregisterClientObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> deregisteredClientUuids) {
                // The caller is told which uuids were deregistered, and then setAllSelected(false)
                // clears the selection model, the group checkboxes, the rendered rows and the
                // header box together.
                deregisterClientObservable.notifyObservers(deregisteredClientUuids);
                // clear the selection after deregistering
                setAllSelected(false);
            }
        });

        // enables the list controls according to the user privileges
        eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {

            @Override
            public void onSet(UserPrivilegesSetEvent event) {
                // The select-all box needs FULL access to CLIENTS, the expand-all button needs
                // FULL or READONLY, and the action menu is shown only with FULL access. The
                // handler uses allClientsOptionsBox, which is assigned only in
                // createAllClientsOptionBox.
                allClientsOptionsBox.enableSelectionBox(userPrivileges
                        .hasAccessToFeature(UserPrivileges.UiFeature.CLIENTS, UserPrivileges.AccessType.FULL));
                allClientsOptionsBox.enableExpandButton(userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.CLIENTS, UserPrivileges.AccessType.FULL,
                        UserPrivileges.AccessType.READONLY));
                clientMenu.setVisible(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CLIENTS,
                        UserPrivileges.AccessType.FULL));
            }
        });
    }

    @Override
    public HandlerRegistration addGroupByObserver(Observer<String> observer) {
        // Each add method returns the registration from the Observable, which lets the caller
        // remove its observer again.
        return groupByObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandClientObserver(Observer<String> observer) {
        return expandedClientObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer) {
        return expandGroupObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer) {
        return collapseAllObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addDeregisterClientObserver(Observer<List<String>> observer) {
        return deregisterClientObservable.registerObserver(observer);
    }

    @Override
    public void setData(List<Client> clientsToRender, String groupBy,
            Map<String, Integer> expansionCounts, boolean processNewData) {
        // The switch is set first so that every getSelectedGroupType call below, and in the engine
        // callbacks, groups by the requested value.
        groupSwitch.setSelectedValue(groupBy);

        this.clientsToRender = clientsToRender;

        // group uuids by the group id of the selected group type; used for the selectors
        Map<String, Set<String>> groupUuidMap = new HashMap<>();
        Set<String> groupIdSet = new HashSet<>();
        // Builds group id to client uuids, plus the set of group ids. For example, clients A and B
        // in group g1 and C in g2 give {g1:{A,B}, g2:{C}} and {g1,g2}, and a repeated uuid
        // collapses into one set entry.
        for (Client client : clientsToRender) {
            String groupId = client.extractGroupIdByGroupType(groupSwitch.getSelectedGroupType());
            groupIdSet.add(groupId);

            Set<String> groupUuids = groupUuidMap.get(groupId);
            if (groupUuids == null) {
                groupUuids = new HashSet<String>();
                groupUuidMap.put(groupId, groupUuids);
            }
            groupUuids.add(client.getClientUuid());
        }
        // The models get read-only views of the freshly built collections, which are rebuilt on
        // every call.
        clientSelection.setData(Collections.unmodifiableMap(groupUuidMap));
        clientExpansion.setData(Collections.unmodifiableSet(groupIdSet), expansionCounts);

        // The box is created only when createAllClientsOptionBox runs, so this call guards against
        // null, unlike the other uses of the box.
        if (allClientsOptionsBox != null) {
            allClientsOptionsBox.setSelectionBoxValue(clientSelection.getAllState());
        }

        // reset and render the empty text
        if (clientsToRender.iterator().hasNext() == false) {
            // An empty list clears the container and scroll position, shows the "No clients" label
            // and returns early. The engine and the action processor keep their previous state,
            // but clientsToRender is already the empty list.
            reset();
            resetScroll();
            super.addListWidget(new Label(MESSAGES.noClients()));
            return;
        }

        // A]
        if (processNewData) {
            // Only new data makes the engine reprocess the list against the repository's complete
            // uuid set and the group ids of the current grouping. Otherwise it just renders the
            // cached items inside the viewport again.
            infiniteScrollEngine.processOnNewData(clientsToRender, clientRepository
                    .getCompleteDataMap().keySet(), clientRepository.getGroupIds(groupSwitch
                    .getSelectedGroupType()));
        }

        // ***
        infiniteScrollEngine.render(clientsToRender);
        // The action processor gets the repository's complete data map after each non-empty
        // setData, so menu actions work on the current clients.
        clientActionProcessor.setProcessor(clientRepository.getCompleteDataMap());
    }

    @Override
    public void setDetails(List<Client> clients, Set<String> expandedClientUuids) {
        // The expansion model is updated first, so the expand-all button value computed below
        // reflects the new set of expanded clients.
        clientExpansion.setExpandedItems(expandedClientUuids);
        Client.ClientGroupType selectedGroupType = groupSwitch.getSelectedGroupType();
        // With CLIENT_TYPE the button shows whether any group or item is expanded; with NONE it
        // looks only at items. Any other group type throws, the same way renderAndSetGroupEntry
        // does.
        switch (selectedGroupType) {
            case CLIENT_TYPE:
                allClientsOptionsBox.setExpandButtonValue(clientExpansion
                        .isAnyGroupOrItemExpandedExpanded(selectedGroupType.name()));
                break;
            case NONE:
                allClientsOptionsBox.setExpandButtonValue(clientExpansion.isAnyItemExpanded());
                break;
            default:
                throw new IllegalStateException("Unknown client group type: " + selectedGroupType);
        }

        // Only rendered rows are updated here. Rows rendered later take their expansion from
        // clientExpansion.isItemExpanded in renderAndSetItemEntry.
        for (Map.Entry<String, ClientListEntry> entry : renderedClientListEntryMap.entrySet()) {
            // A null set of expanded uuids collapses every rendered row.
            if (expandedClientUuids != null && expandedClientUuids.contains(entry.getKey())) {
                entry.getValue().setExpanded(true);
                // attach the details
                for (Client client : clients) {
                    if (client.getClientUuid().equals(entry.getKey())) {
                        ClientListEntry clientEntry = renderedClientListEntryMap.get(client
                                .getClientUuid());
                        if (clientEntry == null) {
                            // client is not rendered
                            continue;
                        }
                        clientEntry.setDetails(client);
                        break;
                    }
                }
            } else {
                // unset expanded
                entry.getValue().setExpanded(false);
            }
        }
    }

    @Override
    public void setDetailsMetrics(String clientUuid, ClientDetailsMetrics detailsMetrics) {
        // Metrics for a client that is not rendered are dropped and not cached, so such a row
        // shows the default metric when it is later rendered.
        ClientListEntry entry = renderedClientListEntryMap.get(clientUuid);
        if (entry == null) {
            // client is not rendered
            return;
        }
        entry.setDetailsMetrics(detailsMetrics);
        // The metrics are cached after being shown, so renderAndSetItemEntry can restore them when
        // this row is rebuilt after scrolling.
        clientViewCacheMap.putDetailsMetric(clientUuid, detailsMetrics);
    }

    /**
     * Passes the list from the last setData to the engine, which decides from the scroll position
     * whether to render more items.
     */
    @Override
    public void manageScrollEvent() {
        // ***
        infiniteScrollEngine.maybeRenderOnScrollEvent(clientsToRender);
    }

    @Override
    public void manageViewCache(boolean reload) {
        // A reload empties the whole cache. Otherwise removeOutdated is given the uuids now in the
        // viewport, and only metrics for those rows are meant to be kept.
        if (reload) {
            clientViewCacheMap.clear();
        } else {
            clientViewCacheMap.removeOutdated(getViewPortIdSet());
        }
    }

    @Override
    public Set<String> getViewPortIdSet() {
        return getListContainer().getViewPortIdSet();
    }

    @Override
    protected ListTabHeader generateListHeader() {
        // The first cell holds the select-all and expand-all box, and the last cell, for version,
        // has no sort state. Each sortable column marks itself active only when its
        // ClientListState is DEFAULT_SORT, and takes its sort key and direction from that state.
        return new ListTabHeaderBuilder()
                .addCell("", 91, createAllClientsOptionBox())
                .addCell(
                        MESSAGES.clientHostnameTitlePanelLabel(),
                        509,
                        new HeaderSortState.Builder()
                                .sortKey(ClientListState.SORTBY_HOSTNAME.getSortKey())
                                .isActive(
                                        ClientListState.SORTBY_HOSTNAME == ClientListState.DEFAULT_SORT)
                                .isAscending(ClientListState.SORTBY_HOSTNAME.isAscending()).build())
                .addCell(
                        MESSAGES.clientVolumeUuidTitlePanelLabel(),
                        274,
                        new HeaderSortState.Builder()
                                .sortKey(ClientListState.SORTBY_VOLUME.getSortKey())
                                .isActive(
                                        ClientListState.SORTBY_VOLUME == ClientListState.DEFAULT_SORT)
                                .isAscending(ClientListState.SORTBY_VOLUME.isAscending()).build())
                .addCell(
                        MESSAGES.iopsTitle(),
                        80,
                        new HeaderSortState.Builder()
                                .sortKey(ClientListState.SORTBY_IOPS.getSortKey())
                                .isActive(ClientListState.SORTBY_IOPS == ClientListState.DEFAULT_SORT)
                                .isAscending(ClientListState.SORTBY_IOPS.isAscending()).build())
                .addCell(
                        MESSAGES.throughputTitle(),
                        130,
                        new HeaderSortState.Builder()
                                .sortKey(ClientListState.SORTBY_THROUGHPUT.getSortKey())
                                .isActive(
                                        ClientListState.SORTBY_THROUGHPUT == ClientListState.DEFAULT_SORT)
                                .isAscending(ClientListState.SORTBY_THROUGHPUT.isAscending())
                                .build())
                .addCell(
                        MESSAGES.bytesTransferredTitle(),
                        89,
                        new HeaderSortState.Builder()
                                .sortKey(ClientListState.SORTBY_TRANSFER.getSortKey())
                                .isActive(
                                        ClientListState.SORTBY_TRANSFER == ClientListState.DEFAULT_SORT)
                                .isAscending(ClientListState.SORTBY_TRANSFER.isAscending())
                                .build()).addCell(MESSAGES.clientVersion(), 203)
                .createTableHeader();
    }

    @Override
    protected void handleViewReset() {
        // A reset drops the widget maps and the metrics cache, but the selection and expansion
        // models stay as they are until the next setData.
        renderedClientListEntryMap.clear();
        renderedGroupMap.clear();
        clientViewCacheMap.clear();
    }

    @Override
    protected void setAllSelected(boolean selected) {
        // The model is updated first, so rows that are not rendered get the new selection when the
        // engine renders them.
        clientSelection.selectAll(selected);

        // Group headers exist only when the list is grouped. The rendered rows and the header box
        // are set in either case.
        if (groupSwitch.isGrouped()) {
            for (Group group : renderedGroupMap.values()) {
                group.setGroupSelected(CheckboxState.parse(selected));
            }
        }
        for (Map.Entry<String, ClientListEntry> entry : renderedClientListEntryMap.entrySet()) {
            entry.getValue().setSelected(selected);
        }
        allClientsOptionsBox.setSelectionBoxValue(CheckboxState.parse(selected));
    }

    @Override
    protected String filterHelpText() {
        // The filter help text comes from ClientFilter's messages, not from this view's bundle.
        return ClientFilter.MESSAGES.filterHelpText();
    }

    private ClientListGroupByClientType createClientTypeGroup(String groupId,
            Client.ClientType clientType, boolean groupByDefaultExpanded) {
        // Builds one client-type group header and wires its expand, select, menu-open and
        // menu-action events to the models and observers of this view. It also records the header
        // in renderedGroupMap.
        final ClientListGroupByClientType group = new ClientListGroupByClientType(groupId,
                clientType, groupByDefaultExpanded, volumeResolver, clientRepository, userPrivileges);
        group.addExpandGroupPanelObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean groupExpanded) {
                // The group's expansion is stored in the model under the CLIENT_TYPE name, along
                // with its default and current state as 1 or 0. For example, a group expanded by
                // default (1) that the user collapses (0) is recorded as differing from the
                // default.
                clientExpansion.setExpandedGroup(Client.ClientGroupType.CLIENT_TYPE.name(),
                        group.getGroupId(), groupExpanded);
                clientExpansion.updateNonDefaultStateGroupMapEntry(
                        Client.ClientGroupType.CLIENT_TYPE.name(),
                        group.getGroupId(),
                        group.isDefaultGroupExpanded() ? 1 : 0,
                        groupExpanded.booleanValue() ? 1 : 0);

                // On collapse the widget is collapsed and all but the first placement of the
                // group's pageable are removed, so its rows leave the container. On expand nothing
                // is removed, and the render below adds the rows.
                if (groupExpanded == false) {
                    // just update on a collapse
                    group.setGroupExpanded(groupExpanded);
                    getListContainer().removeAllButFirstPlacementByPageableId(
                            CLIENT_PAGEABLE_PREFIX + groupId);
                }

                // ***
                infiniteScrollEngine.render(clientsToRender);
                // The caller receives the groups whose expansion differs from their default after
                // each toggle.
                expandGroupObservable.notifyObservers(clientExpansion.getNonDefaultStateGroups());
            }
        });
        group.addGroupSelectedObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean groupSelected) {
                // The member uuids come from the repository, not from the rendered rows, so
                // off-screen members are included. A null result means the repository has no such
                // group, and nothing changes.
                Collection<String> groupUuidsChecked = clientRepository.getClientUuidsForGroup(
                        groupSwitch.getSelectedGroupType(), groupId);
                if (groupUuidsChecked == null) {
                    return;
                }
                clientSelection.selectGroup(groupId, groupSelected);
                allClientsOptionsBox.setSelectionBoxValue(clientSelection.getAllState());

                for (String clientUuidChecked : groupUuidsChecked) {
                    ClientListEntry childEntry = renderedClientListEntryMap.get(clientUuidChecked);
                    if (childEntry != null) {
                        childEntry.setSelected(groupSelected);
                    }
                    // else the entry is not currently rendered and it is then set
                    // as selected from the "clientSelection" list
                }
            }
        });
        group.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isOpen) {
                // Opening or closing a group menu is passed on through holdRefreshListObservable
                // from the superclass, so listeners can hold list refreshes while a menu is open.
                holdRefreshListObservable.notifyObservers(isOpen);
            }
        });
        group.addGroupMenuActionObserver(new Observer<IdAndValue<MenuKey>>() {
            @Override
            public void update(IdAndValue<MenuKey> menuSelected) {
                // Group menu actions are processed for the id carried with the selected key.
                clientActionProcessor.processAction(menuSelected.getValue(), menuSelected.getId());
            }
        });

        // mapping it
        renderedGroupMap.put(groupId, group);
        return group;
    }

    private ClientListEntry createClientEntry(final Client client) {
        final ClientListEntry entry = new ClientListEntry(userPrivileges, volumeResolver,
                clientRepository);
        // The new row starts with the selection held in the model for this uuid.
        entry.setSelected(clientSelection.isItemSelected(client.getClientUuid()));

        entry.addClientSelected(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean clientChecked) {
                // A row checkbox updates the model first. Then, only when the list is grouped, it
                // updates the group checkbox for the client's group, and finally the header box,
                // each state being derived from the model.
                clientSelection.selectItem(clientChecked.getId(), clientChecked.getValue());

                // update the group selection
                String groupId = client.extractGroupIdByGroupType(groupSwitch
                        .getSelectedGroupType());
                if (groupSwitch.isGrouped()) {
                    renderedGroupMap.get(groupId).setGroupSelected(
                            clientSelection.getGroupState(groupId));
                }

                // then the global state
                allClientsOptionsBox.setSelectionBoxValue(clientSelection.getAllState());
            }
        });
        entry.addExpandObserver(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean clientExpandedState) {
                // just remove the cached data. If the details hit the client in the future the
                // chache will be updated
                if (clientExpandedState.getValue() == false) {
                    // Collapsing a row drops only the cached details view data, not the entry
                    // itself. Both expanding and collapsing notify the caller with the client
                    // uuid.
                    ClientEntryData clientEntryData = clientViewCacheMap.get(clientExpandedState
                            .getId());
                    if (clientEntryData != null) {
                        clientEntryData.removeDetailsViewData();
                    }
                }
                expandedClientObservable.notifyObservers(clientExpandedState.getId());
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
            public void update(MenuKey action) {
                // A row menu acts on that single client's uuid, unlike the toolbar menu, which
                // acts on the whole selection.
                clientActionProcessor.processAction(action, client.getClientUuid());
            }
        });
        entry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isOpen) {
                holdRefreshListObservable.notifyObservers(isOpen);
            }
        });

        // mapping it
        renderedClientListEntryMap.put(client.getClientUuid(), entry);
        return entry;
    }

    private ActionMenu createClientActionMenu() {
        ActionMenu clientActionMenu = new ActionMenu(MESSAGES.client(), true) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                // The enabler is built from the selection and the complete data map each time the
                // menu opens, and deregister is enabled only when the selection has deletable
                // clients.
                ClientActionEnabler enabler = ClientActionEnabler.getEnabler(clientSelection
                        .getSelection(), clientRepository.getCompleteDataMap());

                List<MenuEntry> menuEntryList = new ArrayList<>();
                menuEntryList.add(new MenuEntry(ClientActionKeys.OperationTypeClient.DEREGISTER,
                        ClientActionProcessor.MESSAGES
                        .deregisterClient() + SharedMessages.MESSAGES.elipsis(), enabler
                        .hasDeletableSelection()));

                return menuEntryList;
            }
        };
        return clientActionMenu;
    }

    private InfiniteScrollEngine<Client> createInfiniteScrollEngine() {
        // The engine owns pagination of the container. These callbacks tell it how to derive ids
        // and build widgets, and keep the rendered-widget maps in step with what it shows.
        return new InfiniteScrollEngine<Client>(getListContainer(), CLIENT_PAGEABLE_PREFIX) {

            @Override
            protected void beforeRenderOnScrollPosition() {
                // Both maps are emptied before a render at a scroll position, because the render
                // callbacks below add every widget they build back into them.
                renderedGroupMap.clear();
                renderedClientListEntryMap.clear();
            }

            @Override
            protected boolean hasGroupHeader() {
                return groupSwitch.isGrouped();
            }

            @Override
            protected boolean isToHideItemsOfPageableWidget(String groupId, Client item) {
                // A stored count hides the group's items unless it equals 1. With no stored count,
                // items are hidden unless the group is expanded by default; for example, with an
                // empty filter box the items of an unstored group are hidden.
                Integer isGroupExpanded = clientExpansion.determineNumberOfEntriesToShowInGroup(groupId);
                // without a stored expansion state fall back to the default expansion
                return (isGroupExpanded == null) ? isGroupByDefaultExpanded(groupId, item) == false
                        : isGroupExpanded != 1;
            }

            @Override
            protected String defineGroupId(Client item) {
                // Group ids come from the grouping selected now, so items regroup once the switch
                // changes and data is rendered again.
                return item.extractGroupIdByGroupType(groupSwitch.getSelectedGroupType());
            }

            @Override
            protected String defineItemId(Client item) {
                return item.getClientUuid();
            }

            @Override
            protected Widget renderAndSetGroupEntry(String groupId, Client item) {
                Client.ClientGroupType clientGroupType = groupSwitch.getSelectedGroupType();
                boolean isGroupByDefaultExpanded = isGroupByDefaultExpanded(groupId, item);
                switch (clientGroupType) {
                    case CLIENT_TYPE:
                        // A stored count of 1 expands the header, any other stored count collapses
                        // it, and no stored count passes null to the header. The header's
                        // resulting state is then written back to the model and the expand-all
                        // button.
                        ClientListGroupByClientType groupByClientType = createClientTypeGroup(groupId,
                                item.determineClientType(), isGroupByDefaultExpanded);

                        // set expanded
                        Integer isGroupExpanded = clientExpansion
                                .determineNumberOfEntriesToShowInGroup(groupId);
                        groupByClientType.setGroupExpanded(isGroupExpanded == null ? null
                                : isGroupExpanded == 1);

                        // synch to the expansion parent
                        clientExpansion.setExpandedGroup(clientGroupType.name(), groupId,
                                groupByClientType.isGroupExpanded());
                        allClientsOptionsBox.setExpandButtonValue(clientExpansion
                                .isAnyGroupOrItemExpandedExpanded(clientGroupType.name()));

                        // set data
                        groupByClientType.setGroupSelected(clientSelection.getGroupState(groupId));
                        groupByClientType.setSummary(clientRepository.getGroupSummaryById(
                                clientGroupType, groupId));
                        return groupByClientType;
                    case NONE:
                        // Ungrouped lists get a plain page container instead of a header, so there
                        // is no group checkbox or summary.
                        UngroupedListPage ungroupedListPage = new UngroupedListPage();
                        ungroupedListPage.addStyleName(APPStyle.getCss().ungroupedContainer());
                        return ungroupedListPage;
                    default:
                        throw new IllegalStateException("Unknown client group type: "
                                + clientGroupType);
                }
            }

            @Override
            protected Widget renderAndSetItemEntry(String groupId, Client client) {
                // createClientEntry registers the row in renderedClientListEntryMap and wires its
                // observers before its data is set here.
                ClientListEntry entry = createClientEntry(client);

                entry.setData(client);
                entry.setSelected(clientSelection.isItemSelected(client.getClientUuid()));
                entry.setExpanded(clientExpansion.isItemExpanded(client.getClientUuid()));
                if (client != null) {
                    entry.setDetails(client);
                }

                // check if the details view data are cached
                ClientEntryData clientEntryCachedData = clientViewCacheMap.get(client
                        .getClientUuid());
                if (clientEntryCachedData != null) {
                    // it can exists and it is null
                    entry.setDetailsMetrics(clientEntryCachedData.getDetailsMetrics());
                } else {
                    // fill a default metric
                    entry.setDetailsMetrics(null);
                }
                return entry;
            }

            @Override
            protected void afterProcessOnNewData() {
                // nothing to do for now
            }

            @Override
            protected void onFirstElementRemove(String itemId) {
                // Rows dropped from either end of the page also leave the map, so later updates do
                // not reach widgets that are gone.
                renderedClientListEntryMap.remove(itemId);
            }

            @Override
            protected void onLastElementRemove(String itemId) {
                renderedClientListEntryMap.remove(itemId);
            }
        };
    }

    private boolean isGroupByDefaultExpanded(String groupId, Client item) {
        // Groups count as expanded by default only while the filter box holds text, so filtered
        // results open their groups. The group id and item do not change the result.
        if (filterBoxIsEmpty() == false) {
            return true;
        } else {
            return false;
        }

    }

    private final Widget createAllClientsOptionBox() {

        // The box is assigned to the field here, during header generation, and setAllSelected and
        // the other handlers rely on it.
        allClientsOptionsBox = new OptionsBox(ExpandPlusButton.Extention.COLLAPSE);
        allClientsOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());

        // Checking or unchecking the select-all box runs the same path as clearing after a
        // deregister.
        allClientsOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean allSelection) {
                setAllSelected(allSelection);
            }
        });

        allClientsOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean expandButtonValue) {
                // Only a false value acts, collapsing everything; a true value is ignored here.
                // When grouped, the model collapses the groups with their items and the caller
                // receives the groups to unset. Ungrouped, only items collapse and the caller
                // receives null.
                if (expandButtonValue == false) {

                    // reset the expansion
                    Client.ClientGroupType selectedGroupType = groupSwitch.getSelectedGroupType();

                    allClientsOptionsBox.setExpandButtonValue(false);
                    if (groupSwitch.isGrouped()) {
                        List<String> allExpandedGoupsToUnset = clientExpansion
                                .collapseGroupWithItems(selectedGroupType.name());
                        collapseAllObservable.notifyObservers(allExpandedGoupsToUnset);
                    } else {
                        clientExpansion.collapseItems();
                        collapseAllObservable.notifyObservers(null);
                    }
                }
            }
        });
        return allClientsOptionsBox;
    }

    /**
     * GWT builds this bundle from the CSS file named in Source. Each Css method returns the class
     * name generated for the selector of the same name.
     */
    public interface Resources extends ClientBundle {
        @Source("css/ClientListViewImpl.css")
        Css css();

        static interface Css extends CssResource {
            String qmgmtLabel();

            String groupSwitch();
        }
    }

    /**
     * GWT Messages interface: each accessor returns its DefaultMessage unless localized text
     * overrides it, and Description gives translators the context.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("group by server")
        @Description("Label for a checkbox to group results by server.")
        String groupByServer();

        @DefaultMessage("Hostname")
        @Description("Label for a client uuid title-panel.")
        String clientHostnameTitlePanelLabel();

        @DefaultMessage("Mounted volume")
        @Description("Label for a client mounted volume uuid title-panel.")
        String clientVolumeUuidTitlePanelLabel();

        @DefaultMessage("Throughput")
        @Description("Header for the throughput column.")
        String throughputTitle();

        @DefaultMessage("Total")
        @Description("Header for the total bytes transfrerred column.")
        String bytesTransferredTitle();

        @DefaultMessage("IOPS")
        @Description("Header for the IOPS column.")
        String iopsTitle();

        @DefaultMessage("User")
        @Description("Label for a client mount user title-panel.")
        String clientMountUserTitlePanelLabel();

        @DefaultMessage("No clients")
        @Description("Message appearing if the client list is empty.")
        String noClients();

        @DefaultMessage("Version")
        @Description("Header for the version column.")
        String clientVersion();

        @DefaultMessage("Client")
        @Description("Title for menu")
        String client();

    }
}

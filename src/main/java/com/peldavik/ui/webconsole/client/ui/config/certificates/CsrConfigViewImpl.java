/*
 * Shows certificate signing requests as a list split into pending, approved and rejected group
 * panels, with two tool menus for CSR actions and signing-CA actions. Data comes in through
 * setData, setDetails and setCas. The user's checkbox choices are kept in selectedCsrs and
 * selectedGroups, and the CSR menu reads them to decide which entries are enabled. Each menu
 * choice goes to CsrActionProcessor or CaActionProcessor, and their callbacks are passed on
 * through this view's own observables, which listeners reach through the add...Observer methods.
 * Group widgets are built only when setData finds the list container empty; later calls update the
 * existing groups.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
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
import com.google.gwt.user.client.ui.Label;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.CsrConfigState;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CaActionKeys;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CaActionProcessor;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CsrActionEnabler;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CsrActionKeys;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CsrActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.certificates.CertificateAuthority;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.CreateCaRequest;
import com.peldavik.ui.webconsole.shared.certificates.DecideCsrRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single injected instance serves as the CSR configuration list view. It owns the selection
 * state and the current CA, and it links the group widgets and menus to the action processors.
 */
@Singleton
public class CsrConfigViewImpl extends GenericListViewImpl
        implements CsrConfigView {

    private static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * The initial number of rows each CsrListGroupEntry shows. It is also the value given to a
     * stored group line count that is null.
     */
    private static final int DEFAULT_LINES_NUMBER = 10;

    /**
     * Each observable carries one kind of user request out of the view, and the matching
     * add...Observer method exposes it. The three CSR observables that report changes are fired
     * only after the processor has built the request.
     */
    private final Observable<String> expandCsrObservable = Observable.createObservable();
    private final Observable<List<String>> expandGroupObservable = Observable.createObservable();
    private final Observable<CertificateSigningRequest> importCsrObservable = Observable.createObservable();
    private final Observable<List<DecideCsrRequest>> decideCsrObservable = Observable.createObservable();
    private final Observable<List<String>> deleteCsrObservable = Observable.createObservable();
    private final Observable<CreateCaRequest> createCaObservable = Observable.createObservable();
    private final Observable<List<String>> deleteCaObservable = Observable.createObservable();

    /**
     * Every CSR seen by setData, keyed by getCsrIdAsString(). The CSR menu enabler and the action
     * processor look up selected ids here.
     */
    private final Map<String, CertificateSigningRequest> csrMap;
    /**
     * One group widget per CSR state that had requests when the list was rendered. It is cleared
     * by handleViewReset.
     */
    private Map<CertificateSigningRequest.CsrState, CsrListGroupEntry> groupEntryMap;
    /**
     * Maps a state name such as "PENDING" to its line count. It holds only groups whose count
     * differs from the group's default, so returning a group to its default removes its key.
     */
    private Map<String, Integer> expandedCsrGroupMap;

    /**
     * Cleared and refilled by setCas, so it holds at most one CA, the same one held in ca.
     */
    private final Map<String, CertificateAuthority> caMap;
    /**
     * Ids of checked CSRs. Every completed import, decide or delete action empties it.
     */
    private final Set<String> selectedCsrs;
    /**
     * States whose group checkbox is checked. setData reads it to restore each group's checkbox.
     */
    private final Set<CertificateSigningRequest.CsrState> selectedGroups;

    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;

    private FlowPanel pendingStateContainer;
    private FlowPanel approvedStateContainer;
    private FlowPanel rejectedStateContainer;

    private boolean allSelected;
    private UserPrivileges userPrivileges;
    private CsrActionProcessor csrActionProcessor;
    private CaActionProcessor caActionProcessor;
    /**
     * The current signing CA, or null when none exists. The CA menu enables generate and import
     * only while this is null, and delete only while it is set.
     */
    private CertificateAuthority ca;

    static {
        // Injects the stylesheet into the page once, when the class loads, so the CSS class names
        // resolve before any widget uses them.
        CSS.ensureInjected();
    }

    /**
     * Builds the two action processors and the two tool menus, and wires their callbacks to this
     * view's observables. Menu visibility is decided later, each time a UserPrivilegesSetEvent
     * arrives.
     */
    @Inject
    public CsrConfigViewImpl(EventBus eventBus, UserPrivileges userPrivileges,
            VolumeResolver volumeResolver, TenantResolver tenantResolver) {
        super(eventBus);

        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.userPrivileges = userPrivileges;

        csrMap = Maps.newHashMap();
        groupEntryMap = Maps.newHashMap();
        expandedCsrGroupMap = Maps.newHashMap();
        caMap = Maps.newHashMap();
        selectedCsrs = Sets.newHashSet();
        selectedGroups = Sets.newHashSet();

        /*
         * CSR actions
         */
        this.csrActionProcessor = new CsrActionProcessor();
        this.csrActionProcessor
                .addImportCsrObserver(new Observer<CertificateSigningRequest>() {

                    @Override
                    public void update(CertificateSigningRequest request) {
                        // Forward first, then clear the selection. This way the next menu opening
                        // finds nothing selected and builds its enabler from an empty set.
                        importCsrObservable.notifyObservers(request);

                        selectedCsrs.clear();
                    }
                });

        this.csrActionProcessor
                .addDecideCsrObserver(new Observer<List<DecideCsrRequest>>() {

                    @Override
                    public void update(List<DecideCsrRequest> list) {
                        decideCsrObservable.notifyObservers(list);

                        selectedCsrs.clear();
                    }
                });

        this.csrActionProcessor
                .addDeleteCsrObserver(new Observer<List<String>>() {

                    @Override
                    public void update(List<String> selectedEntries) {
                        deleteCsrObservable.notifyObservers(selectedEntries);

                        selectedCsrs.clear();
                    }
                });

        /*
         * CA actions
         */
        this.caActionProcessor = new CaActionProcessor();
        this.caActionProcessor
                .addCreateCaObserver(new Observer<CreateCaRequest>() {

                    @Override
                    public void update(CreateCaRequest request) {
                        // CA actions are only forwarded. The CSR selection is left as it is.
                        createCaObservable.notifyObservers(request);
                    }
                });

        this.caActionProcessor.addDeleteCaObserver(new Observer<List<String>>() {

            @Override
            public void update(List<String> caNames) {
                deleteCaObservable.notifyObservers(caNames);
            }
        });

        /*
         * CSRs menu
         */
        final ActionMenu csrMenu = new ActionMenu(MESSAGES.csr(), true) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                // Built from the current selection each time the entries are generated, so entry
                // enabling always matches what is checked at that moment.
                CsrActionEnabler enabler = CsrActionEnabler.getEnabler(
                        selectedCsrs, csrMap);

                List<MenuEntry> menuEntries = Lists.newArrayList();

                // Import needs no selection and is always enabled.
                menuEntries.add(new MenuEntry(
                        CsrActionKeys.OperationTypeCsr.IMPORT_CSR,
                        CsrActionProcessor.MESSAGES.importCertificates()
                                + SharedMessages.MESSAGES.elipsis(), true));
                // Approve and reject are enabled only when the enabler finds a decidable
                // selection.
                menuEntries.add(new MenuEntry(
                        CsrActionKeys.OperationTypeCsr.APPROVE_CSR,
                        CsrActionProcessor.MESSAGES.approveCertificates()
                                + SharedMessages.MESSAGES.elipsis(), enabler
                                .hasDecidableSelection()));
                menuEntries.add(new MenuEntry(
                        CsrActionKeys.OperationTypeCsr.REJECT_CSR,
                        CsrActionProcessor.MESSAGES.rejectCertificates()
                                + SharedMessages.MESSAGES.elipsis(), enabler
                                .hasDecidableSelection()));
                // Editing the subject before approving works on one request, so this entry needs
                // exactly one decidable CSR selected.
                menuEntries
                        .add(new MenuEntry(
                                CsrActionKeys.OperationTypeCsr.EDIT_SUBJECT_AND_APPROVE,
                                CsrActionProcessor.MESSAGES
                                        .editSubjectAndApprove()
                                        + SharedMessages.MESSAGES.elipsis(), enabler
                                        .hasSingleDecidableSelection()));
                // Delete is enabled for any non-empty selection, whatever the state of the CSRs.
                menuEntries
                        .add(new MenuEntry(
                                CsrActionKeys.OperationTypeCsr.DELETE,
                                CsrActionProcessor.MESSAGES.deleteCertificate()
                                        + SharedMessages.MESSAGES.elipsis(), enabler
                                        .hasSelection()));

                return menuEntries;
            }
        };
        csrMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {

            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> event) {
                // The processor gets the live selectedCsrs set. Its callbacks then clear this same
                // set.
                csrActionProcessor.processAction(event.getValue(),
                        selectedCsrs);
            }
        });
        csrMenu.addOpenHandler(new OpenHandler<Menu>() {

            @Override
            public void onOpen(OpenEvent<Menu> event) {
                // Sends true when the menu opens and false when it closes, so listeners on
                // holdRefreshListObservable can pause list refreshes while a menu is showing.
                holdRefreshListObservable.notifyObservers(true);
            }
        });
        csrMenu.addCloseHandler(new CloseHandler<Menu>() {

            @Override
            public void onClose(CloseEvent<Menu> event) {
                holdRefreshListObservable.notifyObservers(false);
            }
        });
        super.addToolsWidget(csrMenu);

        /*
         * Certificate authority menu
         */
        final ActionMenu caMenu = new ActionMenu(MESSAGES.caMenu(), true) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                List<MenuEntry> menuEntries = Lists.newArrayList();

                // Generate and import are offered only when no CA exists, and delete only when one
                // does, so at most one CA is handled at a time.
                menuEntries.add(new MenuEntry(
                        CaActionKeys.OperationTypeCa.GENERATE_CA,
                        CaActionProcessor.MESSAGES.generateCa()
                                + SharedMessages.MESSAGES.elipsis(), ca == null));
                menuEntries.add(new MenuEntry(
                        CaActionKeys.OperationTypeCa.IMPORT_CA,
                        CaActionProcessor.MESSAGES.importCa() + SharedMessages.MESSAGES.elipsis(), ca == null));
                menuEntries.add(new MenuEntry(
                        CaActionKeys.OperationTypeCa.DELETE,
                        CaActionProcessor.MESSAGES.deleteCa()
                                + SharedMessages.MESSAGES.elipsis(), ca != null));

                return menuEntries;
            }
        };
        caMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {

            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> event) {
                // Passes the current CA's name, or null when there is no CA. With no CA, delete is
                // disabled anyway.
                caActionProcessor.processAction(event.getValue(),
                        ca != null ? ca.getName() : null);
            }
        });
        caMenu.addOpenHandler(new OpenHandler<Menu>() {

            @Override
            public void onOpen(OpenEvent<Menu> event) {
                holdRefreshListObservable.notifyObservers(true);
            }
        });
        caMenu.addCloseHandler(new CloseHandler<Menu>() {

            @Override
            public void onClose(CloseEvent<Menu> event) {
                holdRefreshListObservable.notifyObservers(false);
            }
        });
        super.addToolsWidget(caMenu);

        eventBus.addHandler(UserPrivilegesSetEvent.TYPE,
                new UserPrivilegesSetEvent.Handler() {

                    @Override
                    public void onSet(UserPrivilegesSetEvent e) {
                        // Both menus are shown only for FULL access to CERTIFICATE_CONFIG. With
                        // lesser access both stay hidden, and the check runs again on every
                        // privileges event.
                        csrMenu.setVisible(userPrivileges.hasAccessToFeature(
                                UserPrivileges.UiFeature.CERTIFICATE_CONFIG,
                                UserPrivileges.AccessType.FULL));
                        caMenu.setVisible(userPrivileges.hasAccessToFeature(
                                UserPrivileges.UiFeature.CERTIFICATE_CONFIG,
                                UserPrivileges.AccessType.FULL));
                    }
                });
    }

    @Override
    public HandlerRegistration addExpandCsrObserver(Observer<String> observer) {
        return expandCsrObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandGroupObserver(
            Observer<List<String>> observer) {
        return expandGroupObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addImportCsrObserver(
            Observer<CertificateSigningRequest> observer) {
        return importCsrObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addDecideCsrObserver(
            Observer<List<DecideCsrRequest>> observer) {
        return decideCsrObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addDeleteCsrObserver(
            Observer<List<String>> observer) {
        return deleteCsrObservable.registerObserver(observer);
    }

    /*
     * CA observers
     */
    @Override
    public HandlerRegistration addCreateCaObserver(
            Observer<CreateCaRequest> observer) {
        return createCaObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addDeleteCaObserver(
            Observer<List<String>> observer) {
        return deleteCaObservable.registerObserver(observer);
    }

    /**
     * Renders the groups only when the list container is empty. Then it restores each group's
     * expansion and checkbox state, and pushes each non-null request into the group for its state.
     * Each request is also recorded in csrMap by id, and the CSR processor is refreshed with that
     * map.
     */
    @Override
    public void setData(List<CertificateSigningRequest> entries,
            Map<String, Integer> expandedCsrGroupMap) {
        // A filled container means the groups already exist, so only their contents are updated
        // below.
        if (super.listContainerIsEmpty()) {
            renderGroupedCsrList(entries);
        }

        for (Map.Entry<CertificateSigningRequest.CsrState, CsrListGroupEntry> mapEntry : groupEntryMap
                .entrySet()) {
            // Inside this method expandedCsrGroupMap is the parameter, not the field. A group with
            // no stored count gets null here.
            mapEntry.getValue().setGroupPanelExpanded(
                    expandedCsrGroupMap.get(mapEntry.getKey().name()));
            mapEntry.getValue().setGroupSelected(
                    selectedGroups.contains(mapEntry.getKey()));
        }

        // Changes the values of the given map in place. For example, {"PENDING"=null} becomes
        // {"PENDING"=10}, and any entry that has a value keeps it.
        for (Map.Entry<String, Integer> entry : expandedCsrGroupMap.entrySet()) {
            if (expandedCsrGroupMap == null || expandedCsrGroupMap.isEmpty()
                    || expandedCsrGroupMap.get(entry.getKey()) == null) {
                entry.setValue(DEFAULT_LINES_NUMBER);
            } else {
                entry.setValue(expandedCsrGroupMap.get(entry.getKey()));
            }
        }

        for (CertificateSigningRequest request : entries) {
            if (request == null) {
                continue;
            }
            // Looks up the group by the request's state. The group must have been created by
            // renderGroupedCsrList for that state.
            groupEntryMap.get(request.getState()).setData(request,
                    selectedCsrs);
            csrMap.put(request.getCsrIdAsString(), request);
        }

        // Refreshes the processor with the full map after all entries are stored, so that actions
        // can resolve every selected id.
        csrActionProcessor.setProcessor(csrMap);
    }

    /**
     * Passes detail rows down to the groups, but only for CSRs whose id is in expandedKeyEntries,
     * split by state. A null list is ignored.
     */
    @Override
    public void setDetails(List<CertificateSigningRequest> entries,
            List<String> expandedKeyEntries) {
        if (entries == null) {
            return;
        }

        // ArrayListMultimap.get returns an empty list for a missing key, so every group gets a
        // list below. A group with no expanded CSRs gets an empty one.
        Multimap<CertificateSigningRequest.CsrState, CertificateSigningRequest> stateEntryMap = ArrayListMultimap
                .create();

        for (CertificateSigningRequest entry : entries) {
            if (entry == null) {
                continue;
            }

            if (!expandedKeyEntries.contains(entry.getCsrIdAsString())) {
                continue;
            }

            stateEntryMap.put(entry.getState(), entry);
        }

        for (Map.Entry<CertificateSigningRequest.CsrState, CsrListGroupEntry> mapEntry : groupEntryMap
                .entrySet()) {
            mapEntry.getValue().setDetails(
                    stateEntryMap.get(mapEntry.getKey()));
        }
    }

    /**
     * Only the first CA in the list is kept. For example, with [caA, caB] the view holds caA,
     * caMap becomes {caA's name=caA}, and the CSR processor is told a CA exists. With null or an
     * empty list, ca becomes null and the processor is told there is none.
     */
    @Override
    public void setCas(List<CertificateAuthority> cas) {
        caMap.clear();

        if (cas == null || cas.isEmpty()) {
            ca = null;

            caActionProcessor.setProcessor(caMap);

            csrActionProcessor.setProcessorCa(false);

            return;
        }

        ca = cas.get(0);

        caMap.put(ca.getName(), ca);

        caActionProcessor.setProcessor(caMap);

        csrActionProcessor.setProcessorCa(true);
    }

    @Override
    protected ListTabHeader generateListHeader() {
        ListTabHeaderBuilder builder = new ListTabHeaderBuilder();
        // The columns are a 49-pixel unlabeled first column, then ID, subject, fingerprint and
        // state, each sortable. A column starts as the active sort only when its CsrConfigState
        // constant is DEFAULT_SORT, and its direction comes from that constant.
        return builder.addCell("", 49)
                .addCell(MESSAGES.titlePanelLabelCsrId(),
                        327,
                        new HeaderSortState.Builder().sortKey(
                                CsrConfigState.SORTBY_ID.getSortKey())
                                .isActive(
                                        CsrConfigState.SORTBY_ID == CsrConfigState.DEFAULT_SORT)
                                .isAscending(
                                        CsrConfigState.SORTBY_ID.isAscending())
                                .build())
                .addCell(MESSAGES.titlePanelLabelCsrSubject(),
                        405,
                        new HeaderSortState.Builder().sortKey(
                                CsrConfigState.SORTBY_SUBJECT.getSortKey())
                                .isActive(
                                        CsrConfigState.SORTBY_SUBJECT == CsrConfigState.DEFAULT_SORT)
                                .isAscending(
                                        CsrConfigState.SORTBY_SUBJECT
                                                .isAscending()).build())
                .addCell(MESSAGES.titlePanelLabelFingerprint(),
                        277,
                        new HeaderSortState.Builder().sortKey(
                                CsrConfigState.SORTBY_FPRINT.getSortKey())
                                .isActive(
                                        CsrConfigState.SORTBY_FPRINT == CsrConfigState.DEFAULT_SORT)
                                .isAscending(
                                        CsrConfigState.SORTBY_FPRINT
                                                .isAscending()).build())
                .addCell(MESSAGES.titlePanelLabelCsrState(),
                        200,
                        new HeaderSortState.Builder().sortKey(
                                CsrConfigState.SORTBY_STATE.getSortKey())
                                .isActive(
                                        CsrConfigState.SORTBY_STATE == CsrConfigState.DEFAULT_SORT)
                                .isAscending(
                                        CsrConfigState.SORTBY_STATE
                                                .isAscending()).build())
                .createTableHeader();
    }

    @Override
    protected void handleViewReset() {
        // Clearing groupEntryMap drops the old group widgets, so setData's loops touch no stale
        // groups until renderGroupedCsrList rebuilds them. The selection sets are not cleared
        // here.
        csrMap.clear();
        groupEntryMap.clear();
    }

    /**
     * Marks every rendered group as checked or unchecked and updates selectedGroups to match. It
     * then adds or removes the id of every CSR in csrMap.
     */
    @Override
    protected void setAllSelected(boolean isAllSelected) {
        this.allSelected = isAllSelected;

        for (Map.Entry<CertificateSigningRequest.CsrState, CsrListGroupEntry> entry : groupEntryMap
                .entrySet()) {
            entry.getValue().setGroupSelected(allSelected);
            if (allSelected) {
                selectedGroups.add(entry.getKey());
            } else {
                selectedGroups.remove(entry.getKey());
            }
        }

        if (allSelected) {
            // Only ids known from setData are added. On deselect, ids not in csrMap stay in
            // selectedCsrs.
            selectedCsrs.addAll(csrMap.keySet());
        } else {
            selectedCsrs.removeAll(csrMap.keySet());
        }
    }

    @Override
    protected String filterHelpText() {

        return SharedMessages.MESSAGES.filterHelpText();
    }

    /**
     * Builds the three state containers and groups the requests by state. It creates one
     * CsrListGroupEntry per non-empty state and wires that group's callbacks into the view's
     * observables and selection sets.
     */
    private void renderGroupedCsrList(List<CertificateSigningRequest> requestsList) {
        pendingStateContainer = new FlowPanel();
        approvedStateContainer = new FlowPanel();
        rejectedStateContainer = new FlowPanel();

        // The containers are always added in the order pending, approved, rejected, so that is the
        // display order whatever order the groups are created in.
        super.addListWidget(pendingStateContainer);
        super.addListWidget(approvedStateContainer);
        super.addListWidget(rejectedStateContainer);

        // A TreeMap keyed by the enum orders states by declaration order, so groups are created
        // and wired in a fixed sequence.
        Map<CertificateSigningRequest.CsrState, List<CertificateSigningRequest>> statusMap = Maps
                .newTreeMap();
        for (CertificateSigningRequest request : requestsList) {
            List<CertificateSigningRequest> requests = statusMap.get(request
                    .getState());
            if (requests == null) {
                requests = Lists.newArrayList();
                statusMap.put(request.getState(), requests);
            }
            requests.add(request);
        }

        // With no requests, the empty-list label goes after the three still-empty containers, and
        // no group entries are created.
        if (statusMap.isEmpty()) {
            super.addListWidget(new Label(MESSAGES.noCsrs()));
            return;
        }

        for (final Map.Entry<CertificateSigningRequest.CsrState, List<CertificateSigningRequest>> entry : statusMap
                .entrySet()) {
            // Each group gets only its own state's requests and the default line count.
            final CsrListGroupEntry groupEntry = new CsrListGroupEntry(entry, DEFAULT_LINES_NUMBER,
                    volumeResolver, tenantResolver, userPrivileges);

            groupEntryMap.put(entry.getKey(), groupEntry);
            placeGroupEntry(entry.getKey(), groupEntry);

            groupEntry.addExpandObserver(new Observer<String>() {

                @Override
                public void update(String entryId) {
                    expandCsrObservable.notifyObservers(entryId);
                }
            });

            // Records or drops the group's line count, then publishes every stored count as
            // "NAME?lines". For example, PENDING set to 25 publishes ["PENDING?25"], and a later
            // change back to 10 removes it and publishes [].
            groupEntry.addExpandGroupPanelObserver(new Observer<Integer>() {

                @Override
                public void update(Integer lines) {
                    List<String> groupNamesLines = Lists.newArrayList();
                    // Compares with the group's own default rather than DEFAULT_LINES_NUMBER. A
                    // count equal to that default is not stored.
                    if (lines.intValue() != groupEntry.getDefaultLinesNumber()) {
                        expandedCsrGroupMap.put(entry.getKey().name(), lines);
                    } else {
                        expandedCsrGroupMap.remove(entry.getKey().name());
                    }

                    for (Map.Entry<String, Integer> mapEntry : expandedCsrGroupMap
                            .entrySet()) {
                        groupNamesLines.add(mapEntry.getKey() + "?"
                                + mapEntry.getValue());
                    }
                    expandGroupObservable.notifyObservers(groupNamesLines);
                }
            });

            // Keeps selectedCsrs in step with one row's checkbox, then refreshes the processor so
            // later actions see the new selection.
            groupEntry.addCsrSelectedObserver(new Observer<IdAndBoolean>() {

                @Override
                public void update(IdAndBoolean iab) {
                    if (iab.getValue()) {
                        selectedCsrs.add(iab.getId());
                    } else {
                        selectedCsrs.remove(iab.getId());
                    }

                    csrActionProcessor.setProcessor(csrMap);
                }
            });

            // Selects or deselects every request the group was built with. The list comes from
            // render time, so CSRs added later by setData are not included.
            groupEntry.addGroupSelectedObserver(new Observer<Boolean>() {

                @Override
                public void update(Boolean selected) {
                    for (CertificateSigningRequest request : entry.getValue()) {
                        if (selected) {
                            selectedCsrs.add(request.getCsrIdAsString());
                            // The state is added inside the loop. Groups are only created for
                            // non-empty lists, so this always runs at least once.
                            selectedGroups.add(entry.getKey());
                        } else {
                            selectedCsrs.remove(request.getCsrIdAsString());
                            selectedGroups.remove(entry.getKey());
                        }
                    }

                    csrActionProcessor.setProcessor(csrMap);
                }
            });

            groupEntry
                    .addMenuActionObserver(new Observer<IdAndValue<MenuKey>>() {

                        @Override
                        public void update(IdAndValue<MenuKey> iav) {
                            // A row's own menu acts on that single CSR id rather than on the
                            // checked selection.
                            csrActionProcessor.processAction(iav.getValue(),
                                    iav.getId());
                        }
                    });

            groupEntry.addMenuOpenObserver(new Observer<Boolean>() {

                @Override
                public void update(Boolean isMenuOpen) {
                    // A row menu being open holds list refreshes just as the toolbar menus do.
                    CsrConfigViewImpl.this.holdRefreshListObservable
                            .notifyObservers(isMenuOpen);
                }
            });
        }

        // The wiring above captured each entry directly, so the map is no longer needed once the
        // groups are built.
        statusMap.clear();
    }

    /**
     * Places a group entry in the container matching its state.
     */
    private void placeGroupEntry(CertificateSigningRequest.CsrState state,
            CsrListGroupEntry csrGroupEntry) {
        switch (state) {
        case APPROVED:
            approvedStateContainer.add(csrGroupEntry);
            break;
        case PENDING:
            pendingStateContainer.add(csrGroupEntry);
            break;
        case REJECTED:
            rejectedStateContainer.add(csrGroupEntry);
            break;
        // Any state other than the three listed throws. A new CsrState constant needs its own
        // container here and in renderGroupedCsrList.
        default:
            throw new IllegalStateException("Unknown CSR state: " + state);
        }
    }

    /**
     * Localizable texts for this view. GWT uses the default messages when no translation is
     * supplied.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("No certificate signing requests")
        @Description("Message for empty csr list")
        String noCsrs();

        @DefaultMessage("ID")
        @Description("Header label")
        String titlePanelLabelCsrId();

        @DefaultMessage("Subject")
        @Description("Header label")
        String titlePanelLabelCsrSubject();

        @DefaultMessage("Fingerprint")
        @Description("Header label")
        String titlePanelLabelFingerprint();

        @DefaultMessage("State")
        @Description("Header label")
        String titlePanelLabelCsrState();

        @DefaultMessage("CSR")
        @Description("Header label")
        String csr();

        @DefaultMessage("Signing CA")
        @Description("Header label")
        String caMenu();
    }

    /**
     * Resource bundle for this view's stylesheet, injected once by the static block.
     */
    public interface Resources extends ClientBundle {
        @Source("css/CsrConfigViewImpl.css")
        Css css();

        interface Css extends CssResource {
            String qmgmtLabel();
        }
    }
}

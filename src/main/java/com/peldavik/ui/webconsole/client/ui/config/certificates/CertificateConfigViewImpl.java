/*
 * Shows the certificate list: it builds one row per certificate record and keeps row selection and
 * expansion in sync with a header options box and a toolbar action menu. User actions from rows
 * and the menu go to a CertificateActionProcessor, and the resulting requests are re-published
 * through observables that outside code registers on with the add*Observer methods. Rows, records
 * and selection are all keyed by certificate fingerprint, and certListEntryMap links each
 * fingerprint to its row widget. The header, and with it allCertificatesOptionsBox, must be built
 * by generateListHeader before setData, setDetails, setAllSelected or a privileges event use the
 * box. setData must create the rows before setDetails looks them up.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.collect.Lists;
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
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.CertificateConfigState;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CertificateActionEnabler;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CertificateActionProcessor;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CertificateActionsKey;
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
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.certificates.AddCertificateRequest;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Held as a single injected instance, so its row map, record map and selection persist across
 * every setData call until a view reset clears the rows.
 */
@Singleton
public class CertificateConfigViewImpl extends GenericListViewImpl implements CertificateConfigView {
    /**
     * Localized strings whose implementation GWT.create generates; the DefaultMessage text is used
     * when no translation exists.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("No certificates yet")
        @Description("Message for empty certificate list")
        String noCertificates();

        @DefaultMessage("Fingerprint")
        @Description("Header label")
        String titlePanelLabelCertFingerprint();
        @DefaultMessage("Last seen on host")
        @Description("Header label")
        String titlePanelLabelLastSeenHostname();
        @DefaultMessage("Last seen")
        @Description("Header label")
        String titlePanelLabelLastSeenSinceTime();
        @DefaultMessage("Permissions")
        @Description("Header label")
        String titlePanelLabelSubject();
        @DefaultMessage("Certificate")
        @Description("Menu label")
        String certificateMenu();
    }
    /**
     * Client bundle for this view's stylesheet; GWT generates the accessor for each CSS class
     * name.
     */
    public interface Resources extends ClientBundle {
        @Source("css/CertificateConfigViewImpl.css")
        Css css();
        public interface Css extends CssResource {
            String qmgmtLabel();
        }
    }
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        CSS.ensureInjected();
    }

    /**
     * Every certificate is put under this one key, because the selection model expects
     * fingerprints grouped by id.
     */
    private static final String GROUP_ID = "NONE";

    /**
     * Each observable re-publishes one kind of user action to the observers registered through the
     * matching add method below.
     */
    private final Observable<String> expandCertificateObservable = Observable.createObservable();
    private final Observable<List<String>> collapseAllObservable = Observable.createObservable();
    private final Observable<List<String>> deleteCertificateObservable = Observable.createObservable();
    private final Observable<AddCertificateRequest> createCertificateObservable = Observable.createObservable();
    private final Observable<SetCertificateSubjectRequest> updateSubjectObservable = Observable.createObservable();
    private final Observable<Void> requestCsrsObservable = Observable.createObservable();
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();

    /**
     * Fingerprint to row widget; filled by renderSingleCertificate and emptied by handleViewReset.
     * setData and setDetails look rows up here, so every fingerprint they receive must already
     * have an entry.
     */
    private Map<String, CertificateListEntry> certListEntryMap;
    /**
     * Fingerprint to the latest record, added or replaced by setData; handleViewReset does not
     * clear it. The action processor and the menu enabler read it.
     */
    private final Map<String, CertificateRecord> certMap;

    private UserPrivileges userPrivileges;
    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;

    private final ListSelection certificateSelection;
    private final ListExpansion certificateExpansion;
    private CertificateActionProcessor certActionProcessor;
    /**
     * Assigned in createAllClientsOptionBox during header creation and null until then.
     */
    private OptionsBox allCertificatesOptionsBox;

    @Inject
    public CertificateConfigViewImpl(final EventBus bus,
            final UserPrivileges userPrivileges, VolumeResolver volumeResolver, TenantResolver tenantResolver) {
        super(bus);

        this.userPrivileges = userPrivileges;
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;

        certificateSelection = new ListSelection();
        certificateExpansion = new ListExpansion();

        certListEntryMap = new HashMap<String, CertificateListEntry>();
        certMap = new HashMap<String, CertificateRecord>();

        // The processor shares the injected resolvers with every row. Its create, delete and
        // subject-update results are forwarded and then clear the selection, so the next menu
        // opens with nothing selected. A CSR request is forwarded without touching the selection.
        certActionProcessor = new CertificateActionProcessor(userPrivileges, volumeResolver, tenantResolver);
        certActionProcessor.addCreateCertificateObserver(new Observer<AddCertificateRequest>() {
            @Override
            public void update(AddCertificateRequest create) {
                createCertificateObservable.notifyObservers(create);
                setAllSelected(false);
            }
        });

        certActionProcessor.addDeleteCertificateObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> delete) {
                deleteCertificateObservable.notifyObservers(delete);
                setAllSelected(false);
            }
        });

        certActionProcessor.addUpdateSubjectObserver(new Observer<SetCertificateSubjectRequest>() {
            @Override
            public void update(SetCertificateSubjectRequest update) {
                updateSubjectObservable.notifyObservers(update);
                setAllSelected(false);
            }
        });

        certActionProcessor.addRequestCsrsObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                requestCsrsObservable.notifyObservers(value);
            }
        });

        // Entries are rebuilt from the current selection each time the menu generates them.
        // Editing restrictions is enabled only for a single selection and deleting for any
        // non-empty one. The dummy-import entry is added only in super dev mode.
        final ActionMenu actionMenu = new ActionMenu(MESSAGES.certificateMenu(), true) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                CertificateActionEnabler enabler = CertificateActionEnabler.getEnabler(certificateSelection.getSelection(), certMap);

                List<MenuEntry> entries = Lists.newArrayList();
                if (Tools.isSuperDevMode()) {
                    entries.add(new MenuEntry(CertificateActionsKey.OperationTypeCertificate.IMPORT_CERTIFICATE,
                            "Import dummy certificate for UI development" + SharedMessages.MESSAGES.elipsis(), true));
                }
                entries.add(new MenuEntry(CertificateActionsKey.OperationTypeCertificate.EDIT_CERTIFICATE_RESTRICTION,
                        CertificateActionProcessor.MESSAGES.setupCertificateRestrictions()
                        + SharedMessages.MESSAGES.elipsis(), enabler.hasSingleSelection()));
                entries.add(new MenuEntry(CertificateActionsKey.OperationTypeCertificate.DELETE,
                        CertificateActionProcessor.MESSAGES.deleteCertificate()
                        + SharedMessages.MESSAGES.elipsis(), enabler.hasSelection()));

                return entries;
            }
        };
        actionMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
            public void onValueChange(ValueChangeEvent<MenuKey> event) {
                // The toolbar menu applies the chosen action to the whole current selection.
                certActionProcessor.processAction(event.getValue(), certificateSelection.getSelection());
            }
        });
        actionMenu.addOpenHandler(new OpenHandler<Menu>() {
            public void onOpen(OpenEvent<Menu> event) {
                // Sends true on open and false on close through the inherited
                // holdRefreshListObservable, so listeners can hold list refreshes while the menu
                // is showing.
                holdRefreshListObservable.notifyObservers(true);
            }
        });
        actionMenu.addCloseHandler(new CloseHandler<Menu>() {
            public void onClose(CloseEvent<Menu> event) {
                holdRefreshListObservable.notifyObservers(false);
            }
        });
        super.addToolsWidget(actionMenu);

        // When privileges arrive, the select-all box and the action menu need FULL access to
        // certificate config, while the expand button needs FULL or READONLY. The options box must
        // already exist, so the header has to be built before this event fires.
        bus.addHandler(UserPrivilegesSetEvent.TYPE,
                new UserPrivilegesSetEvent.Handler() {
                    @Override
                    public void onSet(UserPrivilegesSetEvent event) {
                        allCertificatesOptionsBox.enableSelectionBox(userPrivileges.hasAccessToFeature(
                                UserPrivileges.UiFeature.CERTIFICATE_CONFIG, UserPrivileges.AccessType.FULL));
                        allCertificatesOptionsBox.enableExpandButton(userPrivileges.hasAccessToFeature(
                                UserPrivileges.UiFeature.CERTIFICATE_CONFIG, UserPrivileges.AccessType.FULL,
                                UserPrivileges.AccessType.READONLY));
                        actionMenu.setVisible(userPrivileges.hasAccessToFeature(
                                UserPrivileges.UiFeature.CERTIFICATE_CONFIG, UserPrivileges.AccessType.FULL));
                    }
                }
        );
    }

    @Override
    public HandlerRegistration addExpandCertificateObserver(Observer<String> observer) {
        // Each registration method returns a HandlerRegistration that the caller can use to remove
        // its observer.
        return expandCertificateObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addCollapseAllObserver(
            Observer<List<String>> observer) {
        return collapseAllObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addCreateCertificateObserver(
            Observer<AddCertificateRequest> observer) {
        return createCertificateObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addDeleteCertificateObserver(
            Observer<List<String>> observer) {
        return deleteCertificateObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addUpdateSubjectObserver(
            Observer<SetCertificateSubjectRequest> observer) {
        return updateSubjectObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addRequestCsrsObserver(Observer<Void> observer) {
        return requestCsrsObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    @Override
    public void setData(List<CertificateRecord> certs) {
        // Builds the group map for the selection model. For example, records with fingerprints a,
        // b and c give {"NONE": {a, b, c}}, and an empty list gives an empty map.
        Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
        Set<String> groupIds = new HashSet<String>();
        for (CertificateRecord certItem : certs) {
            // All certificates share a single group
            String groupId = GROUP_ID;
            groupIds.add(groupId);
            Set<String> clientIds = groups.get(groupId);
            if (clientIds == null) {
                clientIds = new HashSet<String>();
                groups.put(groupId, clientIds);
            }
            clientIds.add(certItem.getFingerprint());
        }
        // The selection gets a read-only map, expansion is reset, and the header checkbox is
        // refreshed from the selection's combined state.
        certificateSelection.setData(Collections.unmodifiableMap(groups));
        certificateExpansion.setData(null, null);
        allCertificatesOptionsBox.setSelectionBoxValue(
                certificateSelection.getAllState());

        final Widget listWidget;
        // Rows are created only when the list container is empty. Later calls reuse the existing
        // rows, so they must contain only fingerprints that were rendered before.
        if (super.listContainerIsEmpty()) {
            if (certs.isEmpty()) {
                listWidget = new Label(MESSAGES.noCertificates());
                // An empty list shows a placeholder label instead of rows and only re-sends the
                // current record map to the processor.
                super.addListWidget(listWidget);

                certActionProcessor.setProcessor(certMap);
                return;
            }
            final FlowPanel ungroupedWidget = new FlowPanel();
            ungroupedWidget.addStyleName(APPStyle.getCss().ungroupedContainer());
            listWidget = ungroupedWidget;
            super.addListWidget(listWidget);

            // Stripes alternate starting with the odd style: row 0 gets the odd background and row
            // 1 the even one, because the flag is false on the first pass.
            boolean isOddRow = false;
            for (int i = 0; i < certs.size(); i++) {
                Widget row = renderSingleCertificate(certs.get(i));

                ungroupedWidget.add(row);

                row.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(), !isOddRow);
                row.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(), isOddRow);
                isOddRow = !isOddRow;
            }
        }
        // Pushes fresh data and the stored selection into each existing row and records each
        // certificate in certMap; null entries are skipped.
        for (final CertificateRecord certItem : certs) {
            if (certItem == null) {
                continue;
            }
            certListEntryMap.get(certItem.getFingerprint()).setData(certItem);
            certListEntryMap.get(certItem.getFingerprint()).setSelected(
                    certificateSelection.isItemSelected(certItem.getFingerprint()));

            certMap.put(certItem.getFingerprint(), certItem);
        }
        // The processor is given the updated record map so later actions see current data.
        certActionProcessor.setProcessor(certMap);
    }

    @Override
    public void setDetails(List<CertificateRecord> certs,
            Set<String> expandedKeys) {
        // Stores the expanded fingerprints. Each row is then expanded and filled with details, or
        // collapsed, and the header expand button shows whether any row is still open.
        certificateExpansion.setExpandedItems(expandedKeys);

        for (final CertificateRecord certItem : certs) {
            if (certItem == null) {
                continue;
            }
            if (expandedKeys.contains(certItem.getFingerprint())) {
                certListEntryMap.get(certItem.getFingerprint()).setExpanded(true);
                certListEntryMap.get(certItem.getFingerprint()).setDetails(certItem);
            } else {
                certListEntryMap.get(certItem.getFingerprint()).setExpanded(false);
            }
        }
        allCertificatesOptionsBox.setExpandButtonValue(certificateExpansion.isAnyItemExpanded());
    }

    @Override
    public void setCsrData(List<CertificateSigningRequest> csrs) {
        // Certificate signing requests are held only by the action processor.
        certActionProcessor.setCsrData(csrs);
    }

    private Widget renderSingleCertificate(final CertificateRecord cert) {
        // A new row starts with its checkbox state taken from the selection model, so a re-render
        // keeps earlier selections.
        final CertificateListEntry certEntry = new CertificateListEntry(userPrivileges, volumeResolver, tenantResolver);
        certEntry.setSelected(certificateSelection.isItemSelected(cert.getFingerprint()));

        certEntry.addCertificateSelected(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean clientSelected) {
                // A row checkbox updates the selection model and the header box. It also re-sends
                // certMap so the processor's state follows the selection.
                certificateSelection.selectItem(clientSelected.getId(), clientSelected.getValue());
                allCertificatesOptionsBox.setSelectionBoxValue(
                        certificateSelection.getAllState());

                certActionProcessor.setProcessor(certMap);
            }
        });

        certEntry.addExpandObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                // Expanding only reports the fingerprint; the row actually opens later, when
                // setDetails receives it among the expanded keys.
                expandCertificateObservable.notifyObservers(cert.getFingerprint());
            }
        });

        certEntry.addMenuActionObserver(new Observer<MenuKey>() {
            @Override
            public void update(MenuKey action) {
                // A row's own menu acts on that single fingerprint, unlike the toolbar menu, which
                // uses the whole selection.
                certActionProcessor.processAction(action, cert.getFingerprint());
            }
        });
        certEntry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isOpen) {
                holdRefreshListObservable.notifyObservers(isOpen);
            }
        });

        certEntry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target reference) {
                goToTargetObservable.notifyObservers(reference);
            }
        });

        // A repeated fingerprint replaces the earlier map entry, and only the newest row for it
        // gets data updates.
        certListEntryMap.put(cert.getFingerprint(), certEntry);

        return certEntry;
    }

    @Override
    protected ListTabHeader generateListHeader() {
        // Builds five header cells with widths 91, 264, 185, 185 and 300. The first cell holds the
        // select-all and collapse box, created as a side effect here. Each sortable column is
        // marked active only when it is CertificateConfigState.DEFAULT_SORT.
        return new ListTabHeaderBuilder()
                .addCell("", 91, createAllClientsOptionBox())
                .addCell(MESSAGES.titlePanelLabelCertFingerprint(), 264,
                        new HeaderSortState.Builder()
                        .sortKey(CertificateConfigState.SORTBY_FINGERPRINT.getSortKey())
                        .isActive(CertificateConfigState.SORTBY_FINGERPRINT == CertificateConfigState.DEFAULT_SORT)
                        .isAscending(CertificateConfigState.SORTBY_FINGERPRINT.isAscending()).build())
                .addCell(MESSAGES.titlePanelLabelLastSeenHostname(), 185,
                        new HeaderSortState.Builder()
                        .sortKey(CertificateConfigState.SORTBY_LASTSEEN_HOST.getSortKey())
                        .isActive(CertificateConfigState.SORTBY_LASTSEEN_HOST == CertificateConfigState.DEFAULT_SORT)
                        .isAscending(CertificateConfigState.SORTBY_LASTSEEN_HOST.isAscending()).build())
                .addCell(MESSAGES.titlePanelLabelLastSeenSinceTime(), 185,
                        new HeaderSortState.Builder()
                        .sortKey(CertificateConfigState.SORTBY_LASTSEEN_TIME.getSortKey())
                        .isActive(CertificateConfigState.SORTBY_LASTSEEN_TIME == CertificateConfigState.DEFAULT_SORT)
                        .isAscending(CertificateConfigState.SORTBY_LASTSEEN_TIME.isAscending()).build())
                .addCell(MESSAGES.titlePanelLabelSubject(), 300,
                        new HeaderSortState.Builder()
                        .sortKey(CertificateConfigState.SORTBY_SUBJECT.getSortKey())
                        .isActive(CertificateConfigState.SORTBY_SUBJECT == CertificateConfigState.DEFAULT_SORT)
                        .isAscending(CertificateConfigState.SORTBY_SUBJECT.isAscending()).build())
                .createTableHeader();
    }

    @Override
    protected void handleViewReset() {
        // Only the row map is cleared, so the next setData finds an empty container and renders
        // the rows again. The records and the selection are kept.
        certListEntryMap.clear();
    }

    @Override
    protected void setAllSelected(boolean selected) {
        // The selection model always changes, but row checkboxes are updated only with FULL
        // access, which matches the privilege that enables the select-all box.
        certificateSelection.selectAll(selected);
        if (userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.CERTIFICATE_CONFIG, UserPrivileges.AccessType.FULL)) {
            for (final Map.Entry<String, CertificateListEntry> certEntry : certListEntryMap.entrySet()) {
                certEntry.getValue().setSelected(selected);
            }
        }
        allCertificatesOptionsBox.setSelectionBoxValue(CheckboxState.parse(selected));
    }

    @Override
    protected String filterHelpText() {
        // Shares its help text with CertificateFilter, which holds the matching rules.
        return CertificateFilter.MESSAGES.filterHelpText();
    }

    private final Widget createAllClientsOptionBox() {
        // Selecting the header box selects or clears every row. On the expand button only a change
        // to collapsed is handled: it resets the button, clears the expansion state and notifies
        // collapse observers with a null list. A change to expanded does nothing.
        allCertificatesOptionsBox = new OptionsBox(ExpandPlusButton.Extention.COLLAPSE);
        allCertificatesOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());
        allCertificatesOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
            @Override
            public void update(final Boolean selected) {
                setAllSelected(selected);
            }
        });

        allCertificatesOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isExpanded) {
                if (!isExpanded) {
                    allCertificatesOptionsBox.setExpandButtonValue(false);
                    certificateExpansion.collapseItems();
                    collapseAllObservable.notifyObservers(null);
                }
            }
        });
        return allCertificatesOptionsBox;
    }
}

/*
 * Builds one collapsible group in a quota list for a single tenant, keyed by tenant ID, with the
 * tenant's own quota in the group header and that tenant's other quotas listed below it. The
 * header holds the tenant name and ID, an "AUTO" icon and eight usage bars. A container above the
 * list holds default-quota rows for the VOLUME, GROUP and USER entity types. createGroupRow must
 * run before setData, setPlaceholdersAndGetQuotaMap or any visibility change, because only it
 * creates the labels, bars and default rows those methods touch. Selection, menu-action and
 * menu-open events from the header and from every row are forwarded to four observables that
 * callers subscribe to through the add...Observer methods.
 */
package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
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
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.quotas.menu.QuotaActionEnabler;
import com.peldavik.ui.webconsole.client.ui.quotas.menu.QuotaActionKeys.OperationTypeQuota;
import com.peldavik.ui.webconsole.client.ui.quotas.menu.QuotaActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity.Type;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

public class QuotaListGroupEntry extends GroupingContainer<Quota> {

    /**
     * Localized texts created through GWT.create; each annotated default is used when no
     * translation is supplied.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Tenant-ID: {0}")
        @Description("Tenant ID label")
        String tenantId(String tid);

        @DefaultMessage("tenant quota is not set/used")
        @Description("Tenant ID label")
        String noQuotaForTenant();

        @DefaultMessage("Default quotas")
        @Description("Label")
        String defaultQuotas();
    }

    /**
     * Stylesheet bundle; only the defaultQuotasPanel class is applied, to the container of the
     * default-quota rows.
     */
    public interface Resources extends ClientBundle {

        @Source("css/QuotaListGroupEntry.css")
        Resources.Css css();

        interface Css extends CssResource {

            String defaultQuotasPanel();
        }

    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * Fires the new header checkbox value after setGroupSelected has pushed it to every row.
     */
    private final Observable<Boolean> groupSelectedObservable = Observable.createObservable();
    /**
     * Fires the quota ID and new state whenever a single row or default row is checked or
     * unchecked.
     */
    private final Observable<IdAndBoolean> selectQuotaObservable = Observable.createObservable();
    /**
     * Fires true when any menu in this group opens and false when it closes, whether the menu is
     * the header's or a row's.
     */
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    /**
     * Fires the quota fingerprint paired with the chosen menu key; header actions use the tenant
     * quota's fingerprint.
     */
    private final Observable<IdAndValue<MenuKey>> quotaMenuActionObservable =
            Observable.createObservable();


    /**
     * Fingerprints of regular rows the user has checked, kept by the observer added in
     * renderEntry; setGroupSelected does not touch it.
     */
    private final Set<String> selectedQuotas;
    /**
     * Regular quota rows keyed by quota fingerprint; filled only by renderEntry, so tenant and
     * default quotas are never in it.
     */
    private Map<String, QuotaListEntry> entryMap;
    /**
     * One default row per entity type (VOLUME, GROUP, USER), created lazily in createGroupRow.
     */
    private Map<Type, DefaultQuotaListEntry> defaultQuotaEntryMap;

    /**
     * Key is the tenant identifier this group shows; value is the quotas handed to the list
     * renderer.
     */
    private Entry<String, List<Quota>> tenantGroupMap;

    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;

    private UserPrivileges userPrivileges;
    private int defaultLinesNumber;
    /**
     * True when the stored tenant quota has a value for any of
     * QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES; keeps its last value when setData gets a
     * non-tenant quota.
     */
    private boolean tenantQuotaIsSet;
    /**
     * Last non-default tenant quota passed to setData or set by setPlaceholdersAndGetQuotaMap;
     * null until then.
     */
    private Quota tenantQuota;

    private OptionsBox quotaOptionsBox;

    private Label tenantNameLabel;
    private Label tenantIdLabel;
    private Label tenantInfoLabel;
    private HTML autoGeneratedIcon;

    private StatusBarWidget logicalDiskQuotaBar;
    private StatusBarWidget logicalSsdDiskQuotaBar;
    private StatusBarWidget logicalHddDiskQuotaBar;
    private StatusBarWidget physicalDiskQuotaBar;
    private StatusBarWidget physicalSsdDiskQuotaBar;
    private StatusBarWidget physicalHddDiskQuotaBar;
    private StatusBarWidget fileQuotaBar;
    private StatusBarWidget volumeQuotaBar;

    /**
     * Header-row column indices of the eight bars, recorded in createGroupRow so
     * setQuotaBarVisibility can show or hide each column.
     */
    private int logicalDiskQuotaBarColumn;
    private int logicalSsdDiskQuotaBarColumn;
    private int logicalHddDiskQuotaBarColumn;
    private int physicalDiskQuotaBarColumn;
    private int physicalSsdDiskQuotaBarColumn;
    private int physicalHddDiskQuotaBarColumn;
    private int fileQuotaBarColumn;
    private int volumeQuotaBarColumn;

    private GroupRow groupEntryRow;

    static {
        // Injects the stylesheet once per class load so the defaultQuotasPanel class has rules
        // before any group is built.
        CSS.ensureInjected();
    }

    public QuotaListGroupEntry(Entry<String, List<Quota>> tenantGroupMap,
            int defaultLinesNumber,
            UserPrivileges userPrivileges,
            VolumeResolver volumeResolver,
            TenantResolver tenantResolver) {

        // Soft pagination, with the privileges stored in the parent for its use and for the access
        // checks below.
        super(Pagination.SOFT, userPrivileges);

        super.setGroupPanelClickable(false);
        this.tenantGroupMap = tenantGroupMap;
        this.defaultLinesNumber = defaultLinesNumber;
        this.userPrivileges = userPrivileges;

        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.selectedQuotas = Sets.newHashSet();
        this.entryMap = Maps.newHashMap();
        // defaultQuotaEntryMap has no initializer, so a map built by createGroupRow before this
        // point is kept; each default row then learns the tenant ID it belongs to.
        if (defaultQuotaEntryMap != null) {
            for (DefaultQuotaListEntry value : defaultQuotaEntryMap.values()) {
                value.setTenantId(tenantGroupMap.getKey());
            }
        }
        // Starts with every bar column hidden and the "no quota" label shown; this dereferences
        // groupEntryRow and tenantInfoLabel, so createGroupRow must already have run.
        setQuotaBarVisibility(false, Sets.newHashSet());
    }

    public HandlerRegistration addSelectQuotaObserver(Observer<IdAndBoolean> observer) {
        return selectQuotaObservable.registerObserver(observer);
    }

    public HandlerRegistration addGroupSelectedObserver(Observer<Boolean> observer) {
        return groupSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addQuotaMenuActionObserver(
            Observer<IdAndValue<MenuKey>> observer) {
        return quotaMenuActionObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    /**
     * Makes sure every slot in the group has a quota and returns all of them keyed by ID or
     * fingerprint. Default rows produce their own placeholder, which is stored and shown at once.
     * The tenant slot reuses the stored tenant quota or a fresh unsaved one for this tenant key,
     * and then goes through setData. Any other entity type adds nothing. Requires createGroupRow
     * to have filled defaultQuotaEntryMap.
     */
    public Map<String, Quota> setPlaceholdersAndGetQuotaMap(
            Set<String> fingerprintsToSelect,
            NumberUnitFormatter byteFormat,
            Set<QuotaResource.Type> quotasSetForAllEntries) {
        Map<String, Quota> quotaMap = Maps.newHashMap();
        for (Type value : ConsumingEntity.Type.values()) {
            switch (value) {
                case VOLUME:
                case GROUP:
                case USER:
                    IdAndValue<Quota> placeholderQuota = defaultQuotaEntryMap.get(value)
                            .setPlaceholderAndGetValue(byteFormat, quotasSetForAllEntries);
                    // The default row's placeholder is keyed by the ID it reports, while the
                    // tenant quota below is keyed by its fingerprint.
                    quotaMap.put(placeholderQuota.getId(), placeholderQuota.getValue());
                    defaultQuotaEntryMap.get(value)
                            .setData(placeholderQuota.getValue(), byteFormat,
                                    quotasSetForAllEntries);
                    break;
                case TENANT:
                    // Assigned before setData so that getTenantQuotaFingerprint and the header
                    // menu see this quota even if setData returns early on an empty fingerprint.
                    tenantQuota = getAvailableTenantQuotaOrGenerateNew();
                    quotaMap.put(tenantQuota.getQuotaFingerprint(), tenantQuota);
                    setData(tenantQuota, fingerprintsToSelect, byteFormat,
                            quotasSetForAllEntries);
                    break;
            }
        }
        return quotaMap;
    }

    /**
     * Shows one quota, whatever its entity type. The parameter shadows the field, and only a
     * non-default TENANT quota replaces the stored tenant quota and refreshes the header bars.
     * Default quotas go to the default row for their entity type and regular quotas to their row
     * in entryMap, which is also checked when its fingerprint is in fingerprintsToSelect. A quota
     * missing its fingerprint is ignored completely.
     */
    public void setData(Quota tenantQuota,
            Set<String> fingerprintsToSelect,
            NumberUnitFormatter byteFormat,
            Set<QuotaResource.Type> quotasSetForAllEntries) {

        if (tenantQuota == null) {
            return;
        }

        String tenantQuotaFingerprint = tenantQuota.getQuotaFingerprint();
        if (Strings.isNullOrEmpty(tenantQuotaFingerprint)) {
            return;
        }

        // Runs for every accepted quota, so a user or volume quota also rewrites the header labels
        // with the tenant ID that QuotaUtils derives from its entity.
        setTenantName(tenantQuota);
        if (!tenantQuota.isDefaultQuota()
                && tenantQuota.getEntity().getEntityType() == Type.TENANT) {

            this.tenantQuota = tenantQuota;
            tenantQuotaIsSet = this.tenantQuota
                    .hasQuotasSetForTypes(QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES);
            // The icon appears only for a quota with no stored ID that still has limits set, such
            // as one produced by getAvailableTenantQuotaOrGenerateNew, which never assigns an ID.
            autoGeneratedIcon
                    .setVisible(Strings.isNullOrEmpty(tenantQuota.getId())
                            && tenantQuotaIsSet);
            setGroupRowData(tenantQuota, byteFormat);
        }

        // Example: with tenantQuotaIsSet true and quotasSetForAllEntries equal to {FILE_COUNT},
        // only the file-count column shows and the "no quota" label hides; with tenantQuotaIsSet
        // false, every bar hides.
        setQuotaBarVisibility(tenantQuotaIsSet, quotasSetForAllEntries);

        if (tenantQuota.isDefaultQuota()) {
            DefaultQuotaListEntry entry = defaultQuotaEntryMap
                    .get(tenantQuota.getEntity().getEntityType());
            if (entry != null) {
                entry.setData(tenantQuota, byteFormat, quotasSetForAllEntries);
            }
        } else {
            // A tenant quota reaches this branch too but finds no entry, because renderEntry never
            // registers tenant quotas.
            QuotaListEntry entry = entryMap.get(tenantQuotaFingerprint);
            if (entry != null) {
                entry.setData(tenantQuota, byteFormat, quotasSetForAllEntries);
                entry.setSelected(fingerprintsToSelect.contains(tenantQuotaFingerprint));
            }
        }
    }

    /**
     * Redraws every byte value with the new formatter. The file-count and volume-count bars always
     * use the joined number format, so only the six disk-space bars change.
     */
    public void updateBytesFormat(NumberUnitFormatter byteFormat) {
        if (tenantQuota != null) {
            setGroupRowData(tenantQuota, byteFormat);
        }
        for (QuotaListEntry entry : entryMap.values()) {
            entry.updateBytesFormat(byteFormat);
        }
        for (DefaultQuotaListEntry entry : defaultQuotaEntryMap.values()) {
            entry.updateBytesFormat(byteFormat);
        }
    }

    /**
     * A null count falls back to defaultLinesNumber. Example: with defaultLinesNumber 5, null
     * renders 5 entries and sets the expand button on, while 0 renders none and sets it off.
     */
    public void setGroupPanelExpanded(@Nullable Integer numberOfEntriesToShow) {
        int linesToShow = this.defaultLinesNumber;
        if (numberOfEntriesToShow != null) {
            linesToShow = numberOfEntriesToShow;
        }
        super.setNumberOfEntriesToShow(linesToShow);
        super.renderDefinedNumberOfEntries(tenantGroupMap.getValue(), linesToShow, true);

        // hasExpandAccess always returns false, so the button stays disabled and only its
        // displayed state follows linesToShow.
        quotaOptionsBox.enableExpandButton(hasExpandAccess());
        quotaOptionsBox.setExpandButtonValue(linesToShow > 0);
    }

    /**
     * Pushes the same checked state to every regular and default row and to the header checkbox.
     * It fires no group event itself; the header checkbox observer does that.
     */
    public void setGroupSelected(boolean isSelected) {
        for (Entry<String, QuotaListEntry> quotaEntry : entryMap.entrySet()) {
            quotaEntry.getValue().setSelected(isSelected);
        }
        for (DefaultQuotaListEntry defaultQuotaListEntry : defaultQuotaEntryMap
                .values()) {
            defaultQuotaListEntry.setSelected(isSelected);
        }
        quotaOptionsBox.enableSelectionBox(hasSelectionAccess());
        quotaOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
    }

    public int getDefaultLinesNumber() {
        return defaultLinesNumber;
    }

    /**
     * Before any tenant quota is stored, this returns the fingerprint of a new placeholder built
     * for the tenant key on every call.
     */
    public String getTenantQuotaFingerprint() {
        return getAvailableTenantQuotaOrGenerateNew().getQuotaFingerprint();
    }

    /**
     * Builds the header's option controls. Each control is added only when its access check
     * passes, so a user without access gets an empty box.
     */
    @Override
    protected Widget createOptionsBox() {
        quotaOptionsBox = new OptionsBox();

        if (hasExpandAccess()) {
            // hasExpandAccess returns false, so this observer is never registered; if it were,
            // unchecking would collapse to 0 entries and checking would restore defaultLinesNumber
            // before notifying.
            quotaOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean value) {
                    if (!value) {
                        setNumberOfEntriesToShow(0);
                    } else {
                        setNumberOfEntriesToShow(defaultLinesNumber);
                    }
                    expandGroupPanelObservable.notifyObservers(getNumberOfEntriesToShow());
                }
            });
        }

        if (hasSelectionAccess()) {
            quotaOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {

                @Override
                public void update(Boolean value) {
                    // Rows are updated first, so observers notified next already see every row in
                    // the new state.
                    setGroupSelected(value);
                    groupSelectedObservable.notifyObservers(value);
                }
            });
        }

        if (hasMenuAccess()) {
            BurgerContextMenu menu = createContextMenu();
            menu.addStyleName(APPStyle.getCss().rowContextMenu());
            menu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                @Override
                public void onValueChange(ValueChangeEvent<MenuKey> event) {
                    // The header has no row of its own, so the action is tagged with the tenant
                    // quota's fingerprint, or a placeholder's when no tenant quota is stored.
                    quotaMenuActionObservable.notifyObservers(
                            new IdAndValue<MenuKey>(
                                    getAvailableTenantQuotaOrGenerateNew().getQuotaFingerprint(),
                                    event.getValue()));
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
            quotaOptionsBox.setActionWidget(menu);
        }
        return quotaOptionsBox;
    }

    /**
     * Lays out the header: name and ID labels, the "no quota" label, the "AUTO" icon and eight
     * usage bars. It also creates one default-quota row per VOLUME, GROUP and USER entity type in
     * the container above the list and wires their events into this group's observables. It stores
     * every widget that later methods update, so it must run before any of them.
     */
    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder builder = new GroupRow.Builder();

        tenantNameLabel = new Label();
        builder.addHeaderLabel(tenantNameLabel, 339, 0, 16 /* <- Space between consecutive columns */);

        tenantIdLabel = new Label();
        builder.addDataContextLabel(tenantIdLabel, 339, 0, 16 /* <- Space between consecutive columns */);

        tenantInfoLabel = new Label(SharedMessages.MESSAGES.noQuotaDefined());
        EntryRow.decorateAsListEntryLabel(tenantInfoLabel);
        tenantInfoLabel.getElement().getStyle().setPaddingLeft(96, Unit.PX);
        builder.getHeaderRowBuilder().addWidget(tenantInfoLabel, null, 0, 0);

        SimplePanel autogeneratedPanel = new SimplePanel();
        autoGeneratedIcon = new HTML("AUTO");
        EntryRow.decorateAsIcon(autoGeneratedIcon);
        autogeneratedPanel.add(autoGeneratedIcon);
        builder.getHeaderRowBuilder().addWidget(autogeneratedPanel, 39, 4, 16);

        // getColumnCount before adding the bar is the index the bar will occupy; for example, if
        // the header already has 4 columns, this bar lands in column 4.
        logicalDiskQuotaBarColumn = builder.getHeaderRowBuilder().getColumnCount();
        // Bars start without a value and get their text and color only when setGroupRowData runs.
        logicalDiskQuotaBar = QuotaUtils.createQuotaStatusBar(null);
        builder.getHeaderRowBuilder().addWidget(logicalDiskQuotaBar, 160, 16, 16);

        logicalSsdDiskQuotaBarColumn = builder.getHeaderRowBuilder().getColumnCount();
        logicalSsdDiskQuotaBar = QuotaUtils.createQuotaStatusBar(null);
        builder.getHeaderRowBuilder().addWidget(logicalSsdDiskQuotaBar, 160, 16, 16);

        logicalHddDiskQuotaBarColumn = builder.getHeaderRowBuilder().getColumnCount();
        logicalHddDiskQuotaBar = QuotaUtils.createQuotaStatusBar(null);
        builder.getHeaderRowBuilder().addWidget(logicalHddDiskQuotaBar, 160, 16, 16);

        physicalDiskQuotaBarColumn = builder.getHeaderRowBuilder().getColumnCount();
        physicalDiskQuotaBar = QuotaUtils.createQuotaStatusBar(null);
        builder.getHeaderRowBuilder().addWidget(physicalDiskQuotaBar, 160, 16, 16);

        physicalSsdDiskQuotaBarColumn = builder.getHeaderRowBuilder().getColumnCount();
        physicalSsdDiskQuotaBar = QuotaUtils.createQuotaStatusBar(null);
        builder.getHeaderRowBuilder().addWidget(physicalSsdDiskQuotaBar, 160, 16, 16);

        physicalHddDiskQuotaBarColumn = builder.getHeaderRowBuilder().getColumnCount();
        physicalHddDiskQuotaBar = QuotaUtils.createQuotaStatusBar(null);
        builder.getHeaderRowBuilder().addWidget(physicalHddDiskQuotaBar, 160, 16, 16);

        fileQuotaBarColumn = builder.getHeaderRowBuilder().getColumnCount();
        fileQuotaBar = QuotaUtils.createQuotaStatusBar(null);
        builder.getHeaderRowBuilder().addWidget(fileQuotaBar, 160, 16, 16);

        volumeQuotaBarColumn = builder.getHeaderRowBuilder().getColumnCount();
        volumeQuotaBar = QuotaUtils.createQuotaStatusBar(null);
        builder.getHeaderRowBuilder().addWidget(volumeQuotaBar, 160, 16, 16);

        FlowPanel defaultQuotaContainer = getPreGroupListContainer();
        defaultQuotaContainer.addStyleName(CSS.defaultQuotasPanel());
        // Kept visible even when the tenant has no quota, so the default rows always show.
        defaultQuotaContainer.setVisible(true);

        // Only VOLUME, GROUP and USER get a default row; TENANT and any other type fall through
        // the switch untouched.
        for (Type value : ConsumingEntity.Type.values()) {
            switch (value) {
                case VOLUME:
                case GROUP:
                case USER:
                    DefaultQuotaListEntry entry = new DefaultQuotaListEntry(value,
                            super.userPrivileges);
                    entry.addSelectDefaultQuotaObserver(new Observer<IdAndBoolean>() {
                        @Override
                        public void update(IdAndBoolean value) {
                            selectQuotaObservable.notifyObservers(value);
                        }
                    });
                    entry.addMenuActionObserver(new Observer<IdAndValue<MenuKey>>() {
                        @Override
                        public void update(IdAndValue<MenuKey> value) {
                            quotaMenuActionObservable.notifyObservers(value);
                        }
                    });
                    entry.addMenuOpenObserver(new Observer<Boolean>() {
                        @Override
                        public void update(Boolean value) {
                            menuOpenObservable.notifyObservers(value);
                        }
                    });
                    // Created lazily here because this method can run before the constructor body;
                    // the constructor then reuses the same map.
                    if (defaultQuotaEntryMap == null) {
                        defaultQuotaEntryMap = Maps.newHashMap();
                    }
                    defaultQuotaEntryMap.put(value, entry);
                    defaultQuotaContainer.add(entry);
                    break;
            }
        }

        this.groupEntryRow = builder.build();
        return this.groupEntryRow;
    }

    /**
     * Returns null for tenant and default quotas, which appear in the header and in the default
     * container instead of as list rows. For any other quota it creates a row whose events are
     * forwarded with the quota's fingerprint attached.
     */
    @Override
    protected Widget renderEntry(final Quota quota) {
        if (quota.getEntity().getEntityType() == Type.TENANT || quota.isDefaultQuota()) {
            return null;
        }
        final QuotaListEntry entry = new QuotaListEntry(userPrivileges, volumeResolver,
                tenantResolver);
        entry.addQuotaSelected(new Observer<IdAndBoolean>() {
            @Override
            public void update(IdAndBoolean value) {
                selectQuotaObservable.notifyObservers(value);
                if (value.getValue()) {
                    // Tracks checked rows by fingerprint; because selectedQuotas is a set,
                    // repeated checks of the same row keep a single entry.
                    selectedQuotas.add(quota.getQuotaFingerprint());
                } else {
                    selectedQuotas.remove(quota.getQuotaFingerprint());
                }
            }
        });
        entry.addMenuActionObserver(new Observer<MenuKey>() {
            @Override
            public void update(MenuKey value) {
                quotaMenuActionObservable
                        .notifyObservers(new IdAndValue<MenuKey>(quota.getQuotaFingerprint(),
                                value));
            }
        });
        entry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isOpen) {
                menuOpenObservable.notifyObservers(isOpen);
            }
        });
        // A second quota with the same fingerprint replaces the earlier row in the map, and later
        // setData calls reach only the newest row.
        entryMap.put(quota.getQuotaFingerprint(), entry);
        return entry;
    }

    @Override
    protected Widget createDetailsWidget() {
        return null;
    }

    /**
     * Menu entries are built each time generateMenuEntries is called, so they reflect the tenant
     * quota, resolver and privileges at that moment.
     */
    private BurgerContextMenu createContextMenu() {
        return new BurgerContextMenu(false) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                QuotaActionEnabler quotaActionEnabler = QuotaActionEnabler.getEnabler(
                        getAvailableTenantQuotaOrGenerateNew().getQuotaFingerprint(),
                        getAvailableTenantQuotaOrGenerateNew());

                List<MenuEntry> menuEntries = Lists.newArrayList();

                String tenantName = tenantResolver
                        .getTenantName(getAvailableTenantQuotaOrGenerateNew()
                                .getEntity().getIdentifier());
                // Enabled only when the resolver knows a name for the tenant ID.
                menuEntries.add(new MenuEntry(OperationTypeQuota.GO_TO_TENANT,
                        QuotaActionProcessor.MESSAGES.showTenant(),
                        tenantName != null));

                // Editing needs a single tenant selection and FULL access; LIMITED_ACTIONS alone,
                // which still shows the menu, leaves this entry disabled.
                menuEntries.add(new MenuEntry(OperationTypeQuota.EDIT_TENANT,
                        QuotaActionProcessor.MESSAGES.editTenantQuotaItem() + SharedMessages.MESSAGES.elipsis(),
                        quotaActionEnabler.hasSingleTenantSelection()
                                && userPrivileges.hasAccessToFeature(
                                        UiFeature.QUOTAS, AccessType.FULL)));
                // Deletion also requires that the selection is not made only of derived quotas.
                menuEntries.add(new MenuEntry(OperationTypeQuota.DELETE_TENANT,
                        QuotaActionProcessor.MESSAGES.deleteSelectedTenantQuotasItem() + SharedMessages.MESSAGES.elipsis(),
                        quotaActionEnabler.hasSingleTenantSelection()
                                && !quotaActionEnabler.hasOnlyDerivedTenantSelection()
                                && userPrivileges.hasAccessToFeature(
                                        UiFeature.QUOTAS, AccessType.FULL)));
                return menuEntries;
            }
        };
    }

    /**
     * Returns the stored tenant quota or a fresh TENANT quota for this group's key. The fresh one
     * is not stored, so each call before setData builds a new object.
     */
    private Quota getAvailableTenantQuotaOrGenerateNew() {
        return tenantQuota != null ? tenantQuota
                : new Quota.Builder().entity(new ConsumingEntity.Builder()
                        .entityType(Type.TENANT).identifier(
                                tenantGroupMap.getKey()).build()).build();
    }

    /**
     * Fills all eight header bars from one quota; disk-space bars use the given byte formatter and
     * the two count bars use the joined number format.
     */
    private void setGroupRowData(Quota quota, NumberUnitFormatter formatter) {
        setupQuotaBar(quota, QuotaResource.Type.LOGICAL_DISK_SPACE, logicalDiskQuotaBar,
                formatter);
        setupQuotaBar(quota, QuotaResource.Type.SSD_LOGICAL_DISK_SPACE, logicalSsdDiskQuotaBar,
                formatter);
        setupQuotaBar(quota, QuotaResource.Type.HDD_LOGICAL_DISK_SPACE, logicalHddDiskQuotaBar,
                formatter);
        setupQuotaBar(quota, QuotaResource.Type.PHYSICAL_DISK_SPACE, physicalDiskQuotaBar,
                formatter);
        setupQuotaBar(quota, QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE, physicalSsdDiskQuotaBar,
                formatter);
        setupQuotaBar(quota, QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE, physicalHddDiskQuotaBar,
                formatter);
        setupQuotaBar(quota, QuotaResource.Type.FILE_COUNT, fileQuotaBar,
                NumberUnitFormatter.getNumberJoinedFormat());
        setupQuotaBar(quota, QuotaResource.Type.VOLUME_COUNT, volumeQuotaBar,
                NumberUnitFormatter.getNumberJoinedFormat());
    }

    /**
     * A bar column shows only when the tenant has a quota set and its resource type is in
     * quotasSetForAllEntries; the "no quota" label shows exactly when showQuota is false.
     */
    private void setQuotaBarVisibility(boolean showQuota,
            Set<QuotaResource.Type> quotasSetForAllEntries) {
        groupEntryRow.getHeaderRow().setVisible(logicalDiskQuotaBarColumn,
                showQuota && quotasSetForAllEntries.contains(QuotaResource.Type.LOGICAL_DISK_SPACE));
        groupEntryRow.getHeaderRow().setVisible(logicalSsdDiskQuotaBarColumn,
                showQuota && quotasSetForAllEntries.contains(QuotaResource.Type.SSD_LOGICAL_DISK_SPACE));
        groupEntryRow.getHeaderRow().setVisible(logicalHddDiskQuotaBarColumn,
                showQuota && quotasSetForAllEntries.contains(QuotaResource.Type.HDD_LOGICAL_DISK_SPACE));
        groupEntryRow.getHeaderRow().setVisible(physicalDiskQuotaBarColumn,
                showQuota && quotasSetForAllEntries.contains(QuotaResource.Type.PHYSICAL_DISK_SPACE));
        groupEntryRow.getHeaderRow().setVisible(physicalSsdDiskQuotaBarColumn,
                showQuota && quotasSetForAllEntries.contains(QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE));
        groupEntryRow.getHeaderRow().setVisible(physicalHddDiskQuotaBarColumn,
                showQuota && quotasSetForAllEntries.contains(QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE));
        groupEntryRow.getHeaderRow().setVisible(fileQuotaBarColumn,
                showQuota && quotasSetForAllEntries.contains(QuotaResource.Type.FILE_COUNT));
        groupEntryRow.getHeaderRow().setVisible(volumeQuotaBarColumn,
                showQuota && quotasSetForAllEntries.contains(QuotaResource.Type.VOLUME_COUNT));

        tenantInfoLabel.setVisible(!showQuota);
    }

    /**
     * Writes the tenant ID and resolved name, then toggles the reveal style only for a name that
     * is cut off with an ellipsis.
     */
    private void setTenantName(Quota quota) {
        String tid = QuotaUtils
                .getTenantIdForConsumingEntity(quota.getEntity());
        tenantIdLabel.setText(MESSAGES.tenantId(tid));
        tenantNameLabel.setText(
                Tools.convertTenantNameToHumanReadable(
                        tenantResolver.getTenantName(tid), tid));
        // The reveal style is removed first so a name that now fits does not keep it from an
        // earlier, longer one.
        tenantNameLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
        // Deferred so the check runs after the browser has laid out the new text; measuring right
        // away would read the old width.
        Scheduler.get().scheduleDeferred(new ScheduledCommand() {
            @Override
            public void execute() {
                tenantNameLabel.setStyleName(
                        APPStyle.getCss().rowElementLabelReveal(),
                        Tools.isEllipsisActive(tenantNameLabel.getElement()));
            }
        });
    }

    private boolean hasExpandAccess() {
        // Expanding the group panel is disabled
        return false;
    }

    /**
     * Checks QUOTAS access against FULL and LIMITED_ACTIONS; used to offer the group checkbox.
     */
    private boolean hasSelectionAccess() {
        return super.userPrivileges.hasAccessToFeature(
                UiFeature.QUOTAS, AccessType.FULL, AccessType.LIMITED_ACTIONS);
    }

    /**
     * Same check as hasSelectionAccess, applied to the header context menu.
     */
    private boolean hasMenuAccess() {
        return super.userPrivileges.hasAccessToFeature(
                UiFeature.QUOTAS, AccessType.FULL, AccessType.LIMITED_ACTIONS);
    }

    /**
     * With a limit set, shows usage against the limit as the two formatted values joined by " of
     * ", for example a usage of 2 and a limit of 10 under the joined format, and colors the bar by
     * that ratio.
     */
    private static void setupQuotaBar(Quota quota, QuotaResource.Type quotaType,
            StatusBarWidget bar, NumberUnitFormatter format) {
        QuotaResource quotaResource = quota.getQuota(quotaType);

        if (quotaResource != null) {
            long quotaUsage = quota.getCurrentUsageValue(quotaType);
            bar.setValueText(format.format(quotaUsage)
                    + " of " + format.format(quotaResource.getValue()));
            QuotaUtils.checkUsageAndApplyColor(bar, quotaUsage, quotaResource.getValue());
            return;
        }

        // With no limit for this resource, the null overload is called and the bar's text is left
        // as it was.
        QuotaUtils.checkUsageAndApplyColor(bar, null);
    }

}

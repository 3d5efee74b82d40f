/*
 * Shows storage quotas grouped by tenant and relays the user's quota actions to outside observers.
 * The constructor builds the toolbar (an action menu, a byte-unit switch and a hidden license
 * label) and has every edit, delete and go-to event from a QuotaActionProcessor re-emitted through
 * this view's own observables. generateListHeader creates the header and the select-all box, which
 * setData, setAllSelected and the privilege handler all use. setData builds one group widget per
 * tenant only while the list is empty, then pushes quota data into those groups and fills the maps
 * the processor and the action menu read. Group widgets, the select-all box and the menu all
 * change one shared selection, kept in selectedQuotas (fingerprints) and selectedTenants (tenant
 * ids).
 */
package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.QuotaListState;
import com.peldavik.ui.webconsole.client.ui.quotas.menu.QuotaActionEnabler;
import com.peldavik.ui.webconsole.client.ui.quotas.menu.QuotaActionKeys;
import com.peldavik.ui.webconsole.client.ui.quotas.menu.QuotaActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter.UnitType;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource.Type;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Inject;

/**
 * List view for quotas. Group widgets are keyed by tenant id, and quotas by their fingerprint.
 * Selection is kept in the two sets, which handleViewReset leaves alone, so a selection survives a
 * reset and setData marks it again on the rebuilt rows.
 */
public class QuotaListViewImpl extends GenericListViewImpl implements
        QuotaListView {
    /**
     * GWT Messages interface: GWT.create generates its implementation, and the default text is
     * used where no locale gives another. A {0} in a message is replaced by that method's
     * argument.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("No quotas configured.")
        @Description("Message shown when no quotas have been configured.")
        String noQuotas();

        @DefaultMessage("Create quota")
        @Description("Label for create quota button.")
        String createQuota();

        /**
         * Shown through Window.confirm in openEditQuota when a quota without an id is saved for an
         * entity that already has a quota; OK turns the save into an update of that quota.
         */
        @DefaultMessage("Quota already exists. Overwrite?")
        @Description("Message shown when no quotas have been configured.")
        String quotaExists();

        @DefaultMessage("Type")
        @Description("Header title")
        String typeHeader();

        @DefaultMessage("Name")
        @Description("Header title")
        String nameHeader();

        @DefaultMessage("Logical disk quota")
        @Description("Header title")
        String logicalDiskUsageHeader();

        @DefaultMessage("Logical SSD quota")
        @Description("Header title")
        String logicalSsdUsageHeader();

        @DefaultMessage("Logical HDD quota")
        @Description("Header title")
        String logicalHddUsageHeader();

        @DefaultMessage("Physical disk quota")
        @Description("Header title")
        String physicalDiskUsageHeader();

        @DefaultMessage("Physical SSD quota")
        @Description("Header title")
        String physicalSsdDiskUsageHeader();
        
        @DefaultMessage("Physical HDD quota")
        @Description("Header title")
        String physicalHddDiskUsageHeader();

        @DefaultMessage("File count quota")
        @Description("Header title")
        String fileQuotaHeader();
        
        @DefaultMessage("Volume count quota")
        @Description("Header title")
        String volumeUsageHeader();
        
        @DefaultMessage("Licensed logical (usable) disk quota: {0}")
        @Description("Header title")
        String licenseUsableQuota(String quota);
        
        @DefaultMessage("Licensed physical (raw) disk quota: {0}")
        @Description("Header title")
        String licenseRawQuota(String quota);
        
        @DefaultMessage("Licensed for unlimited disk usage")
        @Description("Header title")
        String licenseUnlimited();
    }

    /**
     * One generated message instance, static so that the static convertResourceTypeToTitle can use
     * it too.
     */
    private static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    /**
     * CSS bundle; each Css method returns the class name generated for the rule of the same name
     * in the stylesheet.
     */
    public interface Resources extends ClientBundle {
        public interface Css extends CssResource {
            String licenseQuotaLabel();

            String qmgmtLabel();
            
            String switchGrid();
        }

        @Source("css/QuotaListViewImpl.css")
        Css css();
    }

    private static final Resources RES = GWT.create(Resources.class);

    private static final Resources.Css CSS = RES.css();

    /**
     * Initial number of rows each tenant group shows. The expand observer in renderTenantGroup
     * compares against the group's default to decide whether a tenant is recorded in
     * expandedGroupMap.
     */
    private static final int DEFAULT_LINES_NUMBER = 10;
    static {
        // Injected once when the class loads, so the stylesheet is in the page before any widget
        // built here uses CSS class names.
        CSS.ensureInjected();
    }

    /**
     * Fired only from the save observer in openEditQuota, after the duplicate check may have given
     * the quota an existing id.
     */
    private final Observable<Quota> saveOrUpdateQuotaObservable = Observable
            .createObservable();

    /**
     * Observes the Edit quota requests, there are two variants of Edit. One is
     * Edit tenant Quota and another is Edit quota for the non-tenants
     */
    private final Observable<QuotaDialogRequest> editQuotaObservable = Observable
            .createObservable();

    /**
     * Relays delete requests from the processor; the view then clears the whole selection.
     */
    private final Observable<List<Quota>> deleteQuotaObservable = Observable
            .createObservable();

    /**
     * Relays go-to requests from the processor; unlike edit and delete, these leave the selection
     * as it is.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable
            .createObservable();

    /**
     * Carries the full list of non-default group sizes as "tenantId?lines" strings each time any
     * group is resized.
     */
    private final Observable<List<String>> expandGroupObservable = Observable
            .createObservable();

    /*
     * Selection handling to keep track of quotas/tenants which have been
     * selected by the user. List of unique ids.
     */
    private final Set<String> selectedQuotas;
    /**
     * Tenant ids, the same keys as groupEntryMap, of groups whose group checkbox is set.
     * selectedQuotas holds quota fingerprints and also tenant quota fingerprints added by the
     * group selection observer.
     */
    private final Set<String> selectedTenants;

    /**
     * Maps a consuming entity's fingerprint to the id of the quota it already has. setData fills
     * it and openEditQuota reads it to detect duplicates.
     */
    private Map<String, String> entitiyFingerprintByQuotaIdMap;
    /**
     * Quotas from the last setData, keyed by fingerprint. The default tenant quota and quotas
     * without a tenant id are left out.
     */
    private final Map<String, Quota> quotaMap;
    private final Map<String, Quota> defaultQuotaMap;
    /**
     * Collects the maps returned by each group's setPlaceholdersAndGetQuotaMap and is passed to
     * the processor next to quotaMap.
     */
    private final Map<String, Quota> placeholdersQuotaMap;
    /**
     * Tenant id to group widget, filled by renderTenantGroup and read by setData, setAllSelected
     * and updateBytesFormat.
     */
    private Map<String, QuotaListGroupEntry> groupEntryMap;
    /**
     * The map needed to hold the information for the number of the expanded
     * lines (default is 10). The tenant id is the key and the expanded lines
     * number is the value.
     */
    private Map<String, Integer> expandedGroupMap;
    /**
     * The resolver which the QuotaListGroupEntry needs
     */
    private final VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;
    private UserPrivileges userPrivileges;
    private OptionsBox allQuotasOptionsBox;
    private ListTabHeaderBuilder header;
    /**
     * State of the header select-all box; setData puts it back on the box on each refresh.
     */
    private boolean allSelected;
    private Label licenseQuotaLabel;
    private QuotaActionProcessor quotaActionProcessor;
    /**
     * Formatter for byte values, rebuilt from the stored unit mode whenever the switch is toggled.
     */
    private NumberUnitFormatter bytesFormatter;

    /**
     * Wires the view once: processor relays, the action menu, the unit switch, the license label
     * and a handler for privilege changes.
     */
    @Inject
    public QuotaListViewImpl(final EventBus bus, VolumeResolver volumeResolver,
            TenantResolver tenantResolver, final UserPrivileges userPrivileges) {
        super(bus);
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.userPrivileges = userPrivileges;
        // Starts in whatever unit mode the switch handler last saved in QuotaListState.
        bytesFormatter = NumberUnitFormatter.getFormat(QuotaListState
                .getStoredBytesFormatMode());

        selectedQuotas = Sets.newHashSet();
        selectedTenants = Sets.newHashSet();
        quotaMap = Maps.newHashMap();
        defaultQuotaMap = Maps.newHashMap();
        placeholdersQuotaMap = Maps.newHashMap();
        expandedGroupMap = Maps.newHashMap();
        groupEntryMap = Maps.newHashMap();
        entitiyFingerprintByQuotaIdMap = Maps.newHashMap();

        // Every quota action, from the toolbar menu or a row menu, goes through this processor.
        // The view only forwards the events the processor emits.
        quotaActionProcessor = new QuotaActionProcessor();
        // edit quota
        quotaActionProcessor
                .addEditQuotaObserver(new Observer<QuotaDialogRequest>() {
                    @Override
                    public void update(QuotaDialogRequest newQuotaDialogRequest) {
                        editQuotaObservable.notifyObservers(newQuotaDialogRequest);
                        // Clears the header box, each group checkbox, selectedTenants and every
                        // quotaMap key from selectedQuotas, so the next action starts with nothing
                        // selected.
                        setAllSelected(false);
                    }
                });
        quotaActionProcessor.addDeleteQuotaObserver(new Observer<List<Quota>>() {
            @Override
            public void update(List<Quota> newDeleteQuotaEvent) {
                deleteQuotaObservable.notifyObservers(newDeleteQuotaEvent);
                setAllSelected(false);
            }
        });

        quotaActionProcessor
                .addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                    @Override
                    public void update(Target target) {
                        goToTargetObservable.notifyObservers(target);
                    }
                });

        // Kept in a final local so the privilege handler below can remove this same menu later.
        final ActionMenu quotaMenu = createQuotaActionMenu();
        quotaMenu
                .addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<MenuKey> event) {
                        // quota actions
                        quotaActionProcessor.processAction(
                                event.getValue(), selectedQuotas);
                    }
                });

        super.addToolsWidget(quotaMenu);
        // Switch on means binary units and off means decimal. A toggle saves the mode, rebuilds
        // the formatter and reformats every group in place without loading data again.
        SwitchEntry entry = new SwitchEntry("Unit: Binary (Default decimal)");
        entry.addStyleName(CSS.switchGrid());
        entry.getSwitchWidget().addValueChangeHandler(
                new Observer<Boolean>() {
                    @Override
                    public void update(Boolean isBinary) {
                        QuotaListState.storeBytesFormatMode(isBinary ? UnitType.BINARY_BYTES.name()
                                : UnitType.DECIMAL_BYTES.name());

                        bytesFormatter = NumberUnitFormatter.getFormat(QuotaListState
                                .getStoredBytesFormatMode());
                        updateBytesFormat(bytesFormatter);
                    }
                });
        // The initial switch position follows the stored mode, so the switch and bytesFormatter
        // agree.
        entry.setSwitchOn(QuotaListState
                    .getStoredBytesFormatMode() == UnitType.BINARY_BYTES);
        addToolsWidget(entry);

        // Created hidden and placed in the toolbar.
        licenseQuotaLabel = new Label();
        licenseQuotaLabel.addStyleName(CSS.licenseQuotaLabel());
        licenseQuotaLabel.setVisible(false);
        addToolsWidget(licenseQuotaLabel);

        // Once privileges are known, users without FULL or LIMITED_ACTIONS access to QUOTAS lose
        // the toolbar menu and the select-all box is disabled. This reads allQuotasOptionsBox,
        // which exists only after generateListHeader has run.
        bus.addHandler(UserPrivilegesSetEvent.TYPE,
                new UserPrivilegesSetEvent.Handler() {

                    @Override
                    public void onSet(UserPrivilegesSetEvent event) {
                        if (!userPrivileges.hasAccessToFeature(
                                UserPrivileges.UiFeature.QUOTAS,
                                UserPrivileges.AccessType.FULL,
                                UserPrivileges.AccessType.LIMITED_ACTIONS)) {
                            removeToolsWidget(quotaMenu);
                        }
                        allQuotasOptionsBox.enableSelectionBox(userPrivileges
                                .hasAccessToFeature(
                                        UserPrivileges.UiFeature.QUOTAS,
                                        UserPrivileges.AccessType.FULL,
                                        UserPrivileges.AccessType.LIMITED_ACTIONS));
                    }
                });
    }

    /**
     * Registration methods for the view's outgoing events; each returns the HandlerRegistration
     * that removes the observer.
     */
    @Override
    public HandlerRegistration addSaveOrUpdateQuotaObserver(
            Observer<Quota> observer) {
        return saveOrUpdateQuotaObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addDeleteQuotaObserver(
            Observer<List<Quota>> observer) {
        return deleteQuotaObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addEditQuotaObserver(
            Observer<QuotaDialogRequest> observer) {
        return editQuotaObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(
            Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandGroupObserver(
            Observer<List<String>> observer) {
        return expandGroupObservable.registerObserver(observer);
    }

    @Override
    public void setLicenseQuota(License license) {
    }

    @Override
    public void setData(List<Quota> modelQuotas, Map<String, Integer> expandedMap,
            Set<QuotaResource.Type> quotaTypes) {
        // From here on, expand events update the caller's map directly.
        this.expandedGroupMap = expandedMap;

        // Puts the remembered select-all state back on the box, because the list may have been
        // rebuilt.
        allQuotasOptionsBox.setSelectionBoxValue(CheckboxState
                .parse(allSelected));

        // Shows only the resource columns for types present in quotaTypes. Cells are found by
        // title, so the titles must match the ones generateListHeader used.
        for (Type resourceType : QuotaUtils.SUPPORTED_QUOTA_RESOURCE_TYPES) {
            header.setCellVisibility(convertResourceTypeToTitle(resourceType),
                    quotaTypes.contains(resourceType));
        }

        header.updateHeader();

        /**
         * Render the List panels when is empty.
         */
        if (super.listContainerIsEmpty()) {
            // After a reset the container is empty and the groups are built again. Otherwise the
            // existing groups are kept and only get new data below.
            renderTenantGroupedList(modelQuotas);
        }

        /**
         * Check again if the List is empty (after the grouping), and add the
         * "no quotas" Label. The List will be empty when the loaded quotas
         * list is empty.
         */
        if (super.listContainerIsEmpty()) {
            super.addListWidget(new Label(MESSAGES.noQuotas()));
            return;
        }

        /**
         * If the list is not empty set the entries data.
         */
        for (Entry<String, QuotaListGroupEntry> groupEntry : groupEntryMap
                .entrySet()) {
            // expandedMap.get gives null for tenants whose group is still at its default size.
            groupEntry.getValue().setGroupPanelExpanded(
                    expandedMap.get(groupEntry.getKey()));
            groupEntry.getValue().setGroupSelected(
                    selectedTenants.contains(groupEntry.getKey()));

            // Each group gets the selection set and the current formatter, so selected rows show
            // as checked and sizes use the chosen units.
            Map<String, Quota> plQuotas = groupEntry.getValue()
                    .setPlaceholdersAndGetQuotaMap(selectedQuotas,
                            bytesFormatter, quotaTypes);
            placeholdersQuotaMap.putAll(plQuotas);
        }

        // Stays null when the list holds no default tenant quota; the processor gets whatever is
        // found here.
        Quota defaultTenantQuota = null;
        for (Quota quota : modelQuotas) {
            if (quota == null) {
                continue;
            }
            // The default tenant quota is held aside for the processor and left out of quotaMap
            // and of every group.
            if (quota.isDefaultQuota()
                    && quota.getEntity().getEntityType() == ConsumingEntity.Type.TENANT) {
                defaultTenantQuota = quota;
                continue;
            }
            String tenantId = QuotaUtils
                    .getTenantIdForConsumingEntity(quota.getEntity());
            // Quotas with no tenant id get no group, just as renderTenantGroupedList skips them.
            if (Strings.isNullOrEmpty(tenantId)) {
                // cannot handle
                continue;
            }
            // Groups are keyed by the same tenant id that renderTenantGroupedList grouped by.
            QuotaListGroupEntry entry = groupEntryMap.get(tenantId);

            entry.setData(quota, selectedQuotas, bytesFormatter, quotaTypes);

            // The fingerprint is also the key used in selectedQuotas, which lets setAllSelected
            // select quotas through quotaMap's keys.
            quotaMap.put(quota.getQuotaFingerprint(), quota);

            // Only quotas that have an id and an entity are registered for the duplicate check in
            // openEditQuota.
            if (quota.getEntity() != null
                    && !Strings.isNullOrEmpty(quota.getId())) {
                entitiyFingerprintByQuotaIdMap.put(quota.getEntity()
                        .getConsumingEntityFingerprint(), quota.getId());
            }
        }

        // The processor gets the group placeholders, the real quotas and the default tenant quota,
        // which it needs to turn menu keys and selected fingerprints into requests.
        quotaActionProcessor.setProcessor(placeholdersQuotaMap, quotaMap,
                defaultTenantQuota);

    }

    /**
     * Opens the quota dialog and checks each save against existing quotas before emitting it.
     * Example: a new quota with an empty id for an entity whose fingerprint maps to id "q7" asks
     * for confirmation; OK saves a copy with id "q7", so it becomes an update, and Cancel emits
     * nothing. A quota that already has an id is emitted unchanged.
     */
    @Override
    public void openEditQuota(final QuotaDialogRequest quotaDialogRequest,
            List<VolumeDescriptor> volumes) {
        final EditQuotaDialog editQuotaDialog = new EditQuotaDialog(
                quotaDialogRequest, volumes, tenantResolver, userPrivileges);

        // save quota
        editQuotaDialog.addSaveQuotaObserver(new Observer<Quota>() {
            @Override
            public void update(Quota quotaToSave) {
                // check if a quota already exists for the entity
                if (Strings.isNullOrEmpty(quotaToSave.getId())) {
                    // Looked up by the entity's fingerprint, the key setData used when it filled
                    // this map.
                    String quotaId = entitiyFingerprintByQuotaIdMap
                            .get(quotaToSave.getEntity()
                                    .getConsumingEntityFingerprint());
                    if (quotaId != null) {
                        if (Window.confirm(MESSAGES.quotaExists())) {
                            quotaToSave = quotaToSave.toBuilder().id(quotaId).build();
                        } else {
                            return;
                        }
                    }
                }

                saveOrUpdateQuotaObservable.notifyObservers(quotaToSave);
            }
        });

        editQuotaDialog.showCentered();
    }

    /**
     * Builds the header row: a 91 px select-all cell, Type and Name columns, then one 192 px
     * column per resource type. Each column has its QuotaListState sort key and direction and is
     * marked active only when its sort equals DEFAULT_SORT. The builder is kept in header because
     * setData changes column visibility later.
     */
    @Override
    protected ListTabHeader generateListHeader() {
        header = new ListTabHeaderBuilder();
        // createAllQuotasOptionBox also assigns allQuotasOptionsBox, so the box exists from this
        // point on.
        header.addCell("", 91, createAllQuotasOptionBox())
                .addCell(
                        MESSAGES.typeHeader(),
                        112,
                        new HeaderSortState.Builder()
                                .sortKey(QuotaListState.SORTBY_TYPE.getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_TYPE == QuotaListState.DEFAULT_SORT)
                                .isAscending(QuotaListState.SORTBY_TYPE.isAscending()).build())
                .addCell(
                        MESSAGES.nameHeader(),
                        328,
                        new HeaderSortState.Builder()
                                .sortKey(QuotaListState.SORTBY_NAME.getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_NAME == QuotaListState.DEFAULT_SORT)
                                .isAscending(QuotaListState.SORTBY_NAME.isAscending()).build())
                .addCell(
                        convertResourceTypeToTitle(QuotaResource.Type.LOGICAL_DISK_SPACE),
                        192,
                        new HeaderSortState.Builder()
                                .sortKey(
                                        QuotaListState.SORTBY_LOGICAL_DISK_QUOTA
                                                .getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_LOGICAL_DISK_QUOTA == QuotaListState.DEFAULT_SORT)
                                .isAscending(QuotaListState.SORTBY_LOGICAL_DISK_QUOTA.isAscending()).build())
                .addCell(
                        convertResourceTypeToTitle(QuotaResource.Type.SSD_LOGICAL_DISK_SPACE),
                        192,
                        new HeaderSortState.Builder()
                                .sortKey(
                                        QuotaListState.SORTBY_LOGICAL_SSD_DISK_QUOTA
                                                .getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_LOGICAL_SSD_DISK_QUOTA == QuotaListState.DEFAULT_SORT)
                                .isAscending(
                                        QuotaListState.SORTBY_LOGICAL_SSD_DISK_QUOTA
                                                .isAscending()).build())
                .addCell(
                        convertResourceTypeToTitle(QuotaResource.Type.HDD_LOGICAL_DISK_SPACE),
                        192,
                        new HeaderSortState.Builder()
                                .sortKey(
                                        QuotaListState.SORTBY_LOGICAL_HDD_DISK_QUOTA
                                                .getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_LOGICAL_HDD_DISK_QUOTA == QuotaListState.DEFAULT_SORT)
                                .isAscending(
                                        QuotaListState.SORTBY_LOGICAL_HDD_DISK_QUOTA
                                                .isAscending()).build())
                .addCell(
                        convertResourceTypeToTitle(QuotaResource.Type.PHYSICAL_DISK_SPACE),
                        192,
                        new HeaderSortState.Builder()
                                .sortKey(
                                        QuotaListState.SORTBY_PHYSICAL_DISK_QUOTA
                                                .getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_PHYSICAL_DISK_QUOTA == QuotaListState.DEFAULT_SORT)
                                .isAscending(
                                        QuotaListState.SORTBY_PHYSICAL_DISK_QUOTA
                                                .isAscending()).build())
                .addCell(
                        convertResourceTypeToTitle(QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE),
                        192,
                        new HeaderSortState.Builder()
                                .sortKey(
                                        QuotaListState.SORTBY_PHYSICAL_SSD_DISK_QUOTA
                                                .getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_PHYSICAL_SSD_DISK_QUOTA == QuotaListState.DEFAULT_SORT)
                                .isAscending(
                                        QuotaListState.SORTBY_PHYSICAL_SSD_DISK_QUOTA
                                                .isAscending()).build())
                .addCell(
                        convertResourceTypeToTitle(QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE),
                        192,
                        new HeaderSortState.Builder()
                                .sortKey(
                                        QuotaListState.SORTBY_PHYSICAL_HDD_DISK_QUOTA
                                                .getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_PHYSICAL_HDD_DISK_QUOTA == QuotaListState.DEFAULT_SORT)
                                .isAscending(
                                        QuotaListState.SORTBY_PHYSICAL_HDD_DISK_QUOTA
                                                .isAscending()).build())
                .addCell(
                        convertResourceTypeToTitle(QuotaResource.Type.FILE_COUNT),
                        192,
                        new HeaderSortState.Builder()
                                .sortKey(
                                        QuotaListState.SORTBY_FILE_QUOTA
                                                .getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_FILE_QUOTA == QuotaListState.DEFAULT_SORT)
                                .isAscending(QuotaListState.SORTBY_FILE_QUOTA.isAscending()).build())
                .addCell(
                        convertResourceTypeToTitle(QuotaResource.Type.VOLUME_COUNT),
                        192,
                        new HeaderSortState.Builder()
                                .sortKey(
                                        QuotaListState.SORTBY_VOLUME_QUOTA
                                                .getSortKey())
                                .isActive(
                                        QuotaListState.SORTBY_VOLUME_QUOTA == QuotaListState.DEFAULT_SORT)
                                .isAscending(
                                        QuotaListState.SORTBY_VOLUME_QUOTA
                                                .isAscending()).build());

        // Resource columns are titled through convertResourceTypeToTitle, the same function
        // setData uses to find them by title.
        return header.createTableHeader();
    }

    /**
     * Drops cached quotas, groups and expand state so that setData builds again from scratch; the
     * selection sets are kept.
     */
    @Override
    protected void handleViewReset() {
        quotaMap.clear();
        defaultQuotaMap.clear();
        entitiyFingerprintByQuotaIdMap.clear();
        groupEntryMap.clear();
        expandedGroupMap.clear();
    }

    /**
     * Sets or clears every group checkbox and tenant id, then adds or removes the fingerprints in
     * quotaMap. Fingerprints in selectedQuotas that are not keys of quotaMap are left unchanged
     * here.
     */
    @Override
    protected void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
        for (Entry<String, QuotaListGroupEntry> entry : groupEntryMap
                .entrySet()) {
            entry.getValue().setGroupSelected(this.allSelected);

            if (this.allSelected) {
                selectedTenants.add(entry.getKey());
            } else {
                selectedTenants.remove(entry.getKey());
            }
        }

        if (this.allSelected) {
            selectedQuotas.addAll(quotaMap.keySet());
        } else {
            selectedQuotas.removeAll(quotaMap.keySet());
        }

        // Keeps the header box in step when this is called from code and not from a click on the
        // box.
        allQuotasOptionsBox.setSelectionBoxValue(CheckboxState
                .parse(allSelected));
    }

    /**
     * Same help text as the quota filter uses.
     */
    @Override
    protected String filterHelpText() {
        return QuotaFilter.MESSAGES.filterHelpText();
    }

    /**
     * Group and create the tenant panels.
     */
    private void renderTenantGroupedList(List<Quota> quotas) {

        Map<String, List<Quota>> tenantGroupMap = Maps.newLinkedHashMap();

        if (quotas != null) {
            for (Quota quota : quotas) {
                String tenantName = QuotaUtils
                        .getTenantIdForConsumingEntity(quota.getEntity());
                if (Strings.isNullOrEmpty(tenantName)) {
                    continue;
                }

                List<Quota> tenantQuotas = tenantGroupMap.get(tenantName);
                if (tenantQuotas == null) {
                    tenantQuotas = Lists.newArrayList();
                    // The first quota of a tenant creates its list; later quotas of that tenant
                    // are appended to the same list.
                    tenantGroupMap.put(
                            QuotaUtils.getTenantIdForConsumingEntity(quota
                                    .getEntity()), tenantQuotas);
                }
                tenantQuotas.add(quota);

            }
        }

        renderTenantGroup(tenantGroupMap);
        // Each group was given its own Entry and list, so clearing this map leaves the groups'
        // data in place.
        tenantGroupMap.clear();
    }

    /**
     * Render the tenant panel.
     */
    private void renderTenantGroup(Map<String, List<Quota>> tenantGroupMap) {
        for (final Entry<String, List<Quota>> entry : tenantGroupMap.entrySet()) {
            final QuotaListGroupEntry groupEntry = new QuotaListGroupEntry(
                    entry, DEFAULT_LINES_NUMBER, userPrivileges,
                    volumeResolver, tenantResolver);
            // Records the new size of a group and publishes every non-default size. Example:
            // tenant "t1" grown from 10 to 20 lines gives ["t1?20"]; shrinking it back to 10
            // removes it and gives [].
            groupEntry.addExpandGroupPanelObserver(new Observer<Integer>() {
                @Override
                public void update(Integer expandedLinesNumber) {
                    List<String> expandedListExport = Lists.newArrayList();
                    if (expandedLinesNumber.intValue() != groupEntry
                            .getDefaultLinesNumber()) {
                        expandedGroupMap.put(entry.getKey(),
                                expandedLinesNumber);
                    } else {
                        expandedGroupMap.remove(entry.getKey());
                    }

                    for (Entry<String, Integer> expandedEntry : expandedGroupMap
                            .entrySet()) {
                        String exportEntry = expandedEntry.getKey() + "?"
                                + expandedEntry.getValue();
                        expandedListExport.add(exportEntry);
                    }

                    expandGroupObservable.notifyObservers(expandedListExport);
                }
            });
            // Checking a group selects the tenant quota fingerprint and each of the group's
            // quotas. Because every list built by renderTenantGroupedList holds at least one
            // quota, the tenant id is always updated as well.
            groupEntry.addGroupSelectedObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean isSelected) {
                    // selection logic
                    if (isSelected) {
                        selectedQuotas.add(groupEntry
                                .getTenantQuotaFingerprint());
                    } else {
                        selectedQuotas.remove(groupEntry
                                .getTenantQuotaFingerprint());
                    }

                    for (Quota quota : entry.getValue()) {
                        if (isSelected) {
                            selectedQuotas.add(quota.getQuotaFingerprint());
                            selectedTenants.add(entry.getKey());
                        } else {
                            selectedQuotas.remove(quota.getQuotaFingerprint());
                            selectedTenants.remove(entry.getKey());
                        }
                    }
                }
            });
            // A single row checkbox adds or removes that one id and leaves the tenant and group
            // state alone.
            groupEntry.addSelectQuotaObserver(new Observer<IdAndBoolean>() {
                @Override
                public void update(IdAndBoolean n) {
                    if (n.getValue()) {
                        selectedQuotas.add(n.getId());
                    } else {
                        selectedQuotas.remove(n.getId());
                    }
                }
            });
            // A row's own menu acts on that one quota id rather than on the whole selection.
            groupEntry.addQuotaMenuActionObserver(new Observer<IdAndValue<MenuKey>>() {
                @Override
                public void update(IdAndValue<MenuKey> n) {
                    quotaActionProcessor
                            .processAction(n.getValue(), n.getId());
                }
            });

            // Passes the open (true) or closed (false) state of the row menu to the inherited
            // holdRefreshListObservable.
            groupEntry.addMenuOpenObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean n) {
                    holdRefreshListObservable.notifyObservers(n);
                }
            });
            groupEntryMap.put(entry.getKey(), groupEntry);
            super.addListWidget(groupEntry);
        }
    }

    /**
     * Reformats the byte values in all existing groups with the given formatter.
     */
    private void updateBytesFormat(NumberUnitFormatter format) {
        for (Entry<String, QuotaListGroupEntry> groupEntry : groupEntryMap
                .entrySet()) {
            groupEntry.getValue().updateBytesFormat(format);
        }
    }

    /**
     * The menu entries are built again from the current selection each time generateMenuEntries
     * runs. Create is always enabled. The global tenant default entry appears only with FULL
     * access to TENANTS. Edits need exactly one matching selection. Deletes need a matching
     * selection that is not only derived quotas. Tenant edit and delete also need FULL access to
     * QUOTAS.
     */
    private ActionMenu createQuotaActionMenu() {
        return new ActionMenu(QuotaActionProcessor.MESSAGES.quota(), true) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                // get the active menu items
                QuotaActionEnabler quotaActionEnabler = QuotaActionEnabler
                        .getEnabler(selectedQuotas, defaultQuotaMap, quotaMap);

                List<MenuEntry> menuEntryList = Lists.newArrayList();

                menuEntryList.add(new MenuEntry(
                        QuotaActionKeys.OperationTypeQuota.NEW,
                        QuotaActionProcessor.MESSAGES.createQuota()
                                + SharedMessages.MESSAGES.elipsis(), true));
                if (userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.TENANTS,
                        UserPrivileges.AccessType.FULL)) {
                    menuEntryList.add(new MenuEntry(
                            QuotaActionKeys.OperationTypeQuota.SET_GLOBAL_TENANT_DEFAULT,
                            QuotaActionProcessor.MESSAGES
                                    .editDefaultTenantQuotaItem()
                                    + SharedMessages.MESSAGES.elipsis(), true));
                }
                menuEntryList
                        .add(new MenuEntry(
                                QuotaActionKeys.OperationTypeQuota.EDIT_TENANT,
                                QuotaActionProcessor.MESSAGES
                                        .editTenantQuotaItem()
                                        + SharedMessages.MESSAGES.elipsis(),
                                quotaActionEnabler.hasSingleTenantSelection()
                                        && userPrivileges
                                                .hasAccessToFeature(
                                                        UserPrivileges.UiFeature.QUOTAS,
                                                        UserPrivileges.AccessType.FULL)));
                menuEntryList.add(new MenuEntry(
                        QuotaActionKeys.OperationTypeQuota.EDIT_NON_TENANT,
                        QuotaActionProcessor.MESSAGES.editQuotaItem()
                                + SharedMessages.MESSAGES.elipsis(),
                        quotaActionEnabler.hasSingleNonTenantSelection()));

                menuEntryList
                        .add(new MenuEntry(
                                QuotaActionKeys.OperationTypeQuota.DELETE_TENANT,
                                QuotaActionProcessor.MESSAGES
                                        .deleteSelectedTenantQuotasItem()
                                        + SharedMessages.MESSAGES.elipsis(),
                                quotaActionEnabler.hasTenantSelection()
                                        && !quotaActionEnabler
                                                .hasOnlyDerivedTenantSelection()
                                        && userPrivileges
                                                .hasAccessToFeature(
                                                        UserPrivileges.UiFeature.QUOTAS,
                                                        UserPrivileges.AccessType.FULL)));

                menuEntryList
                        .add(new MenuEntry(
                                QuotaActionKeys.OperationTypeQuota.DELETE_NON_TENANT,
                                QuotaActionProcessor.MESSAGES
                                        .deleteSelectedQuotasItem()
                                        + SharedMessages.MESSAGES.elipsis(),
                                quotaActionEnabler.hasNonTenantSelection()
                                        && !quotaActionEnabler
                                                .hasOnlyDerivedNonTenantSelection()));

                return menuEntryList;
            }
        };
    }

    /**
     * Creates the header select-all box and stores it in allQuotasOptionsBox; a click on it
     * selects or clears everything through setAllSelected.
     */
    private final Widget createAllQuotasOptionBox() {
        allQuotasOptionsBox = new OptionsBox();
        allQuotasOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());

        allQuotasOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean newSelected) {
                // set all
                setAllSelected(newSelected);
            }
        });

        return allQuotasOptionsBox;
    }

    /**
     * Maps a resource type to its column title. Three types get an empty title. Any other type
     * without a case throws IllegalStateException, so a new Type constant needs a case here before
     * generateListHeader or setData can handle it.
     */
    private static String convertResourceTypeToTitle(Type resourceType) {
        switch (resourceType) {
        case DIRECTORY_COUNT:
            return "";
        case EXTERNAL_STORAGE_FILE_COUNT:
                return "";
        case EXTERNAL_STORAGE_LOGICAL_DISK_SPACE:
            return "";
        case FILE_COUNT:
            return MESSAGES.fileQuotaHeader();
        case VOLUME_COUNT:
            return MESSAGES.volumeUsageHeader();
        case LOGICAL_DISK_SPACE:
            return MESSAGES.logicalDiskUsageHeader();
        case SSD_LOGICAL_DISK_SPACE:
            return MESSAGES.logicalSsdUsageHeader();
        case HDD_LOGICAL_DISK_SPACE:
            return MESSAGES.logicalHddUsageHeader();
        case PHYSICAL_DISK_SPACE:
            return MESSAGES.physicalDiskUsageHeader();
        case SSD_PHYSICAL_DISK_SPACE:
            return MESSAGES.physicalSsdDiskUsageHeader();
        case HDD_PHYSICAL_DISK_SPACE:
            return MESSAGES.physicalHddDiskUsageHeader();
        default:
            throw new IllegalStateException("Unknown resource type: "
                    + resourceType);
        }
    }
}

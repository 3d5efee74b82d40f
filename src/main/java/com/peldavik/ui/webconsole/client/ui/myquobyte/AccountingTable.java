/*
 * Shows the logged-in user's per-volume usage as a sortable table with columns for logical bytes,
 * physical bytes and file count, plus a totals row. Users with full MY_USAGE access can select
 * volumes with checkboxes. setData keeps only USER-type usages that have a volume id and usage,
 * builds one VolumeUsageEntry row per entry, caches rows by volume id and sums the totals that
 * createTotalRow reads. A single ListSelection is shared by the header select-all box and every
 * row box; each change updates both and fires selectionObservable. Row menu actions and menu open
 * or close events are re-published as AnalyzeFilesRequest and Boolean events.
 */
package com.peldavik.ui.webconsole.client.ui.myquobyte;

import com.google.common.collect.ImmutableMap;
import static com.peldavik.ui.shared.utils.Observable.createObservable;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.state.MyPeldavikPageState;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionKeys.OperationTypeTenantDomain;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeVolume;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.SelectionCheckBox;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.Table;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeFilesRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

public class AccountingTable extends Table {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("No usage")
        @Description("Message shown when no entries available.")
        String noUsage();

        @DefaultMessage("Volume")
        @Description("Header label")
        String volumeHeader();

        @DefaultMessage("Tenant")
        @Description("Header label")
        String tenantHeaderLabel();

        @DefaultMessage("Logical bytes")
        @Description("Header label")
        String logicalHeaderLabel();

        @DefaultMessage("Physical bytes")
        @Description("Header label")
        String physicalHeaderLabel();

        @DefaultMessage("File count")
        @Description("Header label")
        String filecountHeaderLabel();

        @DefaultMessage("Total")
        @Description("Header label")
        String total();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public interface Resources extends ClientBundle {
        @Source("css/AccountingTable.css")
        Css css();

        interface Css extends CssResource {
            String volumeEntry();

            String tenantEntry();

            String logicalEntry();

            String physicalEntry();

            String filecountEntry();

            String volumeEntryLong();
        }
    }

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    /**
     * Always notified with null. Subscribers read the selection back, for example through
     * getAnalyzeRequestForSelection.
     */
    private final Observable<Void> selectionObservable = createObservable();
    private final Observable<Boolean> menuOpenObservable = createObservable();
    private final Observable<AnalyzeFilesRequest> analyzeFilesRequestObservable = createObservable();
    static {
        CSS.ensureInjected();
    }

    /**
     * Rows keyed by volume id and rebuilt on every setData. If a second usage has the same volume
     * id, its row replaces the first in this map, but both rows are added to the table.
     */
    private Map<String, VolumeUsageEntry> entryCacheMap;
    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;
    private UserPrivileges userPrivileges;

    private ListSelection volumeSelection;

    private TableHeaderCellWidget selectionBoxTableHeader;
    /**
     * Running sums over the rows added by setData. They are reset to zero at the start of each
     * call, and the total row is built from them.
     */
    private long totalLogicalBytes;
    private long totalPhysicalBytes;
    private long totalFilecount;
    /**
     * Only ever ORed in setData and never reset, so once any call produced a row with a checkbox,
     * it stays true.
     */
    private boolean hasCheckbox;
    private SelectionCheckBox selectAllCheckBox;
    private TableHeaderCellWidget volumeHeaderCell;

    public AccountingTable(VolumeResolver volumeResolver, TenantResolver tenantResolver,
            UserPrivileges userPrivileges) {
        // The superclass constructor must already have run generateHeaders, the only place that
        // assigns selectionBoxTableHeader, selectAllCheckBox and volumeHeaderCell. Otherwise the
        // setVisible call below would throw.
        super(MyPeldavikPageState.DEFAULT_SORT_ACCOUNTING);

        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.userPrivileges = userPrivileges;

        this.entryCacheMap = new HashMap<>();
        this.volumeSelection = new ListSelection();

        selectionBoxTableHeader.setVisible(false);// initially the header checkbox is not needed
    }

    public HandlerRegistration addAnalyzeFileRequest(Observer<AnalyzeFilesRequest> observer) {
        return analyzeFilesRequestObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    public HandlerRegistration addSelectionObserver(Observer<Void> sortObserver) {
        return selectionObservable.registerObserver(sortObserver);
    }

    public void setData(List<EntityUsage> entityUsages, SortingCriteria sortingCriteria) {
        // Clears the inherited rows, then this class's cache and totals. volumeSelection is not
        // cleared; it receives the new id set below.
        super.reset();
        entryCacheMap.clear();
        totalLogicalBytes = 0;
        totalPhysicalBytes = 0;
        totalFilecount = 0;

        if (entityUsages != null && !entityUsages.isEmpty()) {
            // The first pass only collects ids, so the selection knows the full set before any row
            // asks isItemSelected. For example, usages for volumes a, b and a again give {a, b}.
            Set<String> volumeIds = new HashSet<>();
            for (EntityUsage entityUsage : entityUsages) {
                if (!hasUserVolumeUsage(entityUsage)) {
                    continue;
                }
                volumeIds.add(entityUsage.getEntity().getVolumeId());
            }

            volumeSelection.setData(ImmutableMap.of("volumes", volumeIds));
            // The header box takes the selection's overall state for the new id set.
            selectAllCheckBox.setValue(volumeSelection.getAllState());

            for (EntityUsage entityUsage : entityUsages) {
                if (!hasUserVolumeUsage(entityUsage)) {
                    continue;
                }
                String volumeId = entityUsage.getEntity().getVolumeId();
                // false marks an ordinary volume row; only createTotalRow passes true.
                VolumeUsageEntry entry = createRow(entityUsage, false);
                entryCacheMap.put(volumeId, entry);

                // Restores each row's checkbox from volumeSelection.
                entry.setSelected(volumeSelection.isItemSelected(volumeId));

                // Summed as long values. For example, rows with 100 and 250 logical bytes give a
                // total of 350.
                totalLogicalBytes += entry.getLogicalBytes();
                totalPhysicalBytes += entry.getPhysicalBytes();
                totalFilecount += entry.getFilecount();
                hasCheckbox |= entry.hasCheckBox();
                super.addRow(entry);
            }
        }
        // Recomputed after the rows exist. The select-all box appears only if some row has a
        // checkbox. The header cell appears, and the volume label gets the volumeEntry style, only
        // with full MY_USAGE access.
        selectAllCheckBox.setVisible(hasCheckbox);
        selectionBoxTableHeader.setVisible(hasAccessToSelection());
        volumeHeaderCell.getHeaderLabel().setStyleName(CSS.volumeEntry(), hasAccessToSelection());

        super.updateHeaderBySorting(sortingCriteria);

        super.updateTableElementVisibility(); // must be as last statement.
    }

    public void resetSelection() {
        // Clears every row and the header box, then notifies once so listeners see the empty
        // selection.
        setAllSelected(false);
        selectionObservable.notifyObservers(null);
    }

    public AnalyzeFilesRequest getAnalyzeRequestForSelection() {
        // If every volume is selected, the request covers all of the user's files instead of
        // listing each volume. If only some are selected, it is a per-volume query. If none are
        // selected, the method returns null, which callers have to handle.
        if (volumeSelection.isAllSelected()) {
            return AnalyzeFilesRequest.createQueryAllMyFilesRequest(
                    userPrivileges.getLoggedInUser());
        }

        Set<String> selectedIds = volumeSelection.getSelection();
        if (!selectedIds.isEmpty()) {
            return AnalyzeFilesRequest.createQueryMyVolumeFilesRequest(
                    userPrivileges.getLoggedInUser(), selectedIds);
        }
        return null;
    }

    public boolean hasCheckbox() {
        return hasCheckbox;
    }

    @Override
    protected void defineEmptyTableLabel(HTML label) {
        label.setText(MESSAGES.noUsage());
    }

    @Override
    protected List<TableHeaderCellWidget> generateHeaders() {
        List<TableHeaderCellWidget> headers = new ArrayList<>();
        // Created and assigned here because the superclass constructor builds the headers before
        // this class's constructor body runs.
        selectAllCheckBox = new SelectionCheckBox();
        selectAllCheckBox.getElement().getStyle().setMarginTop(3, Style.Unit.PX);
        selectAllCheckBox.addValueChangeHandler(new ValueChangeHandler<CheckboxState>() {
            @Override
            public void onValueChange(ValueChangeEvent<CheckboxState> event) {
                // Any state other than CHECKED deselects every row.
                setAllSelected(event.getValue() == CheckboxState.CHECKED);
                selectionObservable.notifyObservers(null);
            }
        });
        selectionBoxTableHeader = createHeaderCell(selectAllCheckBox);
        selectionBoxTableHeader.getElement().getStyle().setWidth(40.0, Style.Unit.PX);
        selectionBoxTableHeader.getElement().getStyle().setHeight(37.0, Style.Unit.PX);
        headers.add(selectionBoxTableHeader);
        // Run from the superclass constructor, where userPrivileges is still unassigned, so this
        // hides the cell. setData sets the visibility again once privileges are known.
        selectionBoxTableHeader.setVisible(hasAccessToSelection());

        volumeHeaderCell = createHeaderCell(MESSAGES.volumeHeader(),
                MyPeldavikPageState.SORTBY_VOLUME);
        volumeHeaderCell.addHeaderLabelStyle(CSS.volumeEntryLong());
        // setStyleName with a boolean adds volumeEntry when selection is available and removes it
        // otherwise. It sits alongside the volumeEntryLong style added just above.
        volumeHeaderCell.getHeaderLabel().setStyleName(CSS.volumeEntry(), hasAccessToSelection());
        headers.add(volumeHeaderCell);

        TableHeaderCellWidget tenantWidget = createHeaderCell(
                MESSAGES.tenantHeaderLabel(),
                MyPeldavikPageState.SORTBY_TENANT);
        tenantWidget.addHeaderLabelStyle(CSS.tenantEntry());
        headers.add(tenantWidget);

        TableHeaderCellWidget logicalDiskSpaceWidget = createHeaderCell(
                MESSAGES.logicalHeaderLabel(),
                MyPeldavikPageState.SORTBY_LOGICAL);
        logicalDiskSpaceWidget.addHeaderLabelStyle(CSS.logicalEntry());
        headers.add(logicalDiskSpaceWidget);

        TableHeaderCellWidget physicalDiskSpaceWidget = createHeaderCell(
                MESSAGES.physicalHeaderLabel(),
                MyPeldavikPageState.SORTBY_PHYSICAL);
        physicalDiskSpaceWidget.addHeaderLabelStyle(CSS.physicalEntry());
        headers.add(physicalDiskSpaceWidget);

        TableHeaderCellWidget fileCountWidget = createHeaderCell(
                MESSAGES.filecountHeaderLabel(),
                MyPeldavikPageState.SORTBY_FILECOUNT);
        fileCountWidget.addHeaderLabelStyle(CSS.filecountEntry());
        headers.add(fileCountWidget);

        return headers;
    }

    @Override
    protected Widget createTotalRow() {
        // Builds a made-up usage that carries the localized "Total" text in place of a volume id
        // and the three running sums. true marks it as the total row.
        return createRow(new EntityUsage.Builder()
                .entity(new Entity.Builder().volumeId(MESSAGES.total()).build())
                .addUsage(new AccountingResource.Builder()
                        .type(AccountingResource.Type.LOGICAL_DISK_SPACE).value(totalLogicalBytes)
                        .build())
                .addUsage(new AccountingResource.Builder()
                        .type(AccountingResource.Type.PHYSICAL_DISK_SPACE).value(totalPhysicalBytes)
                        .build())
                .addUsage(new AccountingResource.Builder()
                        .type(AccountingResource.Type.FILE_COUNT).value(totalFilecount).build())
                .build(), true);
    }

    /**
     * Updates the selection model, then every cached row, then the header box. It does not notify
     * selectionObservable; both callers do that afterwards.
     */
    protected void setAllSelected(boolean hasChecked) {
        volumeSelection.selectAll(hasChecked);
        for (Entry<String, VolumeUsageEntry> entry : entryCacheMap.entrySet()) {
            VolumeUsageEntry usageEntry = entry.getValue();
            usageEntry.setSelected(hasChecked);
        }
        selectAllCheckBox.setValue(CheckboxState.parse(hasChecked));
    }

    private VolumeUsageEntry createRow(EntityUsage entityUsage, boolean isTotal) {
        VolumeUsageEntry entry = new VolumeUsageEntry(entityUsage, volumeResolver,
                tenantResolver, this.userPrivileges, isTotal);
        // A row box change goes to the shared ListSelection, and the header box is then
        // recalculated from it so it matches the rows.
        entry.addSelectBoxObserver(new Observer<IdAndBoolean>() {
            @Override
            public void update(@Nullable IdAndBoolean idBoolean) {
                volumeSelection.selectItem(idBoolean.getId(), idBoolean.getValue());
                selectAllCheckBox.setValue(volumeSelection.getAllState());
                selectionObservable.notifyObservers(null);
            }
        });
        entry.addMenuActionObserver(new Observer<MenuKey>() {
            @Override
            public void update(@Nullable MenuKey key) {
                // Volume actions react only to ANALYZE_MY_VOLUME_FILES_QUERY, scoped to this row's
                // volume id. Tenant actions react only to ANALYZE_MY_TENANT_FILES_QUERY, which
                // asks for all of the user's files. Every other key is ignored.
                String operation = key.getKey();
                if (Tools.isInEnum(operation, OperationTypeVolume.class)) {
                    if (OperationTypeVolume
                            .valueOf(operation) == OperationTypeVolume.ANALYZE_MY_VOLUME_FILES_QUERY) {
                        analyzeFilesRequestObservable
                                .notifyObservers(AnalyzeFilesRequest.createQueryMyVolumeFilesRequest(
                                        userPrivileges.getLoggedInUser(),
                                        entityUsage.getEntity().getVolumeId()));
                    }
                } else if (Tools.isInEnum(operation, OperationTypeTenantDomain.class)) {
                    if (OperationTypeTenantDomain
                            .valueOf(
                                    operation) == OperationTypeTenantDomain.ANALYZE_MY_TENANT_FILES_QUERY) {
                        analyzeFilesRequestObservable
                                .notifyObservers(AnalyzeFilesRequest.createQueryAllMyFilesRequest(
                                        userPrivileges.getLoggedInUser()));
                    }
                }
            }
        });
        entry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(@Nullable Boolean isOpen) {
                // Forwards the row menu's open or closed flag unchanged to addMenuOpenObserver
                // subscribers.
                menuOpenObservable.notifyObservers(isOpen);
            }
        });
        return entry;
    }

    private boolean hasAccessToSelection() {
        // userPrivileges is null while the superclass constructor builds the headers, so this
        // returns false then.
        if (this.userPrivileges != null) {
            return this.userPrivileges.hasAccessToFeature(UiFeature.MY_USAGE, AccessType.FULL);
        }
        return false;
    }

    /**
     * Used by both passes in setData, so the id set and the built rows come from the same usages.
     * A usage qualifies only if it is non-null and its entity is of type USER with a non-empty
     * volume id, and hasUsage is true.
     */
    private static boolean hasUserVolumeUsage(EntityUsage entityUsage) {
        if (entityUsage == null || entityUsage.getEntity() == null) {
            return false;
        }

        if (entityUsage.getEntity().getType() != Entity.Type.USER) {
            return false;
        }

        if (Strings.isNullOrEmpty(entityUsage.getEntity().getVolumeId())) {
            return false;
        }

        return entityUsage.hasUsage();
    }
}

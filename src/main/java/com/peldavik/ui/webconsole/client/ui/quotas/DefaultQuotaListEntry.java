/*
 * Renders one row of default quota limits for a single consuming entity type. The row has a type
 * label, an any-target marker and eight value columns, plus a checkbox and burger menu when the
 * user may act on quotas. setData or setPlaceholderAndGetValue store a Quota and write formatted
 * values into the labels, and updateBytesFormat rewrites them later with another formatter.
 * Checkbox changes, menu choices and menu open/close are republished through three observables,
 * keyed by the quota fingerprint. Without a stored quota, a placeholder is built lazily from the
 * entity type and tenant id, so setTenantId should come first for non-tenant rows.
 */
package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.quotas.menu.QuotaActionEnabler;
import com.peldavik.ui.webconsole.client.ui.quotas.menu.QuotaActionKeys;
import com.peldavik.ui.webconsole.client.ui.quotas.menu.QuotaActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class DefaultQuotaListEntry extends Composite {
    //CSS
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once when the class loads, so the defaultQuotaRow and optionsGrid
        // names the constructor applies resolve to real rules.
        CSS.ensureInjected();
    }

    /**
     * Fires the row's quota fingerprint paired with the new checkbox state whenever the checkbox
     * value changes, including changes made through setSelected.
     */
    private Observable<IdAndBoolean> selectDefaultQuotaObservable = Observable.createObservable();
    /**
     * Fires the fingerprint paired with the chosen menu key; it can only fire when the menu
     * exists, which requires the quota privilege check to pass.
     */
    private final Observable<IdAndValue<MenuKey>> menuActionObservable = Observable.createObservable();
    /**
     * Fires true when the context menu opens and false when it closes.
     */
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();

    private String tenantId;
    /**
     * Null until setData, setPlaceholderAndGetValue or getAvailableQuotaOrGenerateNew assigns it;
     * setData can also store null, and then updateBytesFormat leaves the labels untouched.
     */
    private Quota quota;
    private ConsumingEntity.Type entityType;

    private Label typeLabel;
    /**
     * Stays null unless the privilege check in the constructor passes, which is why setSelected
     * tests it first.
     */
    @Nullable
    private CheckBox selectionBox;
    private Label defLogicalDiskQuotaLabel;
    private Label defPhysicalDiskQuotaLabel;
    private Label defFileQuotaLabel;
    private Label defVolumeQuotaLabel;

    private Label defLogicalSsdQuotaLabel;
    private Label defLogicalHddQuotaLabel;
    private Label defPhysicalSsdQuotaLabel;
    private Label defPhysicalHddQuotaLabel;

    /**
     * Column indexes in entryRow of each value label, recorded while building so setData can
     * toggle visibility per resource type.
     */
    private int defLogicalDiskQuotaLabelColumn;
    private int defLogicalSsdQuotaLabelColumn;
    private int defLogicalHddQuotaLabelColumn;
    private int defPhysicalDiskQuotaLabelColumn;
    private int defPhysicalSsdQuotaLabelColumn;
    private int defPhysicalHddQuotaLabelColumn;
    private int defFileQuotaLabelColumn;
    private int defVolumeQuotaLabelColumn;

    private EntryRow entryRow;

    public DefaultQuotaListEntry(final ConsumingEntity.Type entityType, 
            UserPrivileges privileges) {
        this.entityType = entityType;
        HorizontalPanel panel = new HorizontalPanel();
        panel.addStyleName(CSS.defaultQuotaRow());

        FlexTableExtended gridPanel = new FlexTableExtended(0);
        gridPanel.addStyleName(CSS.optionsGrid());
        panel.add(gridPanel);

        // Only users with FULL or LIMITED_ACTIONS access to quotas get the checkbox in cell (0,0)
        // and the menu in cell (0,1); for anyone else the grid stays empty and none of the three
        // observables ever fires.
        if (privileges.hasAccessToFeature(UserPrivileges.UiFeature.QUOTAS,
                UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.LIMITED_ACTIONS)) {
            this.selectionBox = new CheckBox();
            gridPanel.setWidget(0, 0, selectionBox);
            gridPanel.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT);
            selectionBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
                @Override
                public void onValueChange(ValueChangeEvent<Boolean> event) {
                    // Goes through the lazy getter so even a row without data reports a
                    // fingerprint; as a side effect the generated placeholder is stored in quota.
                    selectDefaultQuotaObservable.notifyObservers(
                            new IdAndBoolean(getAvailableQuotaOrGenerateNew().getQuotaFingerprint(), event.getValue()));
                }
            });
            final BurgerContextMenu menu = createContextMenu();
            menu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                @Override
                public void onValueChange(ValueChangeEvent<MenuKey> event) {
                    menuActionObservable
                            .notifyObservers(new IdAndValue<MenuKey>(getAvailableQuotaOrGenerateNew().getQuotaFingerprint(), event.getValue()));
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
                public void onClose(CloseEvent<Menu> closeEvent) {
                    menuOpenObservable.notifyObservers(false);
                }
            });
            gridPanel.setWidget(0, 1, menu);
            gridPanel.getCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_RIGHT);
        }

        EntryRow.Builder builder = new EntryRow.Builder();

        builder.setRowHeight(18);

        //ENTITY TYPE LABEL
        this.typeLabel = new Label(entityType.name());
        builder.addLabel(typeLabel, 70, 18, 16);

        //ANY OF TARGETS LABEL
        Label anyOfTargetsLabel = new Label(SharedMessages.MESSAGES.anySymbol());
        builder.addLabel(anyOfTargetsLabel, 312, 16, 0);

        //DEFAULT LOGICAL DISK QUOTA LABEL
        defLogicalDiskQuotaLabelColumn = builder.getColumnCount();
        defLogicalDiskQuotaLabel = new Label(SharedMessages.MESSAGES.noQuotaDefined());
        defLogicalDiskQuotaLabel.addStyleName(APPStyle.getCss().labelAlignCenter());
        builder.addLabel(defLogicalDiskQuotaLabel, 160, 16, 16);

        //DEFAULT LOGICAL SSD QUOTA LABEL
        defLogicalSsdQuotaLabelColumn = builder.getColumnCount();
        defLogicalSsdQuotaLabel = new Label(SharedMessages.MESSAGES.noQuotaDefined());
        defLogicalSsdQuotaLabel.addStyleName(APPStyle.getCss().labelAlignCenter());
        builder.addLabel(defLogicalSsdQuotaLabel, 160, 16, 16);

        //DEFAULT LOGICAL HDD QUOTA LABEL
        defLogicalHddQuotaLabelColumn = builder.getColumnCount();
        defLogicalHddQuotaLabel = new Label(SharedMessages.MESSAGES.noQuotaDefined());
        defLogicalHddQuotaLabel.addStyleName(APPStyle.getCss().labelAlignCenter());
        builder.addLabel(defLogicalHddQuotaLabel, 160, 16, 16);

        //DEFAULT PHYSICAL DISK QUOTA LABEL
        defPhysicalDiskQuotaLabelColumn = builder.getColumnCount();
        defPhysicalDiskQuotaLabel = new Label(SharedMessages.MESSAGES.noQuotaDefined());
        defPhysicalDiskQuotaLabel.addStyleName(APPStyle.getCss().labelAlignCenter());
        builder.addLabel(defPhysicalDiskQuotaLabel, 160, 16, 16);

        //DEFAULT PHYSICAL SSD QUOTA LABEL
        defPhysicalSsdQuotaLabelColumn = builder.getColumnCount();
        defPhysicalSsdQuotaLabel = new Label(SharedMessages.MESSAGES.noQuotaDefined());
        defPhysicalSsdQuotaLabel.addStyleName(APPStyle.getCss().labelAlignCenter());
        builder.addLabel(defPhysicalSsdQuotaLabel, 160, 16, 16);

        //DEFAULT PHYSICAL HDD QUOTA LABEL
        defPhysicalHddQuotaLabelColumn = builder.getColumnCount();
        defPhysicalHddQuotaLabel = new Label(SharedMessages.MESSAGES.noQuotaDefined());
        defPhysicalHddQuotaLabel.addStyleName(APPStyle.getCss().labelAlignCenter());
        builder.addLabel(defPhysicalHddQuotaLabel, 160, 16, 16);

        //DEFAULT FILE QUOTA LABEL
        defFileQuotaLabelColumn = builder.getColumnCount();
        this.defFileQuotaLabel = new Label(SharedMessages.MESSAGES.noQuotaDefined());
        defFileQuotaLabel.addStyleName(APPStyle.getCss().labelAlignCenter());
        builder.addLabel(defFileQuotaLabel, 160, 16, 16);

        //DEFAULT VOLUME QUOTA LABEL
        defVolumeQuotaLabelColumn = builder.getColumnCount();
        // Volume counts are shown only for tenant rows, so other entity types start with a blank
        // cell, which setDataByFormat keeps blank.
        String defaultText =
                (entityType == ConsumingEntity.Type.TENANT) ? SharedMessages.MESSAGES.noQuotaDefined() : "";
        this.defVolumeQuotaLabel = new Label(defaultText);
        defVolumeQuotaLabel.addStyleName(APPStyle.getCss().labelAlignCenter());
        builder.addLabel(defVolumeQuotaLabel, 160, 16, 16);

        this.entryRow = builder.build();
        panel.add(entryRow);

        // Composite requires initWidget to be called once, in the constructor, before the widget
        // is used; the outer panel becomes the wrapped widget.
        this.initWidget(panel);
    }

    public HandlerRegistration addSelectDefaultQuotaObserver(Observer<IdAndBoolean> observer) {
        return selectDefaultQuotaObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuActionObserver(Observer<IdAndValue<MenuKey>> observer) {
        return menuActionObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    /**
     * Read only when a placeholder quota is first generated for a non-tenant row, so setting it
     * after that does not change the already generated quota.
     */
    public void setTenantId(String tenantId) {
        this.tenantId=tenantId;
    }

    /**
     * Reuses the stored quota or builds a placeholder, renders it with the formatter and returns
     * it keyed by its fingerprint; column visibility is left as it was.
     */
    public IdAndValue<Quota> setPlaceholderAndGetValue(final NumberUnitFormatter formatter,
                                                       final Set<QuotaResource.Type> types) {
        this.quota = getAvailableQuotaOrGenerateNew();
        setDataByFormat(quota, formatter);
        return new IdAndValue<>(quota.getQuotaFingerprint(), quota);
    }

    /**
     * Shows a value column only when its resource type is in types, then renders the quota; for
     * example types {LOGICAL_DISK_SPACE, FILE_COUNT} leaves two of the eight value columns
     * visible. Visibility is updated before the null check in setDataByFormat, so a null quota
     * still hides columns but keeps the old label text.
     */
    public void setData(final Quota quota,
                        final NumberUnitFormatter formatter,
                        final Set<QuotaResource.Type> types) {
        this.quota = quota;
        entryRow.setVisible(defLogicalDiskQuotaLabelColumn, types.contains(QuotaResource.Type.LOGICAL_DISK_SPACE));
        entryRow.setVisible(defLogicalSsdQuotaLabelColumn, types.contains(QuotaResource.Type.SSD_LOGICAL_DISK_SPACE));
        entryRow.setVisible(defLogicalHddQuotaLabelColumn, types.contains(QuotaResource.Type.HDD_LOGICAL_DISK_SPACE));
        entryRow.setVisible(defPhysicalDiskQuotaLabelColumn, types.contains(QuotaResource.Type.PHYSICAL_DISK_SPACE));
        entryRow.setVisible(defPhysicalSsdQuotaLabelColumn, types.contains(QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE));
        entryRow.setVisible(defPhysicalHddQuotaLabelColumn, types.contains(QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE));
        entryRow.setVisible(defFileQuotaLabelColumn, types.contains(QuotaResource.Type.FILE_COUNT));
        entryRow.setVisible(defVolumeQuotaLabelColumn, types.contains(QuotaResource.Type.VOLUME_COUNT));
        setDataByFormat(quota, formatter);
    }

    /**
     * Passing true makes the GWT CheckBox fire a ValueChangeEvent when the value actually changes,
     * so programmatic selection also notifies the select observers; rows without a checkbox ignore
     * the call.
     */
    public void setSelected(boolean newValue) {
        if (selectionBox == null) {
            return;
        }

        selectionBox.setValue(newValue, true);
    }

    /**
     * Re-renders the stored quota with another formatter; does nothing while no quota is stored.
     */
    public void updateBytesFormat(NumberUnitFormatter formatter) {
        setDataByFormat(quota, formatter);
    }

    /**
     * Disk space values use the supplied formatter, while file and volume counts always use
     * getNumberJoinedFormat, so switching formats changes only the six disk columns. A resource
     * missing from the quota shows the no-quota message.
     */
    private void setDataByFormat(final Quota quota, NumberUnitFormatter formatter) {
        if (quota == null) {
            return;
        }
        QuotaResource logicalDiskQuota = quota.getQuota(QuotaResource.Type.LOGICAL_DISK_SPACE);
        defLogicalDiskQuotaLabel.setText((logicalDiskQuota == null) ?
                SharedMessages.MESSAGES.noQuotaDefined() :
                formatter.format(logicalDiskQuota.getValue()));

        QuotaResource logicalSsdQuota = quota.getQuota(QuotaResource.Type.SSD_LOGICAL_DISK_SPACE);
        defLogicalSsdQuotaLabel.setText((logicalSsdQuota == null) ?
                SharedMessages.MESSAGES.noQuotaDefined() :
                formatter.format(logicalSsdQuota.getValue()));

        QuotaResource logicalHddQuota = quota.getQuota(QuotaResource.Type.HDD_LOGICAL_DISK_SPACE);
        defLogicalHddQuotaLabel.setText((logicalHddQuota == null) ?
                SharedMessages.MESSAGES.noQuotaDefined() :
                formatter.format(logicalHddQuota.getValue()));

        QuotaResource physicalDiskQuota = quota.getQuota(QuotaResource.Type.PHYSICAL_DISK_SPACE);
        defPhysicalDiskQuotaLabel.setText((physicalDiskQuota == null) ?
                SharedMessages.MESSAGES.noQuotaDefined() :
                formatter.format(physicalDiskQuota.getValue()));

        QuotaResource physicalSsdQuota = quota.getQuota(QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE);
        defPhysicalSsdQuotaLabel.setText((physicalSsdQuota == null) ?
                SharedMessages.MESSAGES.noQuotaDefined() :
                formatter.format(physicalSsdQuota.getValue()));

        QuotaResource physicalHddQuota = quota.getQuota(QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE);
        defPhysicalHddQuotaLabel.setText((physicalHddQuota == null) ?
                SharedMessages.MESSAGES.noQuotaDefined() :
                formatter.format(physicalHddQuota.getValue()));

        QuotaResource defaultFileQuota = quota.getQuota(QuotaResource.Type.FILE_COUNT);
        defFileQuotaLabel.setText((defaultFileQuota == null) ?
                SharedMessages.MESSAGES.noQuotaDefined() :
                NumberUnitFormatter.getNumberJoinedFormat()
                        .format(defaultFileQuota.getValue()));

        // Keyed on the quota's own entity type rather than the row's entityType field; a
        // non-tenant quota always gets a blank volume cell.
        if (quota.getEntity().getEntityType() == ConsumingEntity.Type.TENANT) {
            QuotaResource defaultVolumeQuota = quota.getQuota(QuotaResource.Type.VOLUME_COUNT);
            defVolumeQuotaLabel.setText((defaultVolumeQuota == null) ?
                    SharedMessages.MESSAGES.noQuotaDefined() :
                    NumberUnitFormatter.getNumberJoinedFormat()
                            .format(defaultVolumeQuota.getValue()));
        } else {
            defVolumeQuotaLabel.setText("");
        }
    }

    /**
     * Menu entries come from an enabler built for this row's quota, generated through the lazy
     * getter: edit is enabled only for a single non-tenant selection, delete for a non-tenant
     * selection that is not only derived ones.
     */
    private BurgerContextMenu createContextMenu() {
        return new BurgerContextMenu(false) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                QuotaActionEnabler enabler =
                        QuotaActionEnabler.getEnabler(getAvailableQuotaOrGenerateNew().getQuotaFingerprint(),
                                getAvailableQuotaOrGenerateNew());

                List<MenuEntry> menuItems = Lists.newArrayList();
                menuItems.add(new MenuEntry(QuotaActionKeys.OperationTypeQuota.EDIT_NON_TENANT,
                        QuotaActionProcessor.MESSAGES.editDefaultQuotaItem()
                                + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasSingleNonTenantSelection()));
                menuItems.add(new MenuEntry(QuotaActionKeys.OperationTypeQuota.DELETE_NON_TENANT,
                        QuotaActionProcessor.MESSAGES.deleteDefaultQuota()
                                + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasNonTenantSelection() && !enabler.hasOnlyDerivedNonTenantSelection()));

                return menuItems;
            }
        };
    }

    /**
     * Lazily creates and stores a quota built with only an entity, whose type is the row's entity
     * type and which carries tenantId only for non-tenant types. Later calls return that same
     * object until quota is replaced.
     */
    private Quota getAvailableQuotaOrGenerateNew() {
        if (quota == null) {
            ConsumingEntity.Builder entityBuilder = new ConsumingEntity.Builder();
            entityBuilder.entityType(entityType);
            if (entityType != ConsumingEntity.Type.TENANT) {
                entityBuilder.tenantId(tenantId);
            }
            this.quota = new Quota.Builder()
                    .entity(entityBuilder.build())
                    .build();

        }
        return quota;
    }

    /**
     * ClientBundle whose stylesheet supplies the two class names applied to the row panel and the
     * options grid.
     */
    public interface Resources extends ClientBundle {
        @Source("css/DefaultQuotaListEntry.css")
        Css css();

        interface Css extends CssResource {
            String defaultQuotaRow();

            String optionsGrid();
        }
    }
}

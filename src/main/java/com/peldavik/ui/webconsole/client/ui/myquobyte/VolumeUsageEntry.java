/*
 * Builds one table row with a volume's usage: the resolved volume name, the tenant name, the
 * logical and physical byte counts, and the file count. A checkbox and a context menu come first
 * when the user has full access to the usage feature. Widget events are passed on through three
 * Observable fields, so a containing list can react to selection, menu actions and menu opening
 * without holding the widgets. The raw usage numbers are kept in fields for callers to read. The
 * total flag marks a summary row, whose checkbox and menu are created but kept hidden and get no
 * handlers.
 */
package com.peldavik.ui.webconsole.client.ui.myquobyte;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionKeys;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class VolumeUsageEntry extends Composite {

    /**
     * Fires with the volume id and the new checked state only when the user toggles the checkbox;
     * calling setSelected does not fire it.
     */
    private final Observable<IdAndBoolean> selectBoxObservable = Observable.createObservable();
    private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
    /**
     * Receives true when the menu opens and false when it closes, so a listener can follow whether
     * the menu is showing.
     */
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    private final SimplePanel container = new SimplePanel();
    /**
     * Stays null when the user lacks full access to the usage feature, so every use must check for
     * null first, as setSelected and hasCheckBox do.
     */
    private CheckBox selectBox;
    private long logicalBytes;
    private long physicalBytes;
    private long filecount;

    public VolumeUsageEntry(@Nonnull EntityUsage userUsage, VolumeResolver volumeResolver,
            TenantResolver tenantResolver, UserPrivileges privileges, boolean total) {
        final EntryRow.Builder builder = new EntryRow.Builder();

        // Width in pixels of the volume name column when no checkbox or menu comes before it.
        int volumeLeft = 269;

        if (privileges.hasAccessToFeature(UserPrivileges.UiFeature.MY_USAGE, UserPrivileges.AccessType.FULL)) {
            // The volume column shrinks to make room for the checkbox and the menu
            volumeLeft = 216;

            selectBox = new CheckBox();
            selectBox.getElement().getStyle().setMarginTop(1, Style.Unit.PX);
            // A total row gets no listener, so ticking its checkbox would neither highlight the
            // row nor notify observers.
            if (!total) {
                selectBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

                    @Override
                    public void onValueChange(ValueChangeEvent<Boolean> event) {
                        // The row is highlighted before observers are told. setSelected passes
                        // false to setValue, so this call does not raise a second value change
                        // event.
                        setSelected(event.getValue());
                        selectBoxObservable.notifyObservers(new IdAndBoolean(
                                userUsage.getEntity().getVolumeId(), event.getValue()));
                    }
                });
            }
            // Shown only with query engine access and never on a total row; hasCheckBox reports
            // this visibility.
            selectBox.setVisible(privileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_QUERY_ENGINE)
                    && !total);
            builder.addWidget(selectBox, 16, 8, 0);

            // The menu's entry depends on total, so it is built for the row type before the
            // handlers are attached.
            BurgerContextMenu menu = createContextMenu(total);
            menu.getElement().getStyle().setMarginTop(1, Style.Unit.PX);
            if (!total) {
                menu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {

                    @Override
                    public void onValueChange(ValueChangeEvent<MenuKey> event) {
                        menuActionObservable.notifyObservers(event.getValue());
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
            }
            menu.setVisible(privileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_QUERY_ENGINE) && !total);
            builder.addWidget(menu, 16, 6, 8);
        }

        // Falls back to the raw volume id when the resolver gives a null or empty name, so the
        // label is never blank for a known id.
        String volumeName = volumeResolver.getVolumeName(userUsage.getEntity().getVolumeId());
        if (Strings.isNullOrEmpty(volumeName)) {
            volumeName = userUsage.getEntity().getVolumeId();
        }
        builder.addTableLabel(new Label(volumeName), volumeLeft, 8, 8);

        String tenantName = VolumeUtils.determineTenantNameOrReturnId(
                userUsage.getEntity().getTenantId(), tenantResolver);
        // A null tenant name is shown as an empty label.
        builder.addTableLabel(new Label(tenantName == null ? "" : tenantName), 270, 8, 8);

        // The raw count is stored before formatting, so getLogicalBytes returns the number rather
        // than the displayed text.
        logicalBytes = userUsage.getUsage(AccountingResource.Type.LOGICAL_DISK_SPACE);
        Label logicalLabel = new Label(NumberUnitFormatter.getDecimalBytesFormat().format(
                logicalBytes));
        logicalLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        builder.addTableLabel(logicalLabel,
                106, 8, 8);

        physicalBytes = userUsage.getUsage(AccountingResource.Type.PHYSICAL_DISK_SPACE);
        Label physicalLabel = new Label(NumberUnitFormatter.getDecimalBytesFormat().format(
                physicalBytes));
        physicalLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        builder.addTableLabel(physicalLabel,
                106, 8, 8);

        // The file count uses the grouped number format instead of the byte-unit format used by
        // the two size columns.
        filecount = userUsage.getUsage(AccountingResource.Type.FILE_COUNT);
        Label filecountLabel = new Label(NumberUnitFormatter.getNumberJoinedFormat().format(
                filecount));
        filecountLabel.addStyleName(APPStyle.getCss().labelAlignRight());
        builder.addTableLabel(filecountLabel,
                106, 8, 8);

        EntryRow row = builder.build();
        container.add(row);

        // Must come last, after the row is in the container, because the Composite wraps the
        // container as its widget.
        initWidget(container);
    }
    
    public HandlerRegistration addSelectBoxObserver(Observer<IdAndBoolean> observer) {
        return this.selectBoxObservable.registerObserver(observer);
    }
    
    public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
        return this.menuActionObservable.registerObserver(observer);
    }
    
    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return this.menuOpenObservable.registerObserver(observer);
    }
    
    /**
     * Sets the checkbox without firing a value change event, then sets or clears the row
     * background to match. Does nothing when no checkbox exists, for example when the user has no
     * full access.
     */
    public void setSelected(boolean isSelected) {
        if (selectBox == null) {
            return;
        }
        selectBox.setValue(isSelected, false);
        if (isSelected) {
            getElement().getStyle().setBackgroundColor(APPStyle.getCss().selectedRowColor());
        } else {
            getElement().getStyle().clearBackgroundColor();
        }
    }
    
    public long getLogicalBytes() {
        return logicalBytes;
    }
    
    public long getPhysicalBytes() {
        return physicalBytes;
    }
    
    public long getFilecount() {
        return filecount;
    }
    
    /**
     * True only when the checkbox was created and is visible. That needs full usage access and
     * query engine access, and the row must not be a total row.
     */
    public boolean hasCheckBox() {
        return selectBox != null && selectBox.isVisible();
    }

    /**
     * The anonymous menu builds its entries in generateMenuEntries. It always returns exactly one
     * entry: the tenant-wide "Analyze all my files" action for a total row, otherwise the
     * per-volume "Analyze my files" action.
     */
    private BurgerContextMenu createContextMenu(final boolean total) {
        return new BurgerContextMenu(false) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                List<MenuEntry> list = new ArrayList<>();
                if (total) {
                    list.add(new MenuEntry(
                            TenantActionKeys.OperationTypeTenantDomain.ANALYZE_MY_TENANT_FILES_QUERY,
                            "Analyze all my files" + SharedMessages.MESSAGES.elipsis(), true));
                } else {
                    list.add(new MenuEntry(
                            VolumeActionKeys.OperationTypeVolume.ANALYZE_MY_VOLUME_FILES_QUERY,
                            "Analyze my files" + SharedMessages.MESSAGES.elipsis(), true));
                }
                return list;
            }
        };
    }
}

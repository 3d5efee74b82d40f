/*
 * Renders one collapsible group header in the device list for devices grouped by a
 * DeviceHardwareType: a name label, a summary widget and an options box holding an expand button,
 * a selection checkbox and a context menu. The fields set in createGroupRow and createOptionsBox
 * are used right after super(...) returns, so the superclass constructor must call those
 * factories. User actions go out through the inherited observables for expand, selection, menu
 * action and menu open. The owning list pushes state back in through setGroupExpanded,
 * setGroupSelected and setSummary. Which controls respond depends on the user's DEVICES access
 * level.
 */
package com.peldavik.ui.webconsole.client.ui.devices.group;

import com.google.common.collect.Lists;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.ui.devices.GroupSummary;
import com.peldavik.ui.webconsole.client.ui.devices.GroupSummaryWidget;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeDeviceService;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.AbstractGroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceGroupType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceHardwareType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;

import java.util.List;

public class DeviceListGroupByMediaType extends AbstractGroupingContainer<DeviceDescriptor> {
    /**
     * These widget fields are assigned by the factory methods during super(...). Adding an
     * initializer such as = null would make Java run it after the superclass constructor and
     * discard the widgets already built.
     */
    private Label mediaNameLabel;
    private GroupSummaryWidget summaryWidget;
    private OptionsBox deviceOptionsBox;
    /**
     * Last value passed to setSummary, kept so that setGroupExpanded can redraw it with the new
     * expanded flag. It is null until setSummary first runs.
     */
    private GroupSummary summary;


    public DeviceListGroupByMediaType(final String groupId, DeviceHardwareType groupLabel, final boolean expanded, UserPrivileges userPrivileges) {
        super(groupId, expanded, userPrivileges);

        // The label already exists at this point because super(...) ran createGroupRow. It shows
        // the display name of the hardware type.
        mediaNameLabel.setText(groupLabel.getName());

        // The button is enabled only for users who pass hasExpandAccess. Its value reflects
        // groupExpanded as held by the superclass.
        deviceOptionsBox.enableExpandButton(hasExpandAccess());
        deviceOptionsBox.setExpandButtonValue(groupExpanded);
    }

    /**
     * Stores the summary and redraws it at once, passing the current expanded state along with it.
     */
    public void setSummary(GroupSummary summary) {
        this.summary = summary;
        this.summaryWidget.setSummary(summary, isGroupExpanded());
    }

    /**
     * Applies an expansion change that comes from outside. The superclass updates the panel first,
     * then the expand button and summary widget are brought in line with the resulting
     * groupExpanded. The summary passed may still be null if setSummary has not run yet.
     */
    @Override
    public void setGroupExpanded(Boolean expanded) {
        super.setGroupPanelExpanded(expanded);

        deviceOptionsBox.enableExpandButton(hasExpandAccess());
        deviceOptionsBox.setExpandButtonValue(groupExpanded);

        summaryWidget.setSummary(summary, isGroupExpanded());
    }

    /**
     * Whether the box is enabled is checked again on each call, so the value is shown even when
     * hasSelectionAccess fails.
     */
    @Override
    public void setGroupSelected(CheckboxState value) {
        deviceOptionsBox.enableSelectionBox(hasSelectionAccess());
        deviceOptionsBox.setSelectionBoxValue(value);
    }

    /**
     * Each observer is attached only when its access check passes. For a READONLY user this box
     * therefore forwards only expand changes, and it forwards no selection or menu events.
     */
    @Override
    protected Widget createOptionsBox() {
        deviceOptionsBox = new OptionsBox();

        if (hasExpandAccess()) {
            deviceOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean param) {
                    expandGroupPanelObservable.notifyObservers(param);
                }
            });
        }

        if (hasSelectionAccess()) {
            deviceOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean param) {
                    groupSelectedObservable.notifyObservers(param);
                }
            });
        }

        if (hasMenuAccess()) {
            final BurgerContextMenu menu = createContextMenu();
            menu.addStyleName(APPStyle.getCss().rowContextMenu());
            menu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                @Override
                public void onValueChange(ValueChangeEvent<MenuKey> selectedValue) {
                    // The chosen key is published together with this group's id, so listeners know
                    // which group the action targets.
                    menuActionObservable.notifyObservers(new IdAndValue<>(groupId, selectedValue.getValue()) );

                }
            });
            // Menu open and close are reported as true and false on menuOpenObservable, which lets
            // listeners track whether the menu is showing.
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
            deviceOptionsBox.setActionWidget(menu);
        }
        return deviceOptionsBox;
    }

    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder groupRowBuilder = new GroupRow.Builder();

        // A click anywhere on the group panel simulates a click on the expand button. The row then
        // toggles through the same access-dependent wiring set up in createOptionsBox.
        addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void param) {
                deviceOptionsBox.fireClickExpandButton();
            }
        });

        mediaNameLabel = new Label();
        groupRowBuilder.addHeaderLabel(mediaNameLabel, 500, 0, 16);

        // Sized to the builder's data row height and configured for the
        // MEDIA_TYPE_NO_DECOMMISSIONED grouping.
        summaryWidget = new GroupSummaryWidget(DeviceGroupType.MEDIA_TYPE_NO_DECOMMISSIONED, groupRowBuilder.getDataRowHeight());
        groupRowBuilder.getDataRowBuilder().addWidget(summaryWidget, null , 0, 16);

        return groupRowBuilder.build();
    }

    @Override
    protected Widget createDetailsWidget() {
        return null;
    }

    private BurgerContextMenu createContextMenu() {
        BurgerContextMenu burgerContextMenu = new BurgerContextMenu(false) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                List<MenuEntry> menuEntries = Lists.newArrayList();
                // The third argument is false when groupId is the literal "not registered" or
                // equals DeviceStatus.DECOMMISSIONED.name(), and true for any other id. For
                // example, a groupId of "DECOMMISSIONED" gives false.
                menuEntries.add(new MenuEntry(OperationTypeDeviceService.GO_TO_SERVICES, DeviceActionProcessor.MESSAGES.goToServices(), !groupId.equals("not registered") && !groupId.equals(DeviceStatus.DECOMMISSIONED.name())));

                return menuEntries;
            }
        };

        return burgerContextMenu;
    }

    /**
     * Expanding accepts DEVICES access at FULL, LIMITED_ACTIONS or READONLY. The two checks below
     * list fewer levels each, and the menu accepts only FULL.
     */
    private boolean hasExpandAccess() {
        return userPrivileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL, AccessType.LIMITED_ACTIONS, AccessType.READONLY);
    }

    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL, AccessType.LIMITED_ACTIONS);
    }

    private boolean hasMenuAccess() {
        return userPrivileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL);
    }
}

/*
 * Renders one collapsible device group for a single status group inside the grouped device list.
 * The header shows a status-specific instruction text and a summary widget, and an options box
 * holds the expand button and selection box. The fields set by createOptionsBox and createGroupRow
 * are used right after super(), so the code relies on the superclass constructor having called
 * those factories. User actions leave through inherited observables: expand-button and group-row
 * clicks go to expandGroupPanelObservable, selection to groupSelectedObservable, and the format
 * action for unformatted devices to menuActionObservable. Incoming state arrives through
 * setSummary, setGroupExpanded and setGroupSelected, and the stored summary is redrawn whenever
 * the expansion state changes.
 */
package com.peldavik.ui.webconsole.client.ui.devices.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.devices.GroupSummary;
import com.peldavik.ui.webconsole.client.ui.devices.GroupSummaryWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.AbstractGroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

public class DeviceListGroupByStatus
    extends AbstractGroupingContainer<DeviceDescriptor> {

    public interface WidgetMessages extends Messages {

        @DefaultMessage("DECOMMISSIONED devices")
        String decommissioned();

        @DefaultMessage("Ready for removal: use locate LED to find device and remove from server")
        String decommissionedEmptyAvailable();

        @DefaultMessage("Decommissioned device may still contain data: run REGENERATE on device")
        String decommissionedNotEmpty();

        @DefaultMessage("Defective devices that are currently handled by tasks: wait for tasks to complete")
        String defectiveRunningDrainOrRegenerate();

        @DefaultMessage("Defective devices with referenced data: please REGENERATE device or wait for Health Manager!")
        String defective();
        
        @DefaultMessage("Defective, empty devices: ready for RMA")
        String defectiveEmpty();

        @DefaultMessage("Empty device: please eject or set mode to ONLINE!")
        String notOnlineEmptyUndefective();
        
        @DefaultMessage("Temporarily OFFLINE due to running task")
        String offlineDueToRunningTask();
        
        @DefaultMessage("Temporarily OFFLINE devices: please set mode to ONLINE again!")
        String offlineUndefective();
        
        @DefaultMessage("ONLINE available devices")
        String onlineAvailableUndefective();

        @DefaultMessage("Empty devices")
        String onlineEmptyUndefective();
        
        @DefaultMessage("Unavailable devices: please make sure corresponding service type is running and device is mounted!")
        String onlineUnavailableUndefective();
        
        @DefaultMessage("Devices being emptied (REGENERATE/DRAIN)")
        String regenerateDrainUndefective();
        
        /**
         * Ends with a colon because it is only used for full-access users, where the clickable
         * format label follows it in the title grid.
         */
        @DefaultMessage("Unformatted devices:")
        String unformatted();
        
        @DefaultMessage("Unformatted devices: turn into a Peldavik device via Make Peldavik device!")
        String unformattedReadOnly();
        
        @DefaultMessage("Device to be drained, but no task running: check status of any running DRAIN task or start a DRAIN task")
        String drainNotEmptyNotRunning();
        
        @DefaultMessage("Draining device: wait for task to complete")
        String drainNotEmptyRunning();
        
        @DefaultMessage("Redundancy to be regenerated, but no task running: check status of any running REGENERATE task or start a REGENERATE task")
        String regenerateNotEmptyNotRunning();
        
        @DefaultMessage("Regenerating redundancy: wait for task to complete")
        String regenerateNotEmptyRunning();
        
        @DefaultMessage("Empty devices that still contain files with errors: process file error list")
        String notEmptyButOnlyFileErrors();

        @DefaultMessage("Unmounted devices: please mount them or remove from the server")
        String unmountedAvailable();

        @DefaultMessage("Making Peldavik device: wait for task to complete")
        String makeDeviceRunning();
    }

    /** CssResource for this widget */
    public interface Resources extends ClientBundle {
        
        /**
         * The path is resolved relative to this interface's package, so moving the class means
         * updating this reference to the stylesheet.
         */
        @Source("../css/DeviceListGroupEntry.css")
        DeviceListGroupByStatus.Resources.Css css();
        
        interface Css extends CssResource {
            
            String summariesTable();
            
        }
    }

    /**
     * Header content as a one-row table: cell (0,0) holds the title label and cell (0,1) an
     * optional action widget, so the action sits to the right of the text.
     */
    static class GroupTitleWidget extends Composite {
        
        public FlexTableExtended grid = new FlexTableExtended(0);
        
        public GroupTitleWidget() {
            initWidget(grid);
        }
        
        /**
         * Each call builds a new Label and replaces whatever occupied cell (0,0), so repeated
         * calls do not stack labels.
         */
        public void setText(String text) {
            Label label = new Label(text);
            grid.setWidget(0, 0, label);
        }
        
        public void setActionWidget(Widget widget) {
            // The left margin, taken in pixels from the shared app stylesheet, separates the
            // action widget from the title text in the first cell.
            widget.getElement().getStyle().setMarginLeft(
                APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
            grid.setWidget(0, 1, widget);
        }
    }

    /**
     * Messages and the CSS bundle are static, so all group instances share one generated
     * implementation.
     */
    private static final WidgetMessages MESSAGES
        = GWT.create(WidgetMessages.class);

    /** CSS resource for this widget */
    private static final DeviceListGroupByStatus.Resources RES
        = GWT.create(DeviceListGroupByStatus.Resources.class);
    static private final DeviceListGroupByStatus.Resources.Css CSS = RES.css();

    // Inject resources
    static {
        // Runs once when the class is initialized, so the stylesheet is in the page before any
        // instance renders.
        CSS.ensureInjected();
    }
    
    /**
     * These four fields must stay without initializers: createOptionsBox and createGroupRow assign
     * them while the superclass constructor is still running, and an initializer such as = null
     * would run after super() and wipe those values.
     */
    private OptionsBox deviceOptionsBox;
    private GroupTitleWidget groupTitleWidget;
    private GroupSummaryWidget statusSummaryWidget;
    /**
     * Last summary passed to setSummary, kept so setGroupExpanded can redraw it for the new
     * expansion state; it is null until setSummary is first called.
     */
    private GroupSummary summary;

    public DeviceListGroupByStatus(String groupId,
                                   DeviceDescriptor.StatusGroup group,
                                   boolean initiallyExpanded,
                                   UserPrivileges privileges) {
        super(groupId, initiallyExpanded, privileges);
        // Needs groupTitleWidget to exist already, which holds only if createGroupRow ran inside
        // super(). A status group without a case in the switch throws IllegalStateException here,
        // so construction fails.
        setupGrooupTitleWidget(group);
        
        // set expand button properties
        deviceOptionsBox.enableExpandButton(hasExpandAccess());
        // The button starts from the inherited groupExpanded value, which the superclass set from
        // initiallyExpanded.
        deviceOptionsBox.setExpandButtonValue(groupExpanded);
    }

    public void setSummary(GroupSummary summary) {
        this.summary = summary;
        // GroupSummaryWidget takes the expansion state along with the summary, so the current
        // state is passed on every update.
        statusSummaryWidget.setSummary(summary, isGroupExpanded());
    }

    @Override
    public void setGroupExpanded(Boolean expanded) {
        // The panel is updated first so that groupExpanded and isGroupExpanded already hold the
        // new state when the button and summary are redrawn from them.
        super.setGroupPanelExpanded(expanded);
        // set expand button properties
        deviceOptionsBox.enableExpandButton(hasExpandAccess());
        deviceOptionsBox.setExpandButtonValue(groupExpanded);
        statusSummaryWidget.setSummary(summary, isGroupExpanded());
    }

    @Override
    public void setGroupSelected(CheckboxState state) {
        // set selection properties
        deviceOptionsBox.enableSelectionBox(hasSelectionAccess());
        // Access is checked again on each call, and the box receives the state whether or not it
        // was enabled.
        deviceOptionsBox.setSelectionBoxValue(state);
    }

    @Override
    protected Widget createOptionsBox() {
        // Kept in a field because the constructor, the setters and the group-row click observer
        // all use this box later.
        deviceOptionsBox = new OptionsBox();
        // only add observers if button is available
        if (hasExpandAccess()) {
            deviceOptionsBox
                .addExpandButtonValueObserver(new Observer<Boolean>() {
                    @Override
                    public void update(Boolean expanded) {
                        expandGroupPanelObservable.notifyObservers(expanded);
                    }
                });
        }
        // only add observers if box is available
        if (hasSelectionAccess()) {
            deviceOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean selected) {
                    groupSelectedObservable.notifyObservers(selected);
                }
            });
        }
        return deviceOptionsBox;
    }

    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder builder = new GroupRow.Builder();
        // clicking the group row acts like clicking the expand button
        addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                // Routing row clicks through the expand button gives both paths one toggle and the
                // same access check.
                deviceOptionsBox.fireClickExpandButton();
            }
        });
        // Created empty here; the constructor fills in its text through setupGrooupTitleWidget
        // once super() returns.
        groupTitleWidget = new GroupTitleWidget();
        builder.addHeaderLabel(groupTitleWidget, null, 0, 16);
        // The summary is built for the STATUS grouping type and sized to the builder's data row
        // height.
        statusSummaryWidget = new GroupSummaryWidget(
            DeviceDescriptor.DeviceGroupType.STATUS,
            builder.getDataRowHeight());
        builder.getDataRowBuilder().addWidget(statusSummaryWidget, null, 0, 16);
        return builder.build();
    }

    @Override
    protected Widget createDetailsWidget() {
        // this group has no details to show
        return null;
    }

    /**
     * Maps each status group to its title text. Every case returns, and a StatusGroup value with
     * no case falls to default and throws, so new enum values need a case here.
     */
    private void setupGrooupTitleWidget(DeviceDescriptor.StatusGroup statusGroup) {
        switch (statusGroup) {
        case DECOMMISSIONED:
            groupTitleWidget.setText(MESSAGES.decommissioned());
            return;
        case DECOMMISSIONED_EMPTY_AVAILABLE:
            groupTitleWidget.setText(MESSAGES.decommissionedEmptyAvailable());
            return;
        case DECOMMISSIONED_NOT_EMPTY:
            groupTitleWidget.setText(MESSAGES.decommissionedNotEmpty());
            return;
        case DEFECTIVE:
            groupTitleWidget.setText(MESSAGES.defective());
            return;
        case DEFECTIVE_RUNNING_DRAIN_OR_REGENERATE:
            groupTitleWidget.setText(MESSAGES.defectiveRunningDrainOrRegenerate());
            return;
        case DEFECTIVE_EMPTY:
            groupTitleWidget.setText(MESSAGES.defectiveEmpty());
            return;
        case UNMOUNTED_AVAILABLE:
            groupTitleWidget.setText(MESSAGES.unmountedAvailable());
            return;
        case NOT_ONLINE_EMPTY_UNDEFECTIVE:
            groupTitleWidget.setText(MESSAGES.notOnlineEmptyUndefective());
            return;
        case OFFLINE_DUE_TO_RUNNING_TASK:
            groupTitleWidget.setText(MESSAGES.offlineDueToRunningTask());
            return;
        case OFFLINE_UNDEFECTIVE:
            groupTitleWidget.setText(MESSAGES.offlineUndefective());
            return;
        case ONLINE_AVAILABLE_UNDEFECTIVE:
            groupTitleWidget.setText(MESSAGES.onlineAvailableUndefective());
            return;
        case ONLINE_EMPTY_UNDEFECTIVE:
            groupTitleWidget.setText(MESSAGES.onlineEmptyUndefective());
            return;
        case ONLINE_UNAVAILABLE_UNDEFECTIVE:
            groupTitleWidget.setText(MESSAGES.onlineUnavailableUndefective());
            return;
        case DRAIN_UNDEFECTIVE_NOT_EMPTY_NOT_RUNNING:
            groupTitleWidget.setText(MESSAGES.drainNotEmptyNotRunning());
            return;
        case DRAIN_UNDEFECTIVE_NOT_EMPTY_RUNNING:
            groupTitleWidget.setText(MESSAGES.drainNotEmptyRunning());
            return;
        case REGENERATE_UNDEFECTIVE_NOT_EMPTY_NOT_RUNNING:
            groupTitleWidget.setText(MESSAGES.regenerateNotEmptyNotRunning());
            return;
        case REGENERATE_UNDEFECTIVE_NOT_EMPTY_RUNNING:
            groupTitleWidget.setText(MESSAGES.regenerateNotEmptyRunning());
            return;
        case REGENERATED_DRAINED_DECOMMISSIONED_NOT_EMPTY_BUT_ONLY_FILE_ERRORS:
            groupTitleWidget.setText(MESSAGES.notEmptyButOnlyFileErrors());
            return;
        case UNFORMATTED_RUNNING:
            groupTitleWidget.setText(MESSAGES.makeDeviceRunning());
            return;
        case UNFORMATTED:
            // Only users with FULL device access get the clickable format action; everyone else
            // sees the read-only title, which names the make-device command instead.
            if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.DEVICES,
                UserPrivileges.AccessType.FULL)) {
                groupTitleWidget.setText(MESSAGES.unformatted());
                // Add "Make Peldavik device for all unformatted devices"
                // action to the group
                Label label = new Label(
                    "click to format all unformatted devices");
                label.addStyleName(APPStyle.getCss().clickableLabel());
                label.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        // stopPropagation keeps the click from bubbling to enclosing elements, and
                        // preventDefault suppresses the browser's default action, so only the
                        // format action is triggered.
                        event.stopPropagation();
                        event.preventDefault();
                        // Emits the pair (groupId, MAKE_DEVICE), so observers of
                        // menuActionObservable can tell which group requested the make-device
                        // task.
                        menuActionObservable
                            .notifyObservers(new IdAndValue<>
                                (groupId, TaskActionKeys.OperationTypeTask.MAKE_DEVICE));
                    }
                });
                groupTitleWidget.setActionWidget(label);
            } else {
                groupTitleWidget.setText(MESSAGES.unformattedReadOnly());
            }
            return;
        default:
            throw new IllegalStateException(
                "Unknown device status group: " + statusGroup);
        }
    }

    /**
     * True for FULL, LIMITED_ACTIONS or READONLY access to DEVICES. This single check decides both
     * whether the expand observer is wired and whether the button is enabled.
     */
    private boolean hasExpandAccess() {
        // we have expand access if the user has any access to the devices
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.DEVICES,
            UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.LIMITED_ACTIONS,
            UserPrivileges.AccessType.READONLY);
    }

    /**
     * READONLY is left out, so read-only users can expand the group but cannot select it.
     */
    private boolean hasSelectionAccess() {
        // we have selection access if the user has full or limited access
        // to the devices
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.DEVICES,
            UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.LIMITED_ACTIONS);
    }

}

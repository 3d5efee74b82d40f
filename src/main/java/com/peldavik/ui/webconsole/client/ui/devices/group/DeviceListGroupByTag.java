/*
 * Renders one collapsible device group for a tag group: the header shows the tag group name and a
 * tag-group summary, and an options box holds the expand button and selection box. It follows the
 * same pattern as the status grouping. The fields set by createOptionsBox and createGroupRow are
 * used right after super(), so this code relies on the superclass constructor having called them.
 * Expand, row and selection clicks leave through the inherited expandGroupPanelObservable and
 * groupSelectedObservable. The stored summary is redrawn whenever setGroupExpanded changes the
 * state.
 */
package com.peldavik.ui.webconsole.client.ui.devices.group;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.devices.GroupSummary;
import com.peldavik.ui.webconsole.client.ui.devices.GroupSummaryWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.AbstractGroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

public class DeviceListGroupByTag
    extends AbstractGroupingContainer<DeviceDescriptor> {

    /**
     * No initializers, because these are assigned during super(), and an initializer would run
     * afterwards and reset them.
     */
    private OptionsBox deviceOptionsBox;
    private Label tagGroupNameLabel;
    private GroupSummaryWidget tagGroupSummaryWidget;
    private GroupSummary summary;

    public DeviceListGroupByTag(String groupId,
                                String tagGroupName,
                                boolean initiallyExpanded,
                                UserPrivileges privileges) {

        super(groupId, initiallyExpanded, privileges);

        // The label was created empty in createGroupRow during super(); here it receives the name
        // passed in.
        tagGroupNameLabel.setText(tagGroupName);
        // set expand button properties
        deviceOptionsBox.enableExpandButton(hasExpandAccess());
        deviceOptionsBox.setExpandButtonValue(groupExpanded);
    }

    public void setSummary(GroupSummary summary) {
        this.summary = summary;
        // The summary is kept for later redraws and shown with the current expansion state.
        tagGroupSummaryWidget.setSummary(summary, super.isGroupExpanded());
    }

    @Override
    public void setGroupExpanded(Boolean expanded) {
        super.setGroupPanelExpanded(expanded);
        // set expand button properties
        deviceOptionsBox.enableExpandButton(hasExpandAccess());
        deviceOptionsBox.setExpandButtonValue(groupExpanded);
        // groupExpanded already holds the new state here, because setGroupPanelExpanded ran first.
        tagGroupSummaryWidget.setSummary(summary, groupExpanded);
    }

    @Override
    public void setGroupSelected(CheckboxState state) {
        // set selection properties
        deviceOptionsBox.enableSelectionBox(hasSelectionAccess());
        deviceOptionsBox.setSelectionBoxValue(state);
    }

    @Override
    protected Widget createOptionsBox() {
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
            // Only FULL or LIMITED_ACTIONS users get a selection observer; READONLY users cannot
            // select the group.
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
                // Row clicks reuse the expand button's toggle and its access check.
                deviceOptionsBox.fireClickExpandButton();
            }
        });
        tagGroupNameLabel = new Label();
        builder.addHeaderLabel(tagGroupNameLabel, 500, 0, 16);
        // The summary is built for the TAG_GROUP grouping type and sized to the builder's data row
        // height.
        tagGroupSummaryWidget = new GroupSummaryWidget(
            DeviceDescriptor.DeviceGroupType.TAG_GROUP,
            builder.getDataRowHeight());
        builder.getDataRowBuilder().addWidget(tagGroupSummaryWidget, null, 0, 16);
        return builder.build();
    }

    @Override
    protected Widget createDetailsWidget() {
        // this group has no details to show
        return null;
    }

    private boolean hasExpandAccess() {
        // we have expand access if the user has any access to the devices
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.DEVICES,
            UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.LIMITED_ACTIONS,
            UserPrivileges.AccessType.READONLY);
    }

    private boolean hasSelectionAccess() {
        // we have selection access if the user has full or limited access
        // to the devices
        return userPrivileges.hasAccessToFeature(
            UserPrivileges.UiFeature.DEVICES, UserPrivileges.AccessType.FULL,
            UserPrivileges.AccessType.LIMITED_ACTIONS);
    }
}

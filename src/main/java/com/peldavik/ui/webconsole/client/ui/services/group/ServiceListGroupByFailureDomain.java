/*
 * Builds the header row of a service list group whose services share one failure domain type, and
 * keeps that row's service counts current. The constructor runs the superclass constructor and
 * then labels the row with the text convertToText picks for the type. After that, setGroupSummary
 * rewrites the total and unavailable labels from each new GroupSummary. The three labels are
 * shared state assigned only in createGroupRow, so that method must run before any other method
 * touches them.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.FailureDomain;

public class ServiceListGroupByFailureDomain extends ServiceListGroup {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private Label groupLabel;
    private Label totalLabel;
    private Label unavailableLabel;

    public ServiceListGroupByFailureDomain(String groupId, FailureDomain.FailureDomainType serverGroupType, Integer broadcastedMessageHeight, UserPrivileges privileges) {
        super(groupId, broadcastedMessageHeight, privileges);
        // groupLabel is assigned only in createGroupRow, so that method must already have run
        // inside super(...), or this line throws a NullPointerException.
        groupLabel.setText(convertToText(serverGroupType));
    }

    @Override
    public void setGroupSummary(GroupSummary groupSummary) {
        super.setGroupSummary(groupSummary);

        // The superclass receives the summary even when it is null; a null summary then leaves the
        // previous texts in both labels.
        if (groupSummary == null) {
            return;
        }

        totalLabel.setText(MESSAGES.total(groupSummary.getTotalCount()));
        // With a zero count the label is cleared, so no earlier unavailable count stays on
        // screen once every service is back.
        if (groupSummary.getUnavailableCount() > 0) {
            unavailableLabel.setText(MESSAGES.unavailable(groupSummary
                    .getUnavailableCount()));
        } else {
            unavailableLabel.setText("");
        }
    }

    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder builder = new GroupRow.Builder();
        addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void val) {
                // A click anywhere on the group panel is passed on as a click on the expand button
                // of the inherited optionsBox.
                optionsBox.fireClickExpandButton();
            }
        });

        groupLabel = new Label();
        builder.addHeaderLabel(groupLabel, 416, 0, 18);

        totalLabel = new Label();
        builder.addDataContextLabel(totalLabel, null, 0, 18);

        unavailableLabel = new Label();
        builder.addDataContextLabel(unavailableLabel, null, 0, 18);

        return builder.build();
    }

    private static String convertToText(FailureDomain.FailureDomainType type) {
        // A null type fails at this switch with a NullPointerException, and a type with no case
        // below reaches the IllegalStateException.
        switch (type) {
        case DISK:
            // DISK is shown as the "No failure domain" message rather than by its own name.
            return MESSAGES.noFailureDomain();
        case RACK:
        case ROOM:
        case CLUSTER:
        case MACHINE:
        case METRO:
        case POWER_1:
        case POWER_2:
            // The constant name is lowercased first, so POWER_1 becomes "power_1" before the two
            // Tools calls shape it for display.
            return Tools.replaceUnderscoresBySpace(Tools
                    .capitalizeFirstLetter(type.name().toLowerCase()));
        default:
            throw new IllegalStateException("Unknown failure domain type: "
                    + type);
        }
    }

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Services: {0}")
        @Description("Title for metric")
        String total(int total);

        @DefaultMessage("Unavailable: {0}")
        @Description("Title for metric")
        String unavailable(int total);

        @DefaultMessage("No failure domain")
        String noFailureDomain();
    }
}

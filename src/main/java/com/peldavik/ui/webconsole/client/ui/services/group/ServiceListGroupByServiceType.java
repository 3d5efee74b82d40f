/*
 * Builds the header row for a group of services of one service type and keeps that row's service
 * counts current. The constructor runs the superclass constructor and then labels the row with the
 * fixed message convertToText picks for the type. setGroupSummary rewrites the total and
 * unavailable labels from each new GroupSummary. The labels are assigned only in createGroupRow,
 * so every other method depends on it having run first.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.Set;

public class ServiceListGroupByServiceType extends ServiceListGroup {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private Label groupLabel;
    private Label totalLabel;
    private Label unavailableLabel;

    public ServiceListGroupByServiceType(String groupId, ServiceDescriptor.ServiceType serverGroupType, Integer broadcastedMessageHeight, UserPrivileges privileges) {
        super(groupId, broadcastedMessageHeight, privileges);
        // groupLabel is assigned only in createGroupRow, so that method must already have run
        // inside super(...), or this line throws a NullPointerException.
        groupLabel.setText(convertToText(serverGroupType));
    }

    @Override
    public void setData(ServiceDescriptor data, Set<String> usedStorageServices) {
        // The descriptor is only forwarded to the superclass, and none of this row's labels are
        // updated from it.
        super.setData(data, usedStorageServices);
    }

    @Override
    public void setGroupSummary(GroupSummary groupSummary) {
        super.setGroupSummary(groupSummary);

        // The superclass always receives the summary first; a null summary then leaves both labels
        // with their previous texts.
        if (groupSummary == null) {
            return;
        }

        totalLabel.setText(MESSAGES.total(groupSummary.getTotalCount()));
        // A zero count clears the unavailable label.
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

    private static String convertToText(ServiceDescriptor.ServiceType type) {
        // Each listed type maps to one fixed message; for example, STORAGE_SERVICE becomes "Data
        // services" and DIRECTORY_SERVICE becomes "Registry services". A null type throws a
        // NullPointerException at this switch.
        switch (type) {
        case API_PROXY:
            return MESSAGES.api();
        case DIRECTORY_SERVICE:
            return MESSAGES.registry();
        case METADATA_SERVICE:
            return MESSAGES.metadata();
        case NFS_PROXY:
            return MESSAGES.nfs();
        case S3_PROXY:
            return MESSAGES.s3();
        case STORAGE_SERVICE:
            return MESSAGES.data();
        case WEBCONSOLE:
            return MESSAGES.webconsole();
        default:
            // A type with no case above throws here, so a new ServiceType constant shown in this
            // row needs both a case and a message method below.
            throw new IllegalStateException("Unknown service type: "
                    + type);
        }
    }

    /**
     * GWT.create builds these messages from the annotations, so unavailable(3) gives "Unavailable:
     * 3" and the type names come back unchanged.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("API services")
        String api();

        @DefaultMessage("Registry services")
        String registry();

        @DefaultMessage("Metadata services")
        String metadata();

        @DefaultMessage("Data services")
        String data();

        @DefaultMessage("NFS services")
        String nfs();

        @DefaultMessage("S3 services")
        String s3();

        @DefaultMessage("Webconsole services")
        String webconsole();

        @DefaultMessage("Services: {0}")
        @Description("Title for metric")
        String total(int total);

        @DefaultMessage("Unavailable: {0}")
        @Description("Title for metric")
        String unavailable(int total);
    }
}

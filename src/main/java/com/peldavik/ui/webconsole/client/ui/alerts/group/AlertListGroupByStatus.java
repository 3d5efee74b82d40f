/*
 * Alert group whose header shows a localized severity or state title and an alert count. The
 * header is expected to be built by the superclass constructor through createGroupRow, which
 * creates both labels. This constructor then fills in the title, and each setData call refreshes
 * the count after the superclass has handled the rule.
 */
package com.peldavik.ui.webconsole.client.ui.alerts.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

import javax.annotation.Nullable;

public class AlertListGroupByStatus extends AlertListGroup{

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Neither label has a field initializer: one such as = null would run after the superclass
     * constructor returns and wipe out the labels assigned in createGroupRow.
     */
    private Label groupNameLabel;
    private Label groupSummaryLabel;

    public AlertListGroupByStatus(
            String groupId,
            FiringRule.GroupByStatus groupByStatus,
            @Nullable Integer entriesNumber,
            VolumeResolver volumeResolver,
            TenantResolver tenantResolver,
            ClientRepository clientRepository,
            ServiceRepository serviceRepository,
            ExternalStorageResolver externalStorageResolver,
            UserPrivileges userPrivileges) {
        super(groupId, entriesNumber, volumeResolver, tenantResolver, clientRepository, serviceRepository, externalStorageResolver, userPrivileges);
        // Relies on createGroupRow having already run inside the superclass constructor; otherwise
        // groupNameLabel is still null here.
        groupNameLabel.setText(generateTitle(groupByStatus));
    }

    @Override
    public void setData(FiringRule firingRule) {
        super.setData(firingRule);
        // Counted after super.setData so the text reflects the alerts collection including this
        // rule, e.g. three alerts give "Alerts: 3".
        groupSummaryLabel.setText(MESSAGES.count(getAlerts().size()));
    }

    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder builder = new GroupRow.Builder();
        // A click on the group panel is forwarded to the options box, so it acts the same as
        // pressing the expand button.
        addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void newValue) {
                optionsBox.fireClickExpandButton();
            }
        });
        groupNameLabel =  new Label();
        builder.addHeaderLabel(groupNameLabel, 316, 0, 16);
        groupSummaryLabel =  new Label();
        builder.addDataContextLabel(groupSummaryLabel, 316, 0, 16);
        return builder.build();
    }

    private String generateTitle(FiringRule.GroupByStatus groupByStatus) {
        switch (groupByStatus) {
            case ERROR:
                return MESSAGES.critical();
            case INFO:
                return MESSAGES.info();
            case WARNING:
                return MESSAGES.warning();
            case ACKNOWLEDGED:
                return MESSAGES.acknowledged();
            case SILENCED:
                return MESSAGES.silenced();
        }
        // Thrown for any GroupByStatus constant without a case above.
        throw new IllegalStateException("Unknown alert status: " + groupByStatus.name());
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Critical")
        String critical();

        @DefaultMessage("Warning")
        String warning();

        @DefaultMessage("Informational")
        String info();

        @DefaultMessage("Acknowledged")
        String acknowledged();

        @DefaultMessage("Silenced")
        String silenced();

        @DefaultMessage("Alerts: {0}")
        String count(int alertsNumber);
    }
}

/*
 * Alert group titled by a rule subject instead of a status, and otherwise built the same way as
 * AlertListGroupByStatus. createGroupRow runs from the superclass constructor and creates the
 * header and count labels. The constructor then sets the title, and setData keeps the count
 * current.
 */
package com.peldavik.ui.webconsole.client.ui.alerts.group;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.shared.utils.Tools;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;

import javax.annotation.Nullable;

public class AlertListGroupBySubject extends AlertListGroup{
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    /**
     * Left without initializers so the labels assigned during the superclass constructor survive
     * after it returns.
     */
    private Label groupNameLabel;
    private Label groupSummaryLabel;

    public AlertListGroupBySubject(
            String groupId,
            RuleDescriptor.RuleSubject ruleSubject,
            @Nullable Integer entriesNumber,
            VolumeResolver volumeResolver,
            TenantResolver tenantResolver,
            ClientRepository clientRepository,
            ServiceRepository serviceRepository,
            ExternalStorageResolver externalStorageResolver,
            UserPrivileges userPrivileges) {
        super(groupId, entriesNumber, volumeResolver, tenantResolver, clientRepository, serviceRepository, externalStorageResolver, userPrivileges);
        // The title comes from the enum name itself, lower-cased and passed through
        // Tools.capitalizeFirstLetter, so it is not translated through MESSAGES, and renaming a
        // RuleSubject constant changes the visible text.
        groupNameLabel.setText(Tools.capitalizeFirstLetter(ruleSubject.name().toLowerCase()));
    }

    @Override
    public void setData(FiringRule firingRule) {
        super.setData(firingRule);
        // Read after super.setData so the count includes the rule just handled.
        groupSummaryLabel.setText(MESSAGES.count(getAlerts().size()));
    }

    @Override
    protected Widget createGroupRow() {
        GroupRow.Builder builder = new GroupRow.Builder();
        // Clicking the group panel triggers the options box's expand button.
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

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Alerts: {0}")
        String count(int alertsNumber);
    }
}

/*
 * Contract for one group of firing-rule alerts whose panel can be expanded: callers feed alerts
 * through setData or addAlert, set selection per alert or for the whole group, and read back the
 * group id and its alerts.
 */
package com.peldavik.ui.webconsole.client.ui.alerts.group;

import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

import java.util.Collection;
import java.util.Set;

public interface AlertGroup {

    public void setData(final FiringRule firingRule);

    public void setDetails(Set<String> alertIds);

    public void setItemSelected(String alertId, boolean selected);

    boolean setGroupPanelExpanded(Integer defaultNumberOfAlerts);

    void setGroupSelected(CheckboxState selected);

    void addAlert(FiringRule firingRule);

    public String getGroupId();

    Collection<FiringRule> getAlerts();
}

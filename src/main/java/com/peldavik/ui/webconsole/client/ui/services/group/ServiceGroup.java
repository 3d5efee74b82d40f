/*
 * Contract for a UI group of services. Services are added to it, and their rows receive data,
 * details, selection, visibility and metrics keyed by service UUID. The group panel can also be
 * expanded or selected as a whole.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.util.Collection;
import java.util.Set;

public interface ServiceGroup {
    void addService(ServiceDescriptor serviceDescriptor);

    void setData(ServiceDescriptor serviceDescriptor, Set<String> selectedServices);

    void setDetails(ServiceDescriptor serviceDescriptor, Set<String> expandedServices);

    void setItemSelected(String serviceUuid, boolean selected);

    void setItemVisibilitiesByGroupType(String serviceUuid, ServiceDescriptor.ServiceGroupType serviceGroupType);

    /**
     * Takes the number of entries to show, which may be null. The list implementation returns true
     * when more than zero entries are shown.
     */
    boolean setGroupPanelExpanded(Integer numberOfEntriesToShow);

    void setGroupSelected(CheckboxState checkboxState);

    String getGroupId();

    Collection<ServiceDescriptor> getServices();

    void setServiceMetrics(SystemMetric config, MetricContants.ServiceMetric metric, String serviceUuid);

    void setGroupSummary(GroupSummary summary);
}

/*
 * Contract for the device list widget. The code driving it pushes rows, details, charts, logs,
 * usage rates, database metrics and placement groups in through the set methods. It listens for
 * user actions through the add...Observer methods, each of which returns a HandlerRegistration
 * that removes the listener when no longer needed.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.Renderable;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptorDetails;
import com.peldavik.ui.webconsole.shared.devices.DeviceGroup;
import com.peldavik.ui.webconsole.shared.devices.DeviceUsageRate;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DeviceListView extends GenericListView {

    /**
     * Guice binding annotation marking the device list widget; runtime retention lets the injector
     * read it.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DeviceListWidget {}

    void setData(List<Renderable> items, String syncInfo, Map<String, Integer> groupTotals, boolean expandAll);

    void setDetails(Iterable<DeviceDescriptorDetails> allDescriptors, Set<String> visibleIds);

    /**
     * The device ID and plot set name identify which device entry and which of its plots receive
     * the dataset.
     */
    void setChartData(PlotDataSet dataset, String deviceId, DeviceListEntry.PlotSetName plotSetName);

    HandlerRegistration addExpandItemObserver(Observer<String> observer);

    HandlerRegistration addUpdateDeviceObserver(Observer<List<UpdateDeviceRequest>> observer);

    HandlerRegistration addCreateTaskObserver(Observer<List<CreateTaskRequest>> observer);

    HandlerRegistration addGroupBy(Observer<String> observer);

    HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);

    HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer);

    void setLatestLogs(List<AuditEvent> auditEvents);

    void setUsageRate(List<DeviceUsageRate> rateList);

    /**
     * Observer<Void> carries no payload; it only signals the request.
     */
    HandlerRegistration addGetMetadataServicesObserver(Observer<Void> event);

    void updateActionMenuProcessor(List<ServiceDescriptor> processor);

    HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer);

    /**
     * Either metrics argument can be null, since DeviceServiceDetails returns null for a side that
     * received no rate metric.
     */
    void setDatabaseMetrics(String deviceId, DeviceServiceMetrics metadataMetrics, DeviceServiceMetrics registryMetrics);

    void setPlacementPolicyGroups(List<DeviceGroup> groups);

    Set<String> getViewPortIdSet();

    void manageScrollEvent();

    void manageViewCache(boolean onOff);
}

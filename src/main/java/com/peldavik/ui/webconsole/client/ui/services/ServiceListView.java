/*
 * Declares the service list view. The caller pushes the current page of services with grouping,
 * expanded groups and per-status counts, the details for selected services, and service and host
 * metrics. It also subscribes to user actions: selecting an endpoint or a log, expanding details
 * or groups, choosing a grouping, collapsing all, deregistering services and uploading dumps. Each
 * add method returns a HandlerRegistration for removing that subscription.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ServiceListView extends GenericListView {

  /**
   * Guice binding annotation for injecting the list widget; RUNTIME retention lets Guice see it.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  @interface ServiceListWidget {
  }

  /**
   * @param displayedService services displayed at the current page
   * @param groupBy the values to display the groups by: hostname, service type or null
   * @param expandedGroups list of groups expanded by the user. Null if none or groupBy==null.
   */
  void setData(List<ServiceDescriptor> displayedService,
      String groupBy, Map<String, Integer> statusCount, Set<String> expandedGroups);

  void setDetails(List<ServiceDescriptor> allServices, Set<String> selectedServiceUuids);

  void setServiceMetrics(List<SystemMetricResponse> updatedMetrics);

  void setHostMetrics(List<SystemMetricResponse> updatedMetrics);


  HandlerRegistration addSelectedEndpointObserver(Observer<String> observer);

  HandlerRegistration addSelectedLogObserver(Observer<String> observer);

  HandlerRegistration addExpandDetailsObserver(Observer<String> observer);

  HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer);

  HandlerRegistration addDeregisterServiceObserver(Observer<List<String>> observer);

  HandlerRegistration addUploadDumpObserver(Observer<IdAndValue<Integer>> observer);

  HandlerRegistration addGroupByObserver(Observer<String> observer);

  HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer);

}

/*
 * Declares the alert list view that callers fill and listen to. Data comes in through setData and
 * setDetails, and user actions go out to registered observers: grouping, expanding or collapsing
 * groups, jumping to a target and silencing alerts. Each registration returns a
 * HandlerRegistration, which lets the caller detach that observer later.
 */
package com.peldavik.ui.webconsole.client.ui.alerts;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AlertListView extends GenericListView {
  /**
   * Guice binding annotation, so an injection point can ask for this particular list widget; Guice
   * reads it by reflection, which is why it needs runtime retention.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  @interface AlertListWidget {
  }

  void setData(List<FiringRule> alertList, String key, Map<String, Integer> visibleAlertsMap);
  /**
   * The argument holds the identifiers of the alert groups to show expanded.
   */
  void setDetails(Set<String> expendedAlertGroups);

  /* Alerts widget actions */
  HandlerRegistration addGroupByObserver(Observer<String> observer);


  /* Alert group actions */
  HandlerRegistration addExpandObserver(Observer<String> observer);
  /**
   * The two group observers get a list of group identifiers in one notification, not one call per
   * group.
   */
  HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer);
  HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer);


  /* Alert actions */
  HandlerRegistration addGoToTargetObserver(GoToTargetObserver observer);
  /**
   * Silencing sends a list of requests, so several alerts can be silenced by one user action.
   */
  HandlerRegistration addSilenceAlertObserver(Observer<List<SilenceAlertRequest>> observer);
}

package com.peldavik.ui.webconsole.client.ui.auditlog;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.Navigator;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Interface for the list view showing audit events/log.
 *
 */
public interface AuditLogListView extends GenericListView {

  /**
   * Guice qualifier that selects the audit log list widget binding.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  @interface AuditLogListWidget {
  }

  /**
   * Sets new data with filtering and navigation params and refreshes the
   * rendered data
   *
   * @param events new data
   * @param navigator navigation params for the view
   * @param currentFilter currently applied filter
   */
  public void setData(List<AuditEvent> events, Navigator navigator,
      AuditLogFilter currentFilter);

  /**
   * @param observer To be notified if user navigates in the view
   * @return A handler registration for removing the observer.
   */
  public HandlerRegistration addNavigationObserver(
      Observer<Navigator> observer);

}

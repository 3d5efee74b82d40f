/*
 * Declares the single-service page view. The caller fills it from a ServiceDescriptor and log
 * text, shows or hides a loading indicator, and sets or resets the filter. It subscribes to
 * refresh-log, go-to-log-list and filter events through observers that return a
 * HandlerRegistration.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ServicePageView {

  /**
   * Guice binding annotation for injecting the page widget; RUNTIME retention lets Guice read it.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  @interface ServicePageWidget {
  }

  void reset();
  
  void resetScroll();

  void showLoadingIndicator(boolean show);

  HandlerRegistration addRefreshLogObserver(Observer<Boolean> observer);

  HandlerRegistration addGoToLogListObserver(Observer<Boolean> observer);

  HandlerRegistration addFilterObserver(Observer<String> observer);

  void refreshLog();

  void setWidgetValues(ServiceDescriptor serviceDescriptor);
  
  void setLogPageContent(String log);

  void clearAll();

  void setFilter(String filter);

}

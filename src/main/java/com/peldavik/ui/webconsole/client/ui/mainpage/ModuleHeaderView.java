/*
 * Declares the header shown above a module: three observer hooks for navigation, menu-open and
 * alert-silencing events, setters for the license banner and the module title, and a binding
 * annotation that lets injection single out the header widget.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ModuleHeaderView {

  HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);

  HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer);

  HandlerRegistration addSilenceAlertObserver(Observer<SilenceAlertRequest> observer);

  void setLicense(License license);

  void setModuleTitleLabel(String moduleTitle);

  /**
   * The binding annotation for the module header widget.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @BindingAnnotation
  public @interface ModuleHeaderWidget {
  }
}

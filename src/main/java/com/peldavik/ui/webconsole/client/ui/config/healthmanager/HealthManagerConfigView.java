/*
 * Declares the view for the health manager configuration form. Beyond its inherited form
 * behaviour, it offers reset, scroll reset and clear operations, and lets a presenter register
 * save, refresh and go-to-target observers through removable HandlerRegistrations.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface HealthManagerConfigView extends HasConfigurationForm<HealthManagerConfig> {
  /**
   * Guice binding annotation, kept at runtime, used to qualify an injected widget.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  @interface HealthManagerConfigWidget {}

  void reset();

  void resetScroll();

  void clearAll();

  HandlerRegistration addSaveObserver(Observer<HealthManagerConfig> observer);

  HandlerRegistration addRefreshObserver(Observer<Void> observer);

  HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);
}

/*
 * Declares what the general configuration view adds to the shared GeneralConfig form contract:
 * resetting the form, its scroll position or all content, and registering save observers that
 * receive an UpdateGeneralConfiguration, and refresh observers, each returning a
 * HandlerRegistration.
 */
package com.peldavik.ui.webconsole.client.ui.config.general;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.shared.configs.GeneralConfig;
import com.peldavik.ui.webconsole.shared.configs.UpdateGeneralConfiguration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface GeneralConfigView extends HasConfigurationForm<GeneralConfig> {

  void reset();

  void resetScroll();

  void clearAll();

  HandlerRegistration addSaveObserver(Observer<UpdateGeneralConfiguration> observer);

  HandlerRegistration addRefreshObserver(Observer<Void> observer);

  /**
   * Guice qualifier; runtime retention lets the injector read it.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  @interface GeneralConfigWidget {}
}

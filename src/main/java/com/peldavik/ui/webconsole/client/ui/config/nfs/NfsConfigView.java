package com.peldavik.ui.webconsole.client.ui.config.nfs;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.shared.configs.NfsConfig;
import com.peldavik.ui.webconsole.shared.configs.SetNfsConfigRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * View to configure Nfs.
 */
public interface NfsConfigView extends HasConfigurationForm<NfsConfig> {
  
  /**
   * Binding annotation to inject the Nfs config widget.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface NfsConfigWidget {
  }
  
  /**
   * Resets the Nfs config view.
   */
  public void reset();

  /**
   * Resets the scroll.
   */
  public void resetScroll();

  /**
   * Clears all data.
   */
  public void clearAll();

  /**
   * Observer for the save button.
   */
  public HandlerRegistration addSaveObserver(final Observer<SetNfsConfigRequest> observer);

  /**
   * Observer for the refresh button.
   */
  public HandlerRegistration addRefreshObserver(final Observer<Void> observer);
}

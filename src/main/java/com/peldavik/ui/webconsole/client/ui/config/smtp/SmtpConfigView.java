/*
 * Declares the SMTP settings form that a presenter drives. The presenter subscribes to save,
 * test-mail and refresh events through observers, and each subscription returns a
 * HandlerRegistration that can remove it.
 */
package com.peldavik.ui.webconsole.client.ui.config.smtp;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.shared.EmailDescriptor;
import com.peldavik.ui.webconsole.shared.configs.SmtpServerConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface SmtpConfigView extends HasConfigurationForm<SmtpServerConfig> {

  HandlerRegistration addSaveObserver(Observer<SmtpServerConfig> observer);
  HandlerRegistration addSendEmailObserver(Observer<EmailDescriptor> observer);
  HandlerRegistration addRefreshObserver(Observer<Void> observer);

  public void reset();

  public void resetScroll();

  public void clearAll();

  /**
   * Guice binding annotation, kept at runtime so injection can tell this view's binding apart.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  @interface SmtpConfigWidget {}
}

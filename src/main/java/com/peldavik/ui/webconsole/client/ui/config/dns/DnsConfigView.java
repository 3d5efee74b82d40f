/*
 * Declares what a presenter needs from the DNS server settings form. Beyond the form contract it
 * inherits, it lets the presenter reset or clear the form and scroll it to the top. It also lets
 * the presenter subscribe to save requests, which carry a DnsServerConfig, and to refresh
 * requests.
 */
package com.peldavik.ui.webconsole.client.ui.config.dns;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface DnsConfigView extends HasConfigurationForm<DnsServerConfig> {

  /** Marker for binding. */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface DnsConfigWidget {}

  void reset();

  void resetScroll();

  void clearAll();

  HandlerRegistration addSaveObserver(Observer<DnsServerConfig> observer);

  HandlerRegistration addRefreshObserver(Observer<Void> observer);
}

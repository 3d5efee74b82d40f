/*
 * Declares what the entry point pulls from the object graph GIN builds out of XssuiGinModule. Each
 * method is a getter that GIN answers by its return type: from a binding in the module or from an
 * injectable constructor. Every type added here must be resolvable that way when the injector is
 * generated, or generation fails.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.inject.client.GinModules;
import com.google.gwt.inject.client.Ginjector;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.webconsole.client.data.ClientDataCache;
import com.peldavik.ui.webconsole.client.data.ExternalStorageLocationDataCache;
import com.peldavik.ui.webconsole.client.data.TenantDataCache;
import com.peldavik.ui.webconsole.client.data.VolumeMappingDataCache;
import com.peldavik.ui.webconsole.client.ui.mainpage.AppContainerWidget;
import com.peldavik.ui.webconsole.client.ui.setupwizard.SetupWizardContainerWidget;

/**
 * What the entry point takes from the object graph of {@link XssuiGinModule}; GIN generates the
 * implementation.
 */
@GinModules(XssuiGinModule.class)
public interface XssuiGInjector extends Ginjector {

  UserPrivileges getUserPrivileges();

  XssuiServiceAsync getXssuiServiceAsync();

  XssuiEventHandler getXssuiEventHandler();

  EventBus getEventBus();

  PlaceController getPlaceController();

  XssuiActivityMapper getActivityMapper();

  /**
   * No get prefix is needed; GIN matches on the Place return type, so this yields whatever Place
   * the module provides.
   */
  Place initialPlace();

  UiConfig getUiConfig();

  SetupWizardContainerWidget getSetupWizardContainerWidget();

  AppContainerWidget getAppContainerWidget();

  VolumeMappingDataCache getVolumeMappingDataCache();

  /**
   * The method name differs from the type, but GIN goes by the return type, so this yields the
   * TenantDataCache.
   */
  TenantDataCache getTenantDomainConfigDataCache();

  ClientDataCache getClientDataCache();

  ExternalStorageLocationDataCache getExternalStorageLocationsDataCache();
}

/*
 * Relays every place change seen on the event bus to the observers registered through
 * addNewPlaceObserver, and holds which application module is current for whoever sets and reads
 * it. The bus handler is added once, in the constructor, so an observer registered later hears
 * only of place changes fired after it registers.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceChangeEvent;
import com.google.gwt.place.shared.PlaceController;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.Xssui.AppModule;

/**
 * Application-wide events: which module runs (the setup wizard or the application) and every
 * place navigated to, passed on to the new-place observers.
 */
public class XssuiEventHandler {

  private final Observable<Place> newPlaceObservable = Observable.createObservable();
  /**
   * Stays null until setAppModule is first called.
   */
  private AppModule appModule;

  public XssuiEventHandler(EventBus eventBus, PlaceController placeController,
      UserPrivileges userPrivileges) {
    // The registration returned by the bus is not kept, so this class has no way to remove the
    // handler again.
    eventBus.addHandler(PlaceChangeEvent.TYPE, new PlaceChangeEvent.Handler() {
      @Override
      public void onPlaceChange(PlaceChangeEvent event) {
        newPlaceObservable.notifyObservers(event.getNewPlace());
      }
    });
  }

  public HandlerRegistration addNewPlaceObserver(Observer<Place> observer) {
    return newPlaceObservable.registerObserver(observer);
  }

  public void setAppModule(AppModule appModule) {
    this.appModule = appModule;
  }

  public AppModule getAppModule() {
    return appModule;
  }
}

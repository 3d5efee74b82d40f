package com.peldavik.ui.shared.utils;

import com.google.common.collect.Lists;
import com.google.gwt.event.shared.HandlerRegistration;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Basic observable that notifies a list of listeners (=observers) on changes (!).
 */
public class Observable<T> {

  private final List<Observer<T>> observers = Lists.newArrayList();
  private boolean inNotificationLoop;

  protected Observable() {
  }

  public HandlerRegistration registerObserver(final Observer<T> observer) {
    observers.add(observer);
    return new HandlerRegistration() {

      @Override
      public void removeHandler() {
        // Removes one matching entry only, so an observer registered twice stays registered after
        // a single removal.
        observers.remove(observer);
      }
    };
  }

  /**
   * Notifies all {@link Observer} of the given value.
   */
  public void notifyObservers(@Nullable T value) {
    // A second call made from inside an observer's update, even on the same thread, throws here.
    // The flag guards against re-entry and is not a lock between threads.
    if (inNotificationLoop) {
      throw new IllegalStateException("Already notifying observers. Potential race condition.");
    }

    try {
      inNotificationLoop = true;
      // Registering or removing observers from inside update changes the list while it is
      // iterated, which the ArrayList iterator may reject with a ConcurrentModificationException.
      for (Observer<T> observer : observers) {
        observer.update(value);
      }
    } finally {
      // Reset in finally so that an observer throwing from update does not leave every later
      // notification rejected.
      inNotificationLoop = false;
    }
  }

  /**
   * Factory method to create a new observable.
   */
  public static <T> Observable<T> createObservable() {
    return new Observable<T>();
  }
}

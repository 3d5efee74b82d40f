package com.peldavik.ui.shared.utils;

import javax.annotation.Nullable;

/**
 * Update call back for an {@link Observable} object.
 */
public interface Observer<T> {

  /**
   * Receives whatever was passed to notifyObservers, including null.
   */
  public void update(@Nullable T value);
}

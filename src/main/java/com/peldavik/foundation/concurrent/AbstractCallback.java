package com.peldavik.foundation.concurrent;

/**
 * Generic callback class for notifications which can not pass any results.
 */
public abstract class AbstractCallback<E> extends Callback<Object, E> {

  /**
   * Results are ignored; subclasses only react to completion or error.
   */
  @Override
  public void handle(Object result) {
  }
}

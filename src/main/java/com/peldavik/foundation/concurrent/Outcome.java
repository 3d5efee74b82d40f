package com.peldavik.foundation.concurrent;

/**
 * Result holder for async operations that may either succeed or fail.
 */
public class Outcome {
  public final Object value;
  public final Object error;

  /**
   * Either field may be null; hasError looks only at error.
   */
  public Outcome(Object value, Object error) {
    this.value = value;
    this.error = error;
  }

  public boolean hasError() {
    return error != null;
  }

  public Object getError() {
    return error;
  }

  public Object getValue() {
    return value;
  }
}

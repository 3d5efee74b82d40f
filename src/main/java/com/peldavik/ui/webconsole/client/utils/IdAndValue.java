package com.peldavik.ui.webconsole.client.utils;

/**
 * A value tagged with the id of the item it belongs to, e.g. the menu entry chosen for a volume.
 */
public class IdAndValue<T> {

  private final String id;
  private final T value;

  /**
   * Neither argument is checked for null, and with no equals or hashCode, two instances are equal
   * only if they are the same object.
   */
  public IdAndValue(String id, T value) {
    this.id = id;
    this.value = value;
  }

  public String getId() {
    return id;
  }

  public T getValue() {
    return value;
  }
}

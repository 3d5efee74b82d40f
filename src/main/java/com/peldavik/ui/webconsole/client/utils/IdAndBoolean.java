package com.peldavik.ui.webconsole.client.utils;

/**
 * The id of an item with a flag about it, e.g. whether a list entry was selected or expanded.
 */
public class IdAndBoolean {

  private final String id;
  private final boolean value;

  /**
   * The id is not checked for null, and with no equals or hashCode, two instances are equal only
   * if they are the same object.
   */
  public IdAndBoolean(String id, boolean value) {
    this.id = id;
    this.value = value;
  }

  public String getId() {
    return id;
  }

  public boolean getValue() {
    return value;
  }
}

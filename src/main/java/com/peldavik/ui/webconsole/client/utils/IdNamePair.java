package com.peldavik.ui.webconsole.client.utils;

/**
 * The id of an item with the name shown for it.
 */
public class IdNamePair {

  private final String id;
  private final String name;

  /**
   * Neither argument is checked for null, and instances are equal only if they are the same
   * object.
   */
  public IdNamePair(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}

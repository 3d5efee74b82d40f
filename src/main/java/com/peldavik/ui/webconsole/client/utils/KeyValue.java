package com.peldavik.ui.webconsole.client.utils;

/**
 * A key with its value, e.g. the user name and password typed into the login dialog.
 */
public class KeyValue {

  private final String key;
  private final String value;

  /**
   * Neither argument is checked for null, and instances are equal only if they are the same
   * object.
   */
  public KeyValue(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }
}

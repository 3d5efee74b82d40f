package com.peldavik.ui.webconsole.client.utils;

/**
 * A value tagged with the enum constant it belongs to, e.g. the scope widget of a scope kind.
 */
public class EnumKeyAndValue<K, V> {

  private final K key;
  private final V value;

  /**
   * Neither argument is checked for null, and with no equals or hashCode, two instances are equal
   * only if they are the same object.
   */
  public EnumKeyAndValue(K key, V value) {
    this.key = key;
    this.value = value;
  }

  public K getKey() {
    return key;
  }

  public V getValue() {
    return value;
  }
}

/*
 * Pairs a fixed id with a lazily created list of values: getValues returns null until the first
 * addValue, and returns the stored list itself, not a copy.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.common.collect.Lists;

import java.util.List;

public class IdAndListOfValues<T> {

  private final String id;
  private List<T> values;

  public IdAndListOfValues(String id) {
    this(id, null);
  }

  public IdAndListOfValues(String id, List<T> values) {
    this.id = id;
    this.values = values;
  }

  public void addValue(T value) {

    if (values == null) {
      values = Lists.newArrayList();
    }
    values.add(value);
  }

  public String getId() {
    return id;
  }

  public List<T> getValues() {
    return values;
  }

}

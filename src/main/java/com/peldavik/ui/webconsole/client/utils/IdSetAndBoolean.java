package com.peldavik.ui.webconsole.client.utils;

import java.util.Set;

/**
 *
 * A simple wrapper class around a Set of Ids and a boolean.
 */
public class IdSetAndBoolean {

  /**
   * The set is held by reference as given, without copying or null checks.
   */
  private Set<String> ids;
  private boolean isTrue;

  public IdSetAndBoolean(Set<String> ids, boolean isTrue) {
    this.ids = ids;
    this.isTrue = isTrue;
  }

  public Set<String> getIds() {
    return ids;
  }

  public boolean isTrue() {
    return isTrue;
  }

}

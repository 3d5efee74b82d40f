package com.peldavik.ui.webconsole.client;

import com.google.gwt.storage.client.Storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the web console keeps across page loads in the browser's local storage (and for the
 * current page only where the browser has none). Values come back with the type they were put
 * with: a String or an Integer; a key never put gives null.
 */
public class XssuiLocalStorage {

  private static final String STRING_PREFIX = "s:";
  private static final String INTEGER_PREFIX = "i:";

  /**
   * Created on first use without locking, which holds because GWT client code runs on one thread.
   */
  private static XssuiLocalStorage instance;

  private final Storage storage = Storage.getLocalStorageIfSupported();
  /**
   * Values read or put during this page; where the browser has no local storage, they are the only
   * copy.
   */
  private final Map<String, Object> values = new HashMap<>();

  private XssuiLocalStorage() {
  }

  public static XssuiLocalStorage getInstance() {
    if (instance == null) {
      instance = new XssuiLocalStorage();
    }
    return instance;
  }

  public void put(String key, String value) {
    values.put(key, value);
    if (storage != null) {
      storage.setItem(key, STRING_PREFIX + value);
    }
  }

  public void put(String key, int value) {
    values.put(key, value);
    if (storage != null) {
      storage.setItem(key, INTEGER_PREFIX + value);
    }
  }

  public Object get(String key) {
    // A cached key, even one cached as null, is never read from storage again.
    if (values.containsKey(key) || storage == null) {
      return values.get(key);
    }
    String stored = storage.getItem(key);
    Object value = null;
    // The prefix restores the type: "i:42" gives the Integer 42 and "s:42" the String "42"; an
    // item with neither prefix gives null. Text after "i:" that is not a number throws
    // NumberFormatException.
    if (stored != null && stored.startsWith(INTEGER_PREFIX)) {
      value = Integer.valueOf(stored.substring(INTEGER_PREFIX.length()));
    } else if (stored != null && stored.startsWith(STRING_PREFIX)) {
      value = stored.substring(STRING_PREFIX.length());
    }
    // A null result is cached too, so a missing key is looked up in storage only once.
    values.put(key, value);
    return value;
  }

  public void remove(String key) {
    values.remove(key);
    if (storage != null) {
      storage.removeItem(key);
    }
  }
}

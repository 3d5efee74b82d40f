package com.peldavik.ui.webconsole.client.utils;

/**
 * A page request of a paged list (the audit log): which way to move, how many entries a page
 * holds and the key of the entry to continue from (empty for the first and the last page). In
 * the URL it is written as "DIRECTION:limit:key".
 */
public class Navigator {

  public enum Direction {
    FIRST,
    PREV,
    NEXT,
    LAST
  }

  private static final String SEPARATOR = ":";

  private Direction direction;
  private final int limit;
  private String key;

  public Navigator(Direction direction, int limit, String key) {
    this.direction = direction;
    this.limit = limit;
    this.key = key;
  }

  public static String parseToURL(Navigator navigator) {
    // A null key is written as empty, e.g. NEXT, 20, "abc" gives "NEXT:20:abc", and FIRST, 20,
    // null gives "FIRST:20:".
    return navigator.direction.name() + SEPARATOR + navigator.limit + SEPARATOR
        + (navigator.key == null ? "" : navigator.key);
  }

  /**
   * Reads what {@link #parseToURL} wrote; the key may itself hold the separator.
   */
  public static Navigator parseFromUrl(String url) {
    // A limit of 3 keeps any ":" inside the key, e.g. "NEXT:20:a:b" gives the key "a:b". An
    // unknown direction throws IllegalArgumentException, and a limit that is not a number throws
    // NumberFormatException.
    String[] parts = url.split(SEPARATOR, 3);
    return new Navigator(Direction.valueOf(parts[0]), Integer.parseInt(parts[1]),
        parts.length > 2 ? parts[2] : "");
  }

  public Direction getDirection() {
    return direction;
  }

  public void setDirection(Direction direction) {
    this.direction = direction;
  }

  public int getLimit() {
    return limit;
  }

  /**
   * The number of entries to fetch: going back, one more than a page, as the entry the page
   * continues from comes along and is dropped.
   */
  public int getDirectionDependentLimit() {
    // E.g. with a limit of 20, PREV fetches 21 entries and every other direction fetches 20.
    return direction == Direction.PREV ? limit + 1 : limit;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }
}

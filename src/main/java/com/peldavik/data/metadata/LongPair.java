/*
 * Immutable holder for two long values, first and second.
 */
package com.peldavik.data.metadata;

public class LongPair {
  public final long first;
  public final long second;

  public LongPair(final long first, final long second) {
    this.first = first;
    this.second = second;
  }

}

package com.peldavik.ui.webconsole.client.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Compares by a list of comparators in turn: the first that tells two items apart decides, e.g.
 * first by group, then by the chosen sort column.
 */
public class MultiComparator<T> implements Comparator<T> {

  public static class Builder<T> {
    private final List<Comparator<T>> comparators = new ArrayList<>();

    public Builder<T> add(Comparator<T> comparator) {
      comparators.add(comparator);
      return this;
    }

    public MultiComparator<T> build() {
      // The list is copied, so comparators added to the builder later do not affect comparators
      // already built.
      return new MultiComparator<>(new ArrayList<>(comparators));
    }
  }

  private final List<Comparator<T>> comparators;

  private MultiComparator(List<Comparator<T>> comparators) {
    this.comparators = comparators;
  }

  @Override
  public int compare(T lhs, T rhs) {
    // Items compare equal only if every comparator says so; with no comparators, all items are
    // equal.
    for (Comparator<T> comparator : comparators) {
      int result = comparator.compare(lhs, rhs);
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }
}

package com.peldavik.statusserver;

import com.peldavik.proto.Metrics.ValueSample;

import java.util.Comparator;

/**
 * Sorts the samples by the string form of their qualifiers
 */
class SampleQualifierComparator implements Comparator {
  public int compareSamples(ValueSample a, ValueSample b) {
    return a.getQualifierList().toString().compareTo(b.getQualifierList().toString());
  }

  @Override
  public int compare(Object o1, Object o2) {
    // Casting fails for anything other than ValueSample.
    return compareSamples((ValueSample) o1, (ValueSample) o2);
  }
}

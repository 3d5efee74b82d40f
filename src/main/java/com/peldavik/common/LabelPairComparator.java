package com.peldavik.common;

import com.peldavik.proto.Prometheus.LabelPair;

import java.util.Comparator;

/** Orders Prometheus labels by name; two labels of one name are equal. */
class LabelPairComparator implements Comparator<LabelPair> {
  @Override
  public int compare(LabelPair a, LabelPair b) {
    // Only names are compared and values are ignored, so a sorted set keeps one label per name.
    return a.getName().compareTo(b.getName());
  }
}

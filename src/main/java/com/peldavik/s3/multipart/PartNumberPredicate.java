/*
 * Accepts upload entries whose names parse as an integer greater than the threshold, so part
 * listings resume after a part-number marker; zero-padded names such as 00007 count as 7, and
 * non-numeric names are rejected.
 */
package com.peldavik.s3.multipart;

import com.google.common.base.Predicate;
import com.peldavik.client.FileInfo;

class PartNumberPredicate implements Predicate {

  private final int threshold;

  PartNumberPredicate(int threshold) {
    this.threshold = threshold;
  }

  public boolean isAfterThreshold(FileInfo entry) {
    try {
      return threshold < Integer.parseInt(entry.getName());
    } catch (NumberFormatException e) {
      return false;
    }
  }

  @Override
  public boolean apply(Object input) {
    return isAfterThreshold((FileInfo) input);
  }
}

package com.peldavik.copy;

/** The file needs no handling any more (e.g. its source was deleted meanwhile) and is not counted. */
public class IgnoredResult extends TaskResult {
  @Override
  public String toString() {
    // No details are stored; the file is neither counted nor reported.
    return "IgnoredResult";
  }
}

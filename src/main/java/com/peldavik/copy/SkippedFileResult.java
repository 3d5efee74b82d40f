package com.peldavik.copy;

/** The file was skipped (it lies in a locked temporary directory) and is counted as skipped. */
public class SkippedFileResult extends TaskResult {
  @Override
  public String toString() {
    // No details are stored; only the skip is counted.
    return "SkippedFileResult";
  }
}
